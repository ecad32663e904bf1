// Stand-in of the host platform (kd.bos): not the platform itself, only what the project's files call.
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;
import java.util.Locale;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/** The properties of a type in the order they were added; names are case-insensitive. */
public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {

    public boolean containsKey(String name) {
        return get(name) != null;
    }

    public IDataEntityProperty get(String name) {
        String key = name.toLowerCase(Locale.ROOT);
        for (IDataEntityProperty property : this) {
            if (property.getName().toLowerCase(Locale.ROOT).equals(key)) {
                return property;
            }
        }
        return null;
    }
}
