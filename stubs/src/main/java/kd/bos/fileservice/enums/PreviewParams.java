// Stand-in of the host platform (kd.bos): not the platform itself, only what the project's files call.
package kd.bos.fileservice.enums;

/** The keys and status values of a preview's result map. */
public enum PreviewParams {
    STATUS("status"),
    RESULT("result"),
    ERROR("error"),
    XLSX_SUCCESS("xlsxSuccess"),
    PDF_SUCCESS("pdfSuccess"),
    NOT_NEED_CHANGE("notNeedChange");

    private final String enumName;

    PreviewParams(String enumName) {
        this.enumName = enumName;
    }

    public String getEnumName() {
        return enumName;
    }
}
