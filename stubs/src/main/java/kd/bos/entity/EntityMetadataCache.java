// Stand-in of the host platform (kd.bos): not the platform itself, only what the project's files call.
package kd.bos.entity;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** Entity types by entity number: one type per number, made on first use. */
public class EntityMetadataCache {

    private static final Map<String, MainEntityType> TYPES = new HashMap<>();

    public static MainEntityType getDataEntityType(String entityNumber) {
        return TYPES.computeIfAbsent(entityNumber.toLowerCase(Locale.ROOT), BasedataEntityType::new);
    }
}
