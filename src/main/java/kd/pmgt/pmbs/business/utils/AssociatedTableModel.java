package kd.pmgt.pmbs.business.utils;

/**
 * 源单关联表: an association table (kept as an entity) and its source-bill id field, whose rows
 * belong to a pushed source bill.
 */
public class AssociatedTableModel {

    /**
     * 关联表实体标识
     */
    private String entityNumber;

    /**
     * 源单id字段
     */
    private String srcBillIdField;

    public AssociatedTableModel(String entityNumber, String srcBillIdField) {
        this.entityNumber = entityNumber;
        this.srcBillIdField = srcBillIdField;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public String getSrcBillIdField() {
        return srcBillIdField;
    }
}
