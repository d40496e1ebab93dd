/*
 * Drives AdjustEntryGridHelper through Store: each test saves suggestions, fills or pages the
 * grid, then checks the number of entryentitys rows, pageindex and the label text. Store and the
 * test plugin switch are cleared around every test, so no saved suggestion and no switched-on
 * filter reaches the next one. JUnit creates a fresh instance for each test, so the model and view
 * fields start empty each time.
 */
package kd.mmc.mrp.business.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.FormDataModel;
import kd.bos.form.FormView;
import kd.bos.form.control.Label;
import kd.bos.orm.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class AdjustEntryGridHelperTest {
    private final FormDataModel model = new FormDataModel();
    private final FormView view = new FormView(model, new Label("sumlabelap"));

    /**
     * Both annotations apply, so this runs before and after every test.
     */
    @BeforeEach
    @AfterEach
    void reset() {
        Store.reset();
        AdjustSuggestTestExtPlugin.on = false;
    }

    /** Saves n suggestions of the organisation, of materials 100, 101, 102 in turn; answers their ids. */
    static List<Long> suggest(int n, long org, String remark) {
        List<Long> ids = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            DynamicObject s = BusinessDataServiceHelper.newDynamicObject("mrp_adjustsuggest");
            s.set("billno", "B" + i);
            s.set("supplyorg", org);
            // Materials cycle by index: i = 0, 3, ... give 100, i = 1, 4, ... give 101, and i = 2,
            // 5, ... give 102.
            s.set("materiel", 100L + i % 3);
            s.set("remark", remark);
            SaveServiceHelper.save(new DynamicObject[] {s});
            ids.add(s.getLong("id"));
        }
        return ids;
    }

    private int rows() {
        return model.getEntryRowCount("entryentitys");
    }

    private String label() {
        return ((Label) view.getControl("sumlabelap")).getText();
    }

    @Test
    void fillsThenPages() {
        suggest(45, 1L, null);
        AdjustEntryGridHelper.fillDatas(view, model);
        // There are 45 rows at the default 20 a page: page 1 shows 20, and 45 / 20 rounded up
        // gives the 3 pages in the label.
        assertEquals(20, rows());
        assertEquals("共3页", label());
        assertEquals(1, model.getValue("pageindex"));

        AdjustEntryGridHelper.toPageIndex(view, model, 3);
        // Page 3 holds rows 41 to 45.
        assertEquals(5, rows());
        // Past the last page only the index moves, to the last page.
        AdjustEntryGridHelper.toPageIndex(view, model, 4);
        assertEquals(3, model.getValue("pageindex"));
        assertEquals(5, rows());
    }

    @Test
    void newPageSizeReloadsPageOne() {
        suggest(45, 1L, null);
        AdjustEntryGridHelper.fillDatas(view, model);
        model.setValue("pageindex", 3);
        model.setValue("pagesize", "10");
        // The new size of 10 gives 45 / 10 rounded up = 5 pages and a 10-row first page, and
        // pageindex goes back from 3 to 1.
        AdjustEntryGridHelper.toPageSize(view, model, 10);
        assertEquals(10, rows());
        assertEquals("共5页", label());
        assertEquals(1, model.getValue("pageindex"));
    }

    @Test
    void movesStopAtTheEnds() {
        // Nothing is filled here; the moves only read and write pageindex, and a count of 45 gives
        // a last page of 3.
        model.setValue("pageindex", 2);
        AdjustEntryGridHelper.toBack(model, 45);
        AdjustEntryGridHelper.toBack(model, 45);
        assertEquals(3, model.getValue("pageindex"));
        // Three steps back from page 3 go to 2, then 1, then stay at 1.
        AdjustEntryGridHelper.toFront(model);
        AdjustEntryGridHelper.toFront(model);
        AdjustEntryGridHelper.toFront(model);
        assertEquals(1, model.getValue("pageindex"));
        AdjustEntryGridHelper.toLast(model, 45);
        assertEquals(3, model.getValue("pageindex"));
        AdjustEntryGridHelper.atFirst(model);
        assertEquals(1, model.getValue("pageindex"));
    }

    @Test
    void emptyResultShowsNoPages() {
        // With nothing saved, the grid has no rows and the label counts 0 pages.
        AdjustEntryGridHelper.fillDatas(view, model);
        assertEquals(0, rows());
        assertEquals("共0页", label());
    }

    @Test
    void filtersNarrowTheGrid() {
        // Organisation 1 gets materials 100, 101, 102, 100, 101, 102, so the filters at 904 and
        // 905 keep four of its six rows.
        suggest(6, 1L, null);
        suggest(6, 2L, null);
        model.setValue("supplyorgfilter", 1L);
        model.setValue("materialfilter", List.of(100L, 101L));
        AdjustEntryGridHelper.fillDatas(view, model);
        assertEquals(4, rows());

        // Clearing the material filter leaves 9 rows of organisation 1, so the expected 6 means
        // the switched-on plugin must drop the three rows remarked "hidden".
        suggest(3, 1L, "hidden");
        model.setValue("materialfilter", null);
        AdjustSuggestTestExtPlugin.on = true;
        AdjustEntryGridHelper.fillDatas(view, model);
        assertEquals(6, rows());
    }
}
