/*
 * Seeds per-organization MRP configuration. mrp_initdata rows record which init tasks an
 * organization still needs. initMrpData runs the chosen tasks: templates from InitDataConst (SQL
 * batches keyed by record number) and serialized objects read from classpath resources become
 * shared records or per-org private records, and base-data caches are cleared afterwards. Shared
 * static state ties the steps together: initLargeFile must fill cellsdatas and xmls before
 * business or calc plans are built, and initializedEntity limits each entity's batch SQL to one
 * run per module. Exception rules are rebuilt separately by deleting and resaving groups and
 * definitions.
 */
package kd.mmc.mrp.business.helper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.basedata.cache.BaseDataCtrlCacheMrg;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataService;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.mmc.mrp.business.synnetchange.NetChangeSynHelper;
import kd.mmc.mrp.common.consts.InitDataConst;
import kd.mmc.mrp.common.consts.QTInitConst;
import kd.mmc.mrp.common.enums.ExceptionInfo;
import kd.mmc.mrp.common.enums.InitContextEnum;

import org.dom4j.Document;
import org.dom4j.io.SAXReader;

public class MRPInitHelper {

    private static final Log log = LogFactory.getLog(MRPInitHelper.class);

    private static final String MRP_INITDATA = "mrp_initdata";
    /**
     * Passed as the algorithm key to every queryDataSet call in this class.
     */
    private static final String algoKey = "MRPInitHelper";

    private static final String CREATEORG = "createorg";

    private static final String ISREDLIGHT = "isredlight";

    private static final String ISYELLOWLIGHT = "isyellowlight";

    private static final String ISGREENLIGHT = "isgreenlight";

    private static final String ISSHOW = "isshow";

    private static final String PRIORITY = "priority";

    private static final String MRP_EXCEPTIONGROUP = "mrp_exceptiongroup";

    private static final String MRP_DEFINITIONEXCEPTION = "mrp_definitionexception";

    private static final String NUMBER = "number";
    private static final String STATUS = "status";
    private static final String NAME = "name";
    private static final String ENABLE = "enable";
    private static final String CREATOR = "creator";
    private static final String CREATETIME = "createtime";
    private static final String CTRLSTRATEGY = "ctrlstrategy";
    private static final String ISVISIBLE = "isvisible";
    private static final String GROUP = "group";
    /**
     * Business plan number (such as YWFA-SP) mapped to its cell data string, filled only by
     * initLargeFile. getSql and the mrp_businessplan branch of insertPrivateData read it. It is
     * static and shared by all callers; only initMrpData's synchronized keyword orders access.
     */
    private static final Map<String, String> cellsdatas = new HashMap<>(2);
    /**
     * Business plan number mapped to the XML text of its plan, filled by initLargeFile alongside
     * cellsdatas and read the same way.
     */
    private static final Map<String, String> xmls = new HashMap<>(2);

    /**
     * Entities whose collected batch SQL has already run. executeSql skips an entity that is
     * already present unless forced. initMrpData clears the set at the start of several modules so
     * that each module run executes its batches again.
     */
    private static final Set<String> initializedEntity = new HashSet<>(2);

