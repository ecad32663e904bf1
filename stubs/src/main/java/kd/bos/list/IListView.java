// Stand-in of the host platform (kd.bos): not the platform itself, only what the project's files call.
package kd.bos.list;

import kd.bos.entity.filter.ControlFilters;
import kd.bos.form.IFormView;

/** A list of the bills of one form, with the filters its filter panel holds. */
public interface IListView extends IFormView {

    String getBillFormId();

    ControlFilters getControlFilters();
}
