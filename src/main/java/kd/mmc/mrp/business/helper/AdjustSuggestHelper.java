/*
 * Builds and pages cached query results for the adjustment suggestion report on mrp_adjustsuggest,
 * and supplies the date-format, deal-stamping and calculation-log lookups used around it. A report
 * first calls bulidDataSetCache or bulidExportDataSetCache. That call queries with a field list,
 * lets an extension plugin replace the result when a view is given, caches it and returns a cache
 * ID. loadDataByCache then copies one page of that cache into a table, and colseDataSetCache
 * releases it. The extension is looked up again on every use and can add query fields, replace
 * rows and map extra report columns. All log lookups share one filter and pick logs by newest
 * startdate.
 */
package kd.mmc.mrp.business.helper;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import kd.bos.algo.Algo;
import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mrp.business.custom.ext.IAdjustSuggestExtPlugin;

public class AdjustSuggestHelper {
    private static final Logger logger = Logger.getLogger(AdjustSuggestHelper.class.getName());

    /**
     * Entity read by every getLastCaculateLog variant and by getlastCaculateLogNum.
     */
    private static final String CACULATELOG = "mrp_caculate_log";
    private static final String ID = "id";

    /**
     * 关闭缓存数据
     *
     * @param dataSetCaheId 数据集缓存ID
     */
    public static void colseDataSetCache(String dataSetCaheId) {
        // The ID must come from bulidDataSetCache or bulidExportDataSetCache; call this only once
        // the report no longer pages through that ID with loadDataByCache.
        CachedDataSet cacheDataSet = Algo.getCacheDataSet(dataSetCaheId);
        cacheDataSet.close();
    }


    public static IAdjustSuggestExtPlugin getAdjustSuggestProxyPlugin() {
        // Looks up extensions registered under MRP_ADJUST_SUGGEST_REPORT_EXT. Only the first one
        // is used, and null means none, which every caller checks before use.
        PluginProxy<IAdjustSuggestExtPlugin> pluginProxy = PluginProxy
                .create(null,
                        IAdjustSuggestExtPlugin.class,
                        "MRP_ADJUST_SUGGEST_REPORT_EXT",
                        null);

        List<IAdjustSuggestExtPlugin> plugins = pluginProxy.getPlugins();
        if (plugins == null || plugins.isEmpty()) {
            return null;
        }
        return plugins.get(0);
    }

    /**
     * With no view the plugin never replaces the query result, though it can still add fields
     * through getSelectFields.
     */
    public static String bulidDataSetCache(QFilter filterInfo) {
        return bulidDataSetCache(filterInfo, null);
    }

    /**
     * (报表数据接口调用)构建数据集缓存
     *
     * @param filterInfo 查询条件
     * @param view       报表面板视图，拓展控件使用，非拓展为空
     * @return 数据集缓存ID
     */
    public static String bulidDataSetCache(QFilter filterInfo, IFormView view) {
        String algoKey = "kd.mmc.mrp.business.helper.AdjustSuggestHelper";
        String entityName = "mrp_adjustsuggest";

        // 查询字段
        String fields = AdjustSuggestHelper.getSelectFields();

        // 查询所有
        // Closes the queried set once it has been cached. dataSet2CachedDataSet also closes
        // whatever set it ends with, which may be one the plugin returned in its place.
        try (DataSet ds = QueryServiceHelper.queryDataSet(
                algoKey,
                entityName,
                fields,
                new QFilter[]{filterInfo},
                null,
                350000)) {
            return dataSet2CachedDataSet(ds, view);
        }
    }

    /**
     * Same flow as bulidDataSetCache but with getExportFields, whose dotted columns carry numbers
     * and names instead of raw IDs.
     */
    public static String bulidExportDataSetCache(QFilter filterInfo) {
        return bulidExportDataSetCache(filterInfo, null);
    }

