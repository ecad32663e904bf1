// Stand-in of the host platform (kd.bos): not the platform itself, only what the project's files call.
package kd.bos.servicehelper.org;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Org units from "bos_org" records: the root is the org without a "parent"; a company is an org
 * whose "iscompany" is true.
 */
public class OrgUnitServiceHelper {

    public static long getRootOrgId() {
        for (DynamicObject org : BusinessDataServiceHelper.load("bos_org", "id,parent", null)) {
            if (org.get("parent.id") == null) {
                return (Long) DataStore.idKey(org.getPkValue());
            }
        }
        return 0L;
    }

    public static List<Long> getAllSubordinateOrgs(Long viewType, List<Long> orgIds, boolean includeSelf) {
        return OrgServiceHelper.getAllSubordinateOrgs(String.valueOf(viewType), orgIds, includeSelf);
    }

    public static List<Long> getAllSubordinateOrgs(String viewType, List<Long> orgIds, boolean includeSelf) {
        return OrgServiceHelper.getAllSubordinateOrgs(viewType, orgIds, includeSelf);
    }

    /** The org itself or its nearest parent that is a company, as id, number and name; else empty. */
    public static Map<String, Object> getCompanyByOrg(long orgId, boolean includeAdmin, boolean onlyCompany) {
        Map<String, Object> company = new HashMap<>();
        DynamicObject org = DataStore.find("bos_org", orgId);
        while (org != null && !org.getBoolean("iscompany")) {
            org = org.getDynamicObject("parent");
        }
        if (org != null) {
            company.put("id", org.getPkValue());
            company.put("number", org.getString("number"));
            company.put("name", org.getString("name"));
        }
        return company;
    }
}
