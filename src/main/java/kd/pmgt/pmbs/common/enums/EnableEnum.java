package kd.pmgt.pmbs.common.enums;

/**
 * 启用状态: the value of the boolean enable field, written as "1" for filters.
 */
public enum EnableEnum {
    // 可用
    ENABLE("1");

    private final String value;

    EnableEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
