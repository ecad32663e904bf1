// Stand-in of the host platform (kd.bos): not the platform itself, only what the project's files call.
package kd.bos.form.plugin;

import kd.bos.form.IFormView;

/** A plug-in of a form: it works on the view it is given. */
public class AbstractFormPlugin {

    private IFormView view;

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }
}
