/*
 * Turns adjustment suggestions whose supply bill is an instant inventory balance record into saved
 * inventory adjustment bills, then saves the suggestions that succeeded. antoGenImAdjustBill
 * gathers the balance ids and loads the balances, their materials and the per-org material
 * inventory info in bulk. It then builds one bill per suggestion through
 * antoGenImAdjustBillByinvRealBalance, which fills a before entry and an after entry and uses
 * coverMultiUnit for units and quantities. saveAdjustBill saves bills in batches of up to 1000,
 * maps saved bill ids back to suggestion ids and fills the caller's successIds and errorMap.
 */
package kd.mmc.mrp.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mrp.model.enums.PrecisionAccountEnum;

public class AdjustSuggestGenAdjustBillHelper {
	private static final Log log = LogFactory.getLog(AdjustSuggestGenAdjustBillHelper.class);

	/**
	 * Shared by every call of this class, on any thread, and passed to
	 * BillUnitAndQtytHelper.getUnitRateConv; nothing here clears it, so entries persist for the
	 * life of the class.
	 */
	protected static Map<String, String> cacheMap = Collections.synchronizedMap(new HashMap<String, String>());

    private static final String IM_ADJUSTBILL = "im_adjustbill";
    private static final String IM_INV_REALBALANCE = "im_inv_realbalance";
    private static final String BD_MATERIALINVENTORYINFO = "bd_materialinventoryinfo";
    private static final String ID = "id";
    /**
     * Separator in the org-material keys built in getMaterialInvInfos and looked up in
     * antoGenImAdjustBillByinvRealBalance; both sides must use it, e.g. org 100 and material 200
     * give "100&&200".
     */
    private static final String SIGN = "&&";

