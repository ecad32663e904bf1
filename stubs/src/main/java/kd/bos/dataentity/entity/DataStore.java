// Stand-in of the host platform (kd.bos): the in-memory store behind the stand-in's data services.
// Not a host class; tests use clear() to start from an empty store.
package kd.bos.dataentity.entity;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;

/**
 * Keeps saved objects as deep copies keyed by entity and id; hands out fresh copies. A reference to
 * an object that is itself stored is kept as its raw id, so a reader sees the stored object as it
 * is when read.
 *
 * <p>The project's entity metadata (/metadata/entities.properties on the class path) names entities
 * that share another entity's table ("a=b": a reads and writes the objects of b), entities whose
 * objects are the rows of another entity's entry ("a=b.entry") and fields that reference another
 * entity ("a.field=b").
 */
public final class DataStore {

    private static Map<String, LinkedHashMap<Object, DynamicObject>> data = new HashMap<>();
    private static final AtomicLong IDS = new AtomicLong(1_000_000_000L);
    private static final Properties SHARED = new Properties();

    static {
        try (InputStream in = DataStore.class.getResourceAsStream("/metadata/entities.properties")) {
            if (in != null) {
                SHARED.load(in);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private DataStore() {
    }

    /** Empties the store. */
    public static void clear() {
        data = new HashMap<>();
    }

    public static long nextId() {
        return IDS.incrementAndGet();
    }

    /** One key for one id: numbers and numeric text as Long, anything else as text. */
    public static Object idKey(Object id) {
        if (id instanceof DynamicObject) {
            return idKey(((DynamicObject) id).getPkValue());
        }
        if (id instanceof Number) {
            return ((Number) id).longValue();
        }
        String text = String.valueOf(id).trim();
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            return text;
        }
    }

    private static boolean isNew(Object id) {
        return id == null || "0".equals(id.toString()) || id.toString().trim().isEmpty();
    }

    /** Gives the object and its entry rows ids where they have none, then stores a copy. */
    public static void put(DynamicObject obj) {
        assignIds(obj);
        String entity = table(obj.getDataEntityType().getName());
        String[] entry = entry(entity);
        if (entry != null) {
            DynamicObject parent = parentOf(entry, obj.getPkValue());
            if (parent != null) {
                DynamicObject row = null;
                for (DynamicObject r : parent.getDynamicObjectCollection(entry[1])) {
                    row = idKey(r.getPkValue()).equals(idKey(obj.getPkValue())) ? r : row;
                }
                row.values.clear();
                for (Map.Entry<String, Object> value : obj.values.entrySet()) {
                    row.set(value.getKey(), value.getValue());
                }
                put(parent);
                return;
            }
        }
        DynamicObject copy = copy(obj, true, new IdentityHashMap<>(), EntityMetadataCache.getDataEntityType(entity));
        DynamicObject old = data.computeIfAbsent(entity, k -> new LinkedHashMap<>()).put(idKey(obj.getPkValue()), copy);
        keepUntouchedRows(obj, copy, old);
    }

    /**
     * As the host saves only what changed: an entry row that was loaded and left untouched (no
     * value set, no entry of its own) keeps the row the store holds now, which a save of the row
     * alone (as its own entity) may have changed since the object was loaded.
     */
    @SuppressWarnings("unchecked")
    private static void keepUntouchedRows(DynamicObject obj, DynamicObject copy, DynamicObject old) {
        for (Map.Entry<String, Object> value : obj.values.entrySet()) {
            Object oldRows = old == null ? null : old.values.get(value.getKey());
            if (!(value.getValue() instanceof DynamicObjectCollection) || !(oldRows instanceof Collection)) {
                continue;
            }
            List<DynamicObject> rows = (DynamicObjectCollection) value.getValue();
            List<DynamicObject> copies = (List<DynamicObject>) copy.values.get(value.getKey());
            for (int i = 0; i < rows.size(); i++) {
                DynamicObject row = rows.get(i);
                if (row.untouched && row.values.values().stream().noneMatch(v -> v instanceof Collection)) {
                    for (DynamicObject oldRow : (Collection<DynamicObject>) oldRows) {
                        if (idKey(oldRow.getPkValue()).equals(idKey(row.getPkValue()))) {
                            copies.set(i, oldRow);
                        }
                    }
                }
            }
        }
    }

    /**
     * Writes the values the object holds over the stored object of its id, keeping the stored
     * values it does not hold; an object not stored yet is stored as it is.
     */
    public static void merge(DynamicObject obj) {
        DynamicObject stored = find(obj.getDataEntityType().getName(), obj.getPkValue());
        if (stored != null) {
            obj.values.forEach(stored::set);
            put(stored);
        } else {
            put(obj);
        }
    }

    /** The entity whose table the entity reads (itself unless the metadata says it shares one). */
    private static String table(String entity) {
        String key = DynamicObject.key(entity);
        String shared = SHARED.getProperty(key);
        return shared == null || shared.contains(".") ? key : shared;
    }

    /** The references the metadata declares on the entity ("a.field=b"): field to base entity. */
    public static Map<String, String> references(String entity) {
        Map<String, String> references = new HashMap<>();
        SHARED.forEach((key, base) -> {
            if (key.toString().startsWith(entity + ".")) {
                references.put(key.toString().substring(entity.length() + 1), base.toString());
            }
        });
        return references;
    }

    /** {parent entity, entry} when the entity's objects are the rows of another entity's entry. */
    private static String[] entry(String entity) {
        String shared = SHARED.getProperty(entity);
        return shared != null && shared.contains(".") ? shared.split("\\.") : null;
    }

    /** A fresh copy of the stored parent whose entry holds the row, or null. */
    private static DynamicObject parentOf(String[] entry, Object rowId) {
        for (DynamicObject parent : stored(entry[0])) {
            for (DynamicObject row : parent.getDynamicObjectCollection(entry[1])) {
                if (idKey(row.getPkValue()).equals(idKey(rowId))) {
                    return copyOut(parent);
                }
            }
        }
        return null;
    }

    private static void assignIds(DynamicObject obj) {
        if (isNew(obj.values.get("id"))) {
            obj.set("id", nextId());
        }
        for (Map.Entry<String, Object> value : obj.values.entrySet()) {
            if (value.getValue() instanceof DynamicObjectCollection) {
                markMultiSelect(obj.getDataEntityType(), value.getKey());
                for (DynamicObject row : (DynamicObjectCollection) value.getValue()) {
                    assignIds(row);
                }
            }
        }
    }

    /** An entry whose rows hold "fbasedataid" becomes a multi-select reference (MulBasedataProp). */
    private static void markMultiSelect(DynamicObjectType type, String name) {
        IDataEntityProperty property = type.getProperty(name);
        if (property instanceof EntryProp && !(property instanceof MulBasedataProp)) {
            DynamicObjectType itemType = ((EntryProp) property).getDynamicCollectionItemPropertyType();
            if (itemType.getProperty("fbasedataid") != null) {
                type.getProperties().set(type.getProperties().indexOf(property), new MulBasedataProp(property.getName(), itemType));
            }
        }
    }

    /** A fresh copy of the stored object, or null. */
    public static DynamicObject find(String entity, Object id) {
        DynamicObject stored = stored(entity, id);
        return stored == null ? null : copyOut(stored, entity);
    }

    /** The stored object itself, for reading only. */
    public static DynamicObject stored(String entity, Object id) {
        if (id == null) {
            return null;
        }
        Map<Object, DynamicObject> rows = data.get(table(entity));
        DynamicObject obj = rows == null ? null : rows.get(idKey(id));
        if (obj != null || entry(table(entity)) == null) {
            return obj;
        }
        for (DynamicObject view : stored(entity)) {
            if (idKey(view.getPkValue()).equals(idKey(id))) {
                return view;
            }
        }
        return null;
    }

    /**
     * The stored objects of an entity in the order they were first saved, for reading only; the
     * objects of an entry entity are made from its parents' rows.
     */
    public static Collection<DynamicObject> stored(String entity) {
        String table = table(entity);
        Map<Object, DynamicObject> rows = data.get(table);
        List<DynamicObject> list = rows == null ? new ArrayList<>() : new ArrayList<>(rows.values());
        String[] entry = entry(table);
        if (entry != null) {
            DynamicObjectType type = EntityMetadataCache.getDataEntityType(table);
            for (DynamicObject parent : stored(entry[0])) {
                Object parentRows = parent.values.get(DynamicObject.key(entry[1]));
                for (DynamicObject row : parentRows instanceof Collection ? (Collection<DynamicObject>) parentRows : List.<DynamicObject>of()) {
                    DynamicObject view = new DynamicObject(type);
                    row.values.forEach((key, value) -> {
                        type.addProperty(row.getDataEntityType().getProperty(key));
                        view.values.put(key, value);
                    });
                    list.add(view);
                }
            }
        }
        return list;
    }

    public static boolean remove(String entity, Object id) {
        String table = table(entity);
        String[] entry = entry(table);
        DynamicObject parent = entry == null ? null : parentOf(entry, id);
        if (parent != null) {
            parent.getDynamicObjectCollection(entry[1]).removeIf(row -> idKey(row.getPkValue()).equals(idKey(id)));
            put(parent);
            return true;
        }
        Map<Object, DynamicObject> rows = data.get(table);
        return rows != null && rows.remove(idKey(id)) != null;
    }

    public static DynamicObject copyOut(DynamicObject stored) {
        return loaded(copy(stored, false, new IdentityHashMap<>(), stored.getDataEntityType()));
    }

    /** A fresh copy typed as the entity it was asked for (which may share the stored one's table). */
    public static DynamicObject copyOut(DynamicObject stored, String entity) {
        return loaded(copy(stored, false, new IdentityHashMap<>(), EntityMetadataCache.getDataEntityType(entity)));
    }

    /** Marks the entry rows of a loaded object untouched. */
    private static DynamicObject loaded(DynamicObject obj) {
        for (Object value : obj.values.values()) {
            if (value instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) value).forEach(row -> row.untouched = true);
            }
        }
        return obj;
    }

