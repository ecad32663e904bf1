// Stand-in of the host platform (kd.bos): not the platform itself, only what the project's files call.
// Not a host class name: the stand-in's page cache, a map of texts.
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;

public class PageCache implements IPageCache {

    private final Map<String, String> values = new HashMap<>();

    @Override
    public String get(String key) {
        return values.get(key);
    }

    @Override
    public void put(String key, String value) {
        values.put(key, value);
    }
}
