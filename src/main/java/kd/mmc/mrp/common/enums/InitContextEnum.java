/*
 * Names each initialization task. getName is the constant's Java name, so renaming a constant
 * changes the stored inittype, and fromName would no longer find rows stored under the old name.
 * getValue loads the task text under InitContextEnum_0 to _8. fromName scans every constant and
 * returns null for an unknown name or for null.
 */
package kd.mmc.mrp.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * MRP 初始化任务。getName 存为 mrp_initdata.inittype，getValue 为任务说明 inittext。
 */
public enum InitContextEnum {
    ResModule("初始化资源", "InitContextEnum_0"),
    AlgoModule("初始化算法", "InitContextEnum_1"),
    QTResModule("初始化补货模块资源", "InitContextEnum_2"),
    QTAlgoModule("初始化补货模块算法", "InitContextEnum_3"),
    GrossDemand("初始化毛需求", "InitContextEnum_4"),
    ExceptionMsg("初始化异常规则", "InitContextEnum_5"),
    ReserveService("初始化备货服务", "InitContextEnum_6"),
    PlanProgramModule("初始化计划方案", "InitContextEnum_7"),
    MTOStrategy("初始化MTO策略", "InitContextEnum_8");

    private final String text;

    private final String key;

    InitContextEnum(String text, String key) {
        this.text = text;
        this.key = key;
    }

    public String getName() {
        return name();
    }

    public String getValue() {
        return ResManager.loadKDString(text, key, "mmc-mrp-common");
    }

    /**
     * The task of a stored inittype, or null for an unknown one.
     */
    public static InitContextEnum fromName(String name) {
        for (InitContextEnum value : values()) {
            if (value.getName().equals(name)) {
                return value;
            }
        }
        return null;
    }
}
