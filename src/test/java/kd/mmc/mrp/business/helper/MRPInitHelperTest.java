/*
 * Checks how MRPInitHelper sets up an organisation. initConfigData adds pending init tasks to
 * mrp_initdata. initMrpData runs the modules of the given task ids, marks those tasks done, and
 * builds calc and business plans, resources, exception definitions and plan programmes.
 * initExceptionNew rebuilds the exception groups and definitions of the initial scope. setUp
 * clears the Store, sets user 7 and Chinese, and saves a bos_org whose id is the org under test.
 * assertOwnPlans checks that each calc plan is paired with its own business plan.
 */
package kd.mmc.mrp.business.helper;

import static java.util.stream.Collectors.toList;
import static java.util.stream.Collectors.toSet;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.lang.Lang;
import kd.bos.orm.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mrp.common.consts.InitDataConst;
import kd.mmc.mrp.common.enums.ExceptionInfo;
import kd.mmc.mrp.common.enums.InitContextEnum;

class MRPInitHelperTest {

    private static final String CALC = "mrp_calplanconfig";
    private static final String BIZ = "mrp_businessplan";

    private long org;

    @BeforeEach
    void setUp() {
        Store.reset();
        RequestContext.get().setCurrUserId(7L);
        // Plan names are taken from templates in the current language, which the reload test later
        // switches to English.
        RequestContext.get().setLang(Lang.zh_CN);
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("bos_org");
        SaveServiceHelper.save(new DynamicObject[] {record});
        org = record.getLong("id");
    }

    /** The org's init task ids of these types (of every type when none is given). */
    private List<Long> tasks(InitContextEnum... types) {
        // tasks() calls initConfigData itself, so repeated calls must not duplicate tasks.
        MRPInitHelper.initConfigData(org);
        // With no types given, the name set is empty and the filter keeps every task.
        Set<String> names = Arrays.stream(types).map(InitContextEnum::getName).collect(toSet());
        return all("mrp_initdata").stream().filter(t -> names.isEmpty() || names.contains(t.getString("inittype")))
            .map(t -> t.getLong("id")).collect(toList());
    }

    private static List<DynamicObject> all(String entity) {
        // An empty filter array returns every record of the entity.
        return Store.find(entity, new QFilter[0]);
    }

    private static List<Long> ids(String entity, String field) {
        // Sorting lets two id lists be compared regardless of storage order.
        return all(entity).stream().map(r -> r.getLong(field)).sorted().collect(toList());
    }

    private List<DynamicObject> own(String entity) {
        // A record counts as the org's own when its createorg is the org.
        return Store.find(entity, new QFilter[] {new QFilter("createorg", "=", org)});
    }

    @Test
    void initConfigDataAddsOnePendingTaskPerTypeOnce() {
        MRPInitHelper.initConfigData(org);
        // The second call must add no second task of any type.
        MRPInitHelper.initConfigData(org);
        // an empty id list runs nothing
        MRPInitHelper.initMrpData(org, List.of(), 0L, "mrp");

        List<DynamicObject> tasks = Store.find("mrp_initdata", new QFilter[] {new QFilter("org", "=", org)});
        Set<String> types = tasks.stream().map(t -> t.getString("inittype")).collect(toSet());
        // Every InitContextEnum value gets one task except MTOStrategy: with N values there are N
        // - 1 tasks.
        assertEquals(InitContextEnum.values().length - 1, tasks.size());
        // As many distinct types as tasks means no type appears twice.
        assertEquals(tasks.size(), types.size());
        assertFalse(types.contains(InitContextEnum.MTOStrategy.getName()));
        // "0" marks a pending task.
        assertTrue(tasks.stream().allMatch(t -> "0".equals(t.getString("initstatus"))));
    }

