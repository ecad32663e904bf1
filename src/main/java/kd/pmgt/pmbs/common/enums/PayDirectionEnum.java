package kd.pmgt.pmbs.common.enums;

/**
 * 合同收支方向: the paydirection of contracts.
 */
public enum PayDirectionEnum {
    // 收入类
    IN("in"),
    // 支出类
    OUT("out");

    private final String value;

    PayDirectionEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
