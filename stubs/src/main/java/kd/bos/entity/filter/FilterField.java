// Stand-in of the host platform (kd.bos): not the platform itself, only what the project's files call.
package kd.bos.entity.filter;

/** The field a filter column filters: its name ("org.id", ...) and, for a reference, the entity referred to. */
public class FilterField {

    private final String fieldName;
    private final String refEntityId;

    public FilterField(String fieldName, String refEntityId) {
        this.fieldName = fieldName;
        this.refEntityId = refEntityId;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getRefEntityId() {
        return refEntityId;
    }
}
