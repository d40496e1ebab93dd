/*
 * Stand-in for the platform's ORM utilities, not the product: clone copies a record deeply; with
 * clearPK the copy and its entry rows lose their ids, while references keep theirs.
 */
package kd.bos.dataentity.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;

public class OrmUtils {

    public static Object clone(Object dataEntity, MainEntityType type, boolean onlyDbProperty, boolean clearPK) {
        DynamicObject copy = ((DynamicObject) dataEntity).copy();
        if (clearPK) {
            clearIds(copy);
        }
        return copy;
    }

    private static void clearIds(DynamicObject record) {
        record.getValues().remove("id");
        for (Object value : record.getValues().values()) {
            if (value instanceof Iterable) {
                for (Object row : (Iterable<?>) value) {
                    clearIds((DynamicObject) row);
                }
            }
        }
    }
}
