package kd.pmgt.pmbs.common.enums;

/**
 * 合同状态: the numbers of the contract status records (pmct_contractstatus).
 */
public enum ContractStatusEnum {
    // 草稿
    INDRAFT("INDRAFT"),
    // 审核中
    INAUDIT("INAUDIT"),
    // 已审核
    APPROVED("APPROVED"),
    // 履行中
    RUNNING("RUNNING"),
    // 已关闭
    CLOSED("CLOSED");

    private final String value;

    ContractStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
