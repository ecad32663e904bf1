// Stand-in of the host platform (kd.bos): not the platform itself, only what the project's files call.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * A multi-select reference: an entry whose rows hold "fbasedataid". The store makes an entry one
 * when an object whose entry rows hold "fbasedataid" is saved.
 */
public class MulBasedataProp extends EntryProp {

    public MulBasedataProp(String name, DynamicObjectType itemType) {
        super(name, itemType);
    }

    /** The entity the rows' "fbasedataid" refers to; null when not known. */
    public String getBaseEntityId() {
        IDataEntityProperty ref = getDynamicCollectionItemPropertyType().getProperty("fbasedataid");
        return ref instanceof BasedataProp ? ((BasedataProp) ref).getBaseEntityId() : null;
    }
}
