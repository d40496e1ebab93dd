/*
 * Stand-in for the platform's business data service, not the product: new records, and loads from
 * the in-memory store that hand out copies. The cache loads read the store as it is; the maps they
 * give are keyed by the record's Long id.
 */
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.Store;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(entity);
    }

    /**
     * The record, or null when there is none under that id.
     */
    public static DynamicObject loadSingle(Object pk, String entity) {
        return Store.get(entity, pk);
    }

    /**
     * The record with only its id and the selected properties ("a.b" selects a).
     */
    public static DynamicObject loadSingle(Object pk, String entity, String fields) {
        return only(Store.get(entity, pk), fields);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return Store.get(entity, pk);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String fields, QFilter[] filters) {
        Map<Object, DynamicObject> records = new LinkedHashMap<>();
        for (DynamicObject record : Store.find(entity, filters)) {
            records.put(Store.key(record.getPkValue()), only(record, fields));
        }
        return records;
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entity) {
        Map<Object, DynamicObject> records = new LinkedHashMap<>();
        for (Object pk : pks) {
            DynamicObject record = Store.get(entity, pk);
            if (record != null) {
                records.put(Store.key(pk), record);
            }
        }
        return records;
    }

    public static Map<Object, DynamicObject> loadFromCache(MainEntityType type, QFilter[] filters) {
        Map<Object, DynamicObject> records = new LinkedHashMap<>();
        for (DynamicObject record : Store.find(type.getName(), filters)) {
            records.put(Store.key(record.getPkValue()), record);
        }
        return records;
    }

    private static DynamicObject only(DynamicObject record, String fields) {
        if (record == null) {
            return null;
        }
        DynamicObject selected = new DynamicObject(record.getEntityName());
        selected.set("id", record.getPkValue());
        for (String field : fields.split(",")) {
            String name = field.trim().split("\\.")[0];
            if (record.containsProperty(name)) {
                selected.set(name, record.get(name));
            }
        }
        return selected;
    }
}