    /**
     * edcMap is keyed by suggestion id; successIds and errorMap are caller-owned outputs filled
     * with suggestion ids. Suggestions of any other bill type get an error entry instead of a
     * bill.
     */
    public static void antoGenImAdjustBill(Map<Long, DynamicObject> edcMap, List<Long> successIds, Map<Long, String> errorMap) {
        // The first pass only gathers balance ids so all balances load in one query; billid is
        // parsed as a Long, so a non-numeric value throws here.
        List<Long> invRealBalanceIds = new ArrayList<>(edcMap.size());
        Map<Long, Set<Long>> orgMaterialMaps = new HashMap<>(16);
        for (Map.Entry<Long, DynamicObject> edc : edcMap.entrySet()) {
            DynamicObject data = edc.getValue();
            String billTypeNumber = data.getDynamicObject("billtype").getString("number");
            if(!IM_INV_REALBALANCE.equals(billTypeNumber)) {
                continue;
            }
            invRealBalanceIds.add(Long.valueOf(data.getString("billid")));
        }
        String selectFields = getSelectFields();
        Set<Long> allMaterialIds = new HashSet<>(16);
        Map<Object, DynamicObject> invRealBalances = BusinessDataServiceHelper.loadFromCache(IM_INV_REALBALANCE, selectFields,  new QFilter[] {new QFilter(ID, "in", invRealBalanceIds)});
        // Groups material ids by the balance's org so inventory info can be queried once per org,
        // and also collects all material ids for one bd_material load.
        for (DynamicObject invRealBalance : invRealBalances.values()) {
            Set<Long> materialIds = orgMaterialMaps.computeIfAbsent(invRealBalance.getLong("org.id"), k -> new HashSet<>(16));
            materialIds.add(invRealBalance.getLong("material.id"));
            allMaterialIds.add(invRealBalance.getLong("material.id"));
        }
        // 获取物料静态属性
        MainEntityType matInvEntityType = EntityMetadataCache.getDataEntityType(BD_MATERIALINVENTORYINFO);
        Map<Object, DynamicObject> materials = BusinessDataServiceHelper.loadFromCache(allMaterialIds.toArray(new Object[0]), "bd_material");
        // 按组织获取物料库存信息
        Map<String, DynamicObject> orgMaterialInvInfosMap = getMaterialInvInfos(orgMaterialMaps, matInvEntityType);
        List<DynamicObject> adjustBills = new ArrayList<>(1000);
        MainEntityType adjustBillEntityType = EntityMetadataCache.getDataEntityType(IM_ADJUSTBILL);
        // Ids are reserved for every suggestion, but only balance-type suggestions take one, so
        // index i never passes the array length.
        long[] adjustBillIds = DB.genLongIds(adjustBillEntityType.getAlias(), edcMap.size());
        int i = 0;
        // 调整建议id跟调整单id的关系
        Map<Long, Long> adjustBillMap = new HashMap<>(1000);
        for (Map.Entry<Long, DynamicObject> edc : edcMap.entrySet()) {
            DynamicObject data = edc.getValue();
            Long dataId = data.getLong(ID);
            String billTypeNumber = data.getDynamicObject("billtype").getString("number");
            if(!IM_INV_REALBALANCE.equals(billTypeNumber)) {
                errorMap.put(dataId, ResManager.loadKDString("仅支持选择调整建议列表中是专用料调整且供应单据实体为即时库存余额表的数据。", "AdjustSuggestGenAdjustBillHelper_2", "mmc-mrp-business"));
                continue;
            }
            Long adjustBillId = adjustBillIds[i];
            i += 1;
            // Key is the new bill id and value the suggestion id, so saveAdjustBill can turn saved
            // bill ids back into suggestion ids.
            adjustBillMap.put(adjustBillId, dataId);
            Long invRealBalanceId = Long.valueOf(data.getString("billid"));
            DynamicObject invRealBalance = invRealBalances.get(invRealBalanceId);
            // A balance that no longer exists has no inventory to adjust; the reserved id is left
            // unused.
            if (invRealBalance == null) {
                errorMap.put(dataId, ResManager.loadKDString("数据不存在库存信息。", "AdjustSuggestGenAdjustBillHelper_0", "mmc-mrp-business"));
                continue;
            }
            Long materialId = invRealBalance.getLong("material.id");
            DynamicObject material = materials.get(materialId);
            DynamicObject adjustBill = antoGenImAdjustBillByinvRealBalance(data, invRealBalance, orgMaterialInvInfosMap, adjustBillId, material);
            // A null bill means no audited, enabled inventory info exists for the balance's org
            // and material; the reserved id is left unused.
            if (adjustBill == null) {
                errorMap.put(dataId, ResManager.loadKDString("数据不存在库存信息。", "AdjustSuggestGenAdjustBillHelper_0", "mmc-mrp-business"));
                continue;
            }
            adjustBills.add(adjustBill);
            // Flushing at 1000 bills caps each save call; the id map is cleared with the list so
            // each batch resolves only its own bills.
            if(adjustBills.size() >= 1000) {
                saveAdjustBill(adjustBills, adjustBillMap, successIds, errorMap);
                adjustBills.clear();
                adjustBillMap.clear();
            }
        }
        // Saves the last partial batch, which is empty when every suggestion failed or the count
        // was an exact multiple of 1000.
        saveAdjustBill(adjustBills, adjustBillMap, successIds, errorMap);
        List<DynamicObject> adjustSuggests = new ArrayList<>(16);
        // successIds may already hold ids from the caller; only those present in edcMap are saved
        // again as suggestion objects.
        for (Long successId : successIds) {
            if (edcMap.get(successId) == null) {
                continue;
            }
            adjustSuggests.add(edcMap.get(successId));
        }
        SaveServiceHelper.save(adjustSuggests.toArray(new DynamicObject[adjustSuggests.size()]));
    }

    // 保存调整单并回写成功数据
    private static void saveAdjustBill(List<DynamicObject> adjustBills, Map<Long, Long> adjustBillMap, List<Long> successIds, Map<Long, String> errorMap) {
        OperateOption option = OperateOption.create();
        // The option carries no extra settings, so the standard save operation with its
        // validations runs on the whole batch.
        OperationResult result = OperationServiceHelper.executeOperate("save", IM_ADJUSTBILL, adjustBills.toArray(new DynamicObject[0]), option);
        List<Object> successPkIds = result.getSuccessPkIds();
        for (Object successPkId : successPkIds) {
            // Saved primary keys come back as plain objects; they are turned into Long through
            // their string form to match the map keys.
            Long adjustId = adjustBillMap.get(Long.valueOf(successPkId.toString()));
            successIds.add(adjustId);
        }
        if (!result.isSuccess()) {
            Map<Long, String> errorMessageMaps = new HashMap<>(result.getAllErrorOrValidateInfo().size());
            StringBuilder error = new StringBuilder();
            if(StringUtils.isNotBlank(result.getMessage())) {
                error.append(result.getMessage());
            }
            List<IOperateInfo> allErrors = result.getAllErrorOrValidateInfo();
            // With no per-bill detail, the overall result message is recorded against every
            // suggestion in the batch.
            if (allErrors == null || allErrors.size() == 0) {
                String errorStr = result.getMessage();
                for (Long adjustId : adjustBillMap.values()) {
                    errorMap.put(adjustId, errorStr);
                }
            } else {
                for (IOperateInfo info : allErrors) {
                    Object pkValue = info.getPkValue();
                    // Messages for bills that were saved are skipped so a suggestion already in
                    // successIds is not also reported as failed.
                    if (successPkIds.contains(pkValue)) {
                        continue;
                    }
                    Long adjustId = adjustBillMap.get(Long.valueOf(pkValue.toString()));
                    StringBuilder infoerror = new StringBuilder();
                    // One bill can get several messages: the first is prefixed by the overall
                    // result message, later ones are appended, and each ends in "\n\r".
                    String errorMessage = errorMessageMaps.get(adjustId);
                    if(StringUtils.isNotBlank(errorMessage)) {
                        errorMessageMaps.put(adjustId, infoerror.append(errorMessage).append(info.getMessage()).append("\n\r").toString());
                        continue;
                    }
                    errorMessageMaps.put(adjustId, infoerror.append(error).append(info.getMessage()).append("\n\r").toString());
                }
            }
            // putAll overwrites any earlier error already held for the same suggestion id.
            errorMap.putAll(errorMessageMaps);
        }
    }

