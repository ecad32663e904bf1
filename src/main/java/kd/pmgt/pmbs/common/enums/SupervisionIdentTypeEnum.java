package kd.pmgt.pmbs.common.enums;

/**
 * 督办标识类型: the identificationtype of supervision records.
 */
public enum SupervisionIdentTypeEnum {
    // 审核
    AUDIT("AUDIT");

    private final String value;

    SupervisionIdentTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
