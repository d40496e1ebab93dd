/*
 * Applies a plan-order change bill to a plan order and its change log. dealChangePlanOrder decides
 * whether the change splits the order, finds an optional update plugin and hands off to
 * dealPlanOrder. dealPlanOrder first changes the original order, then calls itself once more for a
 * clone when a split is needed. For each order, dealChangeData copies the bill's flagged fields
 * through dealSrcValue and then recomputes the status, dates, entries and by-products. The
 * caller's planOrderMap is shared state: any split-off clone is added to it under its new id.
 */
package kd.mmc.mrp.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.validate.BillStatus;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.mmc.mrp.business.custom.ext.IXPlanOrderUpdateDataExt;
import kd.mmc.mrp.common.consts.PlanOrderConst;
import kd.mmc.mrp.common.consts.XPlanOrderLogConst;
import kd.mmc.mrp.common.enums.MaterialAttrEnum;
import kd.mpscmm.msplan.mrp.business.helper.PlanOrderBomHelper;
import kd.mpscmm.msplan.mrp.business.helper.PlanOrderHelper;
import kd.mpscmm.msplan.mrp.business.helper.PlanScopeHelper;

/**
 * Holds no instance state; every method is static and works only on the objects passed in.
 */
public class XPlanOrderChangehelper {
	
	private final static Log log = LogFactory.getLog(XPlanOrderChangehelper.class);
	
	/**
	 * 判断是否拆单
	 * @param changeType
	 * @param orderQty
	 * @param changeQty
	 * @param dropQty
	 * @return
	 */
	public static Boolean judgeIsSplit(String changeType, BigDecimal orderQty, BigDecimal changeQty,
			BigDecimal dropQty) {
		// Types A, B and D split when the bill's quantity is below the remaining quantity, or when
		// part of the order is already dropped. Type C and unknown types never split, and a null
		// change type makes the switch throw a NullPointerException.
		boolean isSplit = false;
		switch (changeType) {
		case "A":
		case "B":
		case "D":
			// Example: remaining 100 with change 60 splits because 60 < 100. Remaining 70 with
			// change 70 and a dropped quantity of 30 also splits, because dropQty > 0.
			if(changeQty.compareTo(orderQty) < 0 || dropQty.compareTo(BigDecimal.ZERO) > 0) {
				isSplit = true;
			}
			break;
		case "C":
			break;
		default:
			break;
		}
		return isSplit;
	}

	/**
	 * 处理调整建议对应的计划订单
	 * @param planorderChangeBill
	 * @param planOrder
	 * @param xplanorderLog
	 * @param planOrderMap
	 * @param planorderType
	 */
	public static void dealChangePlanOrder(DynamicObject planorderChangeBill, DynamicObject planOrder,
			DynamicObject xplanorderLog, Map<Long, DynamicObject> planOrderMap, MainEntityType planorderType) {
		BigDecimal orderQty = planOrder.getBigDecimal("orderqty");
		BigDecimal dropQty = planOrder.getBigDecimal("dropqty");
		// 调整数量
		BigDecimal changeQty = planorderChangeBill.getBigDecimal("changeqty");
		String changetype = planorderChangeBill.getString("changetype");
		// The remaining undropped quantity is passed as the order quantity, so a partly dropped
		// order is compared against what is left, not against the full order quantity.
		Boolean isSplit = judgeIsSplit(changetype, orderQty.subtract(dropQty), changeQty, dropQty);
		Boolean isSplitOrder = false;
		log.info(ResManager.loadKDString("处理调整建议释放下游单据","XPlanOrderChangehelper_0","mmc-mrp-business"));
		// The log is marked with status B before any order is changed.
		XPlanOrderChangeLoghelper.dealXPlanOrderChangeLog("B", xplanorderLog, planorderChangeBill);
		// 获取更新的扩展操作
		PluginProxy<IXPlanOrderUpdateDataExt> pluginProxy = PluginProxy.create(null,IXPlanOrderUpdateDataExt.class,"MRP_XPLANORDER_UPDATE_DATA",null);
		IXPlanOrderUpdateDataExt plugin = null;
		if(pluginProxy != null) {
			List<IXPlanOrderUpdateDataExt> plugins = pluginProxy.getPlugins();
			if(!plugins.isEmpty()) {
				plugin = plugins.get(0);
			}
		}
		// isSplitOrder starts as false, so this first pass always works on the original order
		// itself.
		dealPlanOrder(planOrder, planorderChangeBill, 
				planOrderMap, xplanorderLog, planorderType, isSplit, isSplitOrder,plugin);
		
	}
	