    @Test
    void initMrpDataRunsEveryModuleAndMarksItsTasksDone() {
        List<Long> ids = tasks();
        String[] plans = {"JSFA-Orignal", "JSFA-SP", "JSFA-SelectPlan", "JSFA-SelectMaterial", "JSFA-MPS", "JSFA-QT"};
        // AlgoModule and QTAlgoModule: one run on an empty store gives whole plans, a second leaves them so
        MRPInitHelper.initMrpData(org, ids, 0L, "mrp");
        assertOwnPlans(plans);
        // Running again checks that no module duplicates what the first run built.
        MRPInitHelper.initMrpData(org, ids, 0L, "mrp");

        // "1" marks a task done.
        assertTrue(all("mrp_initdata").stream().allMatch(t -> "1".equals(t.getString("initstatus"))));
        // ResModule and QTResModule
        List<Long> resources = ids("mrp_resourceregister_cf", "id");
        // Four resource registrations and four bill-field transfers.
        assertEquals(4, resources.size());
        assertEquals(4, all("mrp_billfieldtransfer").size());
        assertOwnPlans(plans);
        // GrossDemand, ExceptionMsg
        assertEquals("GD-001", own("mrp_grossdemand_define").get(0).getString("number"));
        // One definition per ExceptionInfo value.
        assertEquals(ExceptionInfo.values().length, own("mrp_definitionexception").size());
        // ReserveService: one net-change registration per resource, none twice
        assertEquals(resources, ids("mrp_netchangeregister", "resource"));
        // PlanProgramModule
        List<DynamicObject> programs = own("mrp_planprogram");
        // One programme. Its first org entry links inventory strategy MRP-001, supply net 70,
        // whose default supply type exists, and the org as demand org.
        assertEquals(1, programs.size());
        DynamicObject row = programs.get(0).getDynamicObjectCollection("orgentryentity").get(0);
        assertEquals("MRP-001", row.getString("entryinvstrategy.number"));
        assertEquals("70", row.getString("entrysupplynet.number"));
        assertTrue(QueryServiceHelper.exists("mrp_orgtpy", row.get("entrysupplynet.defsupplytype.id")));
        assertEquals(org, row.getLong("entrydemandorg.id"));
        // An mps plan programme is created as well.
        assertEquals(1, own("mps_planprogram").size());
    }

    @Test
    void algoModuleWritesTheTemplatesThenGivesTheOrgItsOwnPlansAndReloadsThem() {
        List<Long> algo = tasks(InitContextEnum.AlgoModule);
        // A blank app id " " still gives "mrp" plans. This first run also writes the template
        // plans.
        MRPInitHelper.initMrpData(org, algo, 0L, " ");
        InitDataConst templates = new InitDataConst();
        // Every template id InitDataConst lists for an entity must exist as a record.
        assertTrue(templates.getDataIds(CALC).values().stream().allMatch(id -> QueryServiceHelper.exists(CALC, id)));
        assertTrue(templates.getDataIds(BIZ).values().stream().allMatch(id -> QueryServiceHelper.exists(BIZ, id)));

        // a later run: the org's own plans; a blank app id counts as mrp
        MRPInitHelper.initMrpData(org, algo, 0L, null);
        // Only AlgoModule ran, so there is no JSFA-QT plan.
        String[] numbers = {"JSFA-Orignal", "JSFA-SP", "JSFA-SelectPlan", "JSFA-SelectMaterial", "JSFA-MPS"};
        assertOwnPlans(numbers);

        // a reload rebuilds a plan that is not audited and leaves an audited, enabled one alone
        List<DynamicObject> calcs = own(CALC);
        DynamicObject draft = calcs.get(0);
        DynamicObject audited = calcs.get(1);
        // Putting the plan back to status "A" is what makes the reload rebuild it.
        draft.set("status", "A");
        draft.set("name", "edited");
        audited.set("name", "edited");
        SaveServiceHelper.save(new DynamicObject[] {draft, audited});
        // English makes the rebuilt name differ from both "edited" and the Chinese template name.
        RequestContext.get().setLang(Lang.en_US);
        MRPInitHelper.initMrpData(org, algo, 0L, "mrp");

        assertOwnPlans(numbers);
        DynamicObject rebuilt = BusinessDataServiceHelper.loadSingle(draft.getPkValue(), CALC);
        assertEquals("C", rebuilt.getString("status"));
        // The rebuilt plan's name is the template name for its number, read under English.
        assertEquals(templates.getName4EntityNumber(draft.getString("number")).toString(), rebuilt.getString("name"));
        // The audited plan is left as edited.
        assertEquals("edited", BusinessDataServiceHelper.loadSingle(audited.getPkValue(), CALC).getString("name"));
        // Every business plan's cells data mentions Demand.
        assertTrue(own(BIZ).stream().allMatch(b -> b.getString("cellsdata_tag").contains("Demand")));
    }

