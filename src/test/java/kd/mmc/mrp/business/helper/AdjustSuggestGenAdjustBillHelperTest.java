/*
 * Checks how AdjustSuggestGenAdjustBillHelper.antoGenImAdjustBill turns adjust suggestions into
 * inventory adjust bills. The suggestions are passed in as a map keyed by id. The helper reports
 * its results by filling a list of successful ids and a map of error messages keyed by suggestion
 * id. setUp resets the Store and saves three units: pieces as the base unit, plus box and kg.
 * material() adds that material's conversions and its org-1 inventory info, and suggest() saves a
 * real-balance record together with a suggestion that points at it. onlyBillEntry then reads back
 * the single bill the helper produced.
 */
package kd.mmc.mrp.business.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class AdjustSuggestGenAdjustBillHelperTest {
    /**
     * Filled by the helper. JUnit builds a new instance for each test method, so these start empty
     * in every test.
     */
    private final List<Long> successIds = new ArrayList<>();
    private final Map<Long, String> errors = new HashMap<>();
    /**
     * Input to the helper. Only suggestions registered here through suggest(String, String) are
     * processed.
     */
    private final Map<Long, DynamicObject> suggestions = new HashMap<>();
    private DynamicObject pcs;
    private DynamicObject box;
    private DynamicObject kg;

    /**
     * fieldValues alternates field name and value, so an odd count runs past the array end. The
     * saved record itself is returned, and callers read its id from it.
     */
    private static DynamicObject save(String entity, Object... fieldValues) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < fieldValues.length; i += 2) {
            record.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {record});
        return record;
    }

    @BeforeEach
    void setUp() {
        // Clearing the Store first means each test sees only the units, materials and bills it
        // saves itself.
        Store.reset();
        pcs = save("bd_measureunits", "precision", 0);
        // Precision account 3 carries, 2 truncates.
        box = save("bd_measureunits", "precision", 2, "precisionaccount", 3);
        kg = save("bd_measureunits", "precision", 1, "precisionaccount", 2);
    }

    /** A material of org 1 converting its units that way: a box is 24 / 2 pieces, a kg 6 pieces. */
    private DynamicObject material(String unitconvertdir) {
        DynamicObject material = save("bd_material", "unitconvertdir", unitconvertdir);
        // 24 over 2 gives 12 pieces per box. The kg row below gives 6 pieces per kg.
        save("bd_unitconv", "material", material.getPkValue(), "unit", box.getPkValue(), "baseunit", pcs.getPkValue(),
                "numerator", new BigDecimal(24), "denominator", new BigDecimal(2));
        save("bd_unitconv", "material", material.getPkValue(), "unit", kg.getPkValue(), "baseunit", pcs.getPkValue(),
                "numerator", new BigDecimal(6), "denominator", BigDecimal.ONE);
        // Audited ("C") and enabled inventory info exists only for org 1. A suggestion at another
        // org therefore fails the inventory-info check.
        save("bd_materialinventoryinfo", "masterid", material, "createorg", 1L, "status", "C", "enable", "1");
        return material;
    }

    /** A suggestion for 10 pieces on a balance of the material at the organisation. */
    private DynamicObject suggest(DynamicObject material, long org) {
        // The balance supplies the base unit, the main and second units and the stock track
        // number. The requirement values come from the suggestion instead.
        DynamicObject balance = save("im_inv_realbalance", "org", org, "material", material, "baseunit", pcs,
                "unit", box, "unit2nd", kg, "tracknumber", "T-STOCK");
        // The balance id is passed as a string, because the suggestion's billid holds it that way.
        return suggest("im_inv_realbalance", balance.getString("id"));
    }

    private DynamicObject suggest(String billType, String billId) {
        // billtype is a saved entity object whose number names the supply entity. The 10, T-REQ,
        // 21 and 22 set here reappear on the bill's after-entry.
        DynamicObject suggestion = save("mrp_adjustsuggest", "billtype", save("bos_entityobject", "number", billType),
                "billid", billId, "qty", BigDecimal.TEN, "reqtracknumber", "T-REQ", "reqproject", 21L, "reqwbs", 22L);
        suggestions.put(suggestion.getLong("id"), suggestion);
        return suggestion;
    }

    private DynamicObject onlyBillEntry() {
        // A null filter returns every bill. Exactly one bill is expected because each test submits
        // one suggestion that can succeed.
        List<DynamicObject> bills = Store.find("im_adjustbill", null);
        assertEquals(1, bills.size());
        return bills.get(0).getDynamicObjectCollection("billentry").get(0);
    }

    @Test
    void turnsABalanceSuggestionIntoAnAdjustBill() {
        DynamicObject suggestion = suggest(material("A"), 1L);
        // The dealer is set only on the in-memory suggestion. The read from the Store below
        // expects 7, so the helper must save the suggestion it was given.
        suggestion.set("dealer", 7L);
        AdjustSuggestGenAdjustBillHelper.antoGenImAdjustBill(suggestions, successIds, errors);
        assertEquals(List.of(suggestion.getLong("id")), successIds);
        assertTrue(errors.isEmpty());
        assertEquals(7L, Store.get("mrp_adjustsuggest", suggestion.getPkValue()).get("dealer"));

        DynamicObject before = onlyBillEntry();
        DynamicObject after = before.getDynamicObjectCollection("afterentity").get(0);
        // The before side takes its units from the balance and its base quantity of 10 from the
        // suggestion.
        assertEquals(pcs.getPkValue(), before.get("baseunit.id"));
        assertEquals(BigDecimal.TEN, before.get("baseqty"));
        assertEquals(box.getPkValue(), before.get("unit.id"));
        // 10 pieces are 0.833 boxes, carried to 0.84, and 1.67 kg, truncated to 1.6.
        assertEquals(new BigDecimal("0.84"), before.get("qty"));
        assertEquals(new BigDecimal("1.6"), before.get("qtyunit2nd"));
        assertEquals("T-STOCK", before.get("tracknumber"));
        // The balance has no project, so the before side has none. The suggestion's project 21 and
        // WBS 22 go only to the after side.
        assertNull(before.get("project"));
        // The after side repeats the converted quantities under the field names ending in 1, and
        // it takes the requirement track number instead of the stock one.
        assertEquals(BigDecimal.TEN, after.get("baseqty1"));
        assertEquals(new BigDecimal("0.84"), after.get("qty1"));
        assertEquals(new BigDecimal("1.6"), after.get("qtyunit2nd1"));
        assertEquals("T-REQ", after.get("tracknumber1"));
        assertEquals(21L, after.get("project1"));
        assertEquals(22L, after.get("wbs1"));
    }

    @Test
    void noAuxiliaryQtyUnlessTheMaterialConvertsThatWay() {
        // Direction "B" still gives the converted main quantity, but no second-unit quantity.
        suggest(material("B"), 1L);
        AdjustSuggestGenAdjustBillHelper.antoGenImAdjustBill(suggestions, successIds, errors);
        assertEquals(new BigDecimal("0.84"), onlyBillEntry().get("qty"));
        assertNull(onlyBillEntry().get("qtyunit2nd"));
    }

    @Test
    void reportsSuggestionsItCannotTurnIntoBills() {
        DynamicObject material = material("A");
        // This org-2 info is in status "A", not audited, so the suggestion at org 2 below is
        // reported as having no inventory info.
        save("bd_materialinventoryinfo", "masterid", material, "createorg", 2L, "status", "A", "enable", "1");
        // A purchase-order bill type is not a real-balance entity, so this suggestion gets the
        // unsupported-type message.
        long otherType = suggest("pm_purorderbill", "5").getLong("id");
        long noInvInfo = suggest(material, 2L).getLong("id");
        // Bill id 999 matches no saved balance, and it yields the same message as missing
        // inventory info.
        long noBalance = suggest("im_inv_realbalance", "999").getLong("id");
        AdjustSuggestGenAdjustBillHelper.antoGenImAdjustBill(suggestions, successIds, errors);
        // No id succeeds, and each failure is reported under its own suggestion id.
        assertTrue(successIds.isEmpty());
        assertEquals("数据不存在库存信息。", errors.get(noBalance));
        assertEquals("仅支持选择调整建议列表中是专用料调整且供应单据实体为即时库存余额表的数据。", errors.get(otherType));
        assertEquals("数据不存在库存信息。", errors.get(noInvInfo));
    }
}
