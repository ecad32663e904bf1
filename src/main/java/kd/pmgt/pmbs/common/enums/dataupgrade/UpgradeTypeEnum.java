package kd.pmgt.pmbs.common.enums.dataupgrade;

/**
 * 数据升级结果类型: the type written on each row of an upgrade report.
 */
public enum UpgradeTypeEnum {
    ERROR("失败"),
    SUCCESS("成功"),
    WARNING("警告");

    private final String name;

    UpgradeTypeEnum(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