    /**
     * Maps each calc plan number to the run type its single entry must carry.
     */
    private static final Map<String, String> RUN_TYPES = Map.of("JSFA-Orignal", "mrp_globalplan", "JSFA-SP",
        "mrp_simulation", "JSFA-SelectPlan", "mrp_selectbillplan", "JSFA-SelectMaterial", "mrp_selectmaterialplan",
        "JSFA-MPS", "mps_plancalcwizard", "JSFA-QT", "mrp_cps_runner");

    /**
     * The org has exactly these calc plans, each with one entry of its run type linked to its own business plan
     * with XML, cells and app id.
     */
    private void assertOwnPlans(String... numbers) {
        List<DynamicObject> calcs = own(CALC);
        assertEquals(Set.of(numbers), calcs.stream().map(c -> c.getString("number")).collect(toSet()));
        // Set equality alone would hide duplicates, so the counts are checked as well.
        assertEquals(numbers.length, calcs.size());
        assertEquals(numbers.length, own(BIZ).size());
        for (DynamicObject calc : calcs) {
            // The business plan number swaps the prefix, e.g. JSFA-SP becomes YWFA-SP.
            String bizNum = calc.getString("number").replace("JSFA", "YWFA");
            List<DynamicObject> entry = calc.getDynamicObjectCollection("entryentity");
            assertEquals(1, entry.size());
            assertEquals(RUN_TYPES.get(calc.getString("number")), entry.get(0).getString("runtype"));
            long bizId = entry.get(0).getLong("bizplan.id");
            DynamicObject biz = BusinessDataServiceHelper.loadSingle(bizId, BIZ);
            assertEquals(bizNum, biz.getString("number"));
            assertEquals(org, biz.getLong("createorg.id"));
            // The XML must contain the business plan number in quotes.
            assertTrue(biz.getString("xml_tag").contains("\"" + bizNum + "\""));
            assertTrue(biz.getString("cellsdata_tag").startsWith("{\"cells\""));
            // "mrp" is expected even though some runs passed a blank or null app id.
            assertEquals("mrp", biz.getString("fieldtype"));
            assertEquals("mrp", calc.getString("fieldtype"));
        }
    }

    @Test
    void initExceptionNewReplacesTheGroupsAndDefinitionsOfItsScope() {
        DynamicObject other = BusinessDataServiceHelper.newDynamicObject("mrp_exceptiongroup");
        other.set("createorg", org);
        // Scope "2" lies outside the replaced scope, so this group survives.
        other.set("bizscope", "2");
        // A group without a scope is of the initial scope, so it is replaced as well.
        DynamicObject unscoped = BusinessDataServiceHelper.newDynamicObject("mrp_exceptiongroup");
        unscoped.set("createorg", org);
        SaveServiceHelper.save(new DynamicObject[] {other, unscoped});
        MRPInitHelper.initExceptionNew(org);
        // The second run replaces the groups of the first, so counts stay the same.
        MRPInitHelper.initExceptionNew(org);

        // Eight groups from the init plus the scope-2 group make 9.
        assertEquals(9, own("mrp_exceptiongroup").size());
        assertTrue(QueryServiceHelper.exists("mrp_exceptiongroup", other.getPkValue()));
        assertFalse(QueryServiceHelper.exists("mrp_exceptiongroup", unscoped.getPkValue()));
        List<DynamicObject> defs = own("mrp_definitionexception");
        assertEquals(ExceptionInfo.values().length, defs.size());
        for (ExceptionInfo info : ExceptionInfo.values()) {
            DynamicObject def =
                defs.stream().filter(d -> info.getCode().equals(d.getString("number"))).findFirst().get();
            assertEquals(info.getGroup(), def.getString("group.name"));
            // Each definition must point at a group that still exists, not one removed by the
            // second run.
            assertTrue(QueryServiceHelper.exists("mrp_exceptiongroup", def.get("group.id")));
        }
        // The definitions fall into 8 distinct groups.
        assertEquals(8, defs.stream().map(d -> d.getString("group.name")).distinct().count());
    }
}