    /**
     * Returns inventory info keyed by org id, SIGN and material master id. For each org it loads
     * audited (status C), enabled records for that org's materials, limited by the org's base-data
     * filter. If two records share a key, the later one wins. Any exception is logged and the map
     * built so far is returned, so callers see missing keys rather than an error.
     */
    public static Map<String, DynamicObject> getMaterialInvInfos(Map<Long, Set<Long>> orgMaterialsMap, MainEntityType matInvEntityType) {
        Map<String, DynamicObject> materialInvInfosMap = new HashMap<>(16);
        try {
            for (Map.Entry<Long, Set<Long>> orgMaterials : orgMaterialsMap.entrySet()) {
                Long createorgId = orgMaterials.getKey();
                Set<Long> materialIds = orgMaterials.getValue();
                QFilter qFilterMater = new QFilter("masterid", "in", materialIds);
                QFilter qFilterStatus = new QFilter("status", "=", "C");
                QFilter qFilterEnable = new QFilter("enable", "=", "1");
                QFilter basedataFilter = BaseDataServiceHelper.getBaseDataFilter(BD_MATERIALINVENTORYINFO, createorgId);
                QFilter[] filters = {qFilterMater, qFilterStatus, qFilterEnable, basedataFilter};
                Map<Object, DynamicObject> datas = BusinessDataServiceHelper.loadFromCache(matInvEntityType, filters);
                for (DynamicObject data : datas.values()) {
                    Long masterid = data.getLong("masterid.id");
                    String key = createorgId + SIGN + masterid;
                    materialInvInfosMap.put(key, data);
                }
            }
        } catch (Exception e) {
            log.error(e);
        }
        return materialInvInfosMap;
    }

