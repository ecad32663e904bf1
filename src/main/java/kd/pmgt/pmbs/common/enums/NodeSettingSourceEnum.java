package kd.pmgt.pmbs.common.enums;

/**
 * 节点来源: the entity number that a plan item's node setting is loaded from.
 */
public enum NodeSettingSourceEnum {
    // 任务
    PMBS_TASK("pmbs_task");

    private final String value;

    NodeSettingSourceEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
