package kd.pmgt.pmbs.common.enums;

/**
 * 收票状态: the invoicestatus of received invoices.
 */
public enum InvoiceStatusEnum {
    // 作废
    CANCEL_2("2");

    private final String value;

    InvoiceStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