    /**
     * Builds one new adjustment bill in memory with the pre-reserved id and a single before entry
     * holding a single after entry. Returns null when no inventory info is found for the balance's
     * org and material; nothing is saved here.
     */
    private static DynamicObject antoGenImAdjustBillByinvRealBalance(DynamicObject data, DynamicObject invRealBalance, Map<String, DynamicObject> orgMaterialInvInfosMap, Long adjustBillId, DynamicObject material) {
        DynamicObject adjustbill = BusinessDataServiceHelper.newDynamicObject(IM_ADJUSTBILL);
        long currUserId = RequestContext.get().getCurrUserId();
        Date date = new Date();
        adjustbill.set("id", adjustBillId);
        adjustbill.set("biztype_id", 688869896687512576L);
        adjustbill.set("billtype_id", 721675267608688640L);
        adjustbill.set("biztime", date);
        adjustbill.set("billstatus", "A");
        adjustbill.set("org", invRealBalance.get("org"));
        // creator is the current user, and biztime and createtime share one timestamp taken when
        // the bill is built.
        adjustbill.set("creator", currUserId);
        adjustbill.set("createtime", date);
        // 然后处理分录
        // 获取物料的库存信息
        DynamicObjectCollection billentrys = adjustbill.getDynamicObjectCollection("billentry");
        DynamicObject billentry = billentrys.addNew();
        Long orgId = invRealBalance.getLong("org.id");
        Long materialId = invRealBalance.getLong("material.id");
        String key = orgId + SIGN + materialId;
        DynamicObject materialInvInfo = orgMaterialInvInfosMap.get(key);
        if (materialInvInfo == null) {
            return null;
        }
        // material takes the inventory info record, while materialmasterid takes the bd_material
        // record; coverMultiUnit reads that record's id and unitconvertdir.
        billentry.set("material", materialInvInfo);
        billentry.set("materialmasterid", material);
        billentry.set("auxpty", invRealBalance.get("auxpty"));
		//基本单位、基本数量、单位、数量、辅助数量
        //调整建议是母单位
        coverMultiUnit(billentry, materialInvInfo, invRealBalance, data.getBigDecimal("qty"), material, "billentry");
        billentry.set("producedate", invRealBalance.get("producedate"));
        billentry.set("auxpty", invRealBalance.get("auxpty"));
        billentry.set("warehouse", invRealBalance.get("warehouse"));
        billentry.set("location", invRealBalance.get("location"));
        billentry.set("invtype", invRealBalance.get("invtype"));
        billentry.set("invstatus", invRealBalance.get("invstatus"));
        billentry.set("ownertype", invRealBalance.get("ownertype"));
        billentry.set("owner", invRealBalance.get("owner"));
        billentry.set("keepertype", invRealBalance.get("keepertype"));
        billentry.set("keeper", invRealBalance.get("keeper"));
        billentry.set("tracknumber", invRealBalance.get("tracknumber"));
        billentry.set("project", invRealBalance.get("project"));
        billentry.set("wbs", invRealBalance.get("wbs"));
        // 调整后分录
        DynamicObjectCollection afterentitys = billentry.getDynamicObjectCollection("afterentity");
        DynamicObject afterentity = afterentitys.addNew();
		afterentity.set("material1", materialInvInfo);
		afterentity.set("materialmasterid1", invRealBalance.get("material"));
		afterentity.set("auxpty1", invRealBalance.get("auxpty"));
        // The same suggestion qty feeds both entries, so before and after base quantities always
        // match.
        coverMultiUnit(afterentity, materialInvInfo, invRealBalance, data.getBigDecimal("qty"), material, "afterentity");
		afterentity.set("producedate1", invRealBalance.get("producedate"));
        afterentity.set("auxpty1", invRealBalance.get("auxpty"));
        afterentity.set("warehouse1", invRealBalance.get("warehouse"));
        afterentity.set("location1", invRealBalance.get("location"));
        afterentity.set("invtype1", invRealBalance.get("invtype"));
        afterentity.set("invstatus1", invRealBalance.get("invstatus"));
        afterentity.set("ownertype1", invRealBalance.get("ownertype"));
        afterentity.set("owner1", invRealBalance.get("owner"));
        afterentity.set("keepertype1", invRealBalance.get("keepertype"));
        afterentity.set("keeper1", invRealBalance.get("keeper"));
        // Only tracking number, project and wbs differ between the entries: the after entry takes
        // the requested values from the suggestion, while the before entry keeps the balance's own
        // values.
        afterentity.set("tracknumber1", data.get("reqtracknumber"));
        afterentity.set("project1", data.get("reqproject"));
        afterentity.set("wbs1", data.get("reqwbs"));
        return adjustbill;
    }

