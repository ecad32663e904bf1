package kd.pmgt.pmbs.common.enums;

/**
 * 是/否: values of boolean fields, written as "1" and "0" for filters.
 */
public enum DefaultEnum {
    // 是
    YES("1"),
    // 否
    NO("0");

    private final String value;

    DefaultEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
