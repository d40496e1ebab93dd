/*
 * Which plan-order fields a plan-order change bill changes. getXPlanLogMap maps each change-bill
 * field to the plan-order field it changes; getXPlanLogValue says, for a change type, which of those
 * change-bill fields the type applies.
 */
package kd.mmc.mrp.common.consts;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 计划订单调整字段对应关系
 */
public class XPlanOrderLogConst {

    /** 调整数量 */
    private static final String CHANGEQTY = "changeqty";
    /** 调整日期 */
    private static final String CHANGEDATE = "changedate";

    /**
     * 调整单字段与计划订单字段的对应关系（调整数量 -> 订单数量，调整日期 -> 可用日期）；
     * the same for every change type, in this order, so the quantity is changed before the date.
     * @param changetype 调整类型
     * @return change-bill field -> plan-order field
     */
    public static Map<String, String> getXPlanLogMap(String changetype) {
        Map<String, String> map = new LinkedHashMap<>();
        map.put(CHANGEQTY, "orderqty");
        map.put(CHANGEDATE, "availabledate");
        return map;
    }

    /**
     * 调整类型对应需要调整的字段：A、B、D move a quantity to a new date (both fields); C reduces the
     * quantity only, and so does any other type, whose new quantity the update extension computes.
     * @param changetype 调整类型
     * @return change-bill field -> whether the type changes it
     */
    public static Map<String, Boolean> getXPlanLogValue(String changetype) {
        boolean moveDate = "A".equals(changetype) || "B".equals(changetype) || "D".equals(changetype);
        Map<String, Boolean> map = new LinkedHashMap<>();
        map.put(CHANGEQTY, Boolean.TRUE);
        map.put(CHANGEDATE, moveDate);
        return map;
    }
}