    /**
     * (报表导出接口调用)构建数据集缓存
     *
     * @param filterInfo 查询条件
     * @param view       报表面板视图，拓展控件使用，非拓展为空
     * @return 数据集缓存ID
     */
    public static String bulidExportDataSetCache(QFilter filterInfo, IFormView view) {
        String algoKey = "kd.mmc.mrp.business.helper.AdjustSuggestHelper";
        String entityName = "mrp_adjustsuggest";

        // 查询字段
        String fields = AdjustSuggestHelper.getExportFields();

        // 查询所有
        // 关闭数据集
        try (DataSet ds = QueryServiceHelper.queryDataSet(
                algoKey,
                entityName,
                fields,
                new QFilter[]{filterInfo},
                null,
                350000)) {
            // Rows under this ID lack plain columns such as purchaser that loadDataByCache reads.
            return dataSet2CachedDataSet(ds, view);
        }
    }

    /**
     * Caches the set and returns the cache ID. When a view is present and an extension exists, the
     * extension may hand back a different set, and that one is cached. The finally block closes
     * the set in hand whether caching succeeds or throws; a replaced original is closed only by
     * the caller's try-with-resources.
     */
    private static String dataSet2CachedDataSet(DataSet dataSet, IFormView view) {
        // 执行关闭数据流
        try {
            // 更新query结果集（扩展插件实现）
            if (view != null) {
                IAdjustSuggestExtPlugin adjustSuggestExtPlugin = getAdjustSuggestProxyPlugin();
                if (adjustSuggestExtPlugin != null) {
                    dataSet = adjustSuggestExtPlugin.updateQueryDataSet(view, dataSet);
                }
            }

            // 构造缓存数据提示
            CacheHint hint = new CacheHint();
            // 缓存时间 1天
            hint.setTimeout(86400000L);

            // 缓存数据并返回缓存数据集
            CachedDataSet cache = dataSet.cache(hint);
            return cache.getCacheId();
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }
    }

    /**
     * Every column that loadDataByCache reads by name must appear here, so a new report column is
     * added in both places. The last fixed field has no trailing comma because appendExtField
     * supplies its own leading one.
     */
    public static String getSelectFields() {
        // 公共查询字段
        StringBuilder fields = new StringBuilder();
        fields.append(ID).append(',');
        fields.append("billid").append(',');
        fields.append("lineid").append(',');
        fields.append("adjustcause").append(',');
        fields.append("adjustdate").append(',');
        fields.append("releasestatus").append(',');    //“下达”字段
        fields.append("adjustsuggest").append(',');
        fields.append("origindate").append(',');
        fields.append("materiel").append(',');    //物料
        fields.append("plannum").append(',');
        fields.append("entryseq").append(',');
        fields.append("purchaser").append(',');    //采购员
        fields.append("schduler").append(',');        //计划员
        fields.append("supplier").append(',');        //供应商
        fields.append("baseunit").append(',');        //基本单位
        fields.append("billno").append(',');    //需求单据编号
        fields.append("billtype").append(',');    //需求单据类型
        fields.append("billtype.name").append(',');// 需求单据类型名称
        fields.append("createtime").append(',');        //建议创建时间
        fields.append("creator").append(',');        //建议创建人
        fields.append("dealdate").append(',');        //变更处理时间
        fields.append("dealer").append(',');        //变更处理人
        fields.append("lineno").append(',');           //行号
        fields.append("materialattr").append(',');  //物料属性
        fields.append("qty").append(',');               //数量
        fields.append("suggestdate").append(',');     //建议用料日期
        fields.append("supplyorg").append(',');      //供应组织
        fields.append("adjustdatetype").append(',');     //调整日期类型
        fields.append("tracknumber").append(',');        //追踪号      
        fields.append("configuredcode").append(',');     //配置
        fields.append("adjuststrategy").append(',');     //应用策略
        fields.append("project").append(',');            //项目
        fields.append("wbs").append(',');              //wbs
        fields.append("auxprop").append(',');
        fields.append("reqtracknumber").append(',');
        fields.append("reqproject").append(',');
        fields.append("reqwbs").append(',');
        fields.append("specialmatadjusttype");
        appendExtField(fields);

        return fields.toString();
    }

