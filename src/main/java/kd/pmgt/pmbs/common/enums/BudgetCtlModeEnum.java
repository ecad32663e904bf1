package kd.pmgt.pmbs.common.enums;

/**
 * 预算控制模式: the budgetcontrolmode of project approvals.
 */
public enum BudgetCtlModeEnum {
    // 控制并调整
    CONTROLANDADJUST("CONTROLANDADJUST");

    private final String value;

    BudgetCtlModeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
