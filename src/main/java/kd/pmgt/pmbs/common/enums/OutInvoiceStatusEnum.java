package kd.pmgt.pmbs.common.enums;

/**
 * 开票状态: the invoicestatus of issued invoices.
 */
public enum OutInvoiceStatusEnum {
    // 作废
    CANCEL_6("6");

    private final String value;

    OutInvoiceStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