    /**
     * 附加拓展字段
     *
     * @param fields 所有字段
     */
    private static void appendExtField(StringBuilder fields) {
        IAdjustSuggestExtPlugin adjustSuggestExtPlugin = getAdjustSuggestProxyPlugin();
        if (adjustSuggestExtPlugin != null) {
            String ext = adjustSuggestExtPlugin.queryExtFields();
            if (StringUtils.isNotBlank(ext)) {
                fields.append(',').append(ext);
            }
        }
    }

    /**
     * Export list: dotted references such as materiel.number or dealer.name instead of the raw IDs
     * of getSelectFields, plus the same extension fields.
     */
    public static String getExportFields() {
        // 需要导出字段
        StringBuilder fields = new StringBuilder();
        fields.append(ID).append(',');
        fields.append("billid").append(',');
        fields.append("lineid").append(',');
        fields.append("adjustcause").append(',');
        fields.append("adjustdate").append(',');
        fields.append("releasestatus").append(',');    //“下达”字段
        fields.append("adjustsuggest").append(',');
        fields.append("origindate").append(',');
        fields.append("materiel").append(',');    //物料
        fields.append("materiel.number").append(',');    //物料编码
        fields.append("materiel.name").append(',');    //物料名称
        fields.append("auxprop").append(',');
        fields.append("plannum.number").append(',');
        fields.append("entryseq").append(',');
        fields.append("purchaser.operatorname").append(',');    //采购员
        fields.append("schduler.number").append(',');
        fields.append("schduler.name").append(',');        //计划员
        fields.append("supplier.name").append(',');        //供应商
        fields.append("baseunit.name").append(',');        //基本单位
        fields.append("billno").append(',');    //需求单据编号
        fields.append("billtype.name").append(',');    //需求单据类型
        fields.append("createtime").append(',');        //建议创建时间
        fields.append("creator.name").append(',');        //建议创建人
        fields.append("adjustdatetype").append(',');     //调整日期类型
        fields.append("adjuststrategy").append(',');     //应用策略
        fields.append("dealdate").append(',');        //变更处理时间
        fields.append("dealer.name").append(',');        //变更处理人
        fields.append("lineno").append(',');           //行号
        fields.append("materialattr").append(',');  //物料属性
        fields.append("qty").append(',');               //数量
        fields.append("suggestdate").append(',');     //建议用料日期
        fields.append("tracknumber.number").append(',');        //追踪号      
        fields.append("configuredcode.number").append(',');     //配置
        fields.append("wbs.number").append(',');              //wbs    
        fields.append("supplyorg.name");
        appendExtField(fields);
        return fields.toString();
    }

