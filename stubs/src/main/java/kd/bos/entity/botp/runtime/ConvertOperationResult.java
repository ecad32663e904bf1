// Stand-in of the host platform (kd.bos): not the platform itself, only what the project's files call.
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * The outcome of a push: the target bills it built (not saved) and a report per failed source
 * bill. It succeeds when no source bill failed.
 */
public class ConvertOperationResult {

    private final List<DynamicObject> targets = new ArrayList<>();
    private final List<SourceBillReport> billReports = new ArrayList<>();

    public boolean isSuccess() {
        return billReports.isEmpty();
    }

    public String getMessage() {
        return isSuccess() ? null : billReports.size() + "张源单下推失败。";
    }

    public List<SourceBillReport> getBillReports() {
        return billReports;
    }

    public List<DynamicObject> getTargets() {
        return targets;
    }

    /** The target bills, after the reader has loaded their references. */
    public List<DynamicObject> loadTargetDataObjects(BiConsumer<Object[], DynamicObjectType> reader, DynamicObjectType type) {
        reader.accept(targets.toArray(), type);
        return new ArrayList<>(targets);
    }
}
