/*
 * Replacement for the planning application's PlanOrderHelper, not the product: only the members
 * that the project calls. Plan-order entries (entryentity) hold entryrequireqty and entrydropqty;
 * by-product entries (copentry) hold coprate, their quantity per unit of the order, and copqty.
 * A work calendar is a record of entity "workcalendar" with its organisation (org) and an entry
 * (entryentity) of the dates that are not worked (offdate); an organisation with no calendar counts
 * in calendar days.
 */
package kd.mpscmm.msplan.mrp.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class PlanOrderHelper {

    private static final String CALENDAR = "workcalendar";

    /**
     * Sets each entry's dropped quantity to its share of the order's dropped quantity.
     */
    public static void dealDropRequireqty(DynamicObject planOrder, BigDecimal dropQty) {
        BigDecimal orderQty = planOrder.getBigDecimal("orderqty");
        for (DynamicObject entry : planOrder.getDynamicObjectCollection("entryentity")) {
            BigDecimal requireQty = entry.getBigDecimal("entryrequireqty");
            boolean none = dropQty.signum() == 0 || orderQty.signum() == 0;
            entry.set("entrydropqty", none ? BigDecimal.ZERO : scale(requireQty.multiply(dropQty), orderQty));
        }
    }

    /**
     * Rescales the source entry's required quantity by newQty / oldQty into the entry; an old
     * quantity of zero leaves it as it is.
     */
    public static void recalCulationQty(DynamicObject entry, DynamicObject planOrder, DynamicObject srcEntry,
            int row, BigDecimal newQty, BigDecimal oldQty) {
        BigDecimal requireQty = srcEntry.getBigDecimal("entryrequireqty");
        if (oldQty == null || oldQty.signum() == 0) {
            return;
        }
        entry.set("entryrequireqty", scale(requireQty.multiply(newQty), oldQty));
    }

    /**
     * Sets each by-product's quantity to the order quantity times its rate.
     */
    public static void recalCulationCopentrysQty(DynamicObjectCollection copEntrys, BigDecimal newQty) {
        for (DynamicObject copEntry : copEntrys) {
            BigDecimal rate = copEntry.getBigDecimal("coprate");
            copEntry.set("copqty", newQty.multiply(rate));
        }
    }

    /**
     * The ids of the organisation's work calendars, empty when it has none.
     */
    public static Set<Long> getCalendarIds(long orgId) {
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject calendar : loadCalendars(orgId)) {
            ids.add(calendar.getLong("id"));
        }
        return ids;
    }

    /**
     * The first working day on or after the date; null when the organisation has no calendar.
     */
    public static Date getRecentWorkDate(Date date, long orgId) {
        Set<LocalDate> offDays = getOffDays(orgId);
        if (offDays == null) {
            return null;
        }
        LocalDateTime day = toLocal(date);
        while (offDays.contains(day.toLocalDate())) {
            day = day.plusDays(1);
        }
        return toDate(day);
    }

    /**
     * The date moved by that many working days; null when the organisation has no calendar.
     */
    public static Date getToWorkDateToDate(int days, Date date, long orgId, String materialattr) {
        Set<LocalDate> offDays = getOffDays(orgId);
        return offDays == null ? null : moveWorkDays(date, days, offDays);
    }

    /**
     * The date moved by that many working days; null when the organisation has no calendar.
     */
    public static Date getToWorkDateToLastDate(int days, Date date, long orgId, String materialattr) {
        return getToWorkDateToDate(days, date, orgId, materialattr);
    }

    /**
     * The date moved by that many calendar days.
     */
    public static Date getDate(Date date, int days) {
        return toDate(toLocal(date).plusDays(days));
    }

    /**
     * The date moved by the lead time: working days where the organisation has a calendar, else
     * calendar days.
     */
    public static Date getReqDate(Date date, int leadtime, long orgId, String materialattr) {
        Set<LocalDate> offDays = getOffDays(orgId);
        return offDays == null ? getDate(date, leadtime) : moveWorkDays(date, leadtime, offDays);
    }

    private static Date moveWorkDays(Date date, int days, Set<LocalDate> offDays) {
        LocalDateTime day = toLocal(date);
        int step = days < 0 ? -1 : 1;
        for (int left = Math.abs(days); left > 0;) {
            day = day.plusDays(step);
            if (!offDays.contains(day.toLocalDate())) {
                left--;
            }
        }
        return toDate(day);
    }

    /**
     * The dates that the organisation's calendars hold as not worked; null when it has no calendar.
     */
    private static Set<LocalDate> getOffDays(long orgId) {
        Iterable<DynamicObject> calendars = loadCalendars(orgId);
        Set<LocalDate> offDays = null;
        for (DynamicObject calendar : calendars) {
            if (offDays == null) {
                offDays = new HashSet<>();
            }
            for (DynamicObject entry : calendar.getDynamicObjectCollection("entryentity")) {
                offDays.add(toLocal(entry.getDate("offdate")).toLocalDate());
            }
        }
        return offDays;
    }

    private static Iterable<DynamicObject> loadCalendars(long orgId) {
        return BusinessDataServiceHelper.loadFromCache(CALENDAR, "org,entryentity.offdate",
                new QFilter[] {new QFilter("org", "=", orgId)}).values();
    }

    private static BigDecimal scale(BigDecimal value, BigDecimal divisor) {
        return value.divide(divisor, 10, RoundingMode.HALF_UP).stripTrailingZeros();
    }

    private static LocalDateTime toLocal(Date date) {
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(date.getTime()), ZoneId.systemDefault());
    }

    private static Date toDate(LocalDateTime time) {
        return new Date(time.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
    }
}
