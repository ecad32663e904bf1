package kd.pmgt.pmbs.common.enums;

/**
 * 项目阶段: preset project stage records (pmbs_projectstage). Each id is the pk, as text, that
 * the stage record of the same number must carry: the record numbered "PROPOSALSTAGE_S" must have
 * id 1.
 */
public enum ProjectStageEnum {
    // 建议书阶段
    PROPOSALSTAGE_S("1");

    private final String id;

    ProjectStageEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
