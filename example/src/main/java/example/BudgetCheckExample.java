/*
 * Sets up a project whose budget is under cost control, a budget control record with one item row,
 * a currency and an out contract, all saved through the data service. It then builds a budget
 * parameter holding two registration rows for the contract and runs the available-balance check on
 * it. One line per returned bean shows the check type, the project and item, the amounts, and
 * which control level was reached. The helpers at the bottom fill records from name/value pairs
 * and save them.
 */
package example;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.business.budget.ProjectBudgetValidateServiceImpl;
import kd.pmgt.pmbs.common.budget.BudgetParam;
import kd.pmgt.pmbs.common.budget.BudgetRegValue;
import kd.pmgt.pmbs.common.enums.BudgetSourceTypeEnum;
import kd.pmgt.pmbs.common.utils.budget.BudgetValidateBean;

/**
 * A host checks a contract's budget before saving it. The host's records live in the stand-in's
 * store: a project under cost control whose budget of 1000 (one item, "Steel") warns at 80% and
 * stops at 90%, with 300 already used. The contract has two rows: 550 on the item and 400 on the
 * project as a whole. Each result bean is printed.
 */
public class BudgetCheckExample {

    public static void main(String[] args) {
        DynamicObject project = record("bd_project", "name", "Bridge", "useorg", record("bos_org", "name", "Head office"));
        // The approval is only saved and never read here; it ties the project to cost control with
        // overall-budget control.
        record("pmas_pro_approval", "pro", project, "projectcostcontrol", true, "probudgetctrl", "CTRL_OVERALLBUDGET");
        DynamicObject steel = record("pmas_projectbudget", "name", "Steel");
        // Built without record() because its detail row has to be added before the one save below,
        // so that the row is stored with the header.
        DynamicObject control = BusinessDataServiceHelper.newDynamicObject("pmas_totalbudgetctrl");
        set(control, "tproject", project, "tbudgettype", "OUT", "tbudgetamt", amount(1000),
                "tremindrate", amount(80), "tcontrolrate", amount(90), "tusageamt", amount(300));
        set(control.getDynamicObjectCollection("tbudgetctrldetail").addNew(), "project", project, "budget", steel,
                "budgettype", "OUT", "budgetamt", amount(1000), "remindrate", amount(80), "controlrate", amount(90),
                "usageamt", amount(300));
        SaveServiceHelper.save(new DynamicObject[]{control});
        // Two-decimal amount precision for the currency that both registration rows use.
        DynamicObject currency = record("bd_currency", "name", "CNY", "amtprecision", 2);

        DynamicObject contract = record("pmct_outcontract", "billno", "HT-001", "billname", "Steel supply");
        // The controltarget BUDGETUSE marks the contract as using budget; "contract" and "submit"
        // are passed as the budget action and the operation key.
        BudgetParam param = new BudgetParam(contract,
                set(BusinessDataServiceHelper.newDynamicObject("pmas_budgetregbill"), "controltarget", "BUDGETUSE"),
                "contract", "submit");
        // Row 1 is on the Steel item: 300 already used plus 550 is 850, which is 85% of 1000,
        // between the 80% warning rate and the 90% stop rate.
        param.budgetRegValues.add(new BudgetRegValue(project, BudgetSourceTypeEnum.OUT, steel, amount(550), currency, new Date(), 1L));
        // A null item registers the 400 on the project as a whole; entry id 2 tells this row apart
        // from row 1.
        param.budgetRegValues.add(new BudgetRegValue(project, BudgetSourceTypeEnum.OUT, null, amount(400), currency, new Date(), 2L));

        for (BudgetValidateBean bean : new ProjectBudgetValidateServiceImpl().checkAvailableBalance(param)) {
            // Strong control is tested first, so a bean flagged both strong and weak prints as
            // strong.
            String result = bean.isStrongControl() ? "strong control (" + bean.getStrongControlRate() + "%)"
                    : bean.isWeakControl() ? "weak control (" + bean.getWeakControlRate() + "%)" : "within budget";
            // A bean with no item prints as the whole project, and the over-by part appears only
            // when a balance amount is set.
            System.out.println(bean.getCheckBalanceType() + " " + bean.getProject().getString("name") + " / "
                    + (bean.getBudget() == null ? "whole project" : bean.getBudget().getString("name"))
                    + ": amount " + bean.getAmount() + ", total " + bean.getSumAmount() + ", " + result
                    + (bean.getBalanceAmount() == null ? "" : ", over by " + bean.getBalanceAmount()));
        }
    }

    private static BigDecimal amount(int value) {
        return new BigDecimal(value);
    }

    /**
     * Pairs alternate String field names and values; an odd count throws
     * ArrayIndexOutOfBoundsException at pairs[i + 1], and a non-String name throws
     * ClassCastException. Returns the same object so calls can be nested.
     */
    private static DynamicObject set(DynamicObject obj, Object... pairs) {
        for (int i = 0; i < pairs.length; i += 2) {
            obj.set((String) pairs[i], pairs[i + 1]);
        }
        return obj;
    }

    /**
     * Saves straight away and returns the saved object, so later records can point at it.
     */
    private static DynamicObject record(String entity, Object... pairs) {
        DynamicObject obj = set(BusinessDataServiceHelper.newDynamicObject(entity), pairs);
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }
}
