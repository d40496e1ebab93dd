/*
 * Stand-in for the platform's data store, not the product: one in-memory store, entity name to
 * (id to record). Records go in and come out as copies; a record saved without an id gets a new
 * one, set on the record passed in too, and so do its entry rows. Saving a record whose id is
 * stored sets the fields it holds (an entry collection replaces the stored one) and keeps the rest.
 */
package kd.bos.orm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;

public final class Store {

    private static final Map<String, Map<Object, DynamicObject>> TABLES = new HashMap<>();

    private Store() {
    }

    public static synchronized void reset() {
        TABLES.clear();
    }

    /**
     * The live table of an entity, keyed by id.
     */
    public static synchronized Map<Object, DynamicObject> table(String entity) {
        return TABLES.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    public static Object key(Object id) {
        if (id instanceof DynamicObject) {
            id = ((DynamicObject) id).get("id");
        }
        if (id instanceof Number) {
            return ((Number) id).longValue();
        }
        if (id instanceof String && ((String) id).trim().matches("-?\\d+")) {
            return Long.valueOf(((String) id).trim());
        }
        return id;
    }

    public static synchronized DynamicObject save(DynamicObject record) {
        giveIds(record);
        DynamicObject copy = record.copy();
        DynamicObject stored = table(record.getEntityName()).putIfAbsent(key(record.getPkValue()), copy);
        if (stored != null) {
            stored.getValues().putAll(copy.getValues());
        }
        return record;
    }

    private static void giveIds(DynamicObject record) {
        Object id = record.getPkValue();
        if (id == null || key(id).equals(0L)) {
            record.set("id", DB.genLongId(record.getEntityName()));
        }
        for (Object value : record.getValues().values()) {
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    giveIds(row);
                }
            }
        }
    }

    public static synchronized DynamicObject get(String entity, Object id) {
        DynamicObject record = table(entity).get(key(id));
        return record == null ? null : record.copy();
    }

    /**
     * Copies of the records that match every filter, in the order they were first saved.
     */
    public static synchronized List<DynamicObject> find(String entity, QFilter[] filters) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject record : table(entity).values()) {
            if (QFilter.matches(record, filters)) {
                found.add(record.copy());
            }
        }
        return found;
    }

    public static synchronized int delete(String entity, QFilter[] filters) {
        int before = table(entity).size();
        table(entity).values().removeIf(record -> QFilter.matches(record, filters));
        return before - table(entity).size();
    }
}
