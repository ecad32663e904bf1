// Stand-in of the host platform (kd.bos): not the platform itself, only what the project's files call.
package kd.bos.form;

/** The configuration of a form: the entity it shows. */
public class FormConfig {

    private final String entityTypeId;

    public FormConfig(String entityTypeId) {
        this.entityTypeId = entityTypeId;
    }

    public String getEntityTypeId() {
        return entityTypeId;
    }
}