    /**
     * Copies one page of cached rows into the table, starting at table row rowIndex. It returns
     * the row count of the whole cache, not the number of rows written. currentPage is 1-based:
     * page 3 with pageSize 20 gives fromIndex 40, so rows 40 to 59 are read. An empty cache or
     * currentPage 0 writes nothing and returns 0.
     */
    public static int loadDataByCache(String cacheId, TableValueSetter vs, int rowIndex, int currentPage, int pageSize) {
        CachedDataSet cacheDataSet = Algo.getCacheDataSet(cacheId);
        int count = cacheDataSet.getRowCount();
        //当查询结果为空时，不执行列表设值，直接返回
        if (count == 0 || currentPage == 0) {
            return 0;
        }
        int fromIndex = (currentPage - 1) * pageSize;
        List<Row> list = cacheDataSet.getList(fromIndex, pageSize);
        // 拓展词典字段映射
        IAdjustSuggestExtPlugin adjustSuggestExtPlugin = getAdjustSuggestProxyPlugin();
        // Fetched once per page, not per row. Keys are report column names and values are query
        // column names the extension added through queryExtFields.
        Map<String, String> extReportField2queryFieldMap = adjustSuggestExtPlugin != null ?
                adjustSuggestExtPlugin.getReportField2QueryFieldMap() : null;


        for (Row row : list) {
            vs.set("adjustcause", row.getString("adjustcause"), rowIndex);
            vs.set(ID, row.getLong(ID), rowIndex);
            vs.set("billid", row.getString("billid"), rowIndex);
            vs.set("lineid", row.getString("lineid"), rowIndex);
            // The value is written as a Boolean and mirrored into releases as the char 1 or 0 on
            // the same row.
            Boolean release = row.getBoolean("releasestatus");
            vs.set("releasestatus", release, rowIndex);
            if (release) {
                vs.set("releases",'1', rowIndex);
            }
            else {
                vs.set("releases",'0', rowIndex);
            }
            vs.set("adjustsuggest", row.getString("adjustsuggest"), rowIndex);
            vs.set("origindate", row.getDate("origindate"), rowIndex);
            vs.set("materiel", row.getLong("materiel"), rowIndex);
            vs.set("auxprop", row.getLong("auxprop"), rowIndex);
            vs.set("plannum", row.getLong("plannum"), rowIndex);
            vs.set("purchaser", row.getLong("purchaser"), rowIndex);
            vs.set("schduler", row.getLong("schduler"), rowIndex);
            vs.set("supplier", row.getLong("supplier"), rowIndex);
            vs.set("baseunit", row.getLong("baseunit"), rowIndex);
            vs.set("billno", row.getString("billno"), rowIndex);
            vs.set("billtype", row.getString("billtype"), rowIndex);
            vs.set("createtime", row.getDate("createtime"), rowIndex);
            vs.set("creator", row.getLong("creator"), rowIndex);
            vs.set("dealdate", row.getDate("dealdate"), rowIndex);
            vs.set("dealer", row.getLong("dealer"), rowIndex);
            vs.set("lineno", row.getInteger("lineno"), rowIndex);
            vs.set("materialattr", row.getString("materialattr"), rowIndex);
            vs.set("qty", row.getBigDecimal("qty"), rowIndex);
            vs.set("suggestdate", row.getDate("suggestdate"), rowIndex);
            vs.set("adjustdate", row.getDate("adjustdate"), rowIndex);
            vs.set("supplyorg", row.getLong("supplyorg"), rowIndex);
            vs.set("entryseq", row.getString("entryseq"), rowIndex);
            vs.set("adjustdatetype", row.getString("adjustdatetype"), rowIndex);
            vs.set("adjuststrategy", row.getString("adjuststrategy"), rowIndex);

            vs.set("tracknumber", row.getLong("tracknumber"), rowIndex);
            vs.set("configuredcode", row.getLong("configuredcode"), rowIndex);
            vs.set("project", row.getLong("project"), rowIndex);
            vs.set("wbs", row.getLong("wbs"), rowIndex);
            vs.set("entryseq", row.getString("entryseq"), rowIndex);
            vs.set("reqproject", row.getLong("reqproject"), rowIndex);
            vs.set("reqwbs", row.getLong("reqwbs"), rowIndex);
            vs.set("reqtracknumber", row.getString("reqtracknumber"), rowIndex);
            vs.set("specialmatadjusttype", row.getString("specialmatadjusttype"), rowIndex);
            // 设置拓展字段
            if (extReportField2queryFieldMap != null) {
                for (Map.Entry<String, String> entry : extReportField2queryFieldMap.entrySet()) {
                    vs.set(entry.getKey(), row.get(entry.getValue()), rowIndex);
                }
            }
            // The page lands in consecutive table rows from the starting index.
            rowIndex++;
        }
        return count;
    }

