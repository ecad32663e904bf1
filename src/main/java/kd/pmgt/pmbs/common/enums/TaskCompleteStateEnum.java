package kd.pmgt.pmbs.common.enums;

/**
 * 节点任务完成情况: the taskcompletestate of contract plan items.
 */
public enum TaskCompleteStateEnum {
    // 已完成
    COMPLETE("COMPLETE"),
    // 未完成
    INCOMPLETE("INCOMPLETE");

    private final String value;

    TaskCompleteStateEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
