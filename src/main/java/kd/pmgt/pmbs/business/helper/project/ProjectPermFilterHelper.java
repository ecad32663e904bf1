/*
 * Works out which organizations and projects the current user may see on a bill list page, and
 * reads two boolean app parameters. getOrgFilterIdList takes the organization filter chosen on the
 * list view, or falls back to every organization the user may view, and keeps the filter grid
 * column in step with that choice. getHasPermOrgMap wraps those ids in a map, and
 * getHasPermProjectList turns that map into the set of viewable project ids. The org and project
 * field keys come from entity metadata, and filter columns are found in the list's
 * "filtercontainerap" container.
 */
package kd.pmgt.pmbs.business.helper.project;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.ControlFilter;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.filter.FilterGridView;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.control.Control;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmbs.common.utils.ProjectPermissionHelper;

/**
 * Only static methods; the sole field is the logger, so no state is kept between calls.
 */
public class ProjectPermFilterHelper {
    private static final Log logger = LogFactory.getLog(ProjectPermFilterHelper.class);

    /**
     * 判断当前过滤条件项目字段是否为未选择状态
     *
     * @param listView
     * @return
     */
    public static boolean isFilterFieldSelectedNoLimit(IListView listView, String fieldKey) {
        // Returns true when the list has no filter for fieldKey, when the filter's value list is
        // empty, or when its first value is blank. Only the first value is checked, so a value
        // list of ["", "123"] still counts as unselected.
        ControlFilter fieldFilter = listView.getControlFilters().getFilters().get(fieldKey);
        return fieldFilter == null ||
                ((fieldFilter != null && fieldFilter.getValue().size() == 0) || StringUtils.isBlank(fieldFilter.getValue().get(0)));
    }

