package kd.pmgt.pmbs.common.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 组织树: walks the org structure kept on the orgs (bos_org) by their "parent".
 */
public class OrgTreeUtils {

    private OrgTreeUtils() {
    }

    /**
     * The parents of the org in the org view, nearest first up to the root: its parent, that
     * org's parent, and so on. An org without a parent, or not found, gives an empty list. The
     * structure read is the "parent" of the bos_org records, which holds one structure for every
     * view type.
     */
    public static List<Long> getParentByOrgId(long orgId, String viewType) {
        Map<Long, Long> parentMap = new HashMap<>(16);
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id,parent", null)) {
            parentMap.put(org.getLong("id"), org.getLong("parent"));
        }
        List<Long> parentList = new ArrayList<>();
        Long parentId = parentMap.get(orgId);
        // A parent already met ends the walk, so a cycle in the data cannot loop.
        while (parentId != null && parentId != 0L && parentId != orgId && !parentList.contains(parentId)) {
            parentList.add(parentId);
            parentId = parentMap.get(parentId);
        }
        return parentList;
    }
}
