/*
 * Paginates the adjustment suggestion grid over a cached dataset. fillDatas builds the filter from
 * the view, replaces the dataset cache whose id is kept in the page cache under "dataset_cache",
 * loads page 1 into "entryentitys", and stores the row count under "count_cache". toPageIndex and
 * toPageSize reload rows from that cache using the stored count, while atFirst, toFront, toBack
 * and toLast only change "pageindex". The page total is the count divided by the page size,
 * rounded up, and the "sumlabelap" label shows it. toPageSize loads nothing until a cache id has
 * been stored.
 */
package kd.mmc.mrp.business.helper;

import java.util.logging.Logger;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.bos.orm.query.QFilter;

public class AdjustEntryGridHelper {
    private static final Logger logger = Logger.getLogger(AdjustEntryGridHelper.class.getName());

    public static void fillDatas(IFormView view, AbstractFormDataModel model) {
        model.deleteEntryData("entryentitys");
        QFilter filter = AdjustFilterHelper.getFilters(view);
        String cacheId = view.getPageCache().get("dataset_cache");
        // Releases the dataset cache from an earlier load before a new one is built, so the page
        // cache holds only the current id.
        if (StringUtils.isNotEmpty(cacheId)) {
            AdjustSuggestHelper.colseDataSetCache(cacheId);
        }

        cacheId = AdjustSuggestHelper.bulidDataSetCache(filter, view);
        view.getPageCache().put("dataset_cache", cacheId);
        TableValueSetter vs = new TableValueSetter(new String[0]);
        model.beginInit();
        // The page size defaults to 20. The pagesize field holds it as text and is parsed when it
        // is set.
        int pagesize = 20;
        if (model.getValue("pagesize") != null) {
            String pageSize = (String)model.getValue("pagesize");
            pagesize = Integer.parseInt(pageSize);
        }

        long startTime = System.currentTimeMillis();
        // Loads page 1 from start offset 0, with at most pagesize rows, into vs. The returned
        // count is cached because the other paging methods compute page totals from it without
        // querying again.
        int count = AdjustSuggestHelper.loadDataByCache(cacheId, vs, 0, 1, pagesize);
        view.getPageCache().put("count_cache", String.valueOf(count));
        Label sumLab = (Label)view.getControl("sumlabelap");
        // Ceiling division: 45 rows at 20 per page gives 45 / 20 + 1 = 3 pages, 40 rows gives
        // exactly 2, and 0 rows gives 0.
        int pageCount = 0;
        if (count % pagesize == 0) {
            pageCount = count / pagesize;
        } else {
            pageCount = count / pagesize + 1;
        }

        sumLab.setText(String.format(ResManager.loadKDString("共%s页", "AdjustEntryGridHelper_0", "mmc-mrp-business"), pageCount));
        // The rows gathered in vs are written before endInit, and then the grid is refreshed to
        // show them.
        model.batchCreateNewEntryRow("entryentitys", vs);
        model.endInit();
        view.updateView("entryentitys");
        model.setValue("pageindex", 1);
        long endTime = System.currentTimeMillis();
        logger.info("调整建议数据加载花费" + (endTime - startTime) + "ms");
    }

    public static void atFirst(IDataModel model) {
        model.setValue("pageindex", 1);
    }

    /**
     * Moves back one page unless the index is already 1. A null page index leaves the model
     * unchanged.
     */
    public static void toFront(IDataModel model) {
        if (model.getValue("pageindex") != null) {
            int pageIndex = (Integer)model.getValue("pageindex");
            int frontIndex = pageIndex - 1;
            if (frontIndex >= 1) {
                model.setValue("pageindex", frontIndex);
            }
        }

    }

    /**
     * Moves forward one page only while the next index is within the page total. For 45 rows at 20
     * per page, page 3 stays at 3.
     */
    public static void toBack(IDataModel model, int count) {
        int pagesize = 20;
        if (model.getValue("pagesize") != null) {
            String pageSize = (String)model.getValue("pagesize");
            pagesize = Integer.parseInt(pageSize);
        }

        int pageCount = 0;
        if (count % pagesize == 0) {
            pageCount = count / pagesize;
        } else {
            pageCount = count / pagesize + 1;
        }

        if (model.getValue("pageindex") != null) {
            int pageIndex = (Integer)model.getValue("pageindex");
            int backIndex = pageIndex + 1;
            if (backIndex >= 1 && backIndex <= pageCount) {
                model.setValue("pageindex", backIndex);
            }
        }

    }

