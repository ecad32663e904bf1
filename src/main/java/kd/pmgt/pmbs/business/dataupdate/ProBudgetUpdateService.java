package kd.pmgt.pmbs.business.dataupdate;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 项目预算项升级: the tree entry (treeentryentity) of budget bills (pmas_budget), whose rows stand
 * for project budget items (pmas_projectbudget).
 */
public class ProBudgetUpdateService {

    /**
     * 项目预算项数据升级: gives each tree row without a project budget item (projectbudgetitem) the
     * project budget item of the bill's project and source type that has the row's budget item.
     * A row with no such item throws, so the caller rolls the upgrade back.
     */
    public void doProBudgetUpdateData() {
        DynamicObject[] bills = BusinessDataServiceHelper.load("pmas_budget",
            String.join(",", "billno", "project", "sourcetype", "treeentryentity", "projectbudgetitem", "budgetitem"),
            new QFilter[] {new QFilter("treeentryentity.projectbudgetitem", "=", 0L)});
        for (DynamicObject bill : bills) {
            for (DynamicObject row : bill.getDynamicObjectCollection("treeentryentity")) {
                DynamicObject budgetItem = row.getDynamicObject("budgetitem");
                if (row.getDynamicObject("projectbudgetitem") != null || budgetItem == null) {
                    continue;
                }
                QFilter filter = new QFilter("project", "=", bill.getDynamicObject("project").getPkValue());
                filter.and("sourcetype", "=", bill.getString("sourcetype"));
                filter.and("budgetitem", "=", budgetItem.getPkValue());
                DynamicObject proBudget = BusinessDataServiceHelper.loadSingle("pmas_projectbudget", "id",
                    new QFilter[] {filter});
                if (proBudget == null) {
                    throw new KDBizException(String.format(ResManager.loadKDString("预算单%1$s的预算项目%2$s没有对应的项目预算项。",
                        "ProBudgetUpdateService_0", "pmgt-pmbs-business"), bill.getString("billno"), budgetItem.getPkValue()));
                }
                row.set("projectbudgetitem", proBudget);
            }
            SaveServiceHelper.save(new DynamicObject[] {bill});
        }
    }

    /**
     * 修复分录树层级: sets the pid of each tree row to the id of the row of the same bill that
     * holds the parent of its project budget item, and 0 for a top-level item, so the tree follows
     * the project budget items again. A row whose item's parent has no row in the bill throws, so
     * the caller rolls the repair back.
     */
    public void doProBudgetUpdateTree() {
        DynamicObject[] bills = BusinessDataServiceHelper.load("pmas_budget",
            String.join(",", "billno", "treeentryentity", "projectbudgetitem", "pid"),
            new QFilter[] {new QFilter("treeentryentity.projectbudgetitem", "!=", 0L)});
        for (DynamicObject bill : bills) {
            Map<Long, Object> rowIdMap = new HashMap<>(16);
            for (DynamicObject row : bill.getDynamicObjectCollection("treeentryentity")) {
                DynamicObject proBudget = row.getDynamicObject("projectbudgetitem");
                if (proBudget != null) {
                    rowIdMap.put(Long.parseLong(proBudget.getPkValue().toString()), row.getPkValue());
                }
            }
            for (DynamicObject row : bill.getDynamicObjectCollection("treeentryentity")) {
                DynamicObject proBudget = row.getDynamicObject("projectbudgetitem");
                if (proBudget == null) {
                    continue;
                }
                long parentId = proBudget.getLong("parent");
                Object pid = parentId == 0L ? Long.valueOf(0L) : rowIdMap.get(parentId);
                if (pid == null) {
                    throw new KDBizException(String.format(ResManager.loadKDString("预算单%1$s中项目预算项%2$s的上级没有分录行。",
                        "ProBudgetUpdateService_1", "pmgt-pmbs-business"), bill.getString("billno"), proBudget.getPkValue()));
                }
                row.set("pid", pid);
            }
            SaveServiceHelper.save(new DynamicObject[] {bill});
        }
    }
}
