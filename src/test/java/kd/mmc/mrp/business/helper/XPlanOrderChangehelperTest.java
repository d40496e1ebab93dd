/*
 * Runs XPlanOrderChangehelper.dealChangePlanOrder on in-memory plan orders and checks what each
 * change type leaves behind. Each test builds an order with order(), entry() and plan(), applies a
 * change bill through run(), and then reads quantities, statuses, dates, entry rows and the change
 * log from the same records. The reset before each test clears the store and turns the test
 * extension off. This keeps a work calendar saved by one test from reaching another, and makes the
 * extension return null unless a test turns it on.
 */
package kd.mmc.mrp.business.helper;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.Store;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mrp.common.enums.MaterialAttrEnum;

class XPlanOrderChangehelperTest {

    /**
     * 14 March 2026 is a Saturday. Every date field of a fresh order starts on it, and the
     * calendar test marks it as a day off.
     */
    static final Date SAT = d("2026-03-14");
    /**
     * Only the rescaling loop uses this value, as the material attribute that stops BOM expansion;
     * the other orders carry "M".
     */
    static final String PURCHASED = MaterialAttrEnum.PURCHASEDPART.getValue();

    @BeforeEach
    void reset() {
        Store.reset();
        TestXPlanOrderUpdateDataExt.on = false;
    }

    @Test
    void typeASplitsTheChangedQuantityOffIntoANewOrder() {
        // The log is passed in so its entries can be read afterwards; run() otherwise makes a
        // throwaway one.
        DynamicObject o = order("100", "0", null), log = new DynamicObject("xplanorderlog");
        // 100 ordered with a change of 60 should leave 40 on the original order and put 60 on a
        // split order.
        Map<Long, DynamicObject> orders = run("A", "60", o, log);
        assertQty("40", o.get("orderqty"));
        // The original order has no supply organisation, so its four dates are expected to stay on
        // SAT.
        for (String f : new String[] {"availabledate", "startdate", "enddate", "orderdate"}) {
            assertEquals(SAT, o.getDate(f));
        }
        assertEquals(2, orders.size());
        // The split order is the one map value that is not the original. The next checks expect it
        // to be keyed by its own new id and to get its own bill number.
        DynamicObject c = orders.values().stream().filter(x -> x != o).findFirst().get();
        assertSame(c, orders.get(c.getLong("id")));
        assertNotEquals(1L, c.getLong("id"));
        assertNotNull(c.getString("billno"));
        assertNotEquals("PO-1", c.getString("billno"));
        assertQty("60", c.get("orderqty"));
        assertQty("0", c.get("dropqty"));
        assertEquals("A", c.get("dropstatus"));
        // The split order takes the bill's change date, which run() fixes at 1 April, as both its
        // available date and its start date.
        assertEquals(d("2026-04-01"), c.getDate("availabledate"));
        assertEquals(d("2026-04-01"), c.getDate("startdate"));

        assertEquals("B", log.get("changestatus"));
        var entries = log.getDynamicObjectCollection("entryentity");
        assertEquals(2, entries.size());
        assertEquals(1L, entries.get(0).getLong("planorder.id"));
        assertQty("100", entries.get(0).get("oldorderqty"));
        assertQty("40", entries.get(0).get("neworderqty"));
        assertEquals(c.getLong("id"), entries.get(1).getLong("planorder.id"));
        assertTrue(entries.get(1).getBoolean("issplitorder"));
        // The split order did not exist before the change, so its log row carries no old quantity.
        assertNull(entries.get(1).get("oldorderqty"));
        assertQty("60", entries.get(1).get("neworderqty"));
        assertEquals(d("2026-04-01"), entries.get(1).getDate("newavailabledate"));
    }

    @Test
    void judgeIsSplit() {
        // The same three quantity sets are checked for types A, B and D. Splits are expected for
        // 100/60/0 and for 70/70/30. No split is expected for 100/100/0, where the second value
        // equals the first and the last is zero.
        for (String t : new String[] {"A", "B", "D"}) {
            assertTrue(XPlanOrderChangehelper.judgeIsSplit(t, q("100"), q("60"), q("0")));
            assertTrue(XPlanOrderChangehelper.judgeIsSplit(t, q("70"), q("70"), q("30")));
            assertFalse(XPlanOrderChangehelper.judgeIsSplit(t, q("100"), q("100"), q("0")));
        }
        // Type C is expected not to split, even for values that would split under A, B or D.
        assertFalse(XPlanOrderChangehelper.judgeIsSplit("C", q("100"), q("60"), q("30")));
    }

