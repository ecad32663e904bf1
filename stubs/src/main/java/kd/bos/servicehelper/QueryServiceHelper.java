// Stand-in of the host platform (kd.bos): not the platform itself, only what the project's files call.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.query.QFilter;

/**
 * Flat queries over the store: one row per object, or per entry row when a field of an entry is
 * selected (the filter then reads that entry at the row). A selected reference gives its id; a
 * selected multi-select reference the key its rows are kept under (the object's id).
 */
public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys) {
        List<String[]> columns = new ArrayList<>();
        for (String field : selectFields.split(",")) {
            String[] parts = field.trim().split("\\s+(?i:as)\\s+");
            if (!parts[0].isEmpty()) {
                columns.add(new String[]{parts[0].trim(), parts.length > 1 ? parts[1].trim() : parts[0].trim()});
            }
        }
        String entry = null;
        for (String[] column : columns) {
            int dot = column[0].indexOf('.');
            if (dot > 0 && entry == null) {
                String head = column[0].substring(0, dot);
                if (isEntry(entityName, head)) {
                    entry = head.toLowerCase(Locale.ROOT);
                }
            }
        }
        DynamicObjectType rowType = new DynamicObjectType(entityName);
        List<Map<String, DynamicObject>> matches = new ArrayList<>();
        for (DynamicObject obj : DataStore.stored(entityName)) {
            List<DynamicObject> rows = new ArrayList<>();
            rows.add(null);
            if (entry != null) {
                rows = new ArrayList<>(obj.getDynamicObjectCollection(entry));
            }
            for (DynamicObject row : rows) {
                Map<String, DynamicObject> bound = new HashMap<>();
                bound.put("", obj);
                if (row != null) {
                    bound.put(entry, row);
                }
                if (QFilter.matchAll(filters, obj, bound)) {
                    matches.add(bound);
                }
            }
        }
        sort(matches, orderBys);
        DynamicObjectCollection result = new DynamicObjectCollection(rowType, (DynamicObject) null);
        for (Map<String, DynamicObject> bound : matches) {
            DynamicObject flat = new DynamicObject(rowType);
            for (String[] column : columns) {
                List<Object> values = DataStore.pathValues(bound.get(""), column[0], bound);
                Object value = values.isEmpty() ? null : values.get(0);
                if (bound.get("").getDataEntityType().getProperty(column[0]) instanceof MulBasedataProp) {
                    // a multi-select reference gives the key its rows are kept under (fid: the object's id)
                    value = bound.get("").getPkValue();
                }
                flat.set(column[1], value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
            }
            result.add(flat);
        }
        return result;
    }

    private static boolean isEntry(String entityName, String name) {
        for (DynamicObject obj : DataStore.stored(entityName)) {
            return obj.getDynamicObjectType().getProperty(name) instanceof kd.bos.entity.property.EntryProp;
        }
        return false;
    }

    /** Sorts bound rows by "field [asc|desc], ..." with nulls first. */
    static void sort(List<Map<String, DynamicObject>> matches, String orderBys) {
        if (orderBys == null || orderBys.trim().isEmpty()) {
            return;
        }
        Comparator<Map<String, DynamicObject>> order = null;
        for (String part : orderBys.trim().split("\\s*,\\s*")) {
            String[] words = part.trim().split("\\s+");
            Comparator<Map<String, DynamicObject>> next = Comparator.comparing(
                    bound -> firstValue(bound, words[0]), Comparator.nullsFirst(QueryServiceHelper::compare));
            if (words.length > 1 && "desc".equalsIgnoreCase(words[1])) {
                next = next.reversed();
            }
            order = order == null ? next : order.thenComparing(next);
        }
        matches.sort(order);
    }

    private static Comparable<?> firstValue(Map<String, DynamicObject> bound, String path) {
        List<Object> values = DataStore.pathValues(bound.get(""), path, bound);
        Object value = values.isEmpty() ? null : values.get(0);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        return value == null ? null : value instanceof Comparable ? (Comparable<?>) value : value.toString();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Comparable left, Comparable right) {
        if (left instanceof Number && right instanceof Number) {
            return new java.math.BigDecimal(left.toString()).compareTo(new java.math.BigDecimal(right.toString()));
        }
        return left.getClass() == right.getClass() ? left.compareTo(right) : left.toString().compareTo(right.toString());
    }

    public static boolean exists(String entityName, Object pk) {
        return DataStore.stored(entityName, pk) != null;
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !BusinessDataServiceHelper.select(entityName, filters, null).isEmpty();
    }

}
