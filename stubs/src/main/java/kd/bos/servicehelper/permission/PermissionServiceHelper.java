// Stand-in of the host platform (kd.bos): not the platform itself, only what the project's files call.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgServiceHelper;

/**
 * Permissions, read from records in the store: a "bos_user" is a super user when "issuperuser" and
 * an admin when "isadmin"; each "perm_userperm" record grants its "user" the perm item "permitem"
 * (an id) on the entity "entitynum" in its "org", and in the org's subordinates when "includesub";
 * a "perm_role" record holds a role's "roleperm" rows.
 */
public class PermissionServiceHelper {

    public static boolean isSuperUser(long userId) {
        DynamicObject user = DataStore.find("bos_user", userId);
        return user != null && user.getBoolean("issuperuser");
    }

    public static boolean isAdminUser(long userId) {
        DynamicObject user = DataStore.find("bos_user", userId);
        return user != null && user.getBoolean("isadmin");
    }

    public static HasPermOrgResult getAllPermOrgs(long userId, String viewType, String appId, String entityNum, String permItemId) {
        if (isSuperUser(userId)) {
            return new HasPermOrgResult(true, new ArrayList<>());
        }
        QFilter filter = new QFilter("user", "=", userId);
        filter.and("entitynum", "=", entityNum);
        filter.and("permitem", "=", permItemId);
        Set<Long> orgs = new LinkedHashSet<>();
        for (DynamicObject grant : BusinessDataServiceHelper.load("perm_userperm", "org,includesub", new QFilter[]{filter})) {
            List<Long> org = new ArrayList<>();
            org.add((Long) DataStore.idKey(grant.get("org.id")));
            orgs.addAll(grant.getBoolean("includesub") ? OrgServiceHelper.getAllSubordinateOrgs(viewType, org, true) : org);
        }
        return new HasPermOrgResult(false, new ArrayList<>(orgs));
    }

    public static DynamicObject[] getRightPermDataByRoleId(String roleId) {
        return BusinessDataServiceHelper.load("perm_role", "roleperm", new QFilter[]{new QFilter("id", "=", roleId)});
    }
}
