// Stand-in of the host platform (kd.bos): not the platform itself, only what the project's files call.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.EntryType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;

/**
 * The type of a dynamic object. Types grow as they are used: a property is added the first time it
 * is set or asked for, and its kind follows the value (a reference, an entry or a simple value).
 */
public class DynamicObjectType {

    private final String name;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    private LocaleString displayName;

    public DynamicObjectType(String name) {
        this.name = name;
        this.displayName = new LocaleString(name);
    }

    public String getName() {
        return name;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    public String getAlias() {
        return "t_" + name;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public DynamicProperty getProperty(String name) {
        return (DynamicProperty) properties.get(name);
    }

    /**
     * The property for a value about to be set, added or widened as the value asks: a dynamic
     * object makes a reference, a collection an entry, anything else a simple property.
     */
    public IDataEntityProperty registerProperty(String propName, Object value) {
        IDataEntityProperty property = properties.get(propName);
        if (property instanceof EntryProp || property instanceof BasedataProp) {
            if (property instanceof BasedataProp && ((BasedataProp) property).getBaseEntityId() == null
                    && value instanceof DynamicObject) {
                ((BasedataProp) property).setBaseEntityId(((DynamicObject) value).getDataEntityType().getName());
            }
            return property;
        }
        IDataEntityProperty wanted = null;
        if (value instanceof DynamicObject) {
            wanted = new BasedataProp(propName, ((DynamicObject) value).getDataEntityType().getName());
        } else if (value instanceof Collection) {
            wanted = new EntryProp(propName, new EntryType(propName));
        } else if (property == null) {
            wanted = new DynamicProperty(propName, value == null ? Object.class : value.getClass());
        } else if (value != null && ((DynamicProperty) property).getPropertyType() == Object.class) {
            ((DynamicProperty) property).setPropertyType(value.getClass());
        }
        if (wanted != null) {
            replace(property, wanted);
            return wanted;
        }
        return property;
    }

    /** Adds a property of another type that shares this type's data, unless one of its name exists. */
    public void addProperty(IDataEntityProperty property) {
        if (property != null && properties.get(property.getName()) == null) {
            properties.add(property);
        }
    }

    /** The property a typed getter asks for, added with that getter's kind when it is missing. */
    public IDataEntityProperty askProperty(String propName, Class<?> kind) {
        IDataEntityProperty property = properties.get(propName);
        if (property == null || property.getPropertyType() == Object.class && kind != Object.class) {
            IDataEntityProperty wanted;
            if (kind == DynamicObject.class) {
                wanted = new BasedataProp(propName, null);
            } else if (kind == Collection.class) {
                wanted = new EntryProp(propName, new EntryType(propName));
            } else {
                wanted = new DynamicProperty(propName, kind);
            }
            replace(property, wanted);
            return wanted;
        }
        return property;
    }

    private void replace(IDataEntityProperty old, IDataEntityProperty wanted) {
        if (old == null) {
            properties.add(wanted);
        } else {
            properties.set(properties.indexOf(old), wanted);
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