    /**
     * Formats and parses back, dropping every detail the pattern does not print: with yyyy-MM-dd,
     * 15:30 on a day becomes midnight of that day. Any exception while formatting or parsing is
     * logged and null is returned.
     */
    public static Date getFormDate(Date date, String formStr) {
        SimpleDateFormat sim = new SimpleDateFormat(formStr);
        Date formDate = null;
        try {
            String forms = sim.format(date);
            formDate = sim.parse(forms);
        }
        catch (Exception e) {
            logger.info(e.getMessage());
        }
        return formDate;
    }

    /**
     * Text that does not match the pattern logs the parse error and yields null, so callers must
     * handle null.
     */
    public static Date getFormDate(String dateStr, String formStr) {
        SimpleDateFormat sim = new SimpleDateFormat(formStr);
        Date formDate = null;
        try {
            formDate = sim.parse(dateStr);
        }
        catch (Exception e) {
            logger.info(e.getMessage());
        }
        return formDate;
    }

    /**
     * A null date gives an empty string. A new formatter per call keeps this static method usable
     * from concurrent threads.
     */
    public static String getLongDateStr(Date date) {
        String format = "";
        if (date != null) {
            SimpleDateFormat sim = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            format = sim.format(date);
        }
        return format;
    }

    /**
     * Same as getLongDateStr but keeps only the day.
     */
    public static String getShortDateStr(Date date) {
        String format = "";
        if (date != null) {
            SimpleDateFormat sim = new SimpleDateFormat("yyyy-MM-dd");
            format = sim.format(date);
        }
        return format;
    }

    /**
     * Loads the suggestion whose id sits in the given table row, with only the listed fields. The
     * row must hold a non-null id because the Long is unboxed.
     */
    public static DynamicObject loadSingelBillData(IDataModel model, int rowIndex, String fields) {
        long billId = (Long) model.getValue(ID, rowIndex);
        return BusinessDataServiceHelper.loadSingle(billId, "mrp_adjustsuggest", fields);
    }

    /**
     * Stamps the current user and one shared timestamp on both the loaded suggestion and the table
     * row, so the two stay equal. Nothing is saved here; the caller persists adjust.
     */
    public static void loadDealInfo(IDataModel model, int rowIndex, DynamicObject adjust) {
        Date currentTime = new Date();
        adjust.set("dealer", RequestContext.get().getCurrUserId());
        adjust.set("dealdate", currentTime);
        model.setValue("dealer", RequestContext.get().getCurrUserId(), rowIndex);
        model.setValue("dealdate", currentTime, rowIndex);
    }

    /**
     * 获取行上的字符串信息
     */
    public static String getFieldString(Row row, String field) {
        String value = "";
        if (row.get(field) != null) {
            if (row.get(field) instanceof String) {
                value = row.getString(field);
            } else if (row.get(field) instanceof BigDecimal) {
                value = row.getBigDecimal(field).stripTrailingZeros().toPlainString();
            } else if (row.get(field) instanceof Long) {
                value = String.valueOf(row.getLong(field));
            } else if (row.get(field) instanceof Integer) {
                value = String.valueOf(row.getInteger(field));
            }
        }
        return value;
    }


    /**
     * 获取结算结果的查询条件
     *
     * @return 查询条件
     */
    public static QFilter getLastCaculateLogQFilter() {
        QFilter filter = new QFilter("runtype", "=", "A");
        filter.and("calculatestatus", "=", "A");
        filter.and("clearstatus", "!=", 'B');
        filter.and("operatmodekey", "!=", "mrp_simulation");

        return filter;
    }

    /**
     * 获取最新的一条结算日志
     *
     * @return 结算日志ID
     */
    public static long getLastCaculateLog() {
        //获取最新的一条结算日志
        DynamicObjectCollection caculateLogColl = QueryServiceHelper.query(CACULATELOG, ID,
                new QFilter[]{getLastCaculateLogQFilter()}, "startdate desc", 1);
        // Keeps only the newest matching log across all plans. With no match the result is 0,
        // which callers treat as no log.
        if (caculateLogColl != null && !caculateLogColl.isEmpty()) {
            DynamicObject caculateLog = caculateLogColl.get(0);
            return caculateLog.getLong(ID);
        } else {
            return 0L;
        }
    }

