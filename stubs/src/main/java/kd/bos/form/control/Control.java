// Stand-in of the host platform (kd.bos): not the platform itself, only what the project's files call.
package kd.bos.form.control;

import kd.bos.form.IFormView;

/** A control of a form, known by its key; a view that gets the control becomes its view. */
public class Control {

    private final String key;
    private IFormView view;

    public Control(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }
}
