package kd.pmgt.pmbs.common.enums;

/**
 * 项目预算控制方式: the probudgetctrl of project approvals and project kind control settings.
 */
public enum ProBudgetCtrlEnums {
    // 年度预算累计控制
    CTRL_SUMYEARBUDGET("CTRL_SUMYEARBUDGET"),
    // 年度预算控制
    CTRL_YEARBUDGET("CTRL_YEARBUDGET"),
    // 总预算控制
    CTRL_OVERALLBUDGET("CTRL_OVERALLBUDGET");

    private final String value;

    ProBudgetCtrlEnums(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * The constant whose value equals value, or null for null or an unknown value.
     */
    public static ProBudgetCtrlEnums getEnumByValue(String value) {
        for (ProBudgetCtrlEnums ctrl : values()) {
            if (ctrl.value.equals(value)) {
                return ctrl;
            }
        }
        return null;
    }
}
