package kd.pmgt.pmbs.common.enums;

/**
 * 督办数据来源: the datasource of supervision records.
 */
public enum SupervisionDatasourceEnum {
    // 系统
    SYSTEM("SYSTEM");

    private final String value;

    SupervisionDatasourceEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
