// Stand-in of the host platform (kd.bos): not the platform itself, only what the project's files call.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** The type of a bill or base data entity, one per entity number. */
public class MainEntityType extends DynamicObjectType {

    public MainEntityType(String name) {
        super(name);
    }

    /** The fields of the header by name. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        getProperties().forEach(p -> fields.put(p.getName(), p));
        return fields;
    }

    /**
     * The key of the entity's main org field: the "mainorg" of the entity's metadata record
     * ("bos_entitymeta" numbered as the entity); null when the entity declares none.
     */
    public String getMainOrg() {
        DynamicObject meta = BusinessDataServiceHelper.loadSingle("bos_entitymeta", "mainorg", new QFilter[]{new QFilter("number", "=", getName())});
        return meta == null ? null : meta.getString("mainorg");
    }
}
