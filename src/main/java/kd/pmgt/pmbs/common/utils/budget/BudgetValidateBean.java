/*
 * Holds the inputs and the outcome of one budget balance check as plain mutable fields, with no
 * logic of its own. Callers set the inputs (operation, project, budget, business date, currency,
 * amount, control target and rates) and then record the checked total, the two flags and the
 * excess. Every object field stays null until its setter runs, and every boolean starts false, so
 * a reader must allow for fields that a given path never sets.
 */
package kd.pmgt.pmbs.common.utils.budget;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.pmgt.pmbs.common.enums.BudgetControlTargetEnum;

/**
 * 预算校验结果: the outcome of a balance check for one registration row. checkBalanceType is
 * "OCCUPY" or "USAGE"; sumAmount is the row's checked total (this bill's amounts plus the stored
 * ones); weakControl (remind) or strongControl (control) is set when that total passes the
 * threshold of weakControlRate or strongControlRate percent of the budget, and balanceAmount is by
 * how much. Both flags are false until set.
 */
public class BudgetValidateBean {

    private String operation;

    private boolean budgetCtrl;

    private DynamicObject project;

    private DynamicObject budget;

    private Date bizDate;

    private DynamicObject currency;

    /**
     * The amount of this one check, kept apart from sumAmount, which also takes in stored amounts;
     * in the example run an amount of 550 sits in a total of 850.
     */
    private BigDecimal amount;

    private String checkBalanceType;

    /**
     * Which level the check is made against; the example run reports one bean for a single budget
     * item and one for the whole project.
     */
    private BudgetControlTargetEnum budgetControlTargetEnum;

    /**
     * A percent, not a fraction: a rate of 90 puts the strong threshold at 90% of the budget, so
     * with a budget of 1000 the threshold is 900 and a total of 1250 passes it by 350.
     */
    private BigDecimal strongControlRate;

    private BigDecimal weakControlRate;

    private BigDecimal sumAmount;

    private boolean strongControl;

    /**
     * Judged against the lower rate: with weakControlRate 80 and a budget of 1000, a total of 850
     * passes the threshold of 800, so weakControl is set and balanceAmount is 50.
     */
    private boolean weakControl;

    /**
     * Null until a setter runs, unlike the two flags, which start false.
     */
    private BigDecimal balanceAmount;

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public boolean isBudgetCtrl() {
        return budgetCtrl;
    }

    public void setBudgetCtrl(boolean budgetCtrl) {
        this.budgetCtrl = budgetCtrl;
    }

    public DynamicObject getProject() {
        return project;
    }

    public void setProject(DynamicObject project) {
        this.project = project;
    }

    public DynamicObject getBudget() {
        return budget;
    }

    public void setBudget(DynamicObject budget) {
        this.budget = budget;
    }

    public Date getBizDate() {
        return bizDate;
    }

    public void setBizDate(Date bizDate) {
        this.bizDate = bizDate;
    }

    public DynamicObject getCurrency() {
        return currency;
    }

    public void setCurrency(DynamicObject currency) {
        this.currency = currency;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public String getCheckBalanceType() {
        return checkBalanceType;
    }

    public void setCheckBalanceType(String checkBalanceType) {
        this.checkBalanceType = checkBalanceType;
    }

    public BudgetControlTargetEnum getBudgetControlTargetEnum() {
        return budgetControlTargetEnum;
    }

    public void setBudgetControlTargetEnum(BudgetControlTargetEnum budgetControlTargetEnum) {
        this.budgetControlTargetEnum = budgetControlTargetEnum;
    }

    public BigDecimal getStrongControlRate() {
        return strongControlRate;
    }

    public void setStrongControlRate(BigDecimal strongControlRate) {
        this.strongControlRate = strongControlRate;
    }

    public BigDecimal getWeakControlRate() {
        return weakControlRate;
    }

    public void setWeakControlRate(BigDecimal weakControlRate) {
        this.weakControlRate = weakControlRate;
    }

    public BigDecimal getSumAmount() {
        return sumAmount;
    }

    public void setSumAmount(BigDecimal sumAmount) {
        this.sumAmount = sumAmount;
    }

    public boolean isStrongControl() {
        return strongControl;
    }

    public void setStrongControl(boolean strongControl) {
        this.strongControl = strongControl;
    }

    public boolean isWeakControl() {
        return weakControl;
    }

    public void setWeakControl(boolean weakControl) {
        this.weakControl = weakControl;
    }

    public BigDecimal getBalanceAmount() {
        return balanceAmount;
    }

    public void setBalanceAmount(BigDecimal balanceAmount) {
        this.balanceAmount = balanceAmount;
    }
}
