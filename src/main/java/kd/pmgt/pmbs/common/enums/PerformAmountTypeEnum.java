package kd.pmgt.pmbs.common.enums;

/**
 * 预算执行金额类型: the performamttype of budget perform entries.
 */
public enum PerformAmountTypeEnum {
    // 合同
    CONTRACT("CONTRACT"),
    // 结算
    SETTLE("SETTLE"),
    // 付款申请
    PAY("PAY"),
    // 实付
    ACTUAL_PAY("ACTUAL_PAY"),
    // 其他
    OTHER("OTHER");

    private final String value;

    PerformAmountTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
