// Stand-in of the host platform (kd.bos): not the platform itself, only what the project's files call.
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The operation business rules of entities, kept as "bos_opbizruleset" records: objecttype (the
 * entity), opbizrule (the rule) and the entry "entryentity" of the operations (operationkey) the
 * rule runs on.
 */
public class OpBizRuleSetServiceHelper {

    /** Sets the operations a rule of the entity runs on, making the rule set when it is missing. */
    public static void saveOpBizRuleSet(String entityNumber, String opBizRule, List<String> operationKeys) {
        DynamicObject ruleSet = BusinessDataServiceHelper.loadSingle("bos_opbizruleset", filters(entityNumber, opBizRule));
        if (ruleSet == null) {
            ruleSet = BusinessDataServiceHelper.newDynamicObject("bos_opbizruleset");
            ruleSet.set("objecttype", entityNumber);
            ruleSet.set("opbizrule", opBizRule);
        }
        DynamicObjectCollection operations = ruleSet.getDynamicObjectCollection("entryentity");
        operations.clear();
        for (String operationKey : operationKeys) {
            operations.addNew().set("operationkey", operationKey);
        }
        SaveServiceHelper.save(new DynamicObject[]{ruleSet});
    }

    /** Deletes the rule set of the entity and rule. */
    public static void deleteOpBizRuleSet(String entityNumber, String opBizRule) {
        DeleteServiceHelper.delete("bos_opbizruleset", filters(entityNumber, opBizRule));
    }

    private static QFilter[] filters(String entityNumber, String opBizRule) {
        return new QFilter[]{new QFilter("objecttype", "=", entityNumber), new QFilter("opbizrule", "=", opBizRule)};
    }
}