    /**
     * 根据指定日志所属的计划方案获取最后一次运行结果
     *
     * @param currentId 结算日志ID
     * @return 结算日志ID
     */
    public static long getLastCaculateLog(long currentId) {
        //获取计划方案
        long plangramId = 0;
        // A log without a plan, or an unknown currentId, leaves plangramId at 0, so the second
        // query looks for logs whose plangram is 0.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(
                "AdjustSuggestHelper",
                CACULATELOG,
                "plangram",
                new QFilter[]{new QFilter(ID, "=", currentId)},
                null
        )) {
            if (dataSet != null && dataSet.hasNext()) {
                Row row = dataSet.next();
                if (row.get("plangram") != null) {
                    plangramId = row.getLong("plangram");
                }
            }
        }

        QFilter planTypeFilter = getLastCaculateLogQFilter();
        QFilter planprogramFilter = new QFilter("plangram", "=", plangramId);
        DynamicObjectCollection caculateLogColl = QueryServiceHelper.query(CACULATELOG, ID,
                new QFilter[]{planTypeFilter, planprogramFilter}, "startdate desc", 1);
        // The newest matching log of that plan, which may be currentId itself, or 0 when none
        // matches.
        if (caculateLogColl != null && !caculateLogColl.isEmpty()) {
            DynamicObject caculateLog = caculateLogColl.get(0);
            return caculateLog.getLong(ID);
        } else {
            return 0L;
        }
    }

    /**
     * 获取各个计划方案的最新一条运行结果
     *
     * @return 结算日志ID
     */
    public static Long[] getLastCaculateLogs() {

        // 按开始时间倒序取每个计划方案的第一条运行日志Id
        List<Long> lastCaculateLogs = new ArrayList<>(16);
        // Rows arrive newest first, so the first log met for each plan is its latest.
        Set<Long> plangrams = new HashSet<>(16);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("AdjustSuggestHelper", CACULATELOG,
                "id, plangram, startdate",
                new QFilter[]{getLastCaculateLogQFilter()}, "startdate desc")) {

            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                // A null plan counts as plan 0, so all logs without a plan share one entry.
                long plangram = 0L;
                if (row.get("plangram") != null) {
                    plangram = row.getLong("plangram");
                }

                // add returns false for a plan already seen, so its older logs are skipped.
                // Example: rows (7, P1), (5, P2), (3, P1) give [7, 5].
                if (plangrams.add(plangram)) {
                    lastCaculateLogs.add(row.getLong("id"));
                }
            }
        }

        // Ordered by the startdate of each plan's latest log; empty when no log matches.
        return lastCaculateLogs.toArray(new Long[0]);
    }

    /**
     * Same lookup as getLastCaculateLog(long), but returns the log's id, number, createorg and
     * creator, or null when the plan has no matching log.
     */
    public static DynamicObject getlastCaculateLogNum(long currentId) {
        //获取计划方案
        long plangramId = 0;
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(
                "AdjustSuggestHelper",
                CACULATELOG,
                "plangram",
                new QFilter[]{new QFilter(ID, "=", currentId)},
                null
        )) {
            if (dataSet != null && dataSet.hasNext()) {
                Row row = dataSet.next();
                if (row.get("plangram") != null) {
                    plangramId = row.getLong("plangram");
                }
            }
        }

        QFilter planTypeFilter = getLastCaculateLogQFilter();
        QFilter planprogramFilter = new QFilter("plangram", "=", plangramId);
        DynamicObjectCollection caculateLogColl = QueryServiceHelper.query(CACULATELOG, "id, number, createorg, creator",
                new QFilter[]{planTypeFilter, planprogramFilter}, "startdate desc", 1);
        if (caculateLogColl != null && !caculateLogColl.isEmpty()) {
            return caculateLogColl.get(0);
        } else {
            return null;
        }
    }
}
