/*
 * Checks how OpBizRuleSupport rewrites the operation rule sets (bos_opbizruleset) of entity
 * pmct_demo in the in-memory store. Each test seeds rule sets with rule(), runs the support class
 * on budget-operation config rows, then compares all of pmct_demo's rule sets as read by rules().
 */
package kd.pmgt.pmbs.business.service.bizrule;

import static kd.pmgt.pmbs.business.Seed.make;
import static kd.pmgt.pmbs.business.Seed.row;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class OpBizRuleSupportTest {

    @BeforeEach
    void clear() {
        // Each test starts from an empty store, so rule sets saved by an earlier test cannot
        // appear in rules().
        DataStore.clear();
    }

    @Test
    void theConfiguredOperationsReplaceTheBudgetRulesOfTheEntity() {
        rule("execProjectBudget", "submit");
        rule("otherRule", "save");
        DynamicObject opBill = make("pmbs_fieldtable", "fieldtable", "pmct_demo");
        DynamicObject config = make("pmbs_budgetopconfig");
        // The fieldtable of opbill (pmct_demo) picks the entity. TAKE_OPERATION on audit comes
        // back as requestProjectBudget on audit, and RETURN_OPERATION on unaudit as
        // returnProjectBudget on unaudit.
        row(config, "entryentity", "opbill", opBill, "bizopnumber", "audit", "budgetopactionnum", "TAKE_OPERATION");
        row(config, "entryentity", "opbill", opBill, "bizopnumber", "unaudit", "budgetopactionnum", "RETURN_OPERATION");
        // This row has no bizopnumber, and the expected map has no execProjectBudget: the seeded
        // rule is gone and none is added, while otherRule keeps save.
        row(config, "entryentity", "opbill", opBill, "budgetopactionnum", "EXEC_OPERATION");

        new OpBizRuleSupport(config.getDynamicObjectCollection("entryentity")).updateOpBizRule();

        assertEquals(Map.of("otherRule", List.of("save"), "requestProjectBudget", List.of("audit"),
                "returnProjectBudget", List.of("unaudit")), rules());
    }

    @Test
    void deletingRemovesTheGivenRulesAndEveryBudgetRule() {
        rule("requestProjectBudget", "audit");
        rule("otherRule", "save");
        rule("keptRule", "submit");

        // With an empty config, the named otherRule and the budget rule requestProjectBudget go,
        // and keptRule stays. The names are passed in a mutable HashSet rather than the immutable
        // set from Set.of.
        new OpBizRuleSupport(make("pmbs_budgetopconfig").getDynamicObjectCollection("entryentity"))
                .deleteOpBizRule("pmct_demo", new HashSet<>(Set.of("otherRule")));

        assertEquals(Map.of("keptRule", List.of("submit")), rules());
    }

    private static void rule(String opBizRule, String operationKey) {
        DynamicObject ruleSet = make("bos_opbizruleset", "objecttype", "pmct_demo", "opbizrule", opBizRule);
        row(ruleSet, "entryentity", "operationkey", operationKey);
        SaveServiceHelper.save(new DynamicObject[]{ruleSet});
    }

    private static Map<String, List<String>> rules() {
        // The TreeMap sorts rule names, so a failure message lists them in order. Equality with
        // Map.of ignores order.
        Map<String, List<String>> rules = new TreeMap<>();
        for (DynamicObject ruleSet : BusinessDataServiceHelper.load("bos_opbizruleset", "",
                new QFilter[]{new QFilter("objecttype", "=", "pmct_demo")})) {
            rules.put(ruleSet.getString("opbizrule"), ruleSet.getDynamicObjectCollection("entryentity").stream()
                    .map(r -> r.getString("operationkey")).collect(Collectors.toList()));
        }
        return rules;
    }
}
