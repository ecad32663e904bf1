package kd.pmgt.pmbs.common.utils;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmbs.common.enums.ControlStrategyEnum;
import kd.pmgt.pmbs.common.enums.ControlTypeEnum;

/**
 * 预算控制比率设置 (pmco_budgetcontrol): the warning and control rates set per budget item. An
 * enabled setting of control type PROJECT holds rows by project budget item ("probudgetitem")
 * for its project; one of control type ORG holds rows by standard budget item ("budgetitem")
 * for its org, or with strategy SELFANDSUB also for the orgs below it. Each row of
 * "budgetcontrolentry" carries "remindrate" and "controlrate".
 */
public class BudgetControlHelper {

    private BudgetControlHelper() {
    }

    /**
     * The rate rows that apply to a project: "proBudgetItemMap" holds the rows of the project's
     * own setting by project budget item id, "budgetItemMap" the rows of the org settings by
     * standard budget item id, where the setting of the project's use org comes first and then
     * those of its parents, nearest first. Ids are keyed as text.
     */
    public static Map<String, Map<String, DynamicObject>> getControlRateMap(long projectId) {
        Map<String, DynamicObject> proBudgetItemMap = new HashMap<>(16);
        QFilter projectFilter = new QFilter("project", "=", projectId);
        QFilter controlTypeFilter = new QFilter("controltype", "=", ControlTypeEnum.PROJECT.getValue());
        DynamicObject projectSetting = BusinessDataServiceHelper.loadSingle("pmco_budgetcontrol",
                new QFilter[]{new QFilter("enable", "=", Boolean.TRUE), controlTypeFilter, projectFilter});
        if (projectSetting != null) {
            putRows(projectSetting, "probudgetitem", proBudgetItemMap);
        }
        Map<String, DynamicObject> budgetItemMap = new HashMap<>(16);
        DynamicObject project = BusinessDataServiceHelper.loadSingle("bd_project", new QFilter[]{new QFilter("id", "=", projectId)});
        if (project != null && project.getDynamicObject("useorg") != null) {
            budgetItemMap = getBudgetItemMap(Long.parseLong(project.getDynamicObject("useorg").getPkValue().toString()));
        }
        Map<String, Map<String, DynamicObject>> controlRateMap = new HashMap<>(4);
        controlRateMap.put("proBudgetItemMap", proBudgetItemMap);
        controlRateMap.put("budgetItemMap", budgetItemMap);
        return controlRateMap;
    }

    /**
     * The rates ("remindrate", "controlrate") an org's settings give a standard budget item: the
     * org's own setting first, then those of its parents, nearest first; null when none has a row
     * for the item.
     */
    public static Map<String, BigDecimal> getControlByOrgAndBudgetItem(long orgId, long budgetItemId) {
        DynamicObject row = getBudgetItemMap(orgId).get(String.valueOf(budgetItemId));
        if (row == null) {
            return null;
        }
        Map<String, BigDecimal> ratio = new HashMap<>(4);
        ratio.put("remindrate", row.getBigDecimal("remindrate"));
        ratio.put("controlrate", row.getBigDecimal("controlrate"));
        return ratio;
    }

    // 组织设置的标准预算项目比率：本组织（本组织或本组织及下级）优先，再按上级组织由近及远（本组织及下级）
    private static Map<String, DynamicObject> getBudgetItemMap(long orgId) {
        Map<String, DynamicObject> budgetItemMap = new HashMap<>(16);
        QFilter statusFilter = new QFilter("enable", "=", Boolean.TRUE);
        QFilter controlTypeFilter = new QFilter("controltype", "=", ControlTypeEnum.ORG.getValue());
        QFilter strategyFilter = new QFilter("controlstrategy", "in",
                new String[]{ControlStrategyEnum.SELF.getValue(), ControlStrategyEnum.SELFANDSUB.getValue()});
        DynamicObject setting = BusinessDataServiceHelper.loadSingle("pmco_budgetcontrol",
                new QFilter[]{statusFilter, controlTypeFilter, new QFilter("org", "=", orgId), strategyFilter});
        if (setting != null) {
            putRows(setting, "budgetitem", budgetItemMap);
        }
        strategyFilter = new QFilter("controlstrategy", "=", ControlStrategyEnum.SELFANDSUB.getValue());
        for (Long parentOrgId : OrgTreeUtils.getParentByOrgId(orgId, "15")) {
            setting = BusinessDataServiceHelper.loadSingle("pmco_budgetcontrol",
                    new QFilter[]{statusFilter, controlTypeFilter, new QFilter("org", "=", parentOrgId), strategyFilter});
            if (setting != null) {
                putRows(setting, "budgetitem", budgetItemMap);
            }
        }
        return budgetItemMap;
    }

    // 设置的比率行按预算项目id记入（已有的不覆盖）
    private static void putRows(DynamicObject setting, String itemKey, Map<String, DynamicObject> rowMap) {
        for (DynamicObject row : setting.getDynamicObjectCollection("budgetcontrolentry")) {
            DynamicObject item = row.getDynamicObject(itemKey);
            if (item != null) {
                rowMap.putIfAbsent(item.getPkValue().toString(), row);
            }
        }
    }
}