	/**
	 * 处理下游单据（拆单时再处理拆出的单据）
	 * @param planOrder
	 * @param planorderChangeBill
	 * @param planOrderMap
	 * @param xplanorderLog
	 * @param planorderType
	 */
	private static void dealPlanOrder(DynamicObject planOrder, DynamicObject planorderChangeBill,
			Map<Long, DynamicObject> planOrderMap, DynamicObject xplanorderLog, MainEntityType planorderType,
			Boolean isSplit, Boolean isSplitOrder,IXPlanOrderUpdateDataExt plugin) {
		String changetype = planorderChangeBill.getString("changetype");
		// xplanorder 和planOrderchange 对应关系
		Map<String,String> xPlanOrderMap = XPlanOrderLogConst.getXPlanLogMap(changetype);
		
		DynamicObject newPlanOrder = null;
		// This branch runs only in the recursive pass. planOrder has already been changed by the
		// first pass, so the clone starts from those changed values.
		if(isSplitOrder){
			// 进行克隆一份数据处理
			newPlanOrder = (DynamicObject) OrmUtils.clone(planOrder, planorderType, true, true);
			Long newPlanOrderId = DB.genLongId(planorderType.getAlias());
			newPlanOrder.set("id", newPlanOrderId);
			// 按主组织的编码规则生成单据编号
			String orgId = newPlanOrder.getDynamicObject(planorderType.getMainOrg()).getString("id");
			// The bill number comes from the code rule of the order type and main organisation of
			// the clone.
			String number = CodeRuleServiceHelper.getNumber(planorderType.getName(), newPlanOrder, orgId);
			
			if (number == null) {
				// When the code rule yields no number, the first 30 characters of a random UUID
				// are used so billno is never null.
				number = UUID.randomUUID().toString().substring(0, 30);
			}
			newPlanOrder.set("billno", number);
			// The clone starts as undropped: its dropped quantity is zero, its drop status is A
			// and its drop time is cleared, so dealStatus judges it only on its own quantity.
			newPlanOrder.set("dropqty", BigDecimal.ZERO);
			newPlanOrder.set("dropstatus", PlanOrderConst.DropStatusEnum.A.name());
			newPlanOrder.set("droptime",null);
			// 重置已投放数量
			PlanOrderHelper.dealDropRequireqty(newPlanOrder, BigDecimal.ZERO);
			// The clone is registered in the caller's map under its new id. Nothing else in this
			// class keeps a reference to it.
			planOrderMap.put(newPlanOrderId, newPlanOrder);
		} else{
			newPlanOrder = planOrder;
		}
		
		// 处理相关下层日志表信息
		xplanorderLog.set("changestatus", "B");
		
		// isSplitOrder tells the log helper whether to return the entry for the original or for
		// the split-off order.
		DynamicObject xPlanOrderLogEntry = XPlanOrderChangeLoghelper.getXPlanOrderLogEntry(newPlanOrder,xplanorderLog,isSplitOrder);
		// 处理单据
		dealChangeData(newPlanOrder, planorderChangeBill, xPlanOrderLogEntry,xPlanOrderMap,isSplit,isSplitOrder,plugin);
		// 需要拆单且当前不是拆出的单据时，再处理拆出的单据
		if(isSplit && !isSplitOrder) {
			// 执行拆分单据逻辑
			dealPlanOrder(planOrder, planorderChangeBill, planOrderMap, xplanorderLog,
					planorderType, isSplit, true, plugin);
		}
		
	}
	
