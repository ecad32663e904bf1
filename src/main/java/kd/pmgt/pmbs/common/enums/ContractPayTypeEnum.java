package kd.pmgt.pmbs.common.enums;

/**
 * 合同付款类型: the paymenttype of contract payments.
 */
public enum ContractPayTypeEnum {
    // 预付款
    PREPAYMENT("PREPAYMENT");

    private final String value;

    ContractPayTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
