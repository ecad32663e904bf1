package kd.pmgt.pmbs.common.enums;

/**
 * 单据状态: the billstatus (and status) values of bills and base data.
 */
public enum StatusEnum {
    TEMPSAVE("A", "暂存"),
    UNCHECKED("B", "已提交"),
    CHECKED("C", "已审核");

    private final String value;
    private final String name;

    StatusEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    /**
     * The constant whose value equals the string form of value, or null for null or an unknown
     * value.
     */
    public static StatusEnum getEnumByValue(Object value) {
        if (value == null) {
            return null;
        }
        String text = value.toString();
        for (StatusEnum status : values()) {
            if (status.value.equals(text)) {
                return status;
            }
        }
        return null;
    }
}