    // 初始化主界面
    public static void initConfigData(long orgId) {
        // Makes sure the org has one mrp_initdata row per InitContextEnum value except
        // MTOStrategy, adding only the missing ones, so reruns create no duplicates. Stored types
        // that fromName cannot resolve are ignored. When every row already exists, an empty array
        // is saved.
        QFilter qFilter = new QFilter("org", "=", orgId);
        List<DynamicObject> list = new ArrayList<>(5);

        // Copied into an ArrayList because the list from Arrays.asList is fixed-size, and the
        // remove calls below would throw on it.
        List<InitContextEnum> values = new ArrayList<>(Arrays.asList(InitContextEnum.values()));
        values.remove(InitContextEnum.MTOStrategy);

        try (DataSet dataSet =
            QueryServiceHelper.queryDataSet(algoKey, MRP_INITDATA, "inittype", new QFilter[] {qFilter}, null)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                InitContextEnum num = InitContextEnum.fromName(row.getString("inittype"));
                if (num != null) {
                    values.remove(num);
                }
            }
        }
        for (InitContextEnum num : values) {
            DynamicObject data = BusinessDataServiceHelper.newDynamicObject(MRP_INITDATA);
            data.set("org", orgId);
            data.set("createtime", new Date());
            data.set("creator", RequestContext.get().getCurrUserId());
            // "0" marks the task as pending; initMrpData later sets finitstatus to '1' with direct
            // SQL.
            data.set("initstatus", "0");
            data.set("inittype", num.getName());
            data.set("inittext", num.getValue());
            list.add(data);
        }
        SaveServiceHelper.save(list.toArray(new DynamicObject[0]));
    }

    public static synchronized void initMrpData(long useOrgId, List<Long> ids, long calcId, String appId) {
        // Runs the init tasks of the given mrp_initdata ids for useOrgId, in the order the rows
        // are returned, and then marks every given id as done, including ids whose type was not
        // recognized. An empty list returns before any query.
        if (ids.isEmpty()) {
            return;
        }
        // A blank appId falls back to "mrp". The value is passed to getSql and written into the
        // fieldtype of created plans.
        if (StringUtils.isBlank(appId)) {
            appId = "mrp";
        }
        QFilter qFilter = new QFilter("id", "in", ids);
        // One entry per row, so two ids of the same type run that module twice.
        List<InitContextEnum> initEnums = new ArrayList<>(ids.size());
        try (DataSet dataSet =
            QueryServiceHelper.queryDataSet(algoKey, MRP_INITDATA, "id,inittype", new QFilter[] {qFilter}, null)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                InitContextEnum initEnum = InitContextEnum.fromName(row.getString("inittype"));
                if (initEnum != null) {
                    initEnums.add(initEnum);
                }
            }
        }

        for (InitContextEnum initEnum : initEnums) {
            switch (initEnum) {
                // 初始化资源
                case ResModule:
                    // Clearing lets this module's batches run even if an earlier module in the
                    // same call already ran SQL for the same entity.
                    initializedEntity.clear();
                    // 初始化实体-资源
                    initData(useOrgId, "mrp_resourceregister_cf", true, appId, true);
                    clearCache("mrp_resourceregister_cf", useOrgId);
                    clearCache("mrp_billfieldtransfer", useOrgId);
                    break;
                // 初始化算法
                case AlgoModule:
                    initializedEntity.clear();
                    // Must run before initData here, because getSql and insertPrivateData read the
                    // cellsdatas and xmls maps it fills.
                    initLargeFile();
                    // Calc plan numbers the org already has as audited, enabled configs. They are
                    // dropped from the templates below so those configs are not overwritten.
                    Set<String> removes = getNotInitCalcPlanNumbers(useOrgId);
                    // 初始化实体-业务规划
                    if (!removes.isEmpty()) {
                        initData(useOrgId, "mrp_businessplan", true, appId, true);
                    }
                    // 初始化实体-计算方案
                    initData(useOrgId, "mrp_calplanconfig", true, removes, appId, true);
                    clearCache("mrp_calplanconfig", useOrgId);
                    clearCache("mrp_businessplan", useOrgId);
                    clearCache("mrp_algoregister", useOrgId);
                    break;
                // 初始化补货模块-资源
                case QTResModule:
                    initializedEntity.clear();
                    // QTInitConst supplies the replenishment templates. This overload always
                    // passes isVersion as true.
                    initData(useOrgId, "mrp_resourceregister_cf", true, appId, new QTInitConst());
                    clearCache("mrp_resourceregister_cf", useOrgId);
                    clearCache("mrp_billfieldtransfer", useOrgId);
                    break;
                // 初始化补货模块-算法
                case QTAlgoModule:
                    initializedEntity.clear();
                    initLargeFile();
                    // Same flow as AlgoModule, but only the JSFA-QT calc plan number is checked.
                    Set<String> qtremoves = getQTNotInitCalcPlanNumbers(useOrgId);
                    // 初始化实体-业务规划
                    if (!qtremoves.isEmpty()) {
                        initData(useOrgId, "mrp_businessplan", true, appId, new QTInitConst());
                    }
                    // 初始化实体-计算方案
                    initData(useOrgId, "mrp_calplanconfig", true, qtremoves, appId, new QTInitConst(), true);
                    clearCache("mrp_calplanconfig", useOrgId);
                    clearCache("mrp_businessplan", useOrgId);
                    clearCache("mrp_algoregister", useOrgId);
                    break;
                // 毛需求
                case GrossDemand:
                    initData(useOrgId, "mrp_grossdemand_define", true, appId, true);
                    clearCache("mrp_grossdemand_define", useOrgId);
                    break;
                // 初始式异常规则
                case ExceptionMsg:
                    initExceptionNew(useOrgId);
                    break;
                // 备货服务
                case ReserveService:
                    // Calls the net-change synchronization with no org argument.
                    NetChangeSynHelper.doNetChangeSynWork();
                    break;
                // 计划方案
                case PlanProgramModule:
                    initializedEntity.clear();
                    // 初始式计划方案
                    initData(useOrgId, "mrp_planprogram", true, appId, false);
                    // 初始式主生产计划方案
                    boolean isHasMpsProGram = isHasMpsProGram();
                    if (isHasMpsProGram) {
                        initData(useOrgId, "mps_planprogram", true, appId, false);
                        clearCache("mps_planprogram", useOrgId);
                    }
                    clearCache("mrp_planprogram", useOrgId);

                    // Plan program initialization also writes resource registers, stock supply
                    // policies and supply definitions, so their caches are cleared too.
                    clearCache("mrp_resourceregister_cf", useOrgId);
                    clearCache("mrp_billfieldtransfer", useOrgId);
                    clearCache("mrp_stocksupply_policy", useOrgId);
                    clearCache("mrp_definitionsupply", useOrgId);
                    break;
                default:
                    break;
            }
        }

        // 更新状态
        long userId = RequestContext.get().getCurrUserId();
        // One timestamp is shared by all updated rows.
        Timestamp timestamp = new Timestamp(new Date().getTime());
        // Direct SQL on t_mrp_initdata. The parameter order below (modifier, time, id) must match
        // the placeholders.
        String updateSql = "update t_mrp_initdata set finitstatus = '1',fmodifierid = ?, fmodifytime = ? where fid = ?";
        List<Object[]> params = new ArrayList<>(ids.size());
        for (Object id : ids) {
            Object[] p = new Object[3];
            p[2] = id;
            p[0] = userId;
            p[1] = timestamp;
            params.add(p);
        }
        // Runs on the "scm" route as a single batch, one parameter row per id.
        DB.executeBatch(new DBRoute("scm"), updateSql, params);

    }

    /**
     * 是否存在主生产计划方案实体
     */
    private static boolean isHasMpsProGram() {
        // Probes the metadata. Any exception, not only a missing entity, is read as "not present".
        try {
            MetadataServiceHelper.getDataEntityType("mps_planprogram");
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static void initLargeFile() {
        // Reloads six cell data strings and six XML documents keyed by business plan number. The
        // resource suffix (/init-data to /init-data5) follows the same pairing as
        // getDataFileName4EntityNumber. Clearing first keeps stale entries out after a locale
        // switch. A key absent from a file stores null.
        cellsdatas.clear();
        cellsdatas.put("YWFA-Orignal",
            getInitDataCache(InitDataConst.isEn_US() ? "bizCellStr_en" : "bizCellStr", "/init-data"));
        cellsdatas.put("YWFA-SP",
            getInitDataCache(InitDataConst.isEn_US() ? "bizCellStr_en" : "bizCellStr", "/init-data1"));
        cellsdatas.put("YWFA-SelectPlan",
            getInitDataCache(InitDataConst.isEn_US() ? "bizCellStr_en" : "bizCellStr", "/init-data2"));
        cellsdatas.put("YWFA-SelectMaterial",
            getInitDataCache(InitDataConst.isEn_US() ? "bizCellStr_en" : "bizCellStr", "/init-data3"));
        cellsdatas.put("YWFA-QT",
            getInitDataCache(InitDataConst.isEn_US() ? "bizCellStr_en" : "bizCellStr", "/init-data4"));
        cellsdatas.put("YWFA-MPS",
            getInitDataCache(InitDataConst.isEn_US() ? "bizCellStr_en" : "bizCellStr", "/init-data5"));
        xmls.clear();
        xmls.put("YWFA-Orignal", xmlToString("bizXml"));
        xmls.put("YWFA-SP", xmlToString("bizXml1"));
        xmls.put("YWFA-SelectPlan", xmlToString("bizXml2"));
        xmls.put("YWFA-SelectMaterial", xmlToString("bizXml3"));
        xmls.put("YWFA-QT", xmlToString("bizXml4"));
        xmls.put("YWFA-MPS", xmlToString("bizXml5"));
    }

    private static Set<String> getNotInitCalcPlanNumbers(long orgId) {
        // For each run type, checks whether the org has an audited ("C"), enabled calc plan config
        // with an entry of that run type, and collects the matching JSFA number. For example, an
        // org with an enabled mrp_globalplan config yields {"JSFA-Orignal"}, so that template is
        // skipped.
        Set<String> removeNumbers = new HashSet<>(4);
        QFilter globalFilter = new QFilter("entryentity.runtype", "=", "mrp_globalplan");
        QFilter simulationFilter = new QFilter("entryentity.runtype", "=", "mrp_simulation");
        QFilter selectPlanFilter = new QFilter("entryentity.runtype", "=", "mrp_selectbillplan");
        QFilter selectMaterialFilter = new QFilter("entryentity.runtype", "=", "mrp_selectmaterialplan");
        QFilter mpsRunFilter = new QFilter("entryentity.runtype", "=", "mps_plancalcwizard");
        // Shared org, status and enable conditions. Each exists call pairs it with one run-type
        // filter.
        QFilter qFilter = new QFilter(CREATEORG, "=", orgId);
        qFilter.and(new QFilter(STATUS, "=", "C"));
        qFilter.and(new QFilter(ENABLE, "=", "1"));
        if (QueryServiceHelper.exists("mrp_calplanconfig", new QFilter[] {qFilter, globalFilter})) {
            removeNumbers.add("JSFA-Orignal");
        }
        if (QueryServiceHelper.exists("mrp_calplanconfig", new QFilter[] {qFilter, simulationFilter})) {
            removeNumbers.add("JSFA-SP");
        }
        if (QueryServiceHelper.exists("mrp_calplanconfig", new QFilter[] {qFilter, selectPlanFilter})) {
            removeNumbers.add("JSFA-SelectPlan");
        }
        if (QueryServiceHelper.exists("mrp_calplanconfig", new QFilter[] {qFilter, selectMaterialFilter})) {
            removeNumbers.add("JSFA-SelectMaterial");
        }
        if (QueryServiceHelper.exists("mrp_calplanconfig", new QFilter[] {qFilter, mpsRunFilter})) {
            removeNumbers.add("JSFA-MPS");
        }
        return removeNumbers;
    }

    private static Set<String> getQTNotInitCalcPlanNumbers(long orgId) {
        // The replenishment counterpart covers only the mrp_cps_runner run type and maps it to
        // JSFA-QT.
        Set<String> removeNumbers = new HashSet<>(4);
        QFilter cpsFilter = new QFilter("entryentity.runtype", "=", "mrp_cps_runner");
        QFilter qFilter = new QFilter(CREATEORG, "=", orgId);
        qFilter.and(new QFilter(STATUS, "=", "C"));
        qFilter.and(new QFilter(ENABLE, "=", "1"));
        if (QueryServiceHelper.exists("mrp_calplanconfig", new QFilter[] {qFilter, cpsFilter})) {
            removeNumbers.add("JSFA-QT");
        }
        return removeNumbers;
    }

    public static void initData(long orgId, String entity, boolean isReload, String appId, boolean isVersion) {
        // No numbers are excluded, and the default InitDataConst templates are used.
        initData(orgId, entity, isReload, Collections.emptySet(), appId, isVersion);
    }

    public static void initData(long orgId, String entity, boolean isReload, String appId,
        InitDataConst initDataConst) {
        // Uses the supplied template source with no exclusions and the version filter on.
        initData(orgId, entity, isReload, Collections.emptySet(), appId, initDataConst, true);
    }

    private static void initData(long orgId, String entity, boolean isReload, Set<String> removeNumbers, String appId,
        boolean isVersion) {
        // Uses the default InitDataConst templates.
        initData(orgId, entity, isReload, removeNumbers, appId, new InitDataConst(), isVersion);
    }

    private static void initData(long orgId, String entity, boolean isReload, Set<String> removeNumbers, String appId,
        InitDataConst initDataConst, boolean isVersion) {
        // Builds templates as a map of number to (SQL text to parameter rows) and removes excluded
        // numbers. On reload every template runs, and private records reuse the ids already stored
        // under the same number. Otherwise only numbers not yet present are handled. Each number
        // goes through insertData, and the collected shared SQL runs once at the end.
        if (StringUtils.isBlank(entity)) {
            return;
        }
        // "7" for the plan-type entities and "5" for all others. That value is passed to getSql
        // and decides isPrivate below.
        String defaultctrlstrategy = getDefaultCtrlStrategy(entity);

        Map<String, Map<String, List<Object[]>>> initSql =
            initDataConst.getSql(entity, orgId, defaultctrlstrategy, cellsdatas, xmls, appId);
        for (String num : removeNumbers) {
            initSql.remove(num);
        }
        // Returning here skips loading the org and user when every template was excluded.
        if (initSql.isEmpty()) {
            return;
        }

        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org");
        Long userId = RequestContext.get().getCurrUserId();
        DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache(userId, "bos_user");

        Map<String, Map<String, List<Object[]>>> exeSqls = new HashMap<>(initSql.size());

        boolean isPrivate = StringUtils.equals(defaultctrlstrategy, "7");
        Map<String, Long> oldPrivateDataId = null;
        // 重置
        if (isReload) {
            if (isPrivate) {
                // Numbers of existing private records of this org mapped to their ids.
                // insertPrivateData reuses these ids, so a reload replaces records instead of
                // adding copies.
                oldPrivateDataId = getPrivateOldData(entity, initSql.keySet(), orgId, isVersion);
            }
            exeSqls.putAll(initSql);
        } else {
            // 非重置，仅执行不存在的数据
            for (Map.Entry<String, Map<String, List<Object[]>>> entry : initSql.entrySet()) {
                // The existence check is by number. For private entities it is limited to this
                // org; for shared ones it covers all rows.
                QFilter qFilter = new QFilter("number", "=", entry.getKey());
                if (isPrivate) {
                    qFilter.and(new QFilter(CREATEORG, "=", orgId));
                }
                if (!QueryServiceHelper.exists(entity, new QFilter[] {qFilter})) {
                    exeSqls.put(entry.getKey(), entry.getValue());
                }
            }
        }

        // Template ids by number. A missing number becomes 0L below, and insertPrivateData returns
        // 0 without saving for an id of 0.
        Map<String, Long> idMap = initDataConst.getDataIds(entity);

        // 初始化
        Map<String, List<Object[]>> allSqls = new LinkedHashMap<>();
        for (Map.Entry<String, Map<String, List<Object[]>>> entry : exeSqls.entrySet()) {
            Long id = idMap.getOrDefault(entry.getKey(), 0L);
            Long oldId = oldPrivateDataId != null ? oldPrivateDataId.get(entry.getKey()) : null;
            insertData(isPrivate, isReload, entity, id, entry.getKey(), entry.getValue(), org, user, oldId, false,
                allSqls, appId, initDataConst);
        }

        // 执行插入
        executeSql(new DBRoute(getDbKey(entity)), allSqls, entity);
    }

    private static void clearCache(String entity, Long useorgId) {
        // Clears the base-data filter cache for the entity and org, then refreshes its use range
        // for that single org.
        BaseDataService baseDataService = new BaseDataService();
        baseDataService.clearBaseDataFilterCache(entity, useorgId);
        List<Long> orgIDList = new ArrayList<>(1);
        orgIDList.add(useorgId);
        BaseDataServiceHelper.refreshBaseDataUseRange(entity, orgIDList);
    }

    private static Map<String, Long> getPrivateOldData(String entity, Set<String> nums, Long orgId) {
        // Defaults to matching only version V1.0.
        return getPrivateOldData(entity, nums, orgId, true);
    }

    /**
     * Maps number to id for this org's rows with the given numbers. If several rows share a
     * number, the last row read wins.
     */
    private static Map<String, Long> getPrivateOldData(String entity, Set<String> nums, Long orgId, boolean isVersion) {
        Map<String, Long> oldPrivateDataId = new HashMap<>(nums.size());
        QFilter qFilter = new QFilter(NUMBER, "in", nums);
        qFilter.and(new QFilter(CREATEORG, "=", orgId));
        List<QFilter> qFilters = new ArrayList<>(2);
        qFilters.add(qFilter);
        if (isVersion) {
            // Restricts the match to the initial version. Callers pass false for entities looked
            // up without a version.
            QFilter qFilterVersion = new QFilter("version", "=", "V1.0");
            qFilters.add(qFilterVersion);
        }
        try (DataSet dataSet =
            QueryServiceHelper.queryDataSet(algoKey, entity, "number,id", qFilters.toArray(new QFilter[] {}), null)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                oldPrivateDataId.put(row.getString(NUMBER), row.getLong("id"));
            }
        }
        return oldPrivateDataId;
    }

    private static Long insertData(boolean isPrivate, boolean isReload, String entity, Long id, String num,
        Map<String, List<Object[]>> sql, DynamicObject org, DynamicObject user, Long oldId, boolean execute,
        Map<String, List<Object[]>> allSql, String appId, InitDataConst initDataConst) {
        // Sends one template record down the private or the shared path. The private path is taken
        // when the entity is private and either the template id already exists in the table or the
        // entity is in the always-private list; otherwise shared SQL is used even for strategy
        // "7". It returns the saved private id, or on the shared path the template id unchanged.
        Long result = id;
        List<String> defPrivateEntitys = getDefPrivateEntitys();
        if (isPrivate && ((QueryServiceHelper.exists(entity, new QFilter[] {new QFilter("id", "=", id)}) ||
            defPrivateEntitys.contains(entity)))) {
            result = insertPrivateData(entity, id, num, org, user, oldId, isReload, appId, initDataConst);
        } else {
            if (insertSharedData(entity, id, org, user, isReload, appId, initDataConst)) {
                // With execute true (nested dependency inserts) the SQL runs at once, bypassing
                // the initializedEntity check. Those callers pass an immutable empty map as
                // allSql, which this branch never touches.
                if (execute) {
                    executeSql(new DBRoute(getDbKey(entity)), sql, entity, execute);
                } else {
                    for (Map.Entry<String, List<Object[]>> entry : sql.entrySet()) {
                        // The caller runs the collected batches later through executeSql.
                        List<Object[]> list = allSql.computeIfAbsent(entry.getKey(), k -> new ArrayList<>(16));
                        list.addAll(entry.getValue());
                    }
                }
            }
        }
        return result;
    }

    private static List<String> getDefPrivateEntitys() {
        // Entities that always take the private path, even before their template id exists in the
        // table.
        List<String> defPrivateEntitys = new ArrayList<>();
        defPrivateEntitys.add("mrp_planprogram");
        defPrivateEntitys.add("mps_planprogram");
        defPrivateEntitys.add("mrp_stocksupply_policy");
        defPrivateEntitys.add("mrp_definitionsupply");
        return defPrivateEntitys;
    }

    private static boolean insertSharedData(String entity, Long id, DynamicObject org, DynamicObject user,
        boolean isReload, String appId, InitDataConst initDataConst) {
        // 重置或者不存在数据时执行插入操作
        if (isReload || !QueryServiceHelper.exists(entity, new QFilter[] {new QFilter("id", "=", id)})) {
            switch (entity) {
                case "mrp_calplanconfig":
                    loopInsertValue("mrp_businessplan", "7", org, user, isReload, appId, initDataConst);
                    break;
                case "mrp_businessplan":
                    loopInsertValue("mrp_algoregister", "5", org, user, isReload, appId, initDataConst);
                    break;
                case "mrp_resourceregister_cf":
                    loopInsertValue("mrp_billfieldtransfer", "5", org, user, isReload, appId, initDataConst);
                    break;
                case "mpdm_manustrategy_group":
                    loopInsertValue("mpdm_manustrategy", "5", org, user, isReload, appId, initDataConst);
                    break;
                default:
                    break;
            }
        } else {
            // Not a reload and the record exists, so the caller adds none of this entity's SQL.
            return false;
        }
        return true;
    }

    private static void executeSql(DBRoute dbRoute, Map<String, List<Object[]>> sql, String entity) {
        // Not forced, so an entity already in initializedEntity is skipped.
        executeSql(dbRoute, sql, entity, false);
    }

    private static void executeSql(DBRoute dbRoute, Map<String, List<Object[]>> sql, String entity, boolean execute) {
        // add runs before execute is tested, so a forced run also marks the entity. Each key is
        // one SQL statement and its value holds the parameter rows for DB.executeBatch.
        if (initializedEntity.add(entity) || execute) {
            for (Map.Entry<String, List<Object[]>> entry : sql.entrySet()) {
                DB.executeBatch(dbRoute, entry.getKey(), entry.getValue());
            }
        }
    }

    private static void loopInsertValue(String entity, String ctrl, DynamicObject org, DynamicObject user,
        boolean isReload, String appId, InitDataConst initDataConst) {
        // Seeds every template of the entity for the org under the given strategy; a null org
        // becomes org id 0. Only strategy "7" looks up old private ids, with the version filter.
        // Otherwise an empty map gives every template a null oldId.
        Long orgId = org == null ? 0L : org.getLong("id");
        Map<String, Map<String, List<Object[]>>> bizSqls =
            initDataConst.getSql(entity, orgId, ctrl, cellsdatas, xmls, appId);
        Map<String, Long> bizIds = initDataConst.getDataIds(entity);
        boolean isPrivate = StringUtils.equals("7", ctrl);
        Map<String, Long> oldPrivateDataId = null;
        if (isPrivate) {
            oldPrivateDataId = getPrivateOldData(entity, bizSqls.keySet(), orgId);
        } else {
            oldPrivateDataId = new HashMap<>(0);
        }
        Map<String, List<Object[]>> allSqls = new LinkedHashMap<>();
        for (Map.Entry<String, Map<String, List<Object[]>>> entry : bizSqls.entrySet()) {
            insertData(isPrivate, isReload, entity, bizIds.get(entry.getKey()), entry.getKey(), entry.getValue(), org,
                user, oldPrivateDataId.get(entry.getKey()), false, allSqls, appId, initDataConst);
        }
        // Runs the entity's collected shared SQL unless an earlier call in this module already
        // did.
        executeSql(new DBRoute(getDbKey(entity)), allSqls, entity);
    }

    private static Long insertPrivateData(String entity, Long id, String num, DynamicObject org, DynamicObject user,
        Long oldId, boolean isReload, String appId, InitDataConst initDataConst) {
        // Builds one private record for the org from a serialized template and returns its id, or
        // 0 when the template id is null or not positive, or the entity has no template. The
        // base64 text is the line after the cache key in a classpath resource. Calc and business
        // plans pick the file by number; the other entities use /init-data.
        Long newId = 0L;
        if (id == null || id <= 0L) {
            return newId;
        }
        Long orgId = org == null ? 0L : org.getLong("id");
        Long userId = user == null ? 0L : user.getLong("id");
        String base64;
        switch (entity) {
            case "mrp_calplanconfig":
                base64 = getInitDataCache("calcPlanBase64Cache", getDataFileName4EntityNumber(num));
                break;
            case "mrp_businessplan":
                base64 = getInitDataCache("bizBase64Cache", getDataFileName4EntityNumber(num));
                break;
            case "mrp_grossdemand_define":
                base64 = getInitDataCache("grossCache", "/init-data");
                break;
            case "mrp_planprogram":
                base64 = getInitDataCache("planprogramCache", "/init-data");
                break;
            case "mps_planprogram":
                base64 = getInitDataCache("mpsplanprogramCache", "/init-data");
                break;
            case "mrp_stocksupply_policy":
                base64 = getInitDataCache("stockSupplyPolicyCache", "/init-data");
                break;
            case "mrp_definitionsupply":
                base64 = getInitDataCache("definitionSupplyCache", "/init-data");
                break;
            // Entities without a template key save nothing and return 0.
            default:
                return newId;
        }
        ORM orm = ORM.create();
        Date nowTime = new Date();
        MainEntityType dt = MetadataServiceHelper.getDataEntityType(entity);
        // Only the first deserialized object is used. It is cloned so the template itself stays
        // untouched.
        Object[] deserialize = DynamicObjectSerializeUtil.deserialize(base64, dt);
        // 以该对象为模板，然后全部clone
        DynamicObject newData = (DynamicObject)OrmUtils.clone(deserialize[0], dt, true, true);
        // 判断是否重置
        boolean isSave = false;
        // An existing id found by number is kept, so saving replaces that record in place.
        if (oldId != null && oldId > 0L) {
            // 重置不新增
            newId = oldId;
        } else {
            // No earlier record, so a fresh id is generated and the record is saved even when not
            // reloading.
            newId = orm.genLongId(dt);
            // 未重置新增
            isSave = true;
        }
        if (StringUtils.equalsIgnoreCase(entity, "mrp_calplanconfig")) {
            // The display name comes from InitDataConst for this number, not from the template.
            LocaleString name = initDataConst.getName4EntityNumber(num);
            newData.set("name", name);

            Map<String, Long> bizIds = initDataConst.getDataIds("mrp_businessplan");
            // SQL for all business plan templates is built with strategy "7", but only the entry
            // for bizNum is used below.
            Map<String, Map<String, List<Object[]>>> bizSqls =
                initDataConst.getSql("mrp_businessplan", orgId, "7", cellsdatas, xmls, appId);

            // For example, JSFA-SP maps to YWFA-SP, the business plan this calc plan points to.
            String bizNum = getBizNum4CalcNum(num);
            Set<String> bizNums = new HashSet<>(1);
            bizNums.add(bizNum);
            // bizNums中的业务规划id
            Map<String, Long> oldPrivateDataId = getPrivateOldData("mrp_businessplan", bizNums, orgId);
            // 插入业务规划
            Long bizId = insertData(true, isReload, "mrp_businessplan", bizIds.get(bizNum), bizNum, bizSqls.get(bizNum),
                org, user, oldPrivateDataId.get(bizNum), true, Collections.emptyMap(), appId, initDataConst);
            newData.set("fieldtype", appId);

            // 设置业务规划
            DynamicObjectCollection entryentity = newData.getDynamicObjectCollection("entryentity");
            // Only the first entry row is linked; a template without entries gets no business plan
            // link.
            if (entryentity.size() > 0) {
                DynamicObject entry = entryentity.get(0);
                entry.set("bizplan", BusinessDataServiceHelper.loadSingle(bizId, "mrp_businessplan"));
                entry.set("bizplan_id", bizId);
            }
        } else if (StringUtils.equalsIgnoreCase(entity, "mrp_businessplan")) {
            LocaleString name = initDataConst.getName4EntityNumber(num);
            newData.set("name", name);
            newData.set("fieldtype", appId);
            // Looked up by the cloned record's own number. A missing or blank value keeps whatever
            // the template already held.
            String xml = xmls.get(newData.getString(NUMBER));
            if (StringUtils.isNotBlank(xml)) {
                newData.set("xml_tag", xml);
            }
            String cellsdata = cellsdatas.get(newData.getString(NUMBER));
            if (StringUtils.isNotBlank(cellsdata)) {
                newData.set("cellsdata_tag", cellsdata);
            }

            // 设置加工算子
            loopInsertValue("mrp_algoregister", "5", org, user, isReload, appId, initDataConst);
        } else if (StringUtils.equalsIgnoreCase(entity, "mrp_planprogram")) {
            // 初始化资源配置及字段转换规则
            loopInsertValue("mrp_resourceregister_cf", "5", org, user, isReload, appId, initDataConst);

            // 设置库存供需策略
            Map<String, Long> stockSupplyPolicyIds = initDataConst.getDataIds("mrp_stocksupply_policy");
            Map<String, Map<String, List<Object[]>>> stockSupplyPolicySqls = initDataConst.getSql("mrp_stocksupply_policy", orgId,
                "7", cellsdatas, xmls, appId);

            // Template number of the stock supply policy tied to every plan program.
            String stockSupplyPolicyNum = getStockSupplyPolicyNum();
            Set<String> stockSupplyPolicyNums = new HashSet<>(1);
            stockSupplyPolicyNums.add(stockSupplyPolicyNum);
            // stockSupplyPolicyNums中库存供需策略id
            Map<String, Long> oldPrivateDataId = getPrivateOldData("mrp_stocksupply_policy", stockSupplyPolicyNums, orgId, false);
            // 插入库存供需策略
            Long stockSupplyPolicyId =
                insertData(true, isReload, "mrp_stocksupply_policy", stockSupplyPolicyIds.get(stockSupplyPolicyNum),
                    stockSupplyPolicyNum, stockSupplyPolicySqls.get(stockSupplyPolicyNum), org, user,
                    oldPrivateDataId.get(stockSupplyPolicyNum), true, Collections.emptyMap(), appId, initDataConst);

            // 设置供应组织分类
            Map<String, Long> definitionsupplyIds = initDataConst.getDataIds("mrp_definitionsupply");
            Map<String, Map<String, List<Object[]>>> definitionsupplySqls = initDataConst.getSql("mrp_definitionsupply", orgId,
                "7", cellsdatas, xmls, appId);

            // Template number of the supply definition tied to every plan program.
            String definitionsupplyNum = getDefinitionsupplyNum();
            Set<String> definitionsupplyNums = new HashSet<>(1);
            definitionsupplyNums.add(definitionsupplyNum);
            // definitionsupplyNums中供应组织分类id
            Map<String, Long> oldDefinitionsupplyDataId = getPrivateOldData("mrp_definitionsupply", definitionsupplyNums, orgId, false);
            // 插入供应组织分类
            Long definitionsupplyId =
                insertData(true, isReload, "mrp_definitionsupply", definitionsupplyIds.get(definitionsupplyNum), definitionsupplyNum,
                    definitionsupplySqls.get(definitionsupplyNum), org, user, oldDefinitionsupplyDataId.get(definitionsupplyNum), true,
                    Collections.emptyMap(), appId, initDataConst);

            // 设置库存供需策略、供应组织分类和需求组织
            DynamicObjectCollection entryentity = newData.getDynamicObjectCollection("orgentryentity");
            // The first organization row links the policy, the supply definition and the creating
            // org as demand org.
            if (entryentity.size() > 0) {
                DynamicObject entry = entryentity.get(0);

                entry.set("entryinvstrategy",
                    BusinessDataServiceHelper.loadSingle(stockSupplyPolicyId, "mrp_stocksupply_policy"));
                entry.set("entryinvstrategy_id", stockSupplyPolicyId);

                entry.set("entrysupplynet",
                    BusinessDataServiceHelper.loadSingle(definitionsupplyId, "mrp_definitionsupply"));
                entry.set("entrysupplynet_id", definitionsupplyId);

                entry.set("entrydemandorg", org);
                entry.set("entrydemandorg_id", orgId);
            }
        } else if (StringUtils.equalsIgnoreCase(entity, "mrp_stocksupply_policy")) {
            // 设置供应库存组织
            DynamicObjectCollection entryentity = newData.getDynamicObjectCollection("entryentity");
            if (entryentity.size() > 0) {
                DynamicObject entry = entryentity.get(0);
                entry.set("storageorg", org);
                entry.set("storageorg_id", orgId);
            }
        } else if (StringUtils.equalsIgnoreCase(entity, "mrp_definitionsupply")) {
            // 设置供应组织和供应组织分类
            DynamicObjectCollection entryentity = newData.getDynamicObjectCollection("orgentry");
            // The classification id carried by the template, read before the org rows change. It
            // is passed on so the referenced mrp_orgtpy record exists.
            Long defsupplytype = newData.getLong("defsupplytype.id");
            if (entryentity.size() > 0) {
                DynamicObject entry = entryentity.get(0);
                entry.set("supplyorg", org);
                entry.set("supplyorg_id", orgId);
            }
            insertDefOrgtpyData(defsupplytype, user, nowTime);
        } else if (StringUtils.equalsIgnoreCase(entity, "mps_planprogram")) {
            // Links the org's existing policy and supply definition without creating them. A
            // missing one gives id 0 and a null reference. In PlanProgramModule, mrp_planprogram
            // runs first and creates both.
            String stockSupplyPolicyNum = getStockSupplyPolicyNum();
            Set<String> stockSupplyPolicyNums = new HashSet<>(1);
            stockSupplyPolicyNums.add(stockSupplyPolicyNum);
            // stockSupplyPolicyNums中库存供需策略id
            Map<String, Long> oldPrivateDataId = getPrivateOldData("mrp_stocksupply_policy", stockSupplyPolicyNums, orgId, false);
            Long stockSupplyPolicyId = oldPrivateDataId.getOrDefault(stockSupplyPolicyNum, 0L);

            String definitionsupplyNum = getDefinitionsupplyNum();
            Set<String> definitionsupplyNums = new HashSet<>(1);
            definitionsupplyNums.add(definitionsupplyNum);
            // definitionsupplyNums中供应组织分类id
            Map<String, Long> oldDefinitionsupplyDataId = getPrivateOldData("mrp_definitionsupply", definitionsupplyNums, orgId, false);
            Long definitionsupplyId = oldDefinitionsupplyDataId.getOrDefault(definitionsupplyNum, 0L);

            DynamicObjectCollection entryentity = newData.getDynamicObjectCollection("orgentryentity");
            if (!entryentity.isEmpty()) {
                DynamicObject entry = entryentity.get(0);

                entry.set("entryinvstrategy",
                    stockSupplyPolicyId > 0L ? BusinessDataServiceHelper.loadSingle(stockSupplyPolicyId, "mrp_stocksupply_policy") : null);
                entry.set("entryinvstrategy_id", stockSupplyPolicyId);

                entry.set("entrysupplynet",
                    definitionsupplyId > 0L ? BusinessDataServiceHelper.loadSingle(definitionsupplyId, "mrp_definitionsupply") : null);
                entry.set("entrysupplynet_id", definitionsupplyId);

                entry.set("entrydemandorg", org);
                entry.set("entrydemandorg_id", orgId);
            }
        }

        // masterid equals id for these records.
        newData.set("masterid", newId);
        newData.set("id", newId);
        newData.set("createorg_id", orgId);
        newData.set("org_id", orgId);
        newData.set("org", org);
        newData.set("createorg", org);
        newData.set(CTRLSTRATEGY, "7");
        newData.set("creator_id", userId);
        newData.set("modifier_id", userId);
        newData.set("creator", user);
        newData.set("modifier", user);
        newData.set(CREATETIME, nowTime);
        newData.set("modifytime", nowTime);

        // 是否重置
        if (isReload || isSave) {
            // Deleting any row with this id first makes the save with a fixed id act as a replace.
            DeleteServiceHelper.delete(entity, new QFilter[] {new QFilter("id", "=", newId)});
            Object[] objs = SaveServiceHelper.save(new DynamicObject[] {newData});
            // The id is read back from the saved object; if save returns nothing, the computed id
            // is returned.
            if (objs.length > 0 && objs[0] instanceof DynamicObject) {
                newId = ((DynamicObject)objs[0]).getLong("id");
            }
        }

        return newId;
    }

    private static void insertDefOrgtpyData(Long defsupplytypId, DynamicObject user, Date nowTime) {
        // Creates the mrp_orgtpy record under the exact id referenced by the supply definition
        // template, so that reference resolves. Nothing is done for a null id or an existing
        // record.
        if (defsupplytypId == null) {
            return;
        } else if (QueryServiceHelper.exists("mrp_orgtpy", new QFilter[] {new QFilter("id", "=", defsupplytypId)})) {
            // 数据已存在，不用新增
            return;
        }

        DynamicObject newData = BusinessDataServiceHelper.newDynamicObject("mrp_orgtpy");
        newData.set("id", defsupplytypId);
        newData.set(NUMBER, "MRP-001");
        newData.set(NAME,
            ResManager.getLocaleString("MRP供应组织分类", "MRPInitHelper_51", "mmc-mrp-business"));

        newData.set("masterid", defsupplytypId);
        newData.set("creator", user);
        newData.set("modifier", user);
        newData.set(STATUS, "C");
        newData.set(ENABLE, "1");
        newData.set(CREATETIME, nowTime);
        newData.set("modifytime", nowTime);
        SaveServiceHelper.save(new DynamicObject[] {newData});
    }

    private static String getDefinitionsupplyNum() {
        // Template number of the supply definition linked into plan programs.
        return "70";
    }

    private static String getStockSupplyPolicyNum() {
        // Template number of the stock supply policy linked into plan programs.
        return "MRP-001";
    }

    private static String getBizNum4CalcNum(String calcNum) {
        // Case-insensitive mapping from a calc plan number to the business plan number with the
        // same suffix. Any unknown number falls back to YWFA-Orignal.
        if (StringUtils.equalsIgnoreCase("JSFA-Orignal", calcNum)) {
            return "YWFA-Orignal";
        } else if (StringUtils.equalsIgnoreCase("JSFA-SP", calcNum)) {
            return "YWFA-SP";
        } else if (StringUtils.equalsIgnoreCase("JSFA-SelectPlan", calcNum)) {
            return "YWFA-SelectPlan";
        } else if (StringUtils.equalsIgnoreCase("JSFA-SelectMaterial", calcNum)) {
            return "YWFA-SelectMaterial";
        } else if (StringUtils.equalsIgnoreCase("JSFA-QT", calcNum)) {
            return "YWFA-QT";
        } else if (StringUtils.equalsIgnoreCase("JSFA-MPS", calcNum)) {
            return "YWFA-MPS";
        }
        return "YWFA-Orignal";
    }

    private static String getDataFileName4EntityNumber(String num) {
        // A calc plan and a business plan with the same suffix share one resource file. For
        // example, JSFA-QT and YWFA-QT both read /init-data4. Unknown numbers use /init-data.
        if (StringUtils.equalsIgnoreCase(num, "JSFA-Orignal")
            || StringUtils.equalsIgnoreCase(num, "YWFA-Orignal")) {
            return "/init-data";
        } else if (StringUtils.equalsIgnoreCase(num, "JSFA-SP")
            || StringUtils.equalsIgnoreCase(num, "YWFA-SP")) {
            return "/init-data1";
        } else if (StringUtils.equalsIgnoreCase(num, "JSFA-SelectPlan")
            || StringUtils.equalsIgnoreCase(num, "YWFA-SelectPlan")) {
            return "/init-data2";
        } else if (StringUtils.equalsIgnoreCase(num, "JSFA-SelectMaterial")
            || StringUtils.equalsIgnoreCase(num, "YWFA-SelectMaterial")) {
            return "/init-data3";
        } else if (StringUtils.equalsIgnoreCase(num, "JSFA-QT")
            || StringUtils.equalsIgnoreCase(num, "YWFA-QT")) {
            return "/init-data4";
        } else if (StringUtils.equalsIgnoreCase(num, "JSFA-MPS")
            || StringUtils.equalsIgnoreCase(num, "YWFA-MPS")) {
            return "/init-data5";
        }
        return "/init-data";
    }

    /**
     * Plan-type entities get "7", which the rest of the class treats as private per org;
     * everything else gets "5".
     */
    private static String getDefaultCtrlStrategy(String entity) {
        String defaultctrlstrategy;
        switch (entity) {
            case "mrp_businessplan":
            case "mrp_calplanconfig":
            case "mrp_grossdemand_define":
            case "mrp_planprogram":
            case "mps_planprogram":
                defaultctrlstrategy = "7";
                break;
            default:
                defaultctrlstrategy = "5";
                break;
        }
        return defaultctrlstrategy;
    }

    private static String getDbKey(String entity) {
        // The DB route comes from the entity's metadata, so batches reach the database that holds
        // that entity.
        return ORM.create().getDataEntityType(entity).getDBRouteKey();
    }

    private static String getInitDataCache(String key, String filePath) {
        // Reads the whole resource as lines and returns the line after the first line equal to
        // key. For example, lines ["bizCellStr", "abc"] with key "bizCellStr" give "abc". A key on
        // the last line, or no match, gives null. After an IOException the error is logged and the
        // lines already read are still searched.
        InputStream in = MRPInitHelper.class.getResourceAsStream(filePath);
        List<String> strs = new ArrayList<>(6);
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in))) {
            String line;
            while ((line = reader.readLine()) != null) {
                strs.add(line);
            }
        } catch (IOException e) {
            log.error(e);
        }
        for (int i = 0; i < strs.size() - 1; i++) {
            if (StringUtils.equals(key, strs.get(i))) {
                return strs.get(i + 1);
            }
        }
        return null;
    }

    private static String xmlToString(String fileName) {
        // Reads /name.xml, or /name_en.xml under en_US, and returns the document serialized again
        // with asXML. Any failure gives an empty string, which insertPrivateData treats as blank
        // and so keeps the template's XML.
        SAXReader saxReader = new SAXReader();
        String xmlString = "";
        try (InputStream input = MRPInitHelper.class
            .getResourceAsStream(InitDataConst.isEn_US() ? "/" + fileName + "_en.xml" : "/" + fileName + ".xml")) {
            // 禁止解析外部实体
            saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            saxReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            Document document = saxReader.read(input);
            xmlString = document.asXML();
        } catch (Exception e) {
            log.error(e);
            xmlString = "";
        }
        return xmlString;
    }

    public static void initExceptionNew(Object createOrgId) {
        // 构造删除异常分组QFilter
        QFilter filter = new QFilter("createorg.id", "=", createOrgId);
        QFilter groupFilter =
                new QFilter("group.bizscope", "=", "1")
                        .or(new QFilter("group.bizscope", "=", ""))
                        .or(new QFilter("group.bizscope", "=", " "));

        QFilter scopeFilter = new QFilter("bizscope", "=", "1")
                .or(new QFilter("bizscope", "=", "")).or(
                        new QFilter("bizscope", "=", " "));

        // 删除异常记录和异常分组

        DeleteServiceHelper.delete(MRP_DEFINITIONEXCEPTION, new QFilter[] {filter, groupFilter}, 1000);
        // Groups from other business scopes are left in place.
        DeleteServiceHelper.delete(MRP_EXCEPTIONGROUP, new QFilter[] {filter, scopeFilter}, 1000);

        // 构造初始化数据
        // 初始化异常分组数据
        DynamicObject[] groupEntities = initExceptionGroup(createOrgId);

        // 根据异常传输对象构造对应的异常信息分录
        DynamicObject[] exceptionEntities = new DynamicObject[ExceptionInfo.values().length];

        // Keyed by group name; two groups with the same name would make toMap throw
        // IllegalStateException.
        Map<String, DynamicObject> groupMap = Arrays.stream(groupEntities)
                .collect(Collectors.toMap(e -> e.getString(NAME), e -> e));

        // Array slots follow the declaration order of ExceptionInfo.
        for (int i = 0; i < ExceptionInfo.values().length; i++) {
            ExceptionInfo value = ExceptionInfo.values()[i];
            exceptionEntities[i] = buildExceptionInfo(value, createOrgId, groupMap);
        }

        // 执行数据新增
        SaveServiceHelper.save(exceptionEntities);

        // The filter cache key is the entity name followed by the org id.
        String type = BaseDataCtrlCacheMrg.getType4BaseDataFilter();
        String key = MRP_DEFINITIONEXCEPTION + createOrgId;
        BaseDataCtrlCacheMrg.clearCache(type, key);
    }

    private static DynamicObject buildExceptionInfo(ExceptionInfo value, Object createOrgId, Map<String, DynamicObject> groupMap) {

        // Builds one unsaved exception definition for the org with audited, enabled status and
        // strategy "7", copying code, name, light flags, display, priority and description from
        // the enum value.
        DynamicObject exceptionObj = BusinessDataServiceHelper.newDynamicObject(MRP_DEFINITIONEXCEPTION);

        exceptionObj.set(CREATEORG, createOrgId);
        exceptionObj.set(ISVISIBLE, "1");
        exceptionObj.set(STATUS, "C");
        exceptionObj.set(CREATOR, RequestContext.get().getCurrUserId());
        exceptionObj.set(ENABLE, "1");
        exceptionObj.set(CREATETIME, new Date());
        exceptionObj.set(CTRLSTRATEGY, "7");

        // 构造关联数据
        exceptionObj.set(GROUP, groupMap.getOrDefault(value.getGroup(), null));
        exceptionObj.set(NUMBER, value.getCode());
        exceptionObj.set(NAME, value.getName());
        exceptionObj.set(ISREDLIGHT, value.getRedLight());
        exceptionObj.set(ISYELLOWLIGHT, value.getYellowLight());
        exceptionObj.set(ISGREENLIGHT, value.getGreenLight());
        exceptionObj.set(ISSHOW, value.getDisplay());
        exceptionObj.set(PRIORITY, value.getPriority());
        exceptionObj.set("description", value.getDescription());
        return exceptionObj;
    }

    private static DynamicObject[] initExceptionGroup(Object createOrgId) {
        // Creates and saves the eight exception groups numbered 1 to 8 in list order. bizscope "1"
        // lets a later initExceptionNew delete them again. The saved objects are returned so
        // definitions can link to them.
        List<LocaleString> groupList = new ArrayList<>();
        groupList.add(ResManager.getLocaleString("过去日期开始", "MRPInitHelper_0", "mmc-mrp-business"));
        groupList.add(ResManager.getLocaleString("过去日期结束", "MRPInitHelper_1", "mmc-mrp-business"));
        groupList.add(ResManager.getLocaleString("BOM例外", "MRPInitHelper_2", "mmc-mrp-business"));
        groupList.add(ResManager.getLocaleString("库存例外", "MRPInitHelper_3", "mmc-mrp-business"));
        groupList.add(ResManager.getLocaleString("物料替代", "MRPInitHelper_4", "mmc-mrp-business"));
        groupList.add(ResManager.getLocaleString("排程例外", "MRPInitHelper_5", "mmc-mrp-business"));
        groupList.add(ResManager.getLocaleString("新创建计划", "MRPInitHelper_6", "mmc-mrp-business"));
        groupList.add(ResManager.getLocaleString("数据例外", "MRPInitHelper_7", "mmc-mrp-business"));

        DynamicObject[] groupEntities = new DynamicObject[groupList.size()];

        for (int i = 0; i < groupList.size(); i++) {
            DynamicObject groupObj = BusinessDataServiceHelper.newDynamicObject(MRP_EXCEPTIONGROUP);
            // Numbers follow the list order, starting at 1.
            groupObj.set(NUMBER, i + 1);
            groupObj.set(NAME, groupList.get(i));
            groupObj.set(STATUS, "C");
            groupObj.set(ENABLE, "1");

            groupObj.set(CREATOR, RequestContext.get().getUserId());
            groupObj.set(CREATETIME, new Date());
            groupObj.set(CREATEORG, createOrgId);
            groupObj.set(CTRLSTRATEGY, "7");
            // 初始化
            groupObj.set("bizscope", "1");

            groupEntities[i] = groupObj;
        }

        SaveServiceHelper.save(groupEntities);

        // Clears the group filter cache for this org after saving, the same way as for
        // definitions.
        String type = BaseDataCtrlCacheMrg.getType4BaseDataFilter();
        String key = MRP_EXCEPTIONGROUP + createOrgId;
        BaseDataCtrlCacheMrg.clearCache(type, key);
        return groupEntities;
    }
}