    /**
     * 获取当前登录人在当前页面已选择的组织过滤条件下的有权限操作项目列表
     *
     * @param listView
     * @return
     */
    public static Set<Long> getHasPermProjectList(IListView listView, Map<String, Set<Long>> permOrgMap, String orgKey, String projectKey) {
        String formId = listView.getBillFormId();
        QFilter orgFilter = null;

        //已选择组织过滤条件
        HashSet<Long> orgList = new HashSet<>(2000);
        // Merges every org-id set in the map, such as "permOrgList" and the special-org sets, into
        // one set. For example {a:{1,2}, b:{2,3}} becomes {1,2,3}.
        for (Map.Entry<String, Set<Long>> item : permOrgMap.entrySet()) {
            orgList.addAll(item.getValue());
        }
        orgFilter = new QFilter(orgKey, "in", orgList);
        List<QFilter> filterList = new ArrayList<>(10);
        filterList.add(orgFilter);
        // The form id, compared case-insensitively, picks one extra condition. Contract-family
        // forms restrict paydirection to "out" or "in", matching the out/in in the id, and budget
        // forms restrict sourcetype to OUT, IN or TOTAL. Any other form is filtered by
        // organization alone.
        if ("pmct_outcontract".equalsIgnoreCase(formId)) {
            filterList.add(new QFilter("paydirection", QCP.equals, "out"));//支出合同
        } else if ("pmct_incontract".equalsIgnoreCase(formId)) {
            filterList.add(new QFilter("paydirection", QCP.equals, "in"));//收入合同
        } else if ("pmct_outaddagreement".equalsIgnoreCase(formId)) {
            filterList.add(new QFilter("paydirection", QCP.equals, "out"));//支出补充协议
        } else if ("pmct_inaddagreement".equalsIgnoreCase(formId)) {
            filterList.add(new QFilter("paydirection", QCP.equals, "in"));//收入补充协议
        } else if ("pmct_outclaimbill".equalsIgnoreCase(formId)) {
            filterList.add(new QFilter("paydirection", QCP.equals, "out"));//支出索赔单
        } else if ("pmct_inclaimbill".equalsIgnoreCase(formId)) {
            filterList.add(new QFilter("paydirection", QCP.equals, "in"));//收入索赔单
        } else if ("pmct_outclarificbill".equalsIgnoreCase(formId)) {
            filterList.add(new QFilter("paydirection", QCP.equals, "out"));//支出澄清单
        } else if ("pmct_inclarificbill".equalsIgnoreCase(formId)) {
            filterList.add(new QFilter("paydirection", QCP.equals, "in"));//收入澄清单
        } else if ("pmct_outcontract_settle".equalsIgnoreCase(formId)) {
            filterList.add(new QFilter("paydirection", QCP.equals, "out"));//支出合同结算
        } else if ("pmct_incontract_settle".equalsIgnoreCase(formId)) {
            filterList.add(new QFilter("paydirection", QCP.equals, "in"));//收入合同结算
        } else if ("pmct_outcontractrevision".equalsIgnoreCase(formId)) {
            filterList.add(new QFilter("paydirection", QCP.equals, "out"));//支出合同变更
        } else if ("pmct_incontractrevision".equalsIgnoreCase(formId)) {
            filterList.add(new QFilter("paydirection", QCP.equals, "in"));//收入合同变更
        } else if ("pmct_outfinalsettle".equalsIgnoreCase(formId)) {
            filterList.add(new QFilter("paydirection", QCP.equals, "out"));//支出最终结算
        } else if ("pmct_infinalsettle".equalsIgnoreCase(formId)) {
            filterList.add(new QFilter("paydirection", QCP.equals, "in"));//收入最终结算
        } else if ("pmct_outperformrecords".equalsIgnoreCase(formId)) {
            filterList.add(new QFilter("paydirection", QCP.equals, "out"));//支出履约记录
        } else if ("pmct_inperformrecords".equalsIgnoreCase(formId)) {
            filterList.add(new QFilter("paydirection", QCP.equals, "in"));//收入履约记录
        } else if ("pmas_outbudget".equalsIgnoreCase(formId)) {
            filterList.add(new QFilter("sourcetype", QCP.equals, "OUT"));//支出预算
        } else if ("pmas_inbudget".equalsIgnoreCase(formId)) {
            filterList.add(new QFilter("sourcetype", QCP.equals, "IN"));//收入预算
        } else if ("pmas_totalbudget".equalsIgnoreCase(formId)) {
            filterList.add(new QFilter("sourcetype", QCP.equals, "TOTAL"));//总预算
        }
        logger.info("[项目云项目权限日志]：开始获取单据列表数据，条件入参{}，项目字段标识{}，实体标识{}", filterList, projectKey, formId);
        // Collects the project ids referenced by bills of this form that match the filters,
        // reading the project from the projectKey field.
        Set<Long> projectList = ProjectTeamPermissionHelper.loadProjectsByBizBill(filterList, projectKey, formId);
        logger.info("[项目云项目权限日志]：完成单据列表数据获取，项目数量{}", projectList.size());
        // Asks, per project, whether the current user holds "view" permission, passing the same
        // org map so the special-org sets are taken into account.
        Map<Long, Boolean> longBooleanMap = ProjectTeamPermissionHelper.
                judgeIsHasProOpPerm(projectList, formId, "view", Long.valueOf(RequestContext.get().getCurrUserId()), permOrgMap);
        // The loaded set is reused as the result: it is emptied and refilled only with projects
        // whose map value is true. Projects missing from the returned map are therefore dropped.
        projectList.clear();
        for (Map.Entry<Long, Boolean> entry : longBooleanMap.entrySet()) {
            if (entry.getValue()) {
                projectList.add(entry.getKey());
            }
        }
        return projectList;
    }

    /**
     * 获取当前登录人在当前页面已选择的组织过滤条件组织
     *
     * @param listView
     * @param orgKey
     * @param orgFilterKey
     * @return
     */
    public static Map<String, Set<Long>> getHasPermOrgMap(IListView listView, String orgKey, String orgFilterKey) {
        // Starts from the special-org map for the current user and stores the list's selected or
        // permitted orgs under "permOrgList". Any entry already held under that key is replaced,
        // and the mutated map is returned.
        Map<String, Set<Long>> otherSpecialOrgMap = ProjectTeamPermissionHelper.getOtherSpecialOrgMap(RequestContext.get().getCurrUserId());
        otherSpecialOrgMap.put("permOrgList", new HashSet<>(getOrgFilterIdList(listView, orgKey, orgFilterKey)));
        return otherSpecialOrgMap;
    }

