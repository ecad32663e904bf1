/*
 * Keeps the platform's operation business-rule sets for the six project-budget rule types in line
 * with a field-table configuration. The constructor first maps budget operation numbers to rule
 * names. It then scans the given entry rows into bizRuleMap, from rule name to business operation
 * numbers, and takes the entity number from the first row. updateOpBizRule queries the existing
 * rule sets of those types for that entity, deletes each rule type for every entity found, then
 * saves one rule set per configured rule. deleteOpBizRule deletes rule sets by operation key
 * directly.
 */
package kd.pmgt.pmbs.business.service.bizrule;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.OpBizRuleSetServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmgt.pmbs.common.enums.budgetreg.BillFieldTypeEnum;

public class OpBizRuleSupport {

    private Set<String> ruleTypes = Sets.newHashSet();
    /**
     * Maps a budget operation number to its rule name; there is one entry for each of the six
     * BillFieldTypeEnum operations used.
     */
    private Map<String, String> operationToRuleMap = new HashMap<>();

    /**
     * Taken from the first row's opbill fieldtable; loadBosRule rewrites it from each returned
     * row, and its query filter makes that the same value.
     */
    private String entityNumber;

    private Map<String, Set<String>> bizRuleMap = null;

    public OpBizRuleSupport(DynamicObjectCollection entry) {
        // Must run first, because initOpBizRuleParam looks up operationToRuleMap.
        initProjectBudgetRuleTypes();
        initOpBizRuleParam(entry);
    }

    private void initProjectBudgetRuleTypes() {
        ruleTypes = Sets.newHashSet("requestProjectBudget", "execProjectBudget", "returnProjectBudget",
                "clearProjectBudget", "returnAndClearProjectBudget", "requestAndExecProjectBudget");
        operationToRuleMap.put(BillFieldTypeEnum.TAKE_OPERATION.getNumber(), "requestProjectBudget");
        operationToRuleMap.put(BillFieldTypeEnum.RETURN_OPERATION.getNumber(), "returnProjectBudget");
        operationToRuleMap.put(BillFieldTypeEnum.EXEC_OPERATION.getNumber(), "execProjectBudget");
        operationToRuleMap.put(BillFieldTypeEnum.CLEAR_OPERATION.getNumber(), "clearProjectBudget");
        operationToRuleMap.put(BillFieldTypeEnum.RETURNANDCLEAR_OPERATION.getNumber(), "returnAndClearProjectBudget");
        operationToRuleMap.put(BillFieldTypeEnum.TAKEANDEXEC_OPERATION.getNumber(), "requestAndExecProjectBudget");
    }

    /**
     * 把基础字段表的字段注册的和业务规则的关系注册到业务规则中
     */
    public void updateOpBizRule() {
        if (bizRuleMap == null) {
            return;
        }
        // Existing sets are removed before saving, so operations dropped from the configuration do
        // not stay registered.
        Map<String, Map<String, Map<String, Long>>> bosRuleMap = loadBosRule();
        //删除多余的规则操作
        removeOpRuleSet(bosRuleMap);
        //新增或修改规则操作
        updateOpRuleSet(bizRuleMap);
    }

    /**
     * 删除指定操作及项目预算相关的业务规则
     */
    public void deleteOpBizRule(String entityNumber, Set<String> opKeyList) {
        // Adds the six rule names to the caller's set itself, then deletes each key in turn.
        opKeyList.addAll(Sets.newHashSet(
                "requestProjectBudget", "execProjectBudget", "returnProjectBudget",
                "clearProjectBudget", "returnAndClearProjectBudget", "requestAndExecProjectBudget"));
        for (String opKey : opKeyList) {
            OpBizRuleSetServiceHelper.deleteOpBizRuleSet(entityNumber,opKey);
        }
    }

