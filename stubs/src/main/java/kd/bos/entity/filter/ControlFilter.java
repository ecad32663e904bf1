// Stand-in of the host platform (kd.bos): not the platform itself, only what the project's files call.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

/** The values chosen for one field in a filter panel. */
public class ControlFilter {

    private final List<Object> value;

    public ControlFilter(List<Object> value) {
        this.value = new ArrayList<>(value);
    }

    public List<Object> getValue() {
        return value;
    }
}