    /**
     * Jumps to the last page. With a count of 0, the index becomes 0.
     */
    public static void toLast(IDataModel model, int count) {
        int pagesize = 20;
        if (model.getValue("pagesize") != null) {
            String pageSize = (String)model.getValue("pagesize");
            pagesize = Integer.parseInt(pageSize);
        }

        int pageCount = 0;
        if (count % pagesize == 0) {
            pageCount = count / pagesize;
        } else {
            pageCount = count / pagesize + 1;
        }

        model.setValue("pageindex", pageCount);
    }

    /**
     * Recomputes the page total for the label from the count stored by the last load, treating a
     * missing count as 0, and then shows the requested page.
     */
    public static void toPageIndex(IFormView view, AbstractFormDataModel model, int pageIndex) {
        String countStr = view.getPageCache().get("count_cache");
        int count = 0;
        if (StringUtils.isNotEmpty(countStr)) {
            count = Integer.parseInt(countStr);
        }

        Label sumLab = (Label)view.getControl("sumlabelap");
        int pageCount = 0;
        int pagesize = 20;
        if (model.getValue("pagesize") != null) {
            String pageSize = String.valueOf(model.getValue("pagesize"));
            pagesize = Integer.parseInt(pageSize);
        }

        if (count % pagesize == 0) {
            pageCount = count / pagesize;
        } else {
            pageCount = count / pagesize + 1;
        }

        sumLab.setText(String.format(ResManager.loadKDString("共%s页", "AdjustEntryGridHelper_0", "mmc-mrp-business"), pageCount));
        // Past the last page, only the index is clamped to the last page, and the grid rows are
        // left as they are.
        if (pageIndex > pageCount) {
            pageIndex = pageCount;
            model.beginInit();
            model.setValue("pageindex", pageIndex);
            model.endInit();
        } else {
            model.deleteEntryData("entryentitys");
            model.beginInit();
            String cacheId = view.getPageCache().get("dataset_cache");
            QFilter filterInfo;
            // When no dataset cache exists yet, one is built from the current filters so the page
            // can still be loaded.
            if (StringUtils.isEmpty(cacheId)) {
                filterInfo = AdjustFilterHelper.getFilters(view);
                cacheId = AdjustSuggestHelper.bulidDataSetCache(filterInfo, view);
                view.getPageCache().put("dataset_cache", cacheId);
            }

            TableValueSetter vs = new TableValueSetter(new String[0]);
            // The start offset stays 0 and the page number selects the rows. The refreshed count
            // replaces the cached one.
            count = AdjustSuggestHelper.loadDataByCache(cacheId, vs, 0, pageIndex, pagesize);
            view.getPageCache().put("count_cache", String.valueOf(count));
            model.batchCreateNewEntryRow("entryentitys", vs);
            model.endInit();
            view.updateView("entryentitys");
        }

    }

    /**
     * Recomputes the page total for the new size from the cached count, then reloads page 1 at
     * that size.
     */
    public static void toPageSize(IFormView view, AbstractFormDataModel model, int pagesize) {
        int pageCount = 0;
        String countStr = view.getPageCache().get("count_cache");
        int count = 0;
        if (StringUtils.isNotEmpty(countStr)) {
            count = Integer.parseInt(countStr);
        }

        if (count % pagesize == 0) {
            pageCount = count / pagesize;
        } else {
            pageCount = count / pagesize + 1;
        }

        Label sumLab = (Label)view.getControl("sumlabelap");
        sumLab.setText(String.format(ResManager.loadKDString("共%s页", "AdjustEntryGridHelper_0", "mmc-mrp-business"), pageCount));
        model.deleteEntryData("entryentitys");
        TableValueSetter vs = new TableValueSetter(new String[0]);
        String cacheId = view.getPageCache().get("dataset_cache");

        // Without a cache id, the grid stays empty after the delete above and the page index is
        // not reset.
        if (StringUtils.isNotEmpty(cacheId)) {
            count = AdjustSuggestHelper.loadDataByCache(cacheId, vs, 0, 1, pagesize);
            model.beginInit();
            model.setValue("pageindex", 1);
            view.getPageCache().put("count_cache", String.valueOf(count));
            model.batchCreateNewEntryRow("entryentitys", vs);
            model.endInit();
            view.updateView("entryentitys");
        }

    }
}
