package kd.pmgt.pmbs.common.enums.budgetreg;

/**
 * 预算台账操作: the opaction of budget execution records (pmas_budgetexerecord).
 */
public enum BillFieldTypeEnum {
    // 占用
    TAKE_OPERATION("TAKE_OPERATION"),
    // 执行
    EXEC_OPERATION("EXEC_OPERATION"),
    // 执行返还
    RETURN_OPERATION("RETURN_OPERATION"),
    // 占用释放
    CLEAR_OPERATION("CLEAR_OPERATION"),
    // 返还并释放
    RETURNANDCLEAR_OPERATION("RETURNANDCLEAR_OPERATION"),
    // 占用并执行
    TAKEANDEXEC_OPERATION("TAKEANDEXEC_OPERATION");

    private final String number;

    BillFieldTypeEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
