// Stand-in of the host platform (kd.bos): not the platform itself, only what the project's files call.
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;

/** Reads data for objects already in hand. */
public class BusinessDataReader {

    /** Loads the references of the objects and of their entry rows that hold a raw id. */
    public static void loadRefence(Object[] dataEntities, DynamicObjectType type) {
        for (Object dataEntity : dataEntities) {
            DynamicObject obj = (DynamicObject) dataEntity;
            for (IDataEntityProperty property : obj.getDataEntityType().getProperties()) {
                if (property instanceof BasedataProp) {
                    obj.get(property.getName());
                } else if (property instanceof EntryProp) {
                    loadRefence(obj.getDynamicObjectCollection(property.getName()).toArray(), null);
                }
            }
        }
    }
}
