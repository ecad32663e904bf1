// Stand-in of the host platform (kd.bos): not the platform itself, only what the project's files call.
// Not a host class name: the stand-in's list view.
package kd.bos.list;

import kd.bos.entity.filter.ControlFilters;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;

/** A list view of a bill form: a form view with no data entity, holding the control filters given (may be null). */
public class ListView extends FormView implements IListView {

    private final String billFormId;
    private final ControlFilters controlFilters;

    public ListView(FormShowParameter formShowParameter, String billFormId, ControlFilters controlFilters) {
        super(formShowParameter, null);
        this.billFormId = billFormId;
        this.controlFilters = controlFilters;
    }

    @Override
    public String getBillFormId() {
        return billFormId;
    }

    /** The list shows the bill form's entity. */
    @Override
    public String getEntityId() {
        return billFormId;
    }

    @Override
    public ControlFilters getControlFilters() {
        return controlFilters;
    }
}
