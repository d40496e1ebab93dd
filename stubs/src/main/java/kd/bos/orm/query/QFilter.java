/*
 * Stand-in for the platform's query filter, not the product. Supports "=", "!=" and "in";
 * and/or chain onto this filter and are read left to right. A dotted property reads through
 * references and entry collections (any row matches). A reference compares by its id, numbers by
 * value, anything else by its text; an empty reference reads as id 0 and an unset text as blank,
 * as the platform stores them.
 */
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> nests = new ArrayList<>();
    private final List<Boolean> nestIsAnd = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nests.add(filter);
        nestIsAnd.add(Boolean.TRUE);
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(filter);
        nestIsAnd.add(Boolean.FALSE);
        return this;
    }

    /**
     * Whether the record matches every non-null filter of the array.
     */
    public static boolean matches(DynamicObject record, QFilter[] filters) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.test(record)) {
                    return false;
                }
            }
        }
        return true;
    }

    public boolean test(DynamicObject record) {
        boolean result = testSelf(record);
        for (int i = 0; i < nests.size(); i++) {
            result = nestIsAnd.get(i) ? result && nests.get(i).test(record) : result || nests.get(i).test(record);
        }
        return result;
    }

    private boolean testSelf(DynamicObject record) {
        for (Object actual : resolve(record, property)) {
            boolean match;
            switch (cp) {
                case "=":
                    match = same(actual, value);
                    break;
                case "!=":
                    match = !same(actual, value);
                    break;
                case "in":
                    match = contains(value, actual);
                    break;
                default:
                    // Only =, != and in are known here: the platform's QFilter also accepts
                    // compare types such as > and like, which this stub refuses with an exception.
                    throw new IllegalArgumentException("Unsupported compare type: " + cp);
            }
            if (match) {
                return true;
            }
        }
        return false;
    }

    private static List<Object> resolve(DynamicObject record, String path) {
        if (record.containsProperty(path) || path.indexOf('.') < 0) {
            return Collections.singletonList(record.get(path));
        }
        int dot = path.indexOf('.');
        Object head = record.get(path.substring(0, dot));
        String rest = path.substring(dot + 1);
        if (head instanceof DynamicObjectCollection) {
            List<Object> values = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) head) {
                values.addAll(resolve(row, rest));
            }
            return values;
        }
        if (head instanceof DynamicObject) {
            return resolve((DynamicObject) head, rest);
        }
        return Collections.singletonList(head != null && "id".equals(rest) ? head : null);
    }

    private static boolean contains(Object candidates, Object actual) {
        if (candidates instanceof Collection) {
            for (Object candidate : (Collection<?>) candidates) {
                if (same(actual, candidate)) {
                    return true;
                }
            }
        } else if (candidates != null && candidates.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(candidates); i++) {
                if (same(actual, Array.get(candidates, i))) {
                    return true;
                }
            }
        } else {
            return same(actual, candidates);
        }
        return false;
    }

    private static boolean same(Object a, Object b) {
        a = a instanceof DynamicObject ? ((DynamicObject) a).get("id") : a;
        b = b instanceof DynamicObject ? ((DynamicObject) b).get("id") : b;
        if (a == null || b == null) {
            Object other = a == null ? b : a;
            return other == null || other instanceof Number && new BigDecimal(other.toString()).signum() == 0
                || other instanceof String && ((String) other).isBlank();
        }
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString())) == 0;
        }
        return a.toString().equals(b.toString());
    }

    @Override
    public String toString() {
        return property + " " + cp + " " + value + (nests.isEmpty() ? "" : " " + nests);
    }
}
