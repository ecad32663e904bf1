// Stand-in of the host platform (kd.bos): not the platform itself, only what the project's files call.
package kd.bos.dataentity.entity;

import java.util.IdentityHashMap;

/** Deep copies of dynamic objects; clearPkValue drops the ids of the copy and of its entry rows. */
public class CloneUtils {

    private final boolean clearPkValue;

    public CloneUtils(boolean onlyDbProperty, boolean clearPkValue) {
        this.clearPkValue = clearPkValue;
    }

    public Object clone(DynamicObject dataEntity) {
        DynamicObject copy = DataStore.copy(dataEntity, false, new IdentityHashMap<>());
        if (clearPkValue) {
            clearIds(copy);
        }
        return copy;
    }

    private static void clearIds(DynamicObject obj) {
        obj.values.remove("id");
        for (Object value : obj.values.values()) {
            if (value instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) value).forEach(CloneUtils::clearIds);
            }
        }
    }
}
