package kd.pmgt.pmbs.common.enums;

/**
 * 预算拆分方式: the splittype of project approvals.
 */
public enum SplitTypeEnum {
    // 按总金额拆分
    TOTALAMTSPLIT("TOTALAMTSPLIT");

    private final String value;

    SplitTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
