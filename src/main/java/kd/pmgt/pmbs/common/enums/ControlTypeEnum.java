package kd.pmgt.pmbs.common.enums;

/**
 * 预算控制设置的控制类型: the controltype of budget control settings.
 */
public enum ControlTypeEnum {
    // 按项目
    PROJECT("PROJECT"),
    // 按组织
    ORG("ORG");

    private final String value;

    ControlTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
