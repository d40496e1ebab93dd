/*
 * Overrides getTemplates so that every lookup inherited from InitDataConst works over these five
 * rows only. JSFA-QT's entry row links to YWFA-QT through the JSFA- to YWFA- number swap.
 */
package kd.mmc.mrp.common.consts;

/**
 * 补货模块（QT）的初始化模板：它的资源、字段转换、算子，业务规划 YWFA-QT 与计算方案 JSFA-QT。
 */
public class QTInitConst extends InitDataConst {

    /** 实体, 模板编号, 固定 id, 名称（计算方案另带分录的运行类型）。 */
    private static final String[][] TEMPLATES = {
        {"mrp_resourceregister_cf", "QT-R-001", "1900000000000101", "补货需求"},
        {"mrp_billfieldtransfer", "QT-T-001", "1900000000000111", "补货需求字段转换"},
        {"mrp_algoregister", "QT-A-001", "1900000000000121", "补货计算"},
        {"mrp_businessplan", "YWFA-QT", "1900000000000131", "补货业务规划"},
        {"mrp_calplanconfig", "JSFA-QT", "1900000000000141", "补货计算方案", "mrp_cps_runner"}};

    @Override
    protected String[][] getTemplates() {
        return TEMPLATES;
    }
}
