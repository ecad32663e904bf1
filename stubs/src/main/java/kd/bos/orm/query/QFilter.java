// Stand-in of the host platform (kd.bos): not the platform itself, only what the project's files call.
package kd.bos.orm.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.property.EntryProp;

/**
 * A tree of conditions. and/or change the receiver and return it; a QFilter argument is one unit.
 * The chain is read as SQL reads it: "and" binds before "or".
 */
public class QFilter implements Serializable {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase(Locale.ROOT);
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[]{Boolean.TRUE, filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[]{Boolean.FALSE, filter});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    /** The filter as a one-element array. */
    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public String getProperty() {
        return property;
    }

    public Object getValue() {
        return value;
    }

    /** Whether every filter of the array holds for the object (null filters are left out). */
    public static boolean matchAll(QFilter[] filters, DynamicObject obj, Map<String, DynamicObject> bound) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.match(obj, bound)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Whether every filter holds for the object, as the host's load joins the entry the filters
     * read: conditions on one entry must hold on one of its rows.
     */
    public static boolean matchJoined(QFilter[] filters, DynamicObject obj) {
        Set<String> heads = new LinkedHashSet<>();
        for (QFilter filter : filters == null ? new QFilter[0] : filters) {
            if (filter != null) {
                filter.heads(heads);
            }
        }
        for (String head : heads) {
            if (obj.getDataEntityType().getProperty(head) instanceof EntryProp
                    && !obj.getDynamicObjectCollection(head).isEmpty()) {
                return obj.getDynamicObjectCollection(head).stream()
                        .anyMatch(row -> matchAll(filters, obj, Map.of(head, row)));
            }
        }
        return matchAll(filters, obj, null);
    }

    /** Adds the first names of the paths that the filter and its nested filters read. */
    private void heads(Set<String> heads) {
        heads.add(property.replaceFirst("^(?i)YEAR\\(", "").split("\\.")[0].trim().toLowerCase(Locale.ROOT));
        nests.forEach(nest -> ((QFilter) nest[1]).heads(heads));
    }

    /** Whether the filter holds for a stored object; an entry bound to a row is read at that row. */
    public boolean match(DynamicObject obj, Map<String, DynamicObject> bound) {
        boolean any = false;
        boolean chain = matchSelf(obj, bound);
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).match(obj, bound);
            if ((Boolean) nest[0]) {
                chain = chain && next;
            } else {
                any = any || chain;
                chain = next;
            }
        }
        return any || chain;
    }

    private boolean matchSelf(DynamicObject obj, Map<String, DynamicObject> bound) {
        String path = property;
        boolean year = false;
        if (path.toUpperCase(Locale.ROOT).startsWith("YEAR(") && path.endsWith(")")) {
            path = path.substring(5, path.length() - 1).trim();
            year = true;
        }
        List<Object> lefts = DataStore.pathValues(obj, path, bound);
        for (Object left : lefts) {
            if (year && left instanceof Date) {
                left = ((Date) left).toInstant().atZone(ZoneId.systemDefault()).getYear();
            }
            if (test(left)) {
                return true;
            }
        }
        return false;
    }

    private boolean test(Object value) {
        Object left = plain(value);
        switch (cp) {
            case "is null":
                return left == null;
            case "is not null":
                return left != null;
            case "in":
                return values().stream().anyMatch(v -> same(left, v));
            case "not in":
                return values().stream().noneMatch(v -> same(left, v));
            case "like":
                return left != null && like(left.toString(), String.valueOf(this.value));
            case "=":
            case "==":
                return this.value == null ? left == null : same(left, this.value);
            case "!=":
            case "<>":
                return this.value == null ? left != null : !same(left, this.value);
            default:
                Integer order = order(left, plain(this.value));
                if (order == null) {
                    return false;
                }
                switch (cp) {
                    case "<":
                        return order < 0;
                    case "<=":
                        return order <= 0;
                    case ">":
                        return order > 0;
                    case ">=":
                        return order >= 0;
                    default:
                        throw new IllegalArgumentException("unknown compare operator " + cp);
                }
        }
    }

    private List<Object> values() {
        List<Object> list = new ArrayList<>();
        if (value instanceof Collection) {
            list.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(Array.get(value, i));
            }
        } else {
            list.add(value);
        }
        return list;
    }

    private static Object plain(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof LocaleString) {
            return ((LocaleString) value).getLocaleValue();
        }
        return value;
    }

    /** Equality by meaning: numbers across types, booleans against 1/0/true/false, else string forms. */
    static boolean same(Object left, Object right) {
        right = plain(right);
        if (left == null && right instanceof Number) {
            left = 0L;
        }
        if (left == null || right == null) {
            return left == right;
        }
        if (left instanceof Boolean || right instanceof Boolean) {
            Boolean l = bool(left);
            return l != null && l.equals(bool(right));
        }
        Integer order = order(left, right);
        return order != null ? order == 0 : left.toString().equals(right.toString());
    }

    private static Boolean bool(Object value) {
        String text = value.toString();
        if (value instanceof Boolean || "true".equalsIgnoreCase(text) || "false".equalsIgnoreCase(text)) {
            return Boolean.parseBoolean(text);
        }
        return "1".equals(text) ? Boolean.TRUE : "0".equals(text) ? Boolean.FALSE : null;
    }

    private static Integer order(Object left, Object right) {
        if (left == null || right == null) {
            return null;
        }
        if (left instanceof Number && right instanceof Number) {
            return new BigDecimal(left.toString()).compareTo(new BigDecimal(right.toString()));
        }
        if (left instanceof Date && right instanceof Date) {
            return Long.compare(((Date) left).getTime(), ((Date) right).getTime());
        }
        if (left instanceof Number || right instanceof Number || left instanceof Date || right instanceof Date) {
            return null;
        }
        return left.toString().compareTo(right.toString());
    }

    private static boolean like(String text, String pattern) {
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return text.matches(regex.toString());
    }

    @Override
    public String toString() {
        return property + " " + cp + " " + value + (nests.isEmpty() ? "" : " " + nests.size() + " more");
    }
}