    public static List<Long> getOrgFilterIdList(IListView listView, String orgKey, String orgFilterKey) {
        List<Long> orgIds = new ArrayList<>(2000);
        ControlFilters filters = listView.getControlFilters();
        if (filters != null) {
            Map<String, ControlFilter> commonFilters = filters.getFilters();
            Set<Map.Entry<String, ControlFilter>> entrySet = commonFilters.entrySet();
            // index counts entries skipped because their key does not contain orgFilterKey. If no
            // entry matches, index ends equal to the entry count and the fallback below runs. For
            // example, three filters with none containing "org.id" give index 3 == size 3, and an
            // empty filter map gives 0 == 0.
            int index = 0;
            for (Map.Entry<String, ControlFilter> entry : entrySet
            ) {
                // Matching is by substring, so "org.id" also matches longer keys that contain it.
                // The first match in the map's iteration order is used.
                if (!entry.getKey().contains(orgFilterKey)) {
                    index++;
                    continue;
                }//获取组织过滤条件
                List<Object> orgFilters = filters.getFilter(entry.getKey());
                // A selection counts only when values exist and the first is not an empty string.
                // Blank values are then dropped and the rest parsed as Long ids.
                if (orgFilters.size() > 0 && !orgFilters.get(0).equals("")) {
                    /**
                     * 点击搜索之后, 判断列表上的组织过滤条件 与 平台筛选器的 选择组织不一致, 则说明 使用平台筛选器做了二次过滤, 需要更改 组织过滤条件的值.
                     * 点击搜索之后, filters 列表是根据 组织过滤条件的 值 加载的, 平台筛选器的值实际为空;
                     */
                    orgIds = orgFilters.stream().filter(StringUtils::isNotBlank).map(o -> Long.valueOf(o.toString())).collect(Collectors.toList());
                    // Only first values are compared. If the grid column's first default differs,
                    // its defaults are replaced by every selected id as a string, e.g. defaults
                    // ["100"] with selection [200,300] become ["200","300"].
                    kd.bos.filter.CommonFilterColumn orgFilter = getOrgFilter(listView, orgKey);
                    if (orgFilter != null && orgFilter.getDefaultValues() != null && !orgFilter.getDefaultValues().isEmpty()
                            && !orgFilter.getDefaultValues().get(0).toString().equals(orgIds.get(0).toString())
                    ) {//同步平台筛选器中的选择组织的信息.
                        orgFilter.getDefaultValues().clear();
                        List<String> collect = orgIds.stream().map(Object::toString).collect(Collectors.toList());
                        orgFilter.getDefaultValues().addAll(collect);
                    }
                } else {//组织过滤条件未做选择，则清空默认值并取有权限的组织
                    // When nothing is selected, the grid column's defaults are cleared so it shows
                    // no stale organization. The ids become every org the user may "view" for this
                    // app and bill form.
                    kd.bos.filter.CommonFilterColumn orgFilter = getOrgFilter(listView, orgKey);
                    if (orgFilter != null) {
                        List<Object> defaultValues = orgFilter.getDefaultValues();
                        if (defaultValues != null) {
                            defaultValues.clear();
                        }
                    }
                    orgIds = ProjectPermissionHelper.getAllPermOrgs(String.valueOf(RequestContext.get().getCurrUserId()), listView.getFormShowParameter().getAppId(), listView.getBillFormId(), "view");
                }
                // Only the first matching filter entry is processed.
                break;
            }
            // No filter entry is an organization filter, so the same clear-and-fallback as the
            // unselected case applies.
            if (index == entrySet.size()) {
                kd.bos.filter.CommonFilterColumn orgFilter = getOrgFilter(listView, orgKey);
                if (orgFilter != null) {
                    List<Object> defaultValues = orgFilter.getDefaultValues();
                    if (defaultValues != null) {
                        defaultValues.clear();
                    }
                }
                orgIds = ProjectPermissionHelper.getAllPermOrgs(String.valueOf(RequestContext.get().getCurrUserId()), listView.getFormShowParameter().getAppId(), listView.getBillFormId(), "view");
            }
        } else {
            // Without control filters, the non-blank defaults of the org filter column are used as
            // the selection. Empty defaults, or no such column, fall back to all permitted orgs.
            kd.bos.filter.CommonFilterColumn orgFilterColumn = getOrgFilter(listView, orgKey);
            if (orgFilterColumn != null) {
                List<Object> orgList = orgFilterColumn.getDefaultValues();
                if (orgList.size() > 0) {
                    orgIds.addAll(orgList.stream().filter(StringUtils::isNotBlank).map(o -> Long.valueOf(o.toString())).collect(Collectors.toList()));
                } else {
                    orgIds = ProjectPermissionHelper.getAllPermOrgs(String.valueOf(RequestContext.get().getCurrUserId()), listView.getFormShowParameter().getAppId(), listView.getBillFormId(), "view");
                }
            } else {//获取当前登录人有组织权限的组织
                orgIds = ProjectPermissionHelper.getAllPermOrgs(String.valueOf(RequestContext.get().getCurrUserId()), listView.getFormShowParameter().getAppId(), listView.getBillFormId(), "view");
            }
        }

        // Removes duplicates; the returned list follows HashSet iteration order, not selection
        // order.
        Set<Long> orgIdList = new HashSet<Long>(orgIds);

        return new ArrayList<>(orgIdList);
    }

