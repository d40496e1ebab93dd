/*
 * Builds, for one template entity at a time, the delete-then-insert SQL batches that write this
 * module's preset templates, and maps template numbers to fixed ids and localized names. Every
 * lookup scans the array from getTemplates, so a subclass that overrides it reuses all of this
 * logic over its own rows. getSql relies on getDataIds twice: to reject an entity with no
 * templates, and to find, for each calculation plan, the business-plan id that its entry row
 * points to.
 */
package kd.mmc.mrp.common.consts;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.lang.Lang;

/**
 * MRP 初始化的预置模板：每个实体的模板编号、固定 id 与名称，以及把模板写成共享数据行的参数化 SQL。
 * 每个编号的 SQL 先按 id 删除再插入，所以重置时覆盖原行而不复制。私有数据由 init-data 资源中的序列化模板生成。
 * 共享行的创建组织是执行初始化的组织，版本为 V1.0，所以该组织之后的私有数据按编号找到它们，在原 id 上重建。
 */
public class InitDataConst {

    /**
     * This is the resource project for template names, which are looked up under the key
     * "InitDataConst_" plus the template number.
     */
    private static final String PROJECT = "mmc-mrp-common";

    /** 实体, 模板编号, 固定 id, 名称（计算方案另带分录的运行类型）。 */
    private static final String[][] TEMPLATES = {
        {"mrp_resourceregister_cf", "MRP-R-001", "1900000000000001", "计划订单"},
        {"mrp_resourceregister_cf", "MRP-R-002", "1900000000000002", "采购申请"},
        {"mrp_resourceregister_cf", "MRP-R-003", "1900000000000003", "即时库存"},
        {"mrp_billfieldtransfer", "MRP-T-001", "1900000000000011", "计划订单字段转换"},
        {"mrp_billfieldtransfer", "MRP-T-002", "1900000000000012", "采购申请字段转换"},
        {"mrp_billfieldtransfer", "MRP-T-003", "1900000000000013", "即时库存字段转换"},
        {"mrp_algoregister", "MRP-A-001", "1900000000000021", "毛需求计算"},
        {"mrp_algoregister", "MRP-A-002", "1900000000000022", "净需求计算"},
        {"mrp_businessplan", "YWFA-Orignal", "1900000000000031", "标准MRP业务规划"},
        {"mrp_businessplan", "YWFA-SP", "1900000000000032", "模拟计划业务规划"},
        {"mrp_businessplan", "YWFA-SelectPlan", "1900000000000033", "选单计划业务规划"},
        {"mrp_businessplan", "YWFA-SelectMaterial", "1900000000000034", "选物料计划业务规划"},
        {"mrp_businessplan", "YWFA-MPS", "1900000000000035", "主生产计划业务规划"},
        {"mrp_calplanconfig", "JSFA-Orignal", "1900000000000041", "标准MRP计算方案", "mrp_globalplan"},
        {"mrp_calplanconfig", "JSFA-SP", "1900000000000042", "模拟计划计算方案", "mrp_simulation"},
        {"mrp_calplanconfig", "JSFA-SelectPlan", "1900000000000043", "选单计划计算方案", "mrp_selectbillplan"},
        {"mrp_calplanconfig", "JSFA-SelectMaterial", "1900000000000044", "选物料计划计算方案", "mrp_selectmaterialplan"},
        {"mrp_calplanconfig", "JSFA-MPS", "1900000000000045", "主生产计划计算方案", "mps_plancalcwizard"},
        {"mrp_grossdemand_define", "GD-001", "1900000000000051", "标准毛需求定义"},
        {"mrp_planprogram", "PP-001", "1900000000000061", "标准计划方案"},
        {"mps_planprogram", "MPS-001", "1900000000000062", "标准主生产计划方案"},
        {"mrp_stocksupply_policy", "MRP-001", "1900000000000071", "MRP库存供需策略"},
        {"mrp_definitionsupply", "70", "1900000000000072", "MRP供应关系定义"}};

    /**
     * 本模块的模板行；补货模块（QTInitConst）给出自己的。
     */
    protected String[][] getTemplates() {
        // This is the hook that subclasses override; getSql, getDataIds and getName4EntityNumber
        // all read their rows from it.
        return TEMPLATES;
    }

