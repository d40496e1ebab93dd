/*
 * Each constant holds a code, an index into GROUPS, a light letter, a priority, and default name
 * and description texts. The getters turn those texts into resource lookups keyed by code. They
 * turn the letter into three booleans, exactly one of which is true for every constant here.
 * Groups are shared, so the mapping runs many constants to one group.
 */
package kd.mmc.mrp.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * MRP 预置异常定义。每个定义属于 MRPInitHelper.initExceptionGroup 建立的八个分组之一，getGroup 给出该分组的名称
 * （与分组名称取自同一资源），灯色为红、黄、绿之一。
 */
public enum ExceptionInfo {
    /**
     * The arguments are code, group index, light (R, Y or G), priority, name and description.
     */
    PAST_START("E001", 0, 'R', 1, "开始日期已过", "计划订单的开始日期早于当前日期"),
    PAST_END("E002", 1, 'R', 1, "完工日期已过", "计划订单的完工日期早于当前日期"),
    NO_BOM("E003", 2, 'R', 2, "缺少有效BOM", "自制物料没有有效的BOM"),
    BELOW_SAFETY("E004", 3, 'Y', 3, "低于安全库存", "预计库存低于安全库存"),
    /**
     * OVER_MAX shares group 3 with BELOW_SAFETY, so both report the same group name.
     */
    OVER_MAX("E005", 3, 'Y', 4, "超过最高库存", "预计库存超过最高库存"),
    REPLACED("E006", 4, 'G', 5, "发生物料替代", "需求由替代物料满足"),
    EXPEDITE("E007", 5, 'Y', 3, "建议提前", "供应晚于需求日期，建议提前"),
    POSTPONE("E008", 5, 'G', 5, "建议推迟", "供应早于需求日期，建议推迟"),
    NEW_PLAN("E009", 6, 'G', 6, "新建计划订单", "本次运算新建的计划订单"),
    NO_PLANINFO("E010", 7, 'R', 2, "缺少计划信息", "物料没有计划信息");

    /** 分组名称，顺序与 MRPInitHelper.initExceptionGroup 相同（资源键 MRPInitHelper_0 至 _7）。 */
    private static final String[] GROUPS = {"过去日期开始", "过去日期结束", "BOM例外", "库存例外", "物料替代", "排程例外",
        "新创建计划", "数据例外"};

    private final String code;

    /**
     * This must stay between 0 and 7, since getGroup indexes GROUPS with it.
     */
    private final int group;

    private final char light;

    private final int priority;

    private final String name;

    private final String description;

    ExceptionInfo(String code, int group, char light, int priority, String name, String description) {
        this.code = code;
        this.group = group;
        this.light = light;
        this.priority = priority;
        this.name = name;
        this.description = description;
    }

    public String getCode() {
        return code;
    }

    public String getGroup() {
        // Group 3, for example, loads key MRPInitHelper_3 from project mmc-mrp-business, with the
        // text 库存例外.
        return ResManager.loadKDString(GROUPS[group], "MRPInitHelper_" + group, "mmc-mrp-business");
    }

    public String getName() {
        // Name keys are ExceptionInfo_ plus the code, for example ExceptionInfo_E005;
        // getDescription adds _D, so the two keys never collide.
        return ResManager.loadKDString(name, "ExceptionInfo_" + code, "mmc-mrp-common");
    }

    public boolean getRedLight() {
        return light == 'R';
    }

    public boolean getYellowLight() {
        return light == 'Y';
    }

    public boolean getGreenLight() {
        return light == 'G';
    }

    /** 预置异常均显示。 */
    public boolean getDisplay() {
        return true;
    }

    public int getPriority() {
        return priority;
    }

    public String getDescription() {
        return ResManager.loadKDString(description, "ExceptionInfo_" + code + "_D", "mmc-mrp-common");
    }
}