	/**
	 * 处理单据数据
	 * @param newPlanOrder
	 * @param planorderChangeBill
	 * @param xPlanOrderLogEntry
	 */
	private static void dealChangeData(DynamicObject newPlanOrder, DynamicObject planorderChangeBill,
			DynamicObject xPlanOrderLogEntry, Map<String, String> xPlanOrderMap, Boolean isSplit, Boolean isSplitOrder,
			IXPlanOrderUpdateDataExt plugin) {

		// 重新拼装调整单
		XPlanOrderChangeLoghelper.xPlanOrderChangeLogchangeEntry(xPlanOrderLogEntry, planorderChangeBill, newPlanOrder,
				isSplit, isSplitOrder);
		
		String changetype = planorderChangeBill.getString("changetype");
		// The quantity is read before the field loop below can overwrite orderqty. recalCulation
		// needs this old value to rescale the entries.
		BigDecimal oldOrderQty = newPlanOrder.getBigDecimal("orderqty");
		Map<String, Boolean> xPlanLogValue = XPlanOrderLogConst.getXPlanLogValue(changetype);
		for(Map.Entry<String, String> xPlanLogEntry : xPlanOrderMap.entrySet()) {
			String srcValueTag = xPlanLogEntry.getValue();
			String changeValueTag = xPlanLogEntry.getKey();
			Boolean isChange = xPlanLogValue.get(changeValueTag);
			// Fields whose flag is false for this change type are left as they are. A field
			// missing from the flag map would fail when the null Boolean is unboxed.
			if(!isChange) {
				continue;
			}
			Object changeValue = planorderChangeBill.get(changeValueTag);
			Object srcValue = newPlanOrder.get(srcValueTag);
			srcValue = dealSrcValue(srcValue,changeValue,isSplit,isSplitOrder,changetype,plugin);
			newPlanOrder.set(srcValueTag, srcValue);
		}
		
		DynamicObject materialPlan = newPlanOrder.getDynamicObject("materialplanid");
		DynamicObject supplyOrg = newPlanOrder.getDynamicObject("proorpurorg");
		// 更新状态和日期后重新计算数量
		dealStatus(newPlanOrder,changetype,oldOrderQty);
		dealAvailableDate(newPlanOrder,materialPlan,supplyOrg);
		// The log captures the order after its status and dates change but before the entries are
		// recalculated.
		XPlanOrderChangeLoghelper.xPlanOrderChangeLog(xPlanOrderLogEntry, newPlanOrder);
		recalCulation(newPlanOrder,materialPlan,supplyOrg,oldOrderQty);
		
	}

	/**
     * 是否存在替代方案
     * @param newOrder 计划订单
     * @return
     */
    private static boolean isExistReplaceplan(DynamicObject newOrder) {
    	// Returns true as soon as any entry has a replacement plan id greater than zero. A missing
    	// or empty entry collection means there is none.
    	DynamicObjectCollection planOrderEntrys = newOrder.getDynamicObjectCollection("entryentity");
        if (planOrderEntrys == null || planOrderEntrys.isEmpty()) {
            return false;
        }
        for (DynamicObject planOrderEntry : planOrderEntrys) {
        	Long entryreplaceplanId = PlanScopeHelper.getDataId(planOrderEntry.get("entryreplaceplan"));
            if(entryreplaceplanId > 0){
            	return true;
            }
        }
        return false;
    }
    
