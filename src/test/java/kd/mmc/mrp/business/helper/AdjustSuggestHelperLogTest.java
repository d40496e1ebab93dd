/*
 * Checks how AdjustSuggestHelper finds the latest calculation log, and its date and field-text
 * utilities. log() saves mrp_caculate_log records that differ in plan, start day, calculation
 * status, clear status and operating mode. The tests show that only logs with calculatestatus "A",
 * clearstatus "A" and mode mrp_globalplan qualify, and the newest of those is chosen per plan.
 * When nothing qualifies, the lookups give 0, an empty array or null.
 */
package kd.mmc.mrp.business.helper;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class AdjustSuggestHelperLogTest {

    @BeforeEach
    void reset() {
        Store.reset();
    }

    /** A finished, uncleared run log of the plan (0 for none), started on the given day of December. */
    private static long log(long plan, int day, String calculatestatus, String clearstatus, String operatmodekey) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("mrp_caculate_log");
        // A plan of 0 leaves plangram unset, producing a log that belongs to no plan.
        if (plan != 0L) {
            log.set("plangram", plan);
        }
        // The number is built from the day, so "LOG-5" identifies which log a lookup returned.
        log.set("number", "LOG-" + day);
        log.set("createorg", 100L);
        log.set("creator", 9L);
        // The deprecated Date constructor counts the year from 1900 and the month from 0, so 11 is
        // December. Only the day varies, and it orders the logs.
        log.set("startdate", new Date(126, 11, day));
        log.set("runtype", "A");
        log.set("calculatestatus", calculatestatus);
        log.set("clearstatus", clearstatus);
        log.set("operatmodekey", operatmodekey);
        SaveServiceHelper.save(new DynamicObject[] {log});
        return log.getLong("id");
    }

    private static long log(long plan, int day) {
        // These defaults are exactly the values a qualifying log needs.
        return log(plan, day, "A", "A", "mrp_globalplan");
    }

    @Test
    void latestLogsPassOverSimulationClearedAndUnfinishedRuns() {
        // Both logs belong to plan 1. Day 5 is newer than day 1, so p1 is that plan's latest.
        long p1Old = log(1L, 1);
        long p2 = log(2L, 3);
        long p1 = log(1L, 5);
        long noPlan = log(0L, 2);
        // Days 10, 11 and 12 are newer than p1, but they are skipped for being unfinished, cleared
        // or a simulation.
        log(1L, 10, "D", "A", "mrp_globalplan");
        log(1L, 11, "A", "B", "mrp_globalplan");
        long simulation = log(1L, 12, "A", "A", "mrp_simulation");

        // With no argument, the newest qualifying log overall wins: p1 on day 5 beats p2 on day 3
        // and noPlan on day 2.
        assertEquals(p1, AdjustSuggestHelper.getLastCaculateLog());
        // Given a log id, the helper resolves that log's plan and returns its newest qualifying
        // log. This holds even when the given log (p1Old, or the simulation) is not itself
        // returned.
        assertEquals(p1, AdjustSuggestHelper.getLastCaculateLog(p1Old));
        assertEquals(p1, AdjustSuggestHelper.getLastCaculateLog(simulation));
        assertEquals(p2, AdjustSuggestHelper.getLastCaculateLog(p2));
        // A log with no plan resolves to itself.
        assertEquals(noPlan, AdjustSuggestHelper.getLastCaculateLog(noPlan));
        // One latest log per plan, ordered here as their start days fall: 5, 3, 2.
        assertArrayEquals(new Long[] {p1, p2, noPlan}, AdjustSuggestHelper.getLastCaculateLogs());

        // This returns the whole latest log of the given log's plan, with its number, creating org
        // and creator.
        DynamicObject latest = AdjustSuggestHelper.getlastCaculateLogNum(p1Old);
        assertEquals(p1, latest.getLong("id"));
        assertEquals("LOG-5", latest.getString("number"));
        assertEquals(100L, latest.getLong("createorg"));
        assertEquals(9L, latest.getLong("creator"));
    }

    @Test
    void noMatchingLogGivesNothing() {
        long unfinished = log(3L, 1, "D", "A", "mrp_globalplan");
        assertEquals(0L, AdjustSuggestHelper.getLastCaculateLog());
        // The only log of plan 3 is unfinished, so even its own id gives 0.
        assertEquals(0L, AdjustSuggestHelper.getLastCaculateLog(unfinished));
        assertEquals(0, AdjustSuggestHelper.getLastCaculateLogs().length);
        assertNull(AdjustSuggestHelper.getlastCaculateLogNum(unfinished));
    }

    @Test
    void datesKeepOnlyWhatThePatternPrints() throws Exception {
        Date time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2026-12-16 15:30:45");
        // Formatting to the pattern and parsing it back drops the time, leaving midnight of the
        // same day.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").parse("2026-12-16"),
            AdjustSuggestHelper.getFormDate(time, "yyyy-MM-dd"));
        assertEquals(time, AdjustSuggestHelper.getFormDate("2026-12-16 15:30:45", "yyyy-MM-dd HH:mm:ss"));
        // Text that does not match the pattern gives null rather than an exception.
        assertNull(AdjustSuggestHelper.getFormDate("16.12.2026", "yyyy-MM-dd"));
        assertEquals("2026-12-16 15:30:45", AdjustSuggestHelper.getLongDateStr(time));
        assertEquals("2026-12-16", AdjustSuggestHelper.getShortDateStr(time));
        // A null date gives an empty string, not "null".
        assertEquals("", AdjustSuggestHelper.getLongDateStr(null));
        assertEquals("", AdjustSuggestHelper.getShortDateStr(null));
    }

    @Test
    void fieldTextFollowsTheValueType() {
        Map<String, Object> values = new HashMap<>();
        values.put("text", "A-1");
        values.put("decimal", new BigDecimal("12.500"));
        values.put("long", 42L);
        values.put("int", 7);
        values.put("date", new Date());
        Row row = new Row(values);
        assertEquals("A-1", AdjustSuggestHelper.getFieldString(row, "text"));
        // Trailing zeros are stripped, so 12.500 prints as 12.5.
        assertEquals("12.5", AdjustSuggestHelper.getFieldString(row, "decimal"));
        assertEquals("42", AdjustSuggestHelper.getFieldString(row, "long"));
        assertEquals("7", AdjustSuggestHelper.getFieldString(row, "int"));
        // A date value, like a missing field, prints as an empty string.
        assertEquals("", AdjustSuggestHelper.getFieldString(row, "date"));
        assertEquals("", AdjustSuggestHelper.getFieldString(row, "missing"));
    }
}
