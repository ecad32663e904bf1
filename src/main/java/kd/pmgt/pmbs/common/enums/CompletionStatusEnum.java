package kd.pmgt.pmbs.common.enums;

/**
 * 任务完成状态: the completionstatus of tasks (pmbs_task).
 */
public enum CompletionStatusEnum {
    // 按时完成
    ONTIMECOMPLETE("ONTIMECOMPLETE"),
    // 逾期完成
    OVERDUECOMPLETE("OVERDUECOMPLETE");

    private final String value;

    CompletionStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