    /** The store as it is now; stored objects are never changed in place, so the maps suffice. */
    public static Object snapshot() {
        Map<String, LinkedHashMap<Object, DynamicObject>> copy = new HashMap<>();
        data.forEach((entity, rows) -> copy.put(entity, new LinkedHashMap<>(rows)));
        return copy;
    }

    /** Puts the store back as a snapshot found it (the snapshot stays as it is). */
    @SuppressWarnings("unchecked")
    public static void restore(Object snapshot) {
        data = new HashMap<>();
        ((Map<String, LinkedHashMap<Object, DynamicObject>>) snapshot).forEach((entity, rows) -> data.put(entity, new LinkedHashMap<>(rows)));
    }

    /**
     * Writes into an older snapshot what changed in the store since the snapshot "since" (objects
     * saved or removed), so that rolling back to the older one keeps those changes.
     */
    @SuppressWarnings("unchecked")
    public static void carry(Object since, Object older) {
        Map<String, LinkedHashMap<Object, DynamicObject>> before = (Map<String, LinkedHashMap<Object, DynamicObject>>) since;
        Map<String, LinkedHashMap<Object, DynamicObject>> into = (Map<String, LinkedHashMap<Object, DynamicObject>>) older;
        Set<String> entities = new HashSet<>(before.keySet());
        entities.addAll(data.keySet());
        for (String entity : entities) {
            Map<Object, DynamicObject> was = before.getOrDefault(entity, new LinkedHashMap<>());
            Map<Object, DynamicObject> now = data.getOrDefault(entity, new LinkedHashMap<>());
            LinkedHashMap<Object, DynamicObject> rows = into.computeIfAbsent(entity, k -> new LinkedHashMap<>());
            was.keySet().stream().filter(id -> !now.containsKey(id)).forEach(rows::remove);
            now.forEach((id, obj) -> {
                if (was.get(id) != obj) {
                    rows.put(id, obj);
                }
            });
        }
    }

