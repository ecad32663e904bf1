package kd.pmgt.pmbs.common.enums;

/**
 * 预算来源类型: the sourcetype of budget bills and the budgettype of execution records.
 */
public enum BudgetSourceTypeEnum {
    // 收入预算
    IN("IN"),
    // 支出预算
    OUT("OUT"),
    // 总预算
    TOTAL("TOTAL");

    private final String value;

    BudgetSourceTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
