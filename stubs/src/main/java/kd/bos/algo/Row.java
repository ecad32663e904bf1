// Stand-in of the host platform (kd.bos): not the platform itself, only what the project's files call.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.List;
import java.util.Locale;

/** One row of a DataSet; columns by position or by case-insensitive name. */
public class Row {

    private final List<String> columns;
    private final Object[] values;

    Row(List<String> columns, Object[] values) {
        this.columns = columns;
        this.values = values;
    }

    public Object get(int index) {
        return values[index];
    }

    public Object get(String column) {
        return values[columns.indexOf(column.toLowerCase(Locale.ROOT))];
    }

    public Long getLong(int index) {
        return toLong(get(index));
    }

    public Long getLong(String column) {
        return toLong(get(column));
    }

    public String getString(int index) {
        Object value = get(index);
        return value == null ? null : value.toString();
    }

    public String getString(String column) {
        Object value = get(column);
        return value == null ? null : value.toString();
    }

    public BigDecimal getBigDecimal(String column) {
        Object value = get(column);
        return value == null ? null : new BigDecimal(value.toString());
    }

    private static Long toLong(Object value) {
        return value == null ? null : value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString());
    }
}
