package kd.pmgt.pmbs.common.enums;

/**
 * 预算控制设置的控制策略: the controlstrategy of org budget control settings.
 */
public enum ControlStrategyEnum {
    // 本组织
    SELF("SELF"),
    // 本组织及下级
    SELFANDSUB("SELFANDSUB");

    private final String value;

    ControlStrategyEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
