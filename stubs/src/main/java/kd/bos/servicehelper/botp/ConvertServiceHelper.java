// Stand-in of the host platform (kd.bos): not the platform itself, only what the project's files call.
package kd.bos.servicehelper.botp;

import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Pushes source bills to a target entity: each stored source bill gives a new target bill (with
 * a new id, not saved) holding the source's values under the same names, entry rows included,
 * except id and billstatus. Each push is recorded as a "botp_link" record (sourceentity,
 * sourceid, targetentity, targetid). A selected bill that is not stored fails with a report.
 */
public class ConvertServiceHelper {

    public static ConvertOperationResult push(PushArgs pushArgs) {
        ConvertOperationResult result = new ConvertOperationResult();
        for (ListSelectedRow row : pushArgs.getSelectedRows()) {
            DynamicObject source = DataStore.find(pushArgs.getSourceEntityNumber(), row.getPrimaryKeyValue());
            if (source == null) {
                result.getBillReports().add(new SourceBillReport(row.getPrimaryKeyValue(),
                        "源单不存在：" + pushArgs.getSourceEntityNumber() + " " + row.getPrimaryKeyValue()));
                continue;
            }
            DynamicObject target = BusinessDataServiceHelper.newDynamicObject(pushArgs.getTargetEntityNumber());
            copy(source, target);
            target.set("id", DataStore.nextId());
            result.getTargets().add(target);
            DynamicObject link = BusinessDataServiceHelper.newDynamicObject("botp_link");
            link.set("sourceentity", pushArgs.getSourceEntityNumber());
            link.set("sourceid", source.getPkValue());
            link.set("targetentity", pushArgs.getTargetEntityNumber());
            link.set("targetid", target.getPkValue());
            SaveServiceHelper.save(new DynamicObject[]{link});
        }
        return result;
    }

    private static void copy(DynamicObject from, DynamicObject to) {
        for (IDataEntityProperty property : from.getDataEntityType().getProperties()) {
            String name = property.getName();
            Object value = from.get(name);
            if (value == null || "id".equalsIgnoreCase(name) || "billstatus".equalsIgnoreCase(name)) {
                continue;
            }
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    copy(row, to.getDynamicObjectCollection(name).addNew());
                }
            } else {
                to.set(name, value);
            }
        }
    }
}
