/*
 * Stand-in for the platform's query service, not the product: queries run over the in-memory
 * store. A selected reference gives its id; "a.b" gives the nested value under the column "a.b";
 * orderBy is "field [asc|desc]", several separated by commas.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.ListDataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.Store;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static boolean exists(String entity, QFilter[] filters) {
        return !Store.find(entity, filters).isEmpty();
    }

    public static boolean exists(String entity, Object pk) {
        return Store.get(entity, pk) != null;
    }

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy, int top) {
        DynamicObjectCollection rows = new DynamicObjectCollection(entity);
        for (Map<String, Object> values : select(entity, fields, filters, orderBy, top)) {
            DynamicObject row = rows.addNew();
            values.forEach(row::set);
        }
        return rows;
    }

    public static DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy) {
        return queryDataSet(algoKey, entity, fields, filters, orderBy, -1);
    }

    /**
     * The algoKey is ignored in this stub, while the platform uses it to name the query's data
     * set.
     */
    public static DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy,
        int top) {
        List<Row> rows = new ArrayList<>();
        for (Map<String, Object> values : select(entity, fields, filters, orderBy, top)) {
            rows.add(new Row(values));
        }
        return new ListDataSet(rows);
    }

    private static List<Map<String, Object>> select(String entity, String fields, QFilter[] filters, String orderBy,
        int top) {
        List<DynamicObject> records = Store.find(entity, filters);
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            records.sort(comparator(orderBy));
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject record : records) {
            if (top > 0 && rows.size() >= top) {
                break;
            }
            Map<String, Object> values = new LinkedHashMap<>();
            for (String field : fields.split(",")) {
                Object value = record.get(field.trim());
                values.put(field.trim(), value instanceof DynamicObject ? ((DynamicObject) value).get("id") : value);
            }
            rows.add(values);
        }
        return rows;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Comparator<DynamicObject> comparator(String orderBy) {
        Comparator<DynamicObject> result = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            Comparator<Comparable> order = "desc".equalsIgnoreCase(words.length > 1 ? words[1] : "")
                ? Comparator.reverseOrder() : Comparator.naturalOrder();
            Comparator<DynamicObject> next = Comparator.comparing(
                record -> (Comparable) record.get(words[0]), Comparator.nullsLast(order));
            result = result == null ? next : result.thenComparing(next);
        }
        return result;
    }
}
