// Stand-in of the host platform (kd.bos): not the platform itself, only what the project's files call.
package kd.bos.orm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Ids for new objects, and queries as data sets. */
public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public long genLongId(String entityName) {
        return DataStore.nextId();
    }

    public long genLongId(DynamicObjectType type) {
        return DataStore.nextId();
    }

    public long[] genLongIds(DynamicObjectType type, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = DataStore.nextId();
        }
        return ids;
    }

    public long[] genLongIds(String entityName, int count) {
        return genLongIds((DynamicObjectType) null, count);
    }

    /** The stored objects of the entity that every filter matches (fresh copies). */
    public DynamicObjectCollection getByFilter(String entityName, QFilter[] filters) {
        DynamicObject[] objs = BusinessDataServiceHelper.load(entityName, "", filters);
        return new DynamicObjectCollection(EntityMetadataCache.getDataEntityType(entityName), Arrays.asList(objs));
    }

    /** Stores new objects under the ids they carry. */
    public void insert(List<DynamicObject> objs) {
        SaveServiceHelper.save(objs.toArray(new DynamicObject[0]));
    }

    /** Stores changed objects over the stored ones of their ids. */
    public void update(List<DynamicObject> objs) {
        SaveServiceHelper.save(objs.toArray(new DynamicObject[0]));
    }

    /** The rows of a flat query as a data set whose columns are the selected fields. */
    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters) {
        return queryDataSet(algoKey, entityName, selectFields, filters, null);
    }

    /** The same, ordered by "field [desc], ...". */
    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        DynamicObjectCollection rows = QueryServiceHelper.query(entityName, selectFields, filters, orderBys);
        List<String> columns = new ArrayList<>();
        for (String field : selectFields.split(",")) {
            columns.add(field.trim());
        }
        List<Object[]> values = new ArrayList<>();
        for (DynamicObject row : rows) {
            values.add(columns.stream().map(row::get).toArray());
        }
        return new DataSet(columns, values);
    }

    /** The rest of a data set as flat objects keyed by its column names. */
    public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet dataSet) {
        DynamicObjectType rowType = new DynamicObjectType("dataset");
        DynamicObjectCollection result = new DynamicObjectCollection(rowType, (DynamicObject) null);
        for (Row row : dataSet) {
            DynamicObject flat = new DynamicObject(rowType);
            for (int i = 0; i < dataSet.getColumnNames().size(); i++) {
                flat.set(dataSet.getColumnNames().get(i), row.get(i));
            }
            result.add(flat);
        }
        return result;
    }
}
