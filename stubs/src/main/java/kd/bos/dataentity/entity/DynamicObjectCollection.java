// Stand-in of the host platform (kd.bos): not the platform itself, only what the project's files call.
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** The rows of an entry (or of a query), all of one row type. */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private final DynamicObjectType itemType;
    private final DynamicObject parent;

    /** An empty collection with no row type. */
    public DynamicObjectCollection() {
        this(null, (DynamicObject) null);
    }

    public DynamicObjectCollection(DynamicObjectType itemType, Collection<DynamicObject> rows) {
        this(itemType, (DynamicObject) null);
        addAll(rows);
    }

    public DynamicObjectCollection(DynamicObjectType itemType, DynamicObject parent) {
        this.itemType = itemType;
        this.parent = parent;
    }

    public DynamicObjectType getDynamicObjectType() {
        return itemType;
    }

    public DynamicObject getParent() {
        return parent;
    }

    /** Adds a new empty row of the item type and returns it. */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(itemType);
        add(row);
        return row;
    }
}