    /** A deep copy of the object (a clone with clearPk loses its ids and its entry rows' ids). */
    public static DynamicObject copy(DynamicObject src, boolean link, Map<Object, Object> done) {
        return copy(src, link, done, src.getDataEntityType());
    }

    private static DynamicObject copy(DynamicObject src, boolean link, Map<Object, Object> done, DynamicObjectType type) {
        DynamicObject copy = new DynamicObject(type);
        done.put(src, copy);
        for (Map.Entry<String, Object> entry : src.values.entrySet()) {
            Object value = copyValue(entry.getValue(), copy, link, done);
            if (type != src.getDataEntityType()) {
                type.addProperty(src.getDataEntityType().getProperty(entry.getKey()));
            }
            copy.values.put(entry.getKey(), value);
        }
        return copy;
    }

    private static Object copyValue(Object value, DynamicObject owner, boolean link, Map<Object, Object> done) {
        if (done.containsKey(value)) {
            return done.get(value);
        }
        if (value instanceof DynamicObject) {
            DynamicObject ref = (DynamicObject) value;
            if (link && stored(ref.getDataEntityType().getName(), ref.getPkValue()) != null) {
                return idKey(ref.getPkValue());
            }
            return copy(ref, link, done);
        }
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) value;
            DynamicObjectCollection copy = new DynamicObjectCollection(rows.getDynamicObjectType(), owner);
            for (DynamicObject row : rows) {
                copy.add(copy(row, link, done));
            }
            return copy;
        }
        if (value instanceof Collection) {
            List<Object> copy = new ArrayList<>();
            for (Object item : (Collection<?>) value) {
                copy.add(copyValue(item, owner, link, done));
            }
            return copy;
        }
        if (value instanceof Date) {
            return ((Date) value).clone();
        }
        if (value instanceof LocaleString) {
            String text = ((LocaleString) value).getLocaleValue();
            return value instanceof OrmLocaleValue ? new OrmLocaleValue(text) : new LocaleString(text);
        }
        return value;
    }

    /**
     * The values a dotted path reaches from a stored object without changing it: references are
     * followed through the store, and an entry gives every row, or only the row bound to its name.
     * A path that ends on an entry gives its rows' "fbasedataid" (a multi-select reference).
     */
    public static List<Object> pathValues(DynamicObject obj, String path, Map<String, DynamicObject> bound) {
        List<Object> current = new ArrayList<>();
        List<Object> ids = new ArrayList<>();
        current.add(obj);
        String[] names = path.split("\\.");
        for (int i = 0; i < names.length; i++) {
            boolean last = i == names.length - 1;
            List<Object> next = new ArrayList<>();
            for (Object item : current) {
                if (!(item instanceof DynamicObject)) {
                    continue;
                }
                DynamicObject cur = (DynamicObject) item;
                String name = DynamicObject.key(names[i]);
                Object value = cur.values.get(name);
                IDataEntityProperty property = cur.getDataEntityType().getProperty(name);
                if (value instanceof DynamicObjectCollection) {
                    DynamicObject row = bound == null ? null : bound.get(name);
                    List<DynamicObject> rows = row != null ? List.of(row) : (DynamicObjectCollection) value;
                    for (DynamicObject r : rows) {
                        next.add(last ? r.values.get("fbasedataid") : r);
                    }
                } else if (value != null && !(value instanceof DynamicObject) && !last
                        && property instanceof BasedataProp) {
                    if (i == names.length - 2 && "id".equalsIgnoreCase(names[i + 1])) {
                        ids.add(value);
                        continue;
                    }
                    DynamicObject target = ((BasedataProp) property).getBaseEntityId() == null ? null
                            : stored(((BasedataProp) property).getBaseEntityId(), value);
                    next.add(target);
                } else {
                    next.add(value);
                }
            }
            current = next;
        }
        current.addAll(ids);
        return current;
    }
}
