package kd.pmgt.pmbs.common.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.filter.FilterGridView;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.pmgt.pmbs.common.enums.StatusEnum;

/**
 * 项目权限帮助类: the orgs a user holds a permission in, and the projects of those orgs.
 */
public class ProjectPermissionHelper {

    /**
     * The orgs (admin view "15") in which the user holds the perm item numbered permItem on the
     * entity; a perm item that has no record is taken as the id itself.
     */
    public static List<Long> getAllPermOrgs(String userId, String appId, String entityNum, String permItem) {
        DynamicObject permItemObj = BusinessDataServiceHelper.loadSingle("perm_permitem", "id,number",
                new QFilter[]{new QFilter("number", "=", permItem)});
        String permItemId = permItemObj == null ? permItem : permItemObj.getString("id");
        return getAllPermOrgsByPermItem("15", userId, appId, entityNum, permItemId);
    }

    /**
     * The orgs in which the user holds the perm item; permission on all orgs gives the root org and
     * all of its subordinates.
     */
    public static List<Long> getAllPermOrgsByPermItem(String viewType, String userId, String appId, String entityNum, String permItemId) {
        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(Long.parseLong(userId), viewType, appId, entityNum, permItemId);
        if (result.hasAllOrgPerm()) {
            List<Long> orgList = new ArrayList<>(10);
            orgList.add(OrgUnitServiceHelper.getRootOrgId());
            return OrgUnitServiceHelper.getAllSubordinateOrgs(viewType, orgList, true);
        }
        return result.getHasPermOrgs();
    }

    /**
     * The audited projects (bd_project) created under the orgs, only the enabled ones when
     * onlyEnable, whose project status is none of excludedStatusIds; null when there is no org to
     * look in (its callers check for null).
     */
    public static DynamicObject[] getPermProjectByStatus(List<Long> orgIds, boolean onlyEnable, String entityId, String permItem, String[] excludedStatusIds) {
        if (orgIds == null || orgIds.isEmpty()) {
            return null;
        }
        QFilter filter = new QFilter("pmascreateorg", "in", orgIds);
        filter.and("status", "=", StatusEnum.CHECKED.getValue());
        if (onlyEnable) {
            filter.and("enable", "=", true);
        }
        filter.and("prostatus", "not in", excludedStatusIds);
        return BusinessDataServiceHelper.load("bd_project", "id,name,number", new QFilter[]{filter});
    }

    /**
     * The perm item that the form's operation requires (the "permitem" of the form's operation
     * record "bos_formoperate": formid, operationkey): its "permNumber" and "permName"; an empty map
     * when the operation requires none.
     */
    public static Map<String, Object> getPermObj(String formId, String opKey) {
        Map<String, Object> permObj = new HashMap<>(2);
        QFilter filter = new QFilter("formid", "=", formId);
        filter.and("operationkey", "=", opKey);
        DynamicObject operate = BusinessDataServiceHelper.loadSingle("bos_formoperate", "permitem", new QFilter[]{filter});
        if (operate != null && operate.getDynamicObject("permitem") != null) {
            permObj.put("permNumber", operate.getDynamicObject("permitem").getString("number"));
            permObj.put("permName", operate.getDynamicObject("permitem").getString("name"));
        }
        return permObj;
    }

    /**
     * The project filter columns of the form's filter panel: the common filter columns whose
     * reference entity is bd_project.
     */
    public static List<CommonFilterColumn> getProjectFilter(AbstractFormPlugin formPlugin) {
        List<CommonFilterColumn> projectItems = new ArrayList<>(2);
        FilterContainer filterContainer = formPlugin.getView().getControl("filtercontainerap");
        if (filterContainer == null) {
            return projectItems;
        }
        for (Control control : filterContainer.getItems()) {
            if (control instanceof FilterGridView) {
                for (Control item : ((FilterGridView) control).getItems()) {
                    if (item instanceof CommonFilterColumn && "bd_project".equals(((CommonFilterColumn) item).getFilterField().getRefEntityId())) {
                        projectItems.add((CommonFilterColumn) item);
                    }
                }
            }
        }
        return projectItems;
    }
}
