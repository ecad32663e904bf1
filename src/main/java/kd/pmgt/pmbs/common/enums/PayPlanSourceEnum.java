package kd.pmgt.pmbs.common.enums;

/**
 * 收付款计划来源: the sourcebilltype of contract collect items (pmbs_contractcollectitem).
 */
public enum PayPlanSourceEnum {
    // 履约记录
    PERFORM("PERFORM");

    private final String value;

    PayPlanSourceEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
