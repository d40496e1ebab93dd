/*
 * Stand-in for the platform's database access, not the product. Ids come from one counter.
 * executeBatch applies each parameter row to the in-memory store, for three statement forms only:
 *   insert into t_<entity> (fa, fb, ...) values (?, ?, ...)
 *   update t_<entity> set fa = 'text' | ?, ... where fid = ?
 *   delete from t_<entity> where fid = ?
 * A column is "f" followed by the property's name (fid is id). An entry row lives in the table
 * t_<entity>_<entry> (the part after the last "_" names the entry collection), in two forms:
 *   insert into t_<entity>_<entry> (fentryid, fid, fa, ...) values (?, ?, ...)
 *     adds a row with id fentryid to that entry of the record whose id is fid
 *   delete from t_<entity>_<entry> where fentryid = ?
 * An insert of an id that is there already fails, as a primary key would, and so does an entry row
 * without its record; any other statement throws.
 */
package kd.bos.db;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.Store;

public class DB {

    private static final AtomicLong IDS = new AtomicLong(1_000_000_000_000_000L);

    private static final Pattern INSERT = Pattern.compile(
        "(?is)\\s*insert\\s+into\\s+t_(\\w+)\\s*\\(([^)]*)\\)\\s*values\\s*\\(([^)]*)\\)\\s*");
    private static final Pattern UPDATE = Pattern.compile(
        "(?is)\\s*update\\s+t_(\\w+)\\s+set\\s+(.+?)\\s+where\\s+fid\\s*=\\s*\\?\\s*");
    private static final Pattern DELETE = Pattern.compile(
        "(?is)\\s*delete\\s+from\\s+t_(\\w+)\\s+where\\s+fid\\s*=\\s*\\?\\s*");
    private static final Pattern ENTRY_DELETE = Pattern.compile(
        "(?is)\\s*delete\\s+from\\s+t_(\\w+)_(\\w+)\\s+where\\s+fentryid\\s*=\\s*\\?\\s*");
    private static final Pattern ASSIGNMENT = Pattern.compile(
        "\\s*(\\w+)\\s*=\\s*('(?:[^']|'')*'|\\?)\\s*(,|$)");

    public static long genLongId(String alias) {
        return IDS.incrementAndGet();
    }

    public static long[] genLongIds(String alias, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = genLongId(alias);
        }
        return ids;
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        int[] counts = new int[params.size()];
        Matcher insert = INSERT.matcher(sql);
        Matcher update = UPDATE.matcher(sql);
        Matcher delete = DELETE.matcher(sql);
        Matcher entryDelete = ENTRY_DELETE.matcher(sql);
        synchronized (Store.class) {
            for (int i = 0; i < params.size(); i++) {
                Object[] row = params.get(i);
                if (insert.matches()) {
                    counts[i] = insert(insert.group(1), split(insert.group(2)), split(insert.group(3)), row);
                } else if (update.matches()) {
                    counts[i] = update(update.group(1), update.group(2), row);
                } else if (delete.matches()) {
                    counts[i] = Store.table(delete.group(1)).remove(Store.key(row[0])) == null ? 0 : 1;
                } else if (entryDelete.matches()) {
                    for (DynamicObject record : Store.table(entryDelete.group(1)).values()) {
                        Object rows = record.get(entryDelete.group(2));
                        if (rows instanceof DynamicObjectCollection && ((DynamicObjectCollection) rows)
                            .removeIf(r -> Store.key(row[0]).equals(Store.key(r.getPkValue())))) {
                            counts[i]++;
                        }
                    }
                } else {
                    throw new IllegalArgumentException("Statement not supported by the stand-in: " + sql);
                }
            }
        }
        return counts;
    }

    private static int insert(String entity, String[] columns, String[] values, Object[] row) {
        DynamicObject record = new DynamicObject(entity);
        for (int i = 0; i < columns.length; i++) {
            if (!"?".equals(values[i])) {
                throw new IllegalArgumentException("Insert values must be parameters: " + values[i]);
            }
            record.set(property(columns[i]), row[i]);
        }
        if ("fentryid".equalsIgnoreCase(columns[0])) {
            return insertEntry(entity, record);
        }
        Map<Object, DynamicObject> table = Store.table(entity);
        Object key = Store.key(record.getPkValue());
        if (key == null || table.containsKey(key)) {
            throw new IllegalStateException("Duplicate or missing primary key " + key + " in t_" + entity);
        }
        table.put(key, record);
        return 1;
    }

    private static int insertEntry(String table, DynamicObject values) {
        int cut = table.lastIndexOf('_');
        DynamicObject record = Store.table(table.substring(0, cut)).get(Store.key(values.get("id")));
        Object key = Store.key(values.get("entryid"));
        if (record == null || key == null) {
            throw new IllegalStateException("No record " + values.get("id") + " or entry id for t_" + table);
        }
        DynamicObjectCollection rows = record.getDynamicObjectCollection(table.substring(cut + 1));
        if (rows.stream().anyMatch(r -> key.equals(Store.key(r.getPkValue())))) {
            throw new IllegalStateException("Duplicate primary key " + key + " in t_" + table);
        }
        values.set("id", values.getValues().remove("entryid"));
        rows.addNew().getValues().putAll(values.getValues());
        return 1;
    }

    private static int update(String entity, String assignments, Object[] row) {
        Matcher matcher = ASSIGNMENT.matcher(assignments);
        List<String[]> sets = new ArrayList<>();
        int end = 0;
        while (end < assignments.length() && matcher.find(end) && matcher.start() == end) {
            sets.add(new String[] {matcher.group(1), matcher.group(2)});
            end = matcher.end();
        }
        if (end != assignments.length()) {
            throw new IllegalArgumentException("Update not supported by the stand-in: " + assignments);
        }
        DynamicObject record = Store.table(entity).get(Store.key(row[row.length - 1]));
        if (record == null) {
            return 0;
        }
        int param = 0;
        for (String[] set : sets) {
            Object value = "?".equals(set[1]) ? row[param++]
                : set[1].substring(1, set[1].length() - 1).replace("''", "'");
            record.set(property(set[0]), value);
        }
        return 1;
    }

    private static String[] split(String list) {
        String[] parts = list.split(",");
        for (int i = 0; i < parts.length; i++) {
            parts[i] = parts[i].trim();
        }
        return parts;
    }

    private static String property(String column) {
        if (!column.toLowerCase().startsWith("f")) {
            throw new IllegalArgumentException("Column must start with f: " + column);
        }
        return column.substring(1).toLowerCase();
    }
}
