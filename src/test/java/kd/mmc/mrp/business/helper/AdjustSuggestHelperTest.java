/*
 * Checks how AdjustSuggestHelper caches queried adjust suggestions and pages them into a grid, how
 * the registered extension plugin changes fields, rows and columns, and how dealer info is
 * stamped. bulidDataSetCache returns a cache id. load() reads one page of that cache into a
 * TableValueSetter and appends the rows to the shared FormDataModel. Suggestion records are seeded
 * by AdjustEntryGridHelperTest.suggest. reset runs before and after every test so that neither the
 * Store nor the plugin's static switch carries over.
 */
package kd.mmc.mrp.business.helper;

import static kd.mmc.mrp.business.helper.AdjustEntryGridHelperTest.suggest;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.Algo;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.FormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.FormView;
import kd.bos.form.control.Label;
import kd.bos.orm.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class AdjustSuggestHelperTest {
    /**
     * Saved ids are never 0, so this filter matches every record.
     */
    private static final QFilter ALL = new QFilter("id", "!=", 0L);
    /**
     * The model lives as long as the test instance, so later loads in one test append after
     * earlier rows.
     */
    private final FormDataModel model = new FormDataModel();

    @BeforeEach
    @AfterEach
    void reset() {
        Store.reset();
        // The plugin is registered for the whole run, so switching it off keeps it neutral for
        // other tests.
        AdjustSuggestTestExtPlugin.on = false;
    }

    private static DynamicObject save(String entity, String field, Object value) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(entity);
        record.set(field, value);
        SaveServiceHelper.save(new DynamicObject[] {record});
        return record;
    }

    /** Loads the page into the model's entry and answers its row count. */
    private int load(String entry, String cacheId, int page) {
        TableValueSetter vs = new TableValueSetter();
        // Pages count from 1 with 20 rows each, so page 3 of 45 rows covers rows 40 to 44.
        AdjustSuggestHelper.loadDataByCache(cacheId, vs, 0, page, 20);
        model.batchCreateNewEntryRow(entry, vs);
        // The count includes any rows already loaded into this entry.
        return model.getEntryRowCount(entry);
    }

    @Test
    void cachesListAndExportRows() {
        DynamicObject material = save("bd_material", "number", "M1");
        material.set("name", "Bolt");
        DynamicObject suggestion = save("mrp_adjustsuggest", "materiel", material);
        suggestion.set("qty", BigDecimal.TEN);
        suggestion.set("releasestatus", true);
        // The suggestion is saved a second time so that qty and releasestatus are stored along
        // with materiel.
        SaveServiceHelper.save(new DynamicObject[] {suggestion});

        String listId = AdjustSuggestHelper.bulidDataSetCache(ALL);
        assertEquals(1, load("e", listId, 1));
        assertEquals(material.getPkValue(), model.getValue("materiel", 0));
        assertEquals(BigDecimal.TEN, model.getValue("qty", 0));
        // A true releasestatus reaches the grid column releases as the character '1'.
        assertEquals('1', model.getValue("releases", 0));

        // The export cache carries the material's number and name as joined fields.
        Row row = Algo.getCacheDataSet(AdjustSuggestHelper.bulidExportDataSetCache(ALL)).getList(0, 1).get(0);
        assertEquals("M1", row.get("materiel.number"));
        assertEquals("Bolt", row.get("materiel.name"));

        AdjustSuggestHelper.colseDataSetCache(listId);
        // Once the cache is closed, reading it throws IllegalStateException.
        assertThrows(IllegalStateException.class, () -> load("e", listId, 1));
    }

    @Test
    void extensionAddsFieldsRowsAndColumns() {
        List<Long> ids = suggest(3, 1L, "ext");
        // The plugin is switched on only after seeding, so it affects the queries and not the
        // saved data.
        AdjustSuggestTestExtPlugin.on = true;
        // The extension's field is appended after a comma to both the list fields and the export
        // fields.
        assertTrue(AdjustSuggestHelper.getSelectFields().endsWith(",remark"));
        assertTrue(AdjustSuggestHelper.getExportFields().endsWith(",remark"));

        // Without a view, the extension's column mapping still fills extremark, but the row order
        // stays as queried.
        load("e", AdjustSuggestHelper.bulidDataSetCache(ALL), 1);
        assertEquals(ids.get(0), model.getValue("id", 0));
        assertEquals("ext", model.getValue("extremark", 0));
        // Only with a view does the extension's data set (newest first) replace the queried one.
        load("e", AdjustSuggestHelper.bulidDataSetCache(ALL, new FormView(model)), 1);
        // This second load appends at row 3. Because the extension reversed the rows, row 3 holds
        // the last seeded id.
        assertEquals(ids.get(2), model.getValue("id", 3));
    }

    @Test
    void pageThreeStartsAtRowForty() {
        List<Long> ids = suggest(45, 1L, null);
        // 45 rows minus the 40 on pages 1 and 2 leaves 5.
        assertEquals(5, load("e", AdjustSuggestHelper.bulidDataSetCache(ALL), 3));
        assertEquals(ids.get(40), model.getValue("id", 0));
    }

    @Test
    void stampsWhoDealtWithTheSuggestion() {
        List<Long> ids = suggest(2, 1L, null);
        // fillDatas fills the model's rows from the saved suggestions, so row 1 holds the second
        // id.
        AdjustEntryGridHelper.fillDatas(new FormView(model, new Label("sumlabelap")), model);
        // Only the listed fields of the suggestion at row 1 are loaded.
        DynamicObject adjust = AdjustSuggestHelper.loadSingelBillData(model, 1, "billno, dealer, dealdate");
        assertEquals(ids.get(1), adjust.getPkValue());
        assertEquals("B1", adjust.getString("billno"));

        RequestContext.get().setCurrUserId(7L);
        // The current user becomes the dealer. Both the object and grid row 1 receive the same
        // dealer and deal date.
        AdjustSuggestHelper.loadDealInfo(model, 1, adjust);
        assertEquals(7L, adjust.get("dealer"));
        assertEquals(7L, model.getValue("dealer", 1));
        assertNotNull(adjust.get("dealdate"));
        assertEquals(adjust.get("dealdate"), model.getValue("dealdate", 1));

        // The caller persists the partly loaded suggestion; its other fields stay as stored.
        SaveServiceHelper.save(new DynamicObject[] {adjust});
        DynamicObject saved = BusinessDataServiceHelper.loadSingle(ids.get(1), "mrp_adjustsuggest");
        assertEquals(7L, saved.get("dealer"));
        assertEquals(adjust.get("dealdate"), saved.get("dealdate"));
        // These values seeded by suggest must survive saving an object that loaded only three
        // fields.
        assertEquals(101L, saved.get("materiel"));
        assertEquals(1L, saved.get("supplyorg"));
    }
}
