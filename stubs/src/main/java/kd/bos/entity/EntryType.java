// Stand-in of the host platform (kd.bos): not the platform itself, only what the project's files call.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** The row type of an entry; it is named after the entry. */
public class EntryType extends DynamicObjectType {

    public EntryType(String name) {
        super(name);
    }
}