	/**
	 * 重新计算其他数据
	 * @param newPlanOrder
	 * @param materialPlan
	 * @param supplyOrg
	 */
	private static void recalCulation(DynamicObject newPlanOrder, 
			DynamicObject materialPlan, DynamicObject supplyOrg,BigDecimal oldOrderQty) {
		String materialattr = newPlanOrder.getString("materialattr");
		BigDecimal newOrderQty = newPlanOrder.getBigDecimal("orderqty");
		BigDecimal yield = newPlanOrder.getBigDecimal("yield");
		boolean isBOMExpansion = false;
		// 6.累计计划产出数 endproqty : yield * orderqty
        newPlanOrder.set("endproqty", newOrderQty.multiply(yield));
        // 7. 处理行上的用量
        // 锁定BOM 不为true && 原分录上没有替代方案 && 非采购件，那么需要重新获取BOM并展BOM
        if (!newPlanOrder.getBoolean("materiallock") && !isExistReplaceplan(newPlanOrder) 
        		&& !MaterialAttrEnum.PURCHASEDPART.getValue().equals(materialattr)) {
            // The BOM is expanded again from the order's bom field, which rebuilds the entries for
            // the new quantity. The flag then stops the per-entry quantity rescaling below from
            // running a second time.
            PlanOrderBomHelper.getBOMAndBOMExpansion(newPlanOrder, newPlanOrder.getDynamicObject("bom"));
            isBOMExpansion = true;
        }
		// 重新计算计划行
        DynamicObjectCollection planOrderEntrys = newPlanOrder.getDynamicObjectCollection("entryentity");
        if (planOrderEntrys != null && !planOrderEntrys.isEmpty()) {
            for (int j = 0; j < planOrderEntrys.size(); j++) {
                DynamicObject planOrderEntry = planOrderEntrys.get(j);
                // 更新需求日期
                recalCulationDate(planOrderEntry, newPlanOrder, materialattr, supplyOrg);
                // 有替代方案且需求数量为0的分录、或已重新展BOM时，不执行数量重算
                Long entryreplaceplanId = PlanScopeHelper.getDataId(planOrderEntry.get("entryreplaceplan"));
                BigDecimal entryrequireqty = planOrderEntry.getBigDecimal("entryrequireqty");
                // The required date is always refreshed, but the quantity is not rescaled after a
                // fresh BOM expansion. It is also skipped for a replacement-plan entry whose
                // required quantity is zero.
                if (!(entryreplaceplanId>0 && BigDecimal.ZERO.compareTo(entryrequireqty)==0) && !isBOMExpansion) {
                	PlanOrderHelper.recalCulationQty(planOrderEntry,newPlanOrder,planOrderEntry,
                			j,newOrderQty,oldOrderQty);
                }
            }
        }
        // 计算副产品数量
        DynamicObjectCollection copEntrys = newPlanOrder.getDynamicObjectCollection("copentry");
        // By-product entries are rescaled against the new order quantity whether or not the BOM
        // was expanded again.
        PlanOrderHelper.recalCulationCopentrysQty(copEntrys, newOrderQty);
	}
	
	private static void recalCulationDate(DynamicObject planOrderEntry, DynamicObject planOrder, String materialattr,
			DynamicObject supplyOrg) {
		Date date = null;
		// 物料非采购件时取开始日期最近的工作日
        if (!MaterialAttrEnum.PURCHASEDPART.getValue().equals(materialattr)) {
        	 // For parts that are not purchased, the base date is the nearest working day of the
        	 // supply organisation. When that lookup yields null, the raw startdate is used
        	 // instead.
        	 date = getRecentWorkDate(planOrder.getDate("startdate"),supplyOrg);
        }
        if(date == null) {
        	date = planOrder.getDate("startdate");
        }
        Integer leadtime = planOrderEntry.getInt("entryleadtime");
        // Without a supply organisation there is no calendar, so the lead time counts calendar days.
        Date reqDate = supplyOrg == null ? PlanOrderHelper.getDate(date, leadtime)
                : PlanOrderHelper.getReqDate(date, leadtime, supplyOrg.getLong("id"), materialattr);
        planOrderEntry.set("entryrequiredate", reqDate);
	}

