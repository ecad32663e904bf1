package kd.pmgt.pmbs.business;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Seeds the host stand-in's store for tests: objects from name/value pairs. */
public final class Seed {

    private Seed() {
    }

    /** A new, unsaved object of the entity with the given name/value pairs. */
    public static DynamicObject make(String entity, Object... pairs) {
        return fill(BusinessDataServiceHelper.newDynamicObject(entity), pairs);
    }

    /** Like make, then saved (it gets an id unless one is given). */
    public static DynamicObject save(String entity, Object... pairs) {
        DynamicObject obj = make(entity, pairs);
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    /** Adds a row to an entry of the object. */
    public static DynamicObject row(DynamicObject parent, String entry, Object... pairs) {
        return fill(parent.getDynamicObjectCollection(entry).addNew(), pairs);
    }

    private static DynamicObject fill(DynamicObject obj, Object... pairs) {
        for (int i = 0; i < pairs.length; i += 2) {
            obj.set((String) pairs[i], pairs[i + 1]);
        }
        return obj;
    }
}
