package kd.pmgt.pmbs.common.budget;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.pmgt.pmbs.common.enums.BudgetSourceTypeEnum;

/**
 * 预算登记值: one registration row of a bill: its project (bd_project), budget type, project
 * budget item (pmas_projectbudget, null for a row registered on the project as a whole), amount,
 * currency, business date and the id of the bill entry row it comes from.
 */
public class BudgetRegValue {

    private final DynamicObject projectValue;

    private final BudgetSourceTypeEnum budgetTypeValue;

    private final DynamicObject budgetValue;

    private BigDecimal amountValue;

    private final DynamicObject currencyValue;

    private Date bizDateValue;

    private final Long entryId;

    public BudgetRegValue(DynamicObject projectValue, BudgetSourceTypeEnum budgetTypeValue, DynamicObject budgetValue,
                          BigDecimal amountValue, DynamicObject currencyValue, Date bizDateValue, Long entryId) {
        this.projectValue = projectValue;
        this.budgetTypeValue = budgetTypeValue;
        this.budgetValue = budgetValue;
        this.amountValue = amountValue;
        this.currencyValue = currencyValue;
        this.bizDateValue = bizDateValue;
        this.entryId = entryId;
    }

    public DynamicObject getProjectValue() {
        return projectValue;
    }

    public BudgetSourceTypeEnum getBudgetTypeValue() {
        return budgetTypeValue;
    }

    public DynamicObject getBudgetValue() {
        return budgetValue;
    }

    public BigDecimal getAmountValue() {
        return amountValue;
    }

    public void setAmountValue(BigDecimal amountValue) {
        this.amountValue = amountValue;
    }

    public DynamicObject getCurrencyValue() {
        return currencyValue;
    }

    public Date getBizDateValue() {
        return bizDateValue;
    }

    public void setBizDateValue(Date bizDateValue) {
        this.bizDateValue = bizDateValue;
    }

    public Long getEntryId() {
        return entryId;
    }
}