	/**
	 * 更新日期（在 更新变化数量时使用）
	 * @param newPlanOrder
	 * @param materialPlan
	 * @param supplyOrg
	 */
	private static void dealAvailableDate(DynamicObject newPlanOrder, DynamicObject materialPlan,
			DynamicObject supplyOrg) {
		Date oldavailableDate = newPlanOrder.getDate("availabledate");
		// With no available date nothing is rescheduled, and orderdate, startdate and enddate keep
		// their current values.
		if(oldavailableDate == null) {
			return;
		}
		Date startDate = null;
        Date orderDate = null;
        Date endDate = null;
		if(supplyOrg != null && materialPlan != null) {
			Long supplyOrgId = supplyOrg.getLong("id");
			String materialattr = materialPlan.getString("materialattr");
			Date newavailableDate = null;
			// 非采购件取可用日期最近的工作日
            if (!MaterialAttrEnum.PURCHASEDPART.getValue().equals(materialattr)) {
            	newavailableDate = getRecentWorkDate(oldavailableDate,supplyOrg);
            }
            // The nearest working day replaces the available date only when one was found.
            // Purchased parts and organisations without a calendar keep the original date.
            if (newavailableDate != null) {
            	oldavailableDate = newavailableDate;
            }
            // 11.由更新后可用日期计算新的结束日期
            newPlanOrder.set("availabledate", oldavailableDate);
            BigDecimal inspectionleadtime = materialPlan.getBigDecimal("inspectionleadtime");
            BigDecimal postprocessingtime = materialPlan.getBigDecimal("postprocessingtime");
            //结束日期 = 可用库存日期 - （检验提前期 + 后处理提前期）
            int days = inspectionleadtime.add(postprocessingtime).setScale(0, RoundingMode.UP).intValue();
            endDate = PlanOrderHelper.getToWorkDateToLastDate(-days, oldavailableDate, supplyOrgId, materialattr);
            // When the work-calendar helper returns null, plain calendar-day subtraction is used.
            // The same fallback applies to the start and order dates below.
            if (endDate == null) {
                endDate = PlanOrderHelper.getDate(oldavailableDate, -days);
            }
            newPlanOrder.set("enddate", endDate);
            // 12.由新的结束日期计算开始日期
            String leadtimetype = materialPlan.getString("leadtimetype");
            BigDecimal fixedleadtime = materialPlan.getBigDecimal("fixedleadtime");
            // 用于计算变动提前期
            BigDecimal changeleadtime = materialPlan.getBigDecimal("changeleadtime");
            BigDecimal changebatchqty = materialPlan.getBigDecimal("changebatch");
            BigDecimal leadtime = BigDecimal.ZERO;
            // 提前期类型为” A“ 使用固定提前期 fixedleadtime
            // 提前期类型为” B“ 使用变动提前期 （changeleadtime* orderqty / changebatchqty） 	
	        if (StringUtils.equalsIgnoreCase("A", leadtimetype)) {
	            leadtime = fixedleadtime;
	        } else if(StringUtils.equalsIgnoreCase("B", leadtimetype)){
	            BigDecimal orderqty = newPlanOrder.getBigDecimal("orderqty");
	            // Example: orderqty 40 × changeleadtime 3 / changebatch 25 gives 4.8, which
	            // becomes 5 days after the scale-0 round-up below. Any leadtimetype other than A
	            // or B leaves the lead time at zero.
	            leadtime = orderqty.multiply(changeleadtime).divide(changebatchqty, RoundingMode.UP);
	        }
            days = leadtime.setScale(0, RoundingMode.UP).intValue();
            // The start date is counted back from the new end date, so the chain runs from
            // available date to end date, to start date, to order date.
            startDate = PlanOrderHelper.getToWorkDateToDate(-days, endDate, supplyOrgId, materialattr);
            if (startDate == null) {
                startDate = PlanOrderHelper.getDate(endDate, -days);
            } 
            newPlanOrder.set("startdate", startDate);
            // 13.由新的开始日期计算订单日期
            BigDecimal preprocessingtime = materialPlan.getBigDecimal("preprocessingtime");
            // 订单日期 =开始日期-预处理提前期
            days = preprocessingtime.setScale(0, RoundingMode.UP).intValue();
            orderDate = PlanOrderHelper.getToWorkDateToDate(-days, startDate, supplyOrgId, materialattr);
            if (orderDate == null) {
                orderDate = PlanOrderHelper.getDate(startDate, -days);
            }
            newPlanOrder.set("orderdate", orderDate);
		} else{
			// 没有供应组织或物料计划信息时，日期都取可用日期
			newPlanOrder.set("orderdate", oldavailableDate);
			// Without a supply organisation or a material plan, all three dates collapse to the
			// available date, which itself is left unchanged.
			newPlanOrder.set("startdate", oldavailableDate);
			newPlanOrder.set("enddate", oldavailableDate);
		}
		
	}

