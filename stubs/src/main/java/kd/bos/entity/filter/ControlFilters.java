// Stand-in of the host platform (kd.bos): not the platform itself, only what the project's files call.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The filters of a filter panel by field key ("org.id", ...), in the order they were added. */
public class ControlFilters {

    private final Map<String, ControlFilter> filters = new LinkedHashMap<>();

    public Map<String, ControlFilter> getFilters() {
        return filters;
    }

    /** The values of the key's filter; none when the key has no filter. */
    public List<Object> getFilter(String key) {
        ControlFilter filter = filters.get(key);
        return filter == null ? new ArrayList<>() : filter.getValue();
    }
}
