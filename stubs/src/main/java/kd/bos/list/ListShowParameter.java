// Stand-in of the host platform (kd.bos): not the platform itself, only what the project's files call.
package kd.bos.list;

import kd.bos.form.FormShowParameter;

/** What a list is opened with, including its filters. */
public class ListShowParameter extends FormShowParameter {

    private final ListFilterParameter listFilterParameter = new ListFilterParameter();

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }
}
