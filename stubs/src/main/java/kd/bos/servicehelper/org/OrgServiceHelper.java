// Stand-in of the host platform (kd.bos): not the platform itself, only what the project's files call.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The org structure, read from "bos_org" records whose "parent" references their parent org. The
 * stand-in keeps one structure, so every view type reads the same tree.
 */
public class OrgServiceHelper {

    /** The orgs below the given ones, at any depth, with the given ones first when includeSelf. */
    public static List<Long> getAllSubordinateOrgs(String viewType, List<Long> orgIds, boolean includeSelf) {
        Set<Long> result = new LinkedHashSet<>();
        if (includeSelf) {
            result.addAll(orgIds);
        }
        List<Long> level = new ArrayList<>(orgIds);
        while (!level.isEmpty()) {
            List<Long> next = new ArrayList<>();
            for (DynamicObject org : BusinessDataServiceHelper.load("bos_org", "id,parent", null)) {
                Object parent = org.get("parent.id");
                Long orgId = (Long) DataStore.idKey(org.getPkValue());
                if (parent != null && level.contains((Long) DataStore.idKey(parent)) && result.add(orgId)) {
                    next.add(orgId);
                }
            }
            level = next;
        }
        return new ArrayList<>(result);
    }
}