	/**
	 * 多单位设置
	 */
    private static void coverMultiUnit(DynamicObject billentry, DynamicObject materialInvInfo, DynamicObject invRealBalance, BigDecimal baseQty, DynamicObject material, String entryNumber) {
		//基本单位、基本数量，即时库存里面都有的
		DynamicObject baseunit = invRealBalance.getDynamicObject("baseunit");

		// baseQty is written as given, in the balance's base unit; every later step needs the
		// balance to have a unit.
		billentry.set(getBaseUnitField(entryNumber), baseunit);
		billentry.set(getBaseQtyField(entryNumber), baseQty);

		DynamicObject materialUnit = invRealBalance.getDynamicObject("unit");
		if (materialUnit == null) {
			return;
		}

		//单位,数量，辅助库存的单位
		billentry.set(getUnitField(entryNumber), materialUnit);
		// With a null or zero base qty the unit is set but qty and auxiliary qty are left unset.
		if (baseQty == null || BigDecimal.ZERO.compareTo(baseQty) == 0) {
			return;
		}
		//获取基本单位与单位的换算率
		BigDecimal unit2ndRate = BillUnitAndQtytHelper.getUnitRateConv((Long) material.getPkValue(), (Long) materialUnit.getPkValue(), (Long) baseunit.getPkValue(), cacheMap);
		// A missing or zero rate leaves qty unset and avoids dividing by zero below.
		if (unit2ndRate == null || BigDecimal.ZERO.compareTo(unit2ndRate) == 0) {
			return;
		}
		BigDecimal qty = BigDecimal.ZERO;
		if (baseQty != null && baseQty.compareTo(BigDecimal.ZERO) != 0) {
			// qty is baseQty divided by the rate, rounded to the unit's precision with the
			// rounding picked from its precisionaccount; e.g. base qty 10 and rate 4 at precision
			// 2 give 2.50.
			qty = baseQty.divide(unit2ndRate, materialUnit.getInt("precision"), PrecisionAccountEnum.getEnumByVal(materialUnit.getInt("precisionaccount")));
		}
		billentry.set(getQtyField(entryNumber), qty);

		//获取辅助单位，辅助单位为空时，不用设置辅助单位与辅助数量
		DynamicObject auxptyunit = invRealBalance.getDynamicObject("unit2nd");
		String unitconvertdir = material.getString("unitconvertdir");
		// Auxiliary qty is filled only when the balance has a unit2nd value and the material's
		// unitconvertdir is A or C; otherwise the method ends after qty.
		if (auxptyunit == null || (!"A".equals(unitconvertdir) && !"C".equals(unitconvertdir))) {
			return;
		}
		BigDecimal auxptyRate = BillUnitAndQtytHelper.getUnitRateConv((Long) material.getPkValue(), (Long) auxptyunit.getPkValue(), (Long) baseunit.getPkValue(), cacheMap);

		BigDecimal auxptyqty = BigDecimal.ZERO;

		// If the auxiliary rate is missing or zero the field is still written, holding zero.
		if (baseQty != null && baseQty.compareTo(BigDecimal.ZERO) != 0 && auxptyRate != null && auxptyRate.compareTo(BigDecimal.ZERO) != 0) {
			auxptyqty = baseQty.divide(auxptyRate, auxptyunit.getInt("precision"), PrecisionAccountEnum.getEnumByVal(auxptyunit.getInt("precisionaccount")));
		}
		billentry.set(getQtyUnit2ndField(entryNumber), auxptyqty);
	}

	/**
	 * Each field-name helper maps the after entry to the same name with suffix 1, e.g. baseunit
	 * becomes baseunit1; any other entry number gets the plain name.
	 */
	private static String getBaseUnitField(String entryNumber) {
		String baseUnitField = "baseunit";
		if ("afterentity".equals(entryNumber)) {
			baseUnitField = "baseunit1";
		}
		return baseUnitField;
	}

	private static String getBaseQtyField(String entryNumber) {
		String baseQtyField = "baseqty";
		if ("afterentity".equals(entryNumber)) {
			baseQtyField = "baseqty1";
		}
		return baseQtyField;
	}

	private static String getUnitField(String entryNumber) {
		String unitField = "unit";
		if ("afterentity".equals(entryNumber)) {
			unitField = "unit1";
		}
		return unitField;
	}

	private static String getQtyUnit2ndField(String entryNumber) {
		String qtyUnit2ndField = "qtyunit2nd";
		if ("afterentity".equals(entryNumber)) {
			qtyUnit2ndField = "qtyunit2nd1";
		}
		return qtyUnit2ndField;
	}

	private static String getQtyField(String entryNumber) {
		String qtyField = "qty";
		if ("afterentity".equals(entryNumber)) {
			qtyField = "qty1";
		}
		return qtyField;
	}

    /**
     * Builds the comma-separated property list used when loading balances; the balance properties
     * read later in this class are taken from this list.
     */
    public static String getSelectFields() {
        StringBuilder fields = new StringBuilder();
        fields.append(ID).append(',');
        fields.append("org").append(',');
        fields.append("warehouse").append(',');
        fields.append("location").append(',');
        fields.append("ownertype").append(',');
        fields.append("owner").append(',');
        fields.append("keepertype").append(',');
        fields.append("keeper").append(',');
        fields.append("invstatus").append(',');
        fields.append("invtype").append(',');
        fields.append("material").append(',');
        fields.append("auxpty").append(',');
        fields.append("project").append(',');
        fields.append("wbs").append(',');
        fields.append("baseunit").append(',');
        fields.append("unit").append(',');
        fields.append("unit2nd").append(',');
        fields.append("tracknumber").append(',');
        fields.append("configuredcode").append(',');
        fields.append("producedate");
        return fields.toString();
    }
}
