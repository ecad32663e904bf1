// Stand-in of the host platform (kd.bos): not the platform itself, only what the project's files call.
package kd.bos.data;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** Reads data for objects already in hand. */
public class BusinessDataReader {

    /**
     * Loads the references of the objects. A stand-in object resolves a reference held as a raw id
     * through the store when it is read, so there is nothing to load ahead.
     */
    public static void loadRefence(Object[] dataEntities, DynamicObjectType type) {
    }
}