    @Test
    void typeCReducesTheOrderAndSetsItsStatus() {
        // reduced, no clone, date kept
        DynamicObject o = order("100", "0", null);
        assertEquals(1, run("C", "30", o, null).size());
        assertQty("70", o.get("orderqty"));
        assertEquals(SAT, o.getDate("availabledate"));
        assertEquals("C", o.get("billstatus"));
        assertEquals("A", o.get("dropstatus"));
        // reduced to 0: ended
        o = order("100", "0", null);
        run("C", "100", o, null);
        assertQty("0", o.get("orderqty"));
        assertEquals("D", o.get("billstatus"));
        // fully dropped
        o = order("100", "30", null);
        run("C", "70", o, null);
        assertEquals("D", o.get("billstatus"));
        assertEquals("D", o.get("dropstatus"));
        // partly dropped
        o = order("100", "30", null);
        run("C", "20", o, null);
        assertEquals("C", o.get("billstatus"));
        assertEquals("C", o.get("dropstatus"));
    }

    @Test
    void anOtherTypeLetsTheExtensionComputeTheQuantity() {
        // With the extension on, updateChangeQty returns its qty argument. Type E is then expected
        // to leave 30 on the order instead of 100 less 30.
        TestXPlanOrderUpdateDataExt.on = true;
        DynamicObject o = order("100", "0", null);
        assertEquals(1, run("E", "30", o, null).size());
        assertQty("30", o.get("orderqty"));
    }

    @Test
    void entriesAreExpandedFromTheBomOrRescaled() {
        // expanded again: 80 x 3 / 2, required 1 day after the start
        DynamicObject o = order("100", "0", org(1L)), bom = new DynamicObject("bom");
        bom.set("batchqty", q("2"));
        DynamicObject b = bom.getDynamicObjectCollection("entryentity").addNew();
        b.set("material", 7L);
        b.set("qty", q("3"));
        b.set("leadtime", 1);
        o.set("bom", bom);
        // This existing entry of 200 is expected to be replaced, since afterwards there is only
        // one row, the BOM's material 7.
        entry(o, 0L, "200");
        // A co-product rate of 0.5 on 80 gives the expected co-product quantity of 40.
        o.getDynamicObjectCollection("copentry").addNew().set("coprate", q("0.5"));
        run("C", "20", o, null);
        var entries = o.getDynamicObjectCollection("entryentity");
        assertEquals(1, entries.size());
        assertEquals(7L, entries.get(0).getLong("entrymaterial.id"));
        assertQty("120", entries.get(0).get("entryrequireqty"));
        assertEquals(d("2026-03-15"), entries.get(0).getDate("entryrequiredate"));
        assertQty("40", o.getDynamicObjectCollection("copentry").get(0).get("copqty"));
        // locked BOM, a replacement plan, a purchased part: rescaled 100 -> 80
        for (int i = 0; i < 3; i++) {
            o = order("100", "0", org(1L));
            o.set("bom", bom);
            o.set("materiallock", i == 0);
            o.set("materialattr", i == 2 ? PURCHASED : "M");
            entry(o, i == 1 ? 5L : 0L, "200");
            entry(o, i == 1 ? 5L : 0L, "0");
            run("C", "20", o, null);
            entries = o.getDynamicObjectCollection("entryentity");
            assertEquals(2, entries.size());
            assertQty("160", entries.get(0).get("entryrequireqty"));
            assertQty("0", entries.get(1).get("entryrequireqty"));
            assertEquals(d("2026-03-16"), entries.get(0).getDate("entryrequiredate"));
        }
        // no supply organisation: rescaled, required 2 calendar days after the start
        o = order("100", "0", null);
        o.set("materiallock", true);
        entry(o, 0L, "200");
        run("C", "20", o, null);
        assertQty("160", o.getDynamicObjectCollection("entryentity").get(0).get("entryrequireqty"));
        assertEquals(d("2026-03-16"), o.getDynamicObjectCollection("entryentity").get(0).getDate("entryrequiredate"));
    }

    @Test
    void datesFollowTheCalendarOfTheSupplyOrganisation() {
        DynamicObject cal = new DynamicObject("workcalendar");
        cal.set("org", 1L);
        // The four off dates are the weekends of 7–8 and 14–15 March.
        for (String off : new String[] {"2026-03-07", "2026-03-08", "2026-03-14", "2026-03-15"}) {
            cal.getDynamicObjectCollection("entryentity").addNew().set("offdate", d(off));
        }
        // Once saved, the calendar belongs to org 1 only, so org 2 finds none. For type A,
        // counting back over working days from Monday the 16th: the end date is the 12th (13th,
        // 12th), the start date is the 9th (11th, 10th, 9th), and the order date is the 6th,
        // because the 7th and 8th are off. For type B, the 5 days run 11, 10, 9, 6 and 5.
        SaveServiceHelper.save(new DynamicObject[] {cal});
        // Sat 14th -> Mon 16th; end 2 working days back, start 3 (fixed), order 1
        assertDates(1L, plan("A"), "2026-03-16", "2026-03-12", "2026-03-09", "2026-03-06");
        // variable: 80 x 3 / 50 = 4.8 -> 5 days
        assertDates(1L, plan("B"), "2026-03-16", "2026-03-12", "2026-03-05", "2026-03-04");
        // no calendar: calendar days
        assertDates(2L, plan("A"), "2026-03-14", "2026-03-12", "2026-03-09", "2026-03-08");
        // no supply organisation: all the available date
        assertDates(0L, plan("A"), "2026-03-14", "2026-03-14", "2026-03-14", "2026-03-14");
    }

