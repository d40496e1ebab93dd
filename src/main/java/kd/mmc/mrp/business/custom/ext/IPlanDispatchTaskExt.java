/*
 * Single extension hook that takes the adjustment order, the adjustcon bill and print parameters,
 * and returns a DynamicObject.
 */
package kd.mmc.mrp.business.custom.ext;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public interface IPlanDispatchTaskExt {

	DynamicObject executeExt(DynamicObject adjustmentOrder, DynamicObject adjustconBill,
			Map<String, Object> printParam);

}
