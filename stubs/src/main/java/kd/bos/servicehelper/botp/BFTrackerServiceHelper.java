// Stand-in of the host platform (kd.bos): not the platform itself, only what the project's files call.
package kd.bos.servicehelper.botp;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Links between bills made by pushing, read from the "botp_link" records a push writes. */
public class BFTrackerServiceHelper {

    /** The source bills of the target bills, as source entity number to source bill ids. */
    public static Map<String, HashSet<Long>> findSourceBills(String entityNumber, Long[] billIds) {
        QFilter filter = new QFilter("targetentity", "=", entityNumber).and("targetid", "in", Arrays.asList(billIds));
        Map<String, HashSet<Long>> sources = new HashMap<>();
        for (DynamicObject link : BusinessDataServiceHelper.load("botp_link", "sourceentity,sourceid", new QFilter[]{filter})) {
            sources.computeIfAbsent(link.getString("sourceentity"), k -> new HashSet<>()).add(link.getLong("sourceid"));
        }
        return sources;
    }
}
