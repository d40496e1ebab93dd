/*
 * Answers availability questions for MRP plans and referenced records. isExistMRPRunning reports
 * whether a plan has a log with calculatestatus D and runtype A. When no such log exists but lock
 * info is still recorded, it releases that leftover lock. The three-argument form does the same
 * for a given entity and log entity. The F7 checks test whether a record exists, or whether it
 * exists with status C and enable 1.
 */
package kd.mmc.mrp.business.helper;

import java.util.Map;

import kd.bos.mutex.MutexFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 通用计划辅助类
 */
public class GlobalPlanHelper {

    private static final String MRP_MUTEX_GROUP_ID = "mmc.mrp";

    /**
     * 判断主计划方案是否存在运行中的结算日志
     * @param planId 主计划方案
     * @return 存在状态
     */
    public static boolean isExistMRPRunning(Long planId) {

        // A null plan counts as not running and touches no lock.
        if(planId == null){
            return false;
        }

        // 判断是否存在锁
        Map<String, String> lockInfo = MutexFactory.createDataMutex()
                .getLockInfo(String.valueOf(planId), MRP_MUTEX_GROUP_ID, "mrp_planprogram" );


        // The lock is read before the log check so that, with no running log, it can be released.
        // A running log leaves it in place.
        QFilter qFilter = new QFilter("plangram", "=", planId);
        qFilter.and(new QFilter("calculatestatus", "=", "D"));
        qFilter.and(new QFilter("runtype", "=", "A"));
        boolean isExist = QueryServiceHelper.exists("mrp_caculate_log", new QFilter[]{qFilter});

        // 无运行中的日志时释放残留的锁
        if(!isExist && lockInfo != null){
            // 删除锁
            MutexFactory.createDataMutex().release(planId.toString(),"mrp_planprogram", "edit");
        }
        return isExist;
    }

    /**
     * 判断主计划方案是否存在运行中的结算日志
     * @param planId      主计划方案
     * @param entity      单据标识
     * @param logEntity   单据日志标识
     * @return 存在状态
     */
    public static boolean isExistMRPRunning(Long planId,String entity,String logEntity) {

        if(planId == null){
            return false;
        }

        // 判断是否存在锁
        Map<String, String> lockInfo = MutexFactory.createDataMutex()
                .getLockInfo(String.valueOf(planId), MRP_MUTEX_GROUP_ID, entity );


        QFilter qFilter = new QFilter("plangram", "=", planId);
        qFilter.and(new QFilter("calculatestatus", "=", "D"));
        qFilter.and(new QFilter("runtype", "=", "A"));
        boolean isExist = QueryServiceHelper.exists(logEntity, new QFilter[]{qFilter});

        // 无运行中的日志时释放残留的锁
        if(!isExist && lockInfo != null){
            // 删除锁
            MutexFactory.createDataMutex().release(planId.toString(),entity, "edit");
        }
        return isExist;
    }

    /**
     * 判断单据是否存在
     * @param entity 单据名称
     * @param pkId 单据id字段
     * @return 存在状态
     */
    public static boolean isExistF7Value(String entity, Object pkId) {

        return QueryServiceHelper.exists(entity, pkId);
    }



    /**
     * 判断单据是否可用
     * @param entity 单据名称
     * @param pkId 单据id字段
     * @return 可用状态
     */
    public static boolean isEnableF7Value(String entity, Object pkId) {

        // Both filters must hold. A missing record also gives false.
        QFilter qFilter = new QFilter("id", "=", pkId);
        QFilter qFilterEnable = new QFilter("status", "=", "C");
        qFilterEnable.and(new QFilter("enable", "=", "1"));
        return QueryServiceHelper.exists(entity, new QFilter[]{qFilter, qFilterEnable});
    }


}
