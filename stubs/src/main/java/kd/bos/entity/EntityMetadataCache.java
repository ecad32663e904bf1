// Stand-in of the host platform (kd.bos): not the platform itself, only what the project's files call.
package kd.bos.entity;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DataStore;
import kd.bos.entity.property.BasedataProp;

/**
 * Entity types by entity number: one type per number, made on first use with the references that
 * the project's entity metadata declares.
 */
public class EntityMetadataCache {

    private static final Map<String, MainEntityType> TYPES = new HashMap<>();

    public static MainEntityType getDataEntityType(String entityNumber) {
        return TYPES.computeIfAbsent(entityNumber.toLowerCase(Locale.ROOT), number -> {
            MainEntityType type = new BasedataEntityType(number);
            DataStore.references(number).forEach((field, base) -> type.addProperty(new BasedataProp(field, base)));
            return type;
        });
    }
}
