package kd.pmgt.pmbs.common.enums;

/**
 * 项目状态: the preset project status records that the prostatus of projects and project
 * approvals refers to. Each id is the pk, as text, that its preset status record must carry.
 */
public enum ProjectStatusEnum {
    // 立项中
    APPROVAL_IN("1"),
    // 立项成功
    APPROVAL_SUCC("2"),
    // 业务关闭
    BUSSINESS_CLOSE("3"),
    // 财务关闭
    FINANCIAL_CLOSE("4"),
    // 暂停
    SUSPEND("5"),
    // 终止
    QUIT("6");

    private final String id;

    ProjectStatusEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