    /**
     * An orgId of 0 means the order has no supply organisation. The expected dates come in the
     * order available, end, start, order. The type C change of 20 leaves 80, the quantity that the
     * variable lead time uses.
     */
    void assertDates(long orgId, DynamicObject plan, String... dates) {
        DynamicObject o = order("100", "0", orgId == 0 ? null : org(orgId));
        o.set("materialplanid", plan);
        run("C", "20", o, null);
        String[] fields = {"availabledate", "enddate", "startdate", "orderdate"};
        for (int i = 0; i < 4; i++) {
            assertEquals(d(dates[i]), o.getDate(fields[i]), fields[i]);
        }
    }

    static DynamicObject plan(String leadtimetype) {
        DynamicObject p = new DynamicObject("materialplan");
        p.set("materialattr", "M");
        p.set("leadtimetype", leadtimetype);
        // Each value is stored as a BigDecimal. Fixed and variable lead time share the other
        // settings, so the two calendar cases differ only in the start and order dates.
        String[][] values = {{"inspectionleadtime", "1"}, {"postprocessingtime", "1"}, {"fixedleadtime", "3"},
            {"changeleadtime", "3"}, {"changebatch", "50"}, {"preprocessingtime", "1"}};
        for (String[] v : values) {
            p.set(v[0], q(v[1]));
        }
        return p;
    }

    static Map<Long, DynamicObject> run(String type, String qty, DynamicObject order, DynamicObject log) {
        DynamicObject bill = new DynamicObject("planorderchange");
        bill.set("changetype", type);
        bill.set("changeqty", q(qty));
        bill.set("changedate", d("2026-04-01"));
        // The map is keyed by order id and handed to the helper, which is expected to add any
        // split order to it. This is why type A returns two entries.
        Map<Long, DynamicObject> orders = new HashMap<>();
        orders.put(order.getLong("id"), order);
        // A null log is swapped for a fresh one, because most tests do not look at the log.
        XPlanOrderChangehelper.dealChangePlanOrder(bill, order, log == null ? new DynamicObject("xplanorderlog") : log,
                orders, EntityMetadataCache.getDataEntityType("planorder"));
        return orders;
    }

    static DynamicObject order(String qty, String drop, DynamicObject supplyOrg) {
        DynamicObject o = new DynamicObject("planorder");
        // Every order has id 1 and bill number PO-1, so the split test can tell a new order by a
        // different id and bill number.
        o.set("id", 1L);
        o.set("billno", "PO-1");
        o.set("org", org(1L));
        o.set("proorpurorg", supplyOrg);
        o.set("orderqty", q(qty));
        if (!"0".equals(drop)) {
            // An order never dropped holds no dropped quantity.
            o.set("dropqty", q(drop));
        }
        o.set("yield", BigDecimal.ONE);
        o.set("materialattr", "M");
        for (String f : new String[] {"availabledate", "startdate", "enddate", "orderdate"}) {
            o.set(f, SAT);
        }
        return o;
    }

    static void entry(DynamicObject o, long replacePlan, String qty) {
        DynamicObject e = o.getDynamicObjectCollection("entryentity").addNew();
        // A replace plan of 0 stands for none. A nonzero one, as in the rescaling loop, keeps the
        // existing entries.
        e.set("entryreplaceplan", replacePlan);
        e.set("entryrequireqty", q(qty));
        // This 2-day lead time is what moves a rescaled entry's required date from the 14th to the
        // 16th.
        e.set("entryleadtime", 2);
    }

    static DynamicObject org(long id) {
        // A record holding only an id, used both as the order's organisation and as its supply
        // organisation.
        DynamicObject org = new DynamicObject("bos_org");
        org.set("id", id);
        return org;
    }

    static void assertQty(String expected, Object actual) {
        // compareTo ignores scale, so 40 and 40.00 count as equal. A null actual value throws from
        // compareTo instead of failing the assertion.
        assertEquals(0, q(expected).compareTo((BigDecimal) actual), () -> expected + " <> " + actual);
    }

    static BigDecimal q(String v) {
        return new BigDecimal(v);
    }

    static Date d(String day) {
        // Midnight in the default zone, the same way every expected date and every date set on an
        // order is made.
        return Date.from(LocalDate.parse(day).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }
}
