/*
 * Replacement for the planning application's PlanScopeHelper, not the product: only the member
 * that the project calls.
 */
package kd.mpscmm.msplan.mrp.business.helper;

import kd.bos.dataentity.entity.DynamicObject;

public class PlanScopeHelper {

    /**
     * The id of a value: a record's id, a number itself, 0 for null or anything else.
     */
    public static Long getDataId(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return 0L;
    }
}
