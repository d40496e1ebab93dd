/*
 * Checks GlobalPlanHelper's running-calculation check and its referenced-record checks.
 * isExistMRPRunning looks for a log of the plan with calculatestatus "D" and runtype "A". When
 * none exists, it releases a leftover edit lock on the plan programme; when one exists, the lock
 * is kept. The three-argument form reads its own programme entity and log entity. Locks are held
 * through DataMutex on id "7", outside the Store, so reset both clears the Store and releases the
 * edit locks on both programme entities.
 */
package kd.mmc.mrp.business.helper;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mutex.DataMutex;
import kd.bos.mutex.MutexFactory;
import kd.bos.orm.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class GlobalPlanHelperTest {

    /**
     * Mutex locks can outlive a test, which is why reset releases them explicitly.
     */
    private final DataMutex mutex = MutexFactory.createDataMutex();

    @BeforeEach
    void reset() {
        Store.reset();
        // Without these releases, a lock kept by an earlier test would make getLockInfo non-null
        // here.
        mutex.release("7", "mrp_planprogram", "edit");
        mutex.release("7", "mps_planprogram", "edit");
    }

    /**
     * The log entity is a parameter so that logs can be written to either the mrp or the mps log.
     */
    private static void log(String entity, long plan, String calculatestatus, String runtype) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject(entity);
        log.set("plangram", plan);
        log.set("calculatestatus", calculatestatus);
        log.set("runtype", runtype);
        SaveServiceHelper.save(new DynamicObject[] {log});
    }

    @Test
    void runningLogKeepsThePlansLock() {
        mutex.require("7", "mmc.mrp", "mrp_planprogram", "edit", true);
        // Status "D" with runtype "A" is what counts as a running calculation.
        log("mrp_caculate_log", 7L, "D", "A");
        assertTrue(GlobalPlanHelper.isExistMRPRunning(7L));
        assertNotNull(mutex.getLockInfo("7", "mmc.mrp", "mrp_planprogram"));
    }

    @Test
    void leftoverLockIsReleasedWhenNoRunIsGoingOn() {
        mutex.require("7", "mmc.mrp", "mrp_planprogram", "edit", true);
        // A finished log, a "D" log of runtype "B" and a running log of plan 8: none of these
        // counts as a run of plan 7.
        log("mrp_caculate_log", 7L, "A", "A");
        log("mrp_caculate_log", 7L, "D", "B");
        log("mrp_caculate_log", 8L, "D", "A");
        assertFalse(GlobalPlanHelper.isExistMRPRunning(7L));
        // With no run found, the helper has released the leftover lock.
        assertNull(mutex.getLockInfo("7", "mmc.mrp", "mrp_planprogram"));
    }

    @Test
    void threeArgumentFormUsesItsOwnEntityAndLogEntity() {
        mutex.require("7", "mmc.mrp", "mps_planprogram", "edit", true);
        // A running log in the mrp log entity is not seen by the mps form, so the mps lock is
        // released.
        log("mrp_caculate_log", 7L, "D", "A");
        assertFalse(GlobalPlanHelper.isExistMRPRunning(7L, "mps_planprogram", "mps_caculate_log"));
        assertNull(mutex.getLockInfo("7", "mmc.mrp", "mps_planprogram"));

        mutex.require("7", "mmc.mrp", "mps_planprogram", "edit", true);
        // Once the running log is in mps_caculate_log, the mps lock is kept.
        log("mps_caculate_log", 7L, "D", "A");
        assertTrue(GlobalPlanHelper.isExistMRPRunning(7L, "mps_planprogram", "mps_caculate_log"));
        assertNotNull(mutex.getLockInfo("7", "mmc.mrp", "mps_planprogram"));
    }

    @Test
    void nullPlanIsNotRunning() {
        // A null plan gives false in both forms.
        assertFalse(GlobalPlanHelper.isExistMRPRunning(null));
        assertFalse(GlobalPlanHelper.isExistMRPRunning(null, "mps_planprogram", "mps_caculate_log"));
    }

    @Test
    void referencedRecordExistsAndIsUsableOnlyWhenAuditedAndEnabled() {
        DynamicObject usable = BusinessDataServiceHelper.newDynamicObject("bd_material");
        usable.set("status", "C");
        usable.set("enable", "1");
        DynamicObject disabled = BusinessDataServiceHelper.newDynamicObject("bd_material");
        disabled.set("status", "C");
        disabled.set("enable", "0");
        // Saved but not audited: status "A" instead of "C".
        DynamicObject saved = BusinessDataServiceHelper.newDynamicObject("bd_material");
        saved.set("status", "A");
        saved.set("enable", "1");
        SaveServiceHelper.save(new DynamicObject[] {usable, disabled, saved});

        assertTrue(GlobalPlanHelper.isExistF7Value("bd_material", usable.getPkValue()));
        // Existence ignores status and enable.
        assertTrue(GlobalPlanHelper.isExistF7Value("bd_material", disabled.getPkValue()));
        // Id 42 matches no saved material.
        assertFalse(GlobalPlanHelper.isExistF7Value("bd_material", 42L));

        assertTrue(GlobalPlanHelper.isEnableF7Value("bd_material", usable.getPkValue()));
        assertFalse(GlobalPlanHelper.isEnableF7Value("bd_material", disabled.getPkValue()));
        // Being usable needs both audited status "C" and enable "1".
        assertFalse(GlobalPlanHelper.isEnableF7Value("bd_material", saved.getPkValue()));
        assertFalse(GlobalPlanHelper.isEnableF7Value("bd_material", 42L));
    }
}
