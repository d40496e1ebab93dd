/*
 * Constants of the plan order.
 */
package kd.mmc.mrp.common.consts;

/**
 * 计划订单常量
 */
public class PlanOrderConst {

    /**
     * 投放状态 (dropstatus)
     */
    public enum DropStatusEnum {
        /** 未投放 */
        A,
        /** 部分投放 */
        C,
        /** 全部投放 */
        D
    }
}
