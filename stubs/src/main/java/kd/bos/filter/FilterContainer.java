// Stand-in of the host platform (kd.bos): not the platform itself, only what the project's files call.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

/** The filter panel of a list: the controls it holds. */
public class FilterContainer extends Control {

    private final List<Control> items = new ArrayList<>();

    public FilterContainer(String key) {
        super(key);
    }

    public List<Control> getItems() {
        return items;
    }
}