    /**
     * 模板编号 -> (SQL -> 参数行)，写入实体的共享模板行：按 id 删除，再插入。行的创建组织为 orgId，控制策略为
     * ctrlstrategy；业务规划另带 XML、单元格数据与应用（fieldtype），计算方案带应用，并写入一行分录（entryentity，
     * 分录 id 即方案 id）：运行类型与同后缀的业务规划（YWFA-...）模板 id。未知实体给出空表。
     */
    public Map<String, Map<String, List<Object[]>>> getSql(String entity, long orgId, String ctrlstrategy,
        Map<String, String> cellsdatas, Map<String, String> xmls, String appId) {
        // LinkedHashMap keeps the templates in array order, and keeps each number's delete
        // statements ahead of its inserts.
        Map<String, Map<String, List<Object[]>>> sqls = new LinkedHashMap<>();
        // An entity with no row in getTemplates gets an empty map, and no metadata lookup is made.
        if (getDataIds(entity).isEmpty()) {
            return sqls;
        }
        // The order of these columns must match the order of the values built for each row below.
        List<String> columns = new ArrayList<>(Arrays.asList("id", "masterid", "number", "name", "createorg",
            "ctrlstrategy", "status", "enable", "version", "creator", "createtime"));
        boolean isBiz = "mrp_businessplan".equals(entity);
        if (isBiz) {
            columns.addAll(Arrays.asList("xml_tag", "cellsdata_tag"));
        }
        boolean isCalc = "mrp_calplanconfig".equals(entity);
        if (isBiz || isCalc) {
            // Business plans and calculation plans both get fieldtype, which is filled with appId.
            columns.add("fieldtype");
        }
        // The entity's alias gives the physical table name, and each column name is prefixed with
        // f when the insert statement is built.
        String table = EntityMetadataCache.getDataEntityType(entity).getAlias();
        String delete = "delete from " + table + " where fid = ?";
        // With the 11 base columns the statement is "insert into T (fid, fmasterid, ...,
        // fcreatetime) values (?, ?, ..., ?)": ten "?, " and then a final "?". A business plan has
        // 14 columns.
        String insert = "insert into " + table + " (f" + String.join(", f", columns) + ") values ("
            + "?, ".repeat(columns.size() - 1) + "?)";
        // Entry rows of a calculation plan live in the alias plus "_entryentity" and are keyed by
        // fentryid.
        String entryDelete = "delete from " + table + "_entryentity where fentryid = ?";
        String entryInsert =
            "insert into " + table + "_entryentity (fentryid, fid, fruntype, fbizplan) values (?, ?, ?, ?)";
        // bizIds also comes from getTemplates, so in QTInitConst, JSFA-QT finds YWFA-QT among the
        // same five rows.
        Map<String, Long> bizIds = isCalc ? getDataIds("mrp_businessplan") : null;
        // Every row written by one call shares this creator and this creation time.
        Long userId = RequestContext.get().getCurrUserId();
        Timestamp now = new Timestamp(System.currentTimeMillis());
        for (String[] template : getTemplates()) {
            if (!template[0].equals(entity)) {
                continue;
            }
            // The fixed id fills both id and masterid.
            Long id = Long.valueOf(template[2]);
            String num = template[1];
            List<Object> row = new ArrayList<>(Arrays.asList(id, id, num, text(template), orgId,
                ctrlstrategy, "C", "1", "V1.0", userId, now));
            if (isBiz) {
                // xmls and cellsdatas are keyed by template number; a number missing from either
                // map writes null into that column.
                row.addAll(Arrays.asList(xmls.get(num), cellsdatas.get(num)));
            }
            // This check is true exactly when isBiz or isCalc is true, the same condition under
            // which fieldtype was added to the columns.
            if (columns.contains("fieldtype")) {
                row.add(appId);
            }
            // The capacity of 4 covers a calculation plan's two deletes and two inserts.
            Map<String, List<Object[]>> sql = new LinkedHashMap<>(4);
            // Each statement maps to a modifiable list of parameter rows; one row per template
            // here.
            sql.put(delete, new ArrayList<>(List.<Object[]>of(new Object[] {id})));
            if (isCalc) {
                sql.put(entryDelete, new ArrayList<>(List.<Object[]>of(new Object[] {id})));
            }
            sql.put(insert, new ArrayList<>(List.<Object[]>of(row.toArray())));
            if (isCalc) {
                // For example, JSFA-SP becomes YWFA-SP, whose id is 1900000000000032. The entry
                // row carries the plan id as both fentryid and fid, plus template[4] as the run
                // type, such as mrp_simulation.
                Long bizId = bizIds.get(num.replace("JSFA-", "YWFA-"));
                sql.put(entryInsert, new ArrayList<>(List.<Object[]>of(new Object[] {id, id, template[4], bizId})));
            }
            sqls.put(num, sql);
        }
        return sqls;
    }

    /**
     * 模板编号 -> 固定 id。
     */
    public Map<String, Long> getDataIds(String entity) {
        // Keys follow template order.
        Map<String, Long> ids = new LinkedHashMap<>();
        for (String[] template : getTemplates()) {
            if (template[0].equals(entity)) {
                ids.put(template[1], Long.valueOf(template[2]));
            }
        }
        return ids;
    }

    /**
     * 模板（如计算方案、业务规划）的显示名称；未知编号为 null。
     */
    public LocaleString getName4EntityNumber(String num) {
        for (String[] template : getTemplates()) {
            // This matches on the number alone, across all entities; the numbers in each array are
            // distinct, so the first match is the only one.
            if (template[1].equals(num)) {
                return ResManager.getLocaleString(template[3], "InitDataConst_" + num, PROJECT);
            }
        }
        return null;
    }

    private static String text(String[] template) {
        // It uses the same key as getName4EntityNumber, so the name stored in a row and the name
        // shown come from one resource.
        return ResManager.loadKDString(template[3], "InitDataConst_" + template[1], PROJECT);
    }

    /**
     * 当前语言是否为英文（en_US）。
     */
    public static boolean isEn_US() {
        return RequestContext.get().getLang() == Lang.en_US;
    }
}
