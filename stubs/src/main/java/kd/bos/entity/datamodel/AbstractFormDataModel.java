/*
 * Stand-in for the platform's form data model (kd.bos.*), not the product: head values in a map, and
 * each entry a list of rows. A field given with a row index belongs to the entry whose rows hold it.
 * The stand-in raises no change events, so beginInit and endInit have nothing to hold back.
 */
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractFormDataModel implements IDataModel {
    private final Map<String, Object> head = new HashMap<>();
    private final Map<String, List<Map<String, Object>>> entries = new LinkedHashMap<>();

    @Override
    public Object getValue(String field) {
        return head.get(field);
    }

    @Override
    public void setValue(String field, Object value) {
        head.put(field, value);
    }

    @Override
    public Object getValue(String field, int row) {
        return entryOf(field).get(row).get(field);
    }

    @Override
    public void setValue(String field, Object value, int row) {
        entryOf(field).get(row).put(field, value);
    }

    @Override
    public void deleteEntryData(String entry) {
        rows(entry).clear();
    }

    @Override
    public void batchCreateNewEntryRow(String entry, TableValueSetter vs) {
        for (Map<String, Object> row : vs.getRows()) {
            rows(entry).add(new HashMap<>(row));
        }
    }

    @Override
    public int getEntryRowCount(String entry) {
        return rows(entry).size();
    }

    @Override
    public void beginInit() {
    }

    @Override
    public void endInit() {
    }

    private List<Map<String, Object>> rows(String entry) {
        return entries.computeIfAbsent(entry, k -> new ArrayList<>());
    }

    private List<Map<String, Object>> entryOf(String field) {
        for (List<Map<String, Object>> rows : entries.values()) {
            for (Map<String, Object> row : rows) {
                if (row.containsKey(field)) {
                    return rows;
                }
            }
        }
        throw new IllegalArgumentException("No entry row holds the field " + field);
    }
}
