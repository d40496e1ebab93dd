/*
 * Stand-in for the platform's table value setter (kd.bos.*), not the product: field values by row,
 * gathered for a batch of new entry rows.
 */
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TableValueSetter {
    private final List<Map<String, Object>> rows = new ArrayList<>();

    /** The fields are named as they are set, so the list given here may be empty. */
    public TableValueSetter(String... fields) {
    }

    /** Sets the field's value in the row, adding rows up to it as needed. */
    public void set(String field, Object value, int row) {
        while (rows.size() <= row) {
            rows.add(new LinkedHashMap<>());
        }
        rows.get(row).put(field, value);
    }

    List<Map<String, Object>> getRows() {
        return rows;
    }
}
