// Stand-in of the host platform (kd.bos): not the platform itself, only what the project's files call.
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;

/** An item of a drop-down: its caption and value. */
public class ComboItem {

    private final LocaleString caption;
    private final String value;

    public ComboItem(LocaleString caption, String value) {
        this.caption = caption;
        this.value = value;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public String getValue() {
        return value;
    }
}
