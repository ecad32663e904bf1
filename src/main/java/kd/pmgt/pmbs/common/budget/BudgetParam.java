package kd.pmgt.pmbs.common.budget;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 预算登记参数: what a bill's operation hands to the budget services. bill is the bill being
 * operated on, regBillInfo its budget registration setting (its "controltarget" says whether the
 * bill occupies, uses, or occupies and uses budget), budgetRegValues the bill's registration rows,
 * budgetAction the budget entry point ("execProjectBudget" for project execution) and op the
 * operation key.
 */
public class BudgetParam {

    public DynamicObject bill;

    public DynamicObject regBillInfo;

    public List<BudgetRegValue> budgetRegValues = new ArrayList<>(10);

    public String budgetAction;

    private final String op;

    public BudgetParam(DynamicObject bill, DynamicObject regBillInfo, String budgetAction, String op) {
        this.bill = bill;
        this.regBillInfo = regBillInfo;
        this.budgetAction = budgetAction;
        this.op = op;
    }

    public List<BudgetRegValue> getBudgetRegValues() {
        return budgetRegValues;
    }

    /** The entity number of the bill. */
    public String getEntityNumber() {
        return bill.getDataEntityType().getName();
    }

    /** The bill's primary key as text. */
    public String getBillId() {
        return bill.getPkValue().toString();
    }

    public String getBillNo() {
        return bill.getString("billno");
    }

    public String getBillName() {
        return bill.getString("billname");
    }

    /** The user who created the bill. */
    public DynamicObject getCreator() {
        return bill.getDynamicObject("creator");
    }

    public String getOp() {
        return op;
    }
}
