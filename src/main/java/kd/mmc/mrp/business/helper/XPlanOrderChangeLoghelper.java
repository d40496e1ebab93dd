/*
 * Keeps the change log of plan-order change bills. The log (head: changestatus, changebill) holds
 * one entry (entryentity) for each plan order a bill changes: planorder (the order),
 * issplitorder (the order was split off by the change), the change (changetype, changeqty,
 * changedate, issplit) and the order's values before (old...) and after (new...) it, for orderqty,
 * availabledate, startdate, enddate and orderdate. A split-off order had no values before.
 */
package kd.mmc.mrp.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 计划订单调整日志辅助类
 */
public class XPlanOrderChangeLoghelper {

    /** 日志分录 */
    private static final String ENTRY = "entryentity";
    /** 记录调整前后值的计划订单字段 */
    private static final String[] ORDER_FIELDS = {"orderqty", "availabledate", "startdate", "enddate", "orderdate"};

    /**
     * 更新日志状态及对应的调整单
     * @param status 调整状态
     * @param xplanorderLog 调整日志
     * @param planorderChangeBill 调整单
     */
    public static void dealXPlanOrderChangeLog(String status, DynamicObject xplanorderLog,
            DynamicObject planorderChangeBill) {
        xplanorderLog.set("changestatus", status);
        xplanorderLog.set("changebill", planorderChangeBill);
    }

    /**
     * 获取计划订单对应的日志分录：原单取已有分录（没有则新增），拆出的单据新增分录
     * @param planOrder 计划订单
     * @param xplanorderLog 调整日志
     * @param isSplitOrder 是否拆出的单据
     * @return 日志分录
     */
    public static DynamicObject getXPlanOrderLogEntry(DynamicObject planOrder, DynamicObject xplanorderLog,
            Boolean isSplitOrder) {
        long orderId = planOrder.getLong("id");
        DynamicObjectCollection entries = xplanorderLog.getDynamicObjectCollection(ENTRY);
        if (!isSplitOrder) {
            for (DynamicObject entry : entries) {
                if (!entry.getBoolean("issplitorder") && entry.getLong("planorder.id") == orderId) {
                    return entry;
                }
            }
        }
        DynamicObject entry = entries.addNew();
        entry.set("planorder", planOrder);
        entry.set("issplitorder", isSplitOrder);
        return entry;
    }

    /**
     * 记录调整内容及计划订单调整前的值
     * @param entry 日志分录
     * @param planorderChangeBill 调整单
     * @param planOrder 计划订单
     * @param isSplit 是否拆单
     * @param isSplitOrder 是否拆出的单据
     */
    public static void xPlanOrderChangeLogchangeEntry(DynamicObject entry, DynamicObject planorderChangeBill,
            DynamicObject planOrder, Boolean isSplit, Boolean isSplitOrder) {
        entry.set("changetype", planorderChangeBill.getString("changetype"));
        entry.set("changeqty", planorderChangeBill.get("changeqty"));
        entry.set("changedate", planorderChangeBill.get("changedate"));
        entry.set("issplit", isSplit);
        for (String field : ORDER_FIELDS) {
            entry.set("old" + field, isSplitOrder ? null : planOrder.get(field));
        }
    }

    /**
     * 记录计划订单调整后的值
     * @param entry 日志分录
     * @param planOrder 计划订单
     */
    public static void xPlanOrderChangeLog(DynamicObject entry, DynamicObject planOrder) {
        for (String field : ORDER_FIELDS) {
            entry.set("new" + field, planOrder.get(field));
        }
    }
}
