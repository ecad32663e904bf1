// Stand-in of the host platform (kd.bos): not the platform itself, only what the project's files call.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

/**
 * Loads whole objects from the store as fresh copies (a select list is accepted, not needed); the
 * conditions on one entry must hold on one of its rows.
 */
public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return load(entityName, selectProperties, filters, null);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        return select(entityName, filters, orderBy).stream().map(obj -> DataStore.copyOut(obj, entityName)).toArray(DynamicObject[]::new);
    }

    /** The first top objects in that order. */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy, int top) {
        DynamicObject[] objs = load(entityName, selectProperties, filters, orderBy);
        return Arrays.copyOf(objs, Math.min(top, objs.length));
    }

    public static DynamicObject[] load(Object[] pkArray, DynamicObjectType type) {
        List<DynamicObject> list = new ArrayList<>();
        for (Object pk : pkArray) {
            DynamicObject obj = DataStore.find(type.getName(), pk);
            if (obj != null) {
                list.add(obj);
            }
        }
        return list.toArray(new DynamicObject[0]);
    }

    /** The object of that id, or null. */
    public static DynamicObject loadSingle(Object pk, String entityName) {
        return DataStore.find(entityName, pk);
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return loadSingle(pk, type.getName());
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        // The select list is ignored here and the whole object is returned, whereas the platform's
        // loadSingle loads only the listed fields.
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        DynamicObject[] objs = load(entityName, selectProperties, filters);
        return objs.length == 0 ? null : objs[0];
    }

    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        return loadSingle(entityName, null, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        Map<Object, DynamicObject> map = new HashMap<>();
        for (DynamicObject obj : load(entityName, selectProperties, filters)) {
            map.put(obj.getPkValue(), obj);
        }
        return map;
    }

    /** The stored objects that every filter matches, ordered by "field [desc], ...". */
    static List<DynamicObject> select(String entityName, QFilter[] filters, String orderBy) {
        List<Map<String, DynamicObject>> matches = new ArrayList<>();
        for (DynamicObject obj : DataStore.stored(entityName)) {
            if (QFilter.matchJoined(filters, obj)) {
                Map<String, DynamicObject> bound = new HashMap<>();
                bound.put("", obj);
                matches.add(bound);
            }
        }
        QueryServiceHelper.sort(matches, orderBy);
        List<DynamicObject> list = new ArrayList<>();
        matches.forEach(bound -> list.add(bound.get("")));
        return list;
    }
}