	/**
     * 根据日期获取最近的工作日
     * @param date 日期
     * @param org 所在组织
     */
    private static Date getRecentWorkDate(Date date, DynamicObject org) {
        if (date == null || org == null) {
            return null;
        }
        // Returns null when the date or the organisation is null and when the organisation has no
        // calendar, so callers fall back to the unadjusted date.
        Set<Long> calendarIds = PlanOrderHelper.getCalendarIds(org.getLong("id"));
        if (calendarIds == null || calendarIds.isEmpty()) {
            return null;
        }
        return PlanOrderHelper.getRecentWorkDate(date, org.getLong("id"));
    }
    
    /**
     * 处理单据状态
     * @param newPlanOrder
     * @param changetype
     * @param oldOrderQty
     */
	private static void dealStatus(DynamicObject newPlanOrder, String changetype, BigDecimal oldOrderQty) {
		BigDecimal orderQty = newPlanOrder.getBigDecimal("orderqty");
		BigDecimal dropQty = newPlanOrder.getBigDecimal("dropqty");
		// 默认投放状态为初始状态
		String dropstatus = PlanOrderConst.DropStatusEnum.A.name();
		String billStatus = BillStatus.C.name();
		// 订单已全投放，单据状态为终止
		if(orderQty.compareTo(dropQty) == 0 && orderQty.compareTo(BigDecimal.ZERO)>0) {
			billStatus = "D";
			dropstatus = PlanOrderConst.DropStatusEnum.D.name();
		} else if(orderQty.compareTo(dropQty) > 0 && dropQty.compareTo(BigDecimal.ZERO)>0) {
			dropstatus = PlanOrderConst.DropStatusEnum.C.name();
		} else if("C".equals(changetype) && orderQty.compareTo(BigDecimal.ZERO) == 0) {
			billStatus = "D";
		}
		
		newPlanOrder.set("billstatus", billStatus);
		newPlanOrder.set("dropstatus", dropstatus);
	}

	/**
	 * 计算字段的新值
	 * @param srcValue
	 * @param changeValue
	 * 拆分处理：默认拆分数据才需要 处理
	 * 拆原单：则原单相应数量需要转换，赋值给新单的数量均使用原始数据
	 * @return
	 */
	private static Object dealSrcValue(Object srcValue, Object changeValue, Boolean isSplit, Boolean isSplitOrder, 
			String changetype, IXPlanOrderUpdateDataExt plugin) {
		Object result = null;
		// When only one of the two values is null, the code skips the quantity branch and falls
		// through to the plain-value rule at the end.
		if(srcValue == null && changeValue == null) {
			return result;
		} 
		// 数量字段则执行计算数量
		if(changeValue instanceof BigDecimal && srcValue instanceof BigDecimal) {
			if(getAllChangeType().contains(changetype)) {
				// Example with type A, where the original has 100 and the bill has 60: the
				// original pass gives 100 − 60 = 40 and the split-off pass gives 60. When both
				// values are equal, the change value is kept instead of being reduced to zero.
				// Type C always subtracts on the original pass.
				if((!"C".equals(changetype)
					&& ((BigDecimal)srcValue).compareTo((BigDecimal)changeValue) == 0) || isSplitOrder) {
					// 变化量若与当前相等，那么需要取变化量 ||  当前切单为拆出的单据，则直接赋值为最近值
					result = changeValue;
				} else {
					result  = ((BigDecimal)srcValue).subtract((BigDecimal)changeValue);
				}
			} else {
				// 其他调整类型交由扩展插件处理
				if(plugin != null) {
					// For types outside A to D, the first plugin computes the new quantity.
					// Without a plugin, result stays null and null is written to the field.
					result = plugin.updateChangeQty((BigDecimal)srcValue, (BigDecimal)changeValue, changetype);
				}
			}
			return result;
		}
		// 拆单时的原单保留原值，其余取调整值
		if(isSplit && !isSplitOrder) {
			 result = srcValue;
		} else {
			result = changeValue;
		}
		return result;
	}
	
	/**
	 * 获取四个调整类型
	 * @return
	 */
	public static List<String> getAllChangeType() {
		// A new mutable list is built on every call, so a caller that changes it does not affect
		// other callers.
		List<String> changeTypes = new ArrayList<>();
		changeTypes.add("A");
		changeTypes.add("B");
		changeTypes.add("C");
		changeTypes.add("D");
		return changeTypes;
	}


}
