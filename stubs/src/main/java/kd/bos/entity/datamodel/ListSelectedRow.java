// Stand-in of the host platform (kd.bos): not the platform itself, only what the project's files call.
package kd.bos.entity.datamodel;

/** A row picked in a list: the primary key of its bill. */
public class ListSelectedRow {

    private final Object primaryKeyValue;

    public ListSelectedRow(Object primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }
}
