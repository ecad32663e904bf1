// Stand-in of the host platform (kd.bos): not the platform itself, only what the project's files call.
package kd.bos.servicehelper.user;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * Users' departments, read from "bos_user" records: each row of the entry "entryentity" names a
 * department "dpt" (a bos_org), whether the user is in charge of it ("isincharge") and whether it
 * is a part-time post ("ispartjob").
 */
public class UserServiceHelper {

    /** The user's departments; only those the user is in charge of when isIncharge. */
    public static List<Long> getUserDepartment(long userId, boolean isIncharge) {
        List<Long> departments = new ArrayList<>();
        DynamicObject user = DataStore.find("bos_user", userId);
        if (user != null) {
            for (DynamicObject row : user.getDynamicObjectCollection("entryentity")) {
                if (row.getDynamicObject("dpt") != null && (!isIncharge || row.getBoolean("isincharge"))) {
                    departments.add((Long) DataStore.idKey(row.getDynamicObject("dpt").getPkValue()));
                }
            }
        }
        return departments;
    }

    /** For each user, a map from the user to the department of the first post that is not part-time. */
    public static List<Map<Long, Long>> getUserMainOrgId(List<Long> userIds) {
        List<Map<Long, Long>> result = new ArrayList<>();
        for (Long userId : userIds) {
            DynamicObject user = DataStore.find("bos_user", userId);
            Map<Long, Long> main = new HashMap<>();
            if (user != null) {
                for (DynamicObject row : user.getDynamicObjectCollection("entryentity")) {
                    if (!row.getBoolean("ispartjob") && row.getDynamicObject("dpt") != null) {
                        main.put(userId, (Long) DataStore.idKey(row.getDynamicObject("dpt").getPkValue()));
                        break;
                    }
                }
            }
            result.add(main);
        }
        return result;
    }
}
