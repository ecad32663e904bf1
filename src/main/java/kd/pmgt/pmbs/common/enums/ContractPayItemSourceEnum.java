package kd.pmgt.pmbs.common.enums;

/**
 * 合同付款项来源: the source of contract pay items (pmbs_contractpayitem).
 */
public enum ContractPayItemSourceEnum {
    // 付款计划
    PAYPLAN("PAYPLAN");

    private final String value;

    ContractPayItemSourceEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
