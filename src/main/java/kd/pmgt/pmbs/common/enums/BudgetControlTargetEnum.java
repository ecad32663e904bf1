package kd.pmgt.pmbs.common.enums;

/**
 * 预算控制对象: the controltarget of a bill's budget registration and the optype of budget
 * execution records (pmas_budgetexerecord).
 */
public enum BudgetControlTargetEnum {
    // 预算占用
    BUDGETOCCUPY("BUDGETOCCUPY"),
    // 预算使用
    BUDGETUSE("BUDGETUSE"),
    // 预算占用并使用
    BUDGETOCCUPYANDUSE("BUDGETOCCUPYANDUSE");

    private final String value;

    BudgetControlTargetEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * The constant whose value equals value, or null for null or an unknown value.
     */
    public static BudgetControlTargetEnum getEnumByValue(String value) {
        for (BudgetControlTargetEnum target : values()) {
            if (target.value.equals(value)) {
                return target;
            }
        }
        return null;
    }
}
