// Stand-in of the host platform (kd.bos): not the platform itself, only what the project's files call.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntryType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;

/**
 * A data entity: a type plus a value map. Property names are case-insensitive; a dotted name walks
 * references. A reference holds a dynamic object or a raw id; a raw id is resolved through the
 * store by the reference's base entity when it is read.
 */
public class DynamicObject extends DataEntityBase {

    private final DynamicObjectType type;
    final Map<String, Object> values = new HashMap<>();
    /** A loaded entry row none of whose values was set since: a save keeps the stored row. */
    boolean untouched;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    @Override
    public Object getPkValue() {
        Object id = values.get("id");
        return id == null ? 0L : id;
    }

    /** Whether the object's type has the property. */
    public boolean containsProperty(String name) {
        return type.getProperty(name) != null;
    }

    public void set(String name, Object value) {
        untouched = false;
        type.registerProperty(name, value);
        values.put(key(name), value);
    }

    public Object get(String name) {
        if (name.indexOf('.') > 0 && type.getProperty(name) == null) {
            return walk(name);
        }
        IDataEntityProperty property = type.askProperty(name, Object.class);
        if (property instanceof EntryProp) {
            return getDynamicObjectCollection(name);
        }
        Object value = values.get(key(name));
        if (property instanceof BasedataProp && value != null && !(value instanceof DynamicObject)) {
            return resolve(name, (BasedataProp) property, value);
        }
        return value;
    }

    private Object walk(String path) {
        int dot = path.indexOf('.');
        String head = path.substring(0, dot);
        String rest = path.substring(dot + 1);
        Object raw = values.get(key(head));
        if (raw != null && !(raw instanceof DynamicObject) && !(raw instanceof Collection) && "id".equalsIgnoreCase(rest)) {
            return raw;
        }
        Object value = get(head);
        return value instanceof DynamicObject ? ((DynamicObject) value).get(rest) : null;
    }

    private DynamicObject resolve(String name, BasedataProp property, Object rawId) {
        if (property.getBaseEntityId() == null) {
            return null;
        }
        DynamicObject target = DataStore.find(property.getBaseEntityId(), rawId);
        if (target != null) {
            values.put(key(name), target);
        }
        return target;
    }

    public DynamicObject getDynamicObject(String name) {
        type.askProperty(name, DynamicObject.class);
        Object value = get(name);
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        IDataEntityProperty property = type.askProperty(name, Collection.class);
        Object value = values.get(key(name));
        if (value instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) value;
        }
        DynamicObjectType itemType = property instanceof EntryProp
                ? ((EntryProp) property).getDynamicCollectionItemPropertyType() : new EntryType(name);
        DynamicObjectCollection rows = new DynamicObjectCollection(itemType, this);
        if (value instanceof Collection) {
            for (Object row : (Collection<?>) value) {
                rows.add((DynamicObject) row);
            }
        }
        values.put(key(name), rows);
        return rows;
    }

    public String getString(String name) {
        Object value = typed(name, String.class);
        return value == null ? null : value instanceof LocaleString ? ((LocaleString) value).getLocaleValue() : value.toString();
    }

    public LocaleString getLocaleString(String name) {
        Object value = typed(name, LocaleString.class);
        return value instanceof LocaleString ? (LocaleString) value : new LocaleString(value == null ? null : value.toString());
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = typed(name, BigDecimal.class);
        if (value == null || value instanceof BigDecimal) {
            return value == null ? BigDecimal.ZERO : (BigDecimal) value;
        }
        return new BigDecimal(value.toString());
    }

    public long getLong(String name) {
        Object value = typed(name, Long.class);
        if (value == null) {
            return 0L;
        }
        return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString());
    }

    public int getInt(String name) {
        Object value = typed(name, Integer.class);
        if (value == null) {
            return 0;
        }
        return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString());
    }

    public boolean getBoolean(String name) {
        Object value = typed(name, Boolean.class);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }

    public Date getDate(String name) {
        return (Date) typed(name, Date.class);
    }

    private Object typed(String name, Class<?> kind) {
        if (name.indexOf('.') < 0) {
            type.askProperty(name, kind);
        }
        return get(name);
    }

    static String key(String name) {
        return name.toLowerCase(Locale.ROOT);
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