    /**
     * Appends ".id" to the org key, e.g. "org" becomes "org.id", the form that getOrgFilterIdList
     * searches for in control filter keys.
     */
    public static String getOrgFilterKey(String formId) {
        String orgKey = getOrgKey(formId);
        //组织字段id
        return orgKey.concat(".id");
    }

    /**
     * Resolves the entity through the form config and returns its main-org property. When that is
     * blank the key defaults to "org", except for "pmpt_promeettaskmonitor", which uses
     * "project.pmascreateorg".
     */
    public static String getOrgKey(String formId) {
        FormConfig formConfig = FormMetadataCache.getFormConfig(formId);
        String entityTypeId = formConfig.getEntityTypeId();
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityTypeId);
        String mainOrg = mainType.getMainOrg();
        if (StringUtils.isBlank(mainOrg)) {
            mainOrg = "org";
            if ("pmpt_promeettaskmonitor".equalsIgnoreCase(formId)) {
                mainOrg = "project.pmascreateorg";
            }
        }
        return mainOrg;
    }


    /**
     * Returns any grid column whose filter field name starts with orgField, so "org" also matches
     * names such as "org.number". It returns null when there is no grid view or no match. Every
     * grid item is cast to CommonFilterColumn, so the grid must hold only such columns.
     */
    public static kd.bos.filter.CommonFilterColumn getOrgFilter(IListView listView, String orgField) {
        FilterContainer filterContainer = (FilterContainer) listView.getControl("filtercontainerap");
        List<Control> filterControlList = filterContainer.getItems();

        Optional<Control> isFindGridView = filterControlList.stream().filter(control -> control instanceof FilterGridView).findAny();
        if (isFindGridView.isPresent()) {
            FilterGridView filterGridView = (FilterGridView) isFindGridView.get();
            List<Control> items = filterGridView.getItems();
            Optional<kd.bos.filter.CommonFilterColumn> result = items.stream().filter(item -> StringUtils.startsWith(
                    ((kd.bos.filter.CommonFilterColumn) item).getFilterField().getFieldName(), orgField)).map(item -> (kd.bos.filter.CommonFilterColumn) item).findAny();
            if (result.isPresent()) {
                return result.get();
            }
        }
        return null;
    }

    /**
     * Appends ".id" to the project key, e.g. "project" becomes "project.id".
     */
    public static String getProjectFilterKey(String formId) {
        String projectKey = getProjectKey(formId);
        //项目字段id
        return projectKey.concat(".id");
    }

    /**
     * Uses formId directly as the entity id, unlike getOrgKey, which goes through the form config.
     * Returns the name of the first property referencing "bd_project", or "project" when none
     * does.
     */
    public static String getProjectKey(String formId) {
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(formId);
        DataEntityPropertyCollection properties = dataEntityType.getProperties();
        String baseEntityId;
        String projectKey = "project";
        for (IDataEntityProperty property : properties
        ) {
            // Reset for each property so that an id read from an earlier property is never
            // compared again.
            baseEntityId = null;
            // Only multi-basedata properties and those whose type is DynamicObject can be basedata
            // references, so all others are skipped.
            if (!(property instanceof MulBasedataProp) && (property.getPropertyType() == null || !DynamicObject.class.equals(property.getPropertyType()))) {
                continue;
            }
            // A DynamicObject-typed property that is neither kind of basedata leaves baseEntityId
            // null, so it never matches.
            if (property instanceof BasedataProp) {
                baseEntityId = ((BasedataProp) property).getBaseEntityId();
            } else if (property instanceof MulBasedataProp) {
                baseEntityId = ((MulBasedataProp) property).getBaseEntityId();
            }

            if (StringUtils.equals(baseEntityId, "bd_project")) {
                projectKey = property.getName();
                break;
            }
        }

        return projectKey;
    }

    /**
     * Matches a column by the entity it references ("bd_project") rather than by field name, and
     * takes the first such column. It returns null when there is no grid view or no such column.
     */
    public static kd.bos.filter.CommonFilterColumn getProjectFilter(IListView listView) {
        FilterContainer filterContainer = (FilterContainer) listView.getControl("filtercontainerap");
        List<Control> filterControlList = filterContainer.getItems();

        kd.bos.filter.CommonFilterColumn projectCommonFilterColumn = null;
        FilterGridView filterGridView = (FilterGridView) filterControlList.stream().filter(control -> control instanceof FilterGridView).findFirst().orElse(null);
        if (filterGridView != null) {
            List<Control> items = filterGridView.getItems();
            projectCommonFilterColumn = items.stream().
                    filter(item -> StringUtils.equals((((kd.bos.filter.CommonFilterColumn) item).getFilterField().getRefEntityId()), "bd_project"))
                    .map(item -> (kd.bos.filter.CommonFilterColumn) item).collect(Collectors.toList()).stream()
                    .findFirst().orElse(null);
        }
        return projectCommonFilterColumn;
    }

    /**
     * 获取项目云系统参数-是否启用项目团队人员权限模式
     *
     * @return
     */
    public static boolean getTeamPermSysParam() {
        //默认启用
        boolean isProTeamCtrl = true;
        // Reads the "isteamperm" row of the app's custom parameters through the cached loader.
        QFilter qFilter = new QFilter("appid", QCP.equals, "03PF22H/7KKW");// 项目云appid
        qFilter.and("key", QCP.equals, "isteamperm");
        Map<Object, DynamicObject> customParamAppMap = BusinessDataServiceHelper.loadFromCache("bos_customparam_app", "id,value", new QFilter[]{qFilter});
        // The default of true stays unless a row holds "true" or "false" in any letter case; other
        // values are ignored. With several rows, the last one in the map's iteration order
        // decides.
        if (!customParamAppMap.isEmpty()) {
            Set<Map.Entry<Object, DynamicObject>> customParamApps = customParamAppMap.entrySet();
            for (Map.Entry<Object, DynamicObject> customParamApp : customParamApps) {
                DynamicObject dyObj = customParamApp.getValue();
                Object value = dyObj.get("value");
                if (value != null
                        && (value.toString().equalsIgnoreCase("true") || value.toString().equalsIgnoreCase("false"))) {
                    isProTeamCtrl = Boolean.parseBoolean(value.toString());
                }
            }
        }
        return isProTeamCtrl;
    }

    /**
     * 获取项目云系统参数-立项审批进行中单据是否开启异步审批提交
     *
     * @return
     */
    public static boolean getProApprovalAsyncAuditSysParam() {
        //默认不启用
        boolean isProAppAsyncAudit = false;
        // Same lookup for the "isproasyncaudit" key, with false as the default. Only a
        // case-insensitive "true" or "false" value changes the result.
        QFilter qFilter = new QFilter("appid", QCP.equals, "03PF22H/7KKW");// 项目云appid
        qFilter.and("key", QCP.equals, "isproasyncaudit");
        Map<Object, DynamicObject> customParamAppMap = BusinessDataServiceHelper.loadFromCache("bos_customparam_app", "id,value", new QFilter[]{qFilter});
        if (!customParamAppMap.isEmpty()) {
            Set<Map.Entry<Object, DynamicObject>> customParamApps = customParamAppMap.entrySet();
            for (Map.Entry<Object, DynamicObject> customParamApp : customParamApps) {
                DynamicObject dyObj = customParamApp.getValue();
                Object value = dyObj.get("value");
                if (value != null
                        && (value.toString().equalsIgnoreCase("true") || value.toString().equalsIgnoreCase("false"))) {
                    isProAppAsyncAudit = Boolean.parseBoolean(value.toString());
                }
            }
        }
        return isProAppAsyncAudit;
    }
}
