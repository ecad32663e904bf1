package kd.pmgt.pmbs.common.enums;

/**
 * 预算台账控制类型: the controltype of budget execution records (pmas_budgetexerecord).
 */
public enum BudgetControlTypeEnum {
    // 占用类
    TAKEOPERATION("take"),
    // 执行类
    EXECOPERATION("exec");

    private final String value;

    BudgetControlTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
