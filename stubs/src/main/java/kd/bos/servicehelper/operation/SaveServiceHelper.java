// Stand-in of the host platform (kd.bos): not the platform itself, only what the project's files call.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

/** Saves deep copies of objects into the store; new objects and entry rows get ids. */
public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] dataEntities) {
        for (DynamicObject obj : dataEntities) {
            DataStore.put(obj);
        }
        return dataEntities;
    }

    /**
     * The save operation: saves each object that keeps the entity's must-input rules for "save"
     * (see OperationServiceHelper); the others are errors of the result.
     */
    public static OperationResult saveOperate(String entityNumber, DynamicObject[] dataEntities, OperateOption option) {
        OperationResult result = new OperationResult();
        for (DynamicObject obj : dataEntities) {
            String error = OperationServiceHelper.validate(entityNumber, "save", obj);
            if (error == null) {
                DataStore.put(obj);
                result.getSuccessPkIds().add(obj.getPkValue());
            } else {
                OperationServiceHelper.fail(result, "save", error);
            }
        }
        return result;
    }

    /** Writes the values each object holds over its stored object (a bare object changes only those). */
    public static void update(DynamicObject[] dataEntities) {
        for (DynamicObject obj : dataEntities) {
            DataStore.merge(obj);
        }
    }

    public static void update(DynamicObject dataEntity) {
        update(new DynamicObject[]{dataEntity});
    }
}
