// Stand-in of the host platform (kd.bos): not the platform itself, only what the project's files call.
// Not a host class name: the stand-in's data model over one data entity.
package kd.bos.entity.datamodel;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;

/**
 * A data model over one data entity. A field belongs to the entry whose row type has it, else to
 * the header; a field read or set without a row index uses the entry's current row (the row
 * last selected in its grid, 0 at first). A field no type has yet, set with a row index, goes to
 * the entry that last got a new row.
 */
public class DataModel implements IDataModel {

    private final DynamicObject dataEntity;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private String lastNewRowEntry;

    public DataModel(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    /** The entry the field belongs to, or null for a header field. */
    private String entryOf(String key) {
        for (IDataEntityProperty property : dataEntity.getDataEntityType().getProperties()) {
            if (property instanceof EntryProp
                    && ((EntryProp) property).getDynamicCollectionItemPropertyType().getProperty(key) != null) {
                return property.getName();
            }
        }
        return null;
    }

    private DynamicObject row(String key, Integer rowIndex) {
        String entry = entryOf(key);
        if (entry == null && rowIndex != null && dataEntity.getDataEntityType().getProperty(key) == null) {
            entry = lastNewRowEntry;
        }
        if (entry == null) {
            return dataEntity;
        }
        DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection(entry);
        int index = rowIndex != null ? rowIndex : currentRows.getOrDefault(entry.toLowerCase(Locale.ROOT), 0);
        return index < rows.size() ? rows.get(index) : null;
    }

    @Override
    public Object getValue(String key) {
        DynamicObject row = row(key, null);
        return row == null ? null : row.get(key);
    }

    @Override
    public Object getValue(String key, int rowIndex) {
        DynamicObject row = row(key, rowIndex);
        return row == null ? null : row.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        row(key, null).set(key, value);
    }

    @Override
    public void setValue(String key, Object value, int rowIndex) {
        row(key, rowIndex).set(key, value);
    }

    /** Makes the row the entry's current row (a grid does this when a row is selected). */
    public void setEntryCurrentRowIndex(String entryKey, int rowIndex) {
        currentRows.put(entryKey.toLowerCase(Locale.ROOT), rowIndex);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return dataEntity.getDynamicObjectCollection(entryKey);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        rows.addNew();
        lastNewRowEntry = entryKey;
        return rows.size() - 1;
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
    }

    /** Makes the rows the data of the entry they are rows of (the entry their row type is named after). */
    @Override
    public void updateEntryCache(DynamicObjectCollection rows) {
        String entryKey = rows.getDynamicObjectType().getName();
        DynamicObjectCollection current = getEntryEntity(entryKey);
        if (current != rows) {
            current.clear();
            current.addAll(rows);
        }
    }

    /** The stand-in raises no change events, so there is nothing to hold back between these two. */
    @Override
    public void beginInit() {
    }

    @Override
    public void endInit() {
    }
}