    /**
     * 遍历基础字段表的配置信息，构建字段映射关系
     */
    private Map<String, Set<String>> initOpBizRuleParam(DynamicObjectCollection entry) {
        bizRuleMap = new HashMap<>();
        for (DynamicObject entryObj : entry) {
            // Only the first row sets the entity number; later rows do not change it.
            if (StringUtils.isEmpty(entityNumber)) {
                entityNumber = entryObj.getDynamicObject("opbill").getString("fieldtable");
            }
            String bizOpNumber = entryObj.getString("bizopnumber");
            // Rows with no bizopnumber, or whose budget operation is not one of the mapped six,
            // are skipped.
            if (StringUtils.isNotEmpty(bizOpNumber)) {
                String operationNumber = entryObj.getString("budgetopactionnum");
                String bizRule = operationToRuleMap.get(operationNumber);
                if (StringUtils.isNotBlank(bizRule)) {
                    // Rows sharing a rule merge into one set and duplicates collapse, e.g. two
                    // TAKE_OPERATION rows with "submit" and "audit" give requestProjectBudget
                    // mapped to {submit, audit}.
                    Set<String> bizOpNumberSet = bizRuleMap.get(bizRule);
                    if (bizOpNumberSet == null) {
                        bizOpNumberSet = new HashSet<>();
                    }
                    bizOpNumberSet.add(bizOpNumber);
                    bizRuleMap.put(bizRule, bizOpNumberSet);
                }
            }
        }
        // Always returns null; the result is kept in bizRuleMap.
        return null;
    }


    /**
     * 加载平台表是已经存在的关系
     */
    private Map<String, Map<String, Map<String, Long>>> loadBosRule() {
        Map<String, Map<String, Map<String, Long>>> bosRuleMap = new HashMap<>();
        QFilter ruleTypeFilter = new QFilter("opbizrule", "in", ruleTypes);
        QFilter objectTypeFilter = new QFilter("objecttype", "=", entityNumber);
        String selectFields = "opbizrule, objecttype, entryentity.id, entryentity.operationkey";
        // The query returns one row per rule-set entry line, so a rule with three operations comes
        // back as three rows.
        DynamicObjectCollection opRules = QueryServiceHelper.query("bos_opbizruleset", selectFields, new QFilter[]{ruleTypeFilter, objectTypeFilter});
        for (DynamicObject opRule : opRules) {
            entityNumber = opRule.getString("objecttype");
            Map<String, Map<String, Long>> ruleMap
                    = bosRuleMap.computeIfAbsent(entityNumber, k -> new HashMap<>());
            Map<String, Long> operationMap = ruleMap.computeIfAbsent(opRule.getString("opbizrule"), k -> new HashMap<>());
            // Builds entity, then rule, then operation key mapped to entry id; a repeated key
            // keeps the last id.
            operationMap.put(opRule.getString("entryentity.operationkey"), opRule.getLong("entryentity.id"));
        }
        return bosRuleMap;
    }

    /**
     * 更新到平台表中
     */
    private void updateOpRuleSet(Map<String, Set<String>> bizRuleMap) {
        if (bizRuleMap == null || bizRuleMap.isEmpty()) {
            return;
        }
        for (Map.Entry<String, Set<String>> stringSetEntry : bizRuleMap.entrySet()) {
            String rule = stringSetEntry.getKey();
            Set<String> operations = stringSetEntry.getValue();
            // A rule with no entity number or no operations is skipped rather than saved empty.
            if (entityNumber == null || rule == null || operations == null || operations.isEmpty()) {
                continue;
            }
            OpBizRuleSetServiceHelper.saveOpBizRuleSet(entityNumber, rule, new ArrayList<>(operations));
        }
    }

    /**
     * 移除和表中已存在的项目预算业务规则映射关系
     */
    private void removeOpRuleSet(Map<String, Map<String, Map<String, Long>>> bosRuleMap) {
        if (bosRuleMap == null || bosRuleMap.isEmpty()) {
            return;
        }
        for (Map.Entry<String, Map<String, Map<String, Long>>> entry : bosRuleMap.entrySet()) {
            // For each entity found, deletes all six rule types, whether or not that type was
            // returned for it.
            for (String projectBudgetRuleType : ruleTypes) {
                OpBizRuleSetServiceHelper.deleteOpBizRuleSet(entry.getKey(),projectBudgetRuleType);
            }
        }

    }
}
