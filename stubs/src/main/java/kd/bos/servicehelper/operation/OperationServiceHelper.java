// Stand-in of the host platform (kd.bos): not the platform itself, only what the project's files call.
package kd.bos.servicehelper.operation;

import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

/**
 * Runs an operation on stored bills: "submit" sets billstatus to "B", "audit" to "C". An
 * operation first checks the bill against the must-input rules of the entity and operation kept
 * as "bos_opvalidation" records (objecttype, operationkey, mustinput = a field name): a bill whose
 * field is empty fails, as does a bill that is not stored or an operation it does not know.
 */
public class OperationServiceHelper {

    private static final Map<String, String> STATUS = Map.of("submit", "B", "audit", "C");

    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pks, OperateOption option) {
        OperationResult result = new OperationResult();
        for (Object pk : pks) {
            DynamicObject bill = DataStore.find(entityNumber, pk);
            String error = bill == null ? "数据不存在：" + entityNumber + " " + pk
                    : !STATUS.containsKey(operationKey) ? "操作不存在：" + operationKey
                    : validate(entityNumber, operationKey, bill);
            if (error == null) {
                bill.set("billstatus", STATUS.get(operationKey));
                SaveServiceHelper.save(new DynamicObject[]{bill});
                result.getSuccessPkIds().add(bill.getPkValue());
            } else {
                fail(result, operationKey, error);
            }
        }
        return result;
    }

    /** The first must-input rule of the entity and operation that the bill breaks, or null. */
    static String validate(String entityNumber, String operationKey, DynamicObject bill) {
        for (DynamicObject rule : DataStore.stored("bos_opvalidation")) {
            if (entityNumber.equalsIgnoreCase(rule.getString("objecttype"))
                    && operationKey.equalsIgnoreCase(rule.getString("operationkey"))) {
                Object value = bill.get(rule.getString("mustinput"));
                if (value == null || value.toString().trim().isEmpty()) {
                    return "“" + rule.getString("mustinput") + "”必录。";
                }
            }
        }
        return null;
    }

    static void fail(OperationResult result, String operationKey, String error) {
        result.setMessage("操作“" + operationKey + "”失败：");
        result.getAllErrorOrValidateInfo().add(() -> error);
    }
}
