// Stand-in of the host platform (kd.bos): not the platform itself, only what the project's files call.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/** Rows read once, front to back. */
public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {

    private final List<String> columns = new ArrayList<>();
    private final Iterator<Object[]> rows;

    public DataSet(List<String> columnNames, List<Object[]> rows) {
        columnNames.forEach(name -> columns.add(name.toLowerCase(Locale.ROOT)));
        this.rows = rows.iterator();
    }

    /** The column names in lower case, in order. */
    public List<String> getColumnNames() {
        return columns;
    }

    @Override
    public boolean hasNext() {
        return rows.hasNext();
    }

    @Override
    public Row next() {
        return new Row(columns, rows.next());
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public void close() {
    }
}
