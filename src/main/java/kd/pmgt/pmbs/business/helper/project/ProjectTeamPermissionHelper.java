/*
 * Works out which project ids a user may reach, and whether the user may run a given bill
 * operation on given projects. It merges several sources: super or admin rights, departments the
 * user is in charge of, project-management exception settings (pmbs_propermission), current team
 * membership (pmas_nowteam) and org permission. Approved project approval bills
 * (pmas_pro_approval) tie projects to orgs through five org fields, and they widen the matches
 * that bd_project finds by its pmascreateorg field. Most loaders add into a Set<Long> that the
 * caller passes in, so one set collects the union of sources. judgeIsHasProOpPerm needs a
 * permOrgMap keyed "chargeOrgList", "permOrgList" and "projectPersonSettingOrgList";
 * getOtherSpecialOrgMap fills the first and last of these.
 */
package kd.pmgt.pmbs.business.helper.project;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.param.ParameterReader;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.pmgt.pmbs.common.enums.EnableEnum;
import kd.pmgt.pmbs.common.enums.ProjectStatusEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.utils.BuildCommonFilterList;
import kd.pmgt.pmbs.common.utils.ProjectPermissionHelper;

import org.apache.commons.collections4.ListUtils;

/**
 * 项目团队权限过滤帮助类
 */
public class ProjectTeamPermissionHelper {
    private static final Log logger = LogFactory.getLog(ProjectTeamPermissionHelper.class);

    /**
     * 获取有权限的项目
     *
     * @param proQFilter             项目过滤条件
     * @param ctrlParam              是否按项目团队控制
     * @param isLoadNoPermOrgTeamPro 是否加载无权限组织的项目团队项目
     * @param userId                 用户id
     * @param orgIds                 有权限组织
     * @param appId                  应用标识
     * @param entityNum              业务单据标识
     * @return Set
     */
    public static Set<Long> loadHasPermProjects(QFilter proQFilter, boolean ctrlParam, boolean isLoadNoPermOrgTeamPro, Long userId, List<Long> orgIds, String appId, String entityNum) {
        // The start time is in milliseconds and is logged as the elapsed time only on the
        // non-admin path. A super or admin user returns early, without that log line.
        long startTime = new Date().getTime();
        Set<Long> bdProjects = new HashSet<>();
        // Either flag is enough to take the admin path, and that path ignores ctrlParam,
        // department charge, exception settings and team membership.
        boolean isSuper = PermissionServiceHelper.isSuperUser(userId);
        boolean isAdmin = PermissionServiceHelper.isAdminUser(userId);
        // 是超级管理员或管理员
        if (isSuper || isAdmin) {
            ProjectTeamPermissionHelper.loadProjectBySuper(bdProjects, proQFilter, orgIds);
            logger.info("全功能用户的项目数: {}", bdProjects.size());
            return bdProjects;
        }
        // 加载部门负责人可管理的项目
        ProjectTeamPermissionHelper.loadProjectByDeptManager(bdProjects, proQFilter, userId);
        logger.info("部门负责人项目数: {}", bdProjects.size());
        // 加载例外人员设置人员可管理的项目
        Set<Long> projectByExceptions = ProjectTeamPermissionHelper.loadProjectByExUser(userId, proQFilter);
        if (projectByExceptions.size() > 0) {
            bdProjects.addAll(projectByExceptions);
        }
        logger.info("项目例外人员设置 + 部门负责人的项目数: {}", bdProjects.size());
        // ctrlParam picks either team membership or org permission as the last source. Both add to
        // the department-manager and exception projects already collected. Team projects outside
        // orgIds come only when isLoadNoPermOrgTeamPro asks for them.
        if (ctrlParam && isLoadNoPermOrgTeamPro) {
            // Adds every project whose current team lists the user as a member, with no status or
            // org condition.
            ProjectTeamPermissionHelper.loadProjectByTeam(bdProjects, userId, orgIds, appId, entityNum);
        } else if (ctrlParam) {
            // Keeps only team projects that are checked and enabled and were created in orgIds, or
            // that are linked to orgIds by an approved approval bill.
            ProjectTeamPermissionHelper.loadProjectTeamProsByOrg(bdProjects, userId, orgIds);
        } else {
            // With a null orgIds list, the org list is looked up from the user's permission item
            // first. A non-null empty list adds nothing.
            ProjectTeamPermissionHelper.loadProjectByOrg(bdProjects, userId, orgIds, appId, entityNum);
        }
        // End of the timing window. The difference logged next is in milliseconds.
        long EndTime = new Date().getTime();
        logger.info("查询项目所需时间：{}", EndTime - startTime);
        logger.info("项目团队 + 部门负责人 + 项目例外人员设置项目数: {}", bdProjects.size());
        return bdProjects;
    }

    /**
     * 获取全功能用户及管理员的项目
     *
     * @param bdProjects 返回的有权限的项目
     * @param qFilter    项目过滤
     * @param orgIds     有权限行政组织
     */
    public static void loadProjectBySuper(Set<Long> bdProjects, QFilter qFilter, List<Long> orgIds) {
        // A null or empty org list skips the org condition, so the caller's filter alone picks the
        // projects.
        if (orgIds != null && orgIds.size() > 0) {
            // Expands the given orgs to their subordinate orgs under view type "15" before
            // matching.
            List<Long> allSubordinateOrgList = OrgServiceHelper.getAllSubordinateOrgs("15", orgIds, true);
            // Approved approval-bill projects are added without the caller's filter, so they are
            // not limited by the status or enable conditions that filter may hold.
            Set<Long> approvalPros = loadProjectsByApproval(allSubordinateOrgList);
            if (approvalPros.size() > 0) {
                bdProjects.addAll(approvalPros);
            }
            // The return value is discarded: the org condition is anded into the caller's filter
            // object itself, which the query below then uses.
            qFilter.and("pmascreateorg", "in", allSubordinateOrgList);
        }
        // Runs even when no org narrowing was applied, so with an empty orgIds every project
        // matching qFilter is returned.
        bdProjects.addAll(batchQueryProject(qFilter));
    }

    /**
     * 加载项目，通过行政组织
     *
     * @param bdProjects 返回的有权限的项目
     * @param userId     用户号
     * @param orgIds     有权限行政组织
     * @param appId      应用号
     * @param entityNum  单据标识
     */
    public static void loadProjectByOrg(Set<Long> bdProjects, Long userId, List<Long> orgIds, String appId, String entityNum) {
        // Only null triggers the lookup. The user id is passed as a string, with the app, entity
        // and fixed permission item id.
        if (orgIds == null) {
            orgIds = new ArrayList<>();
            List<Long> allPermOrgList = ProjectPermissionHelper.getAllPermOrgsByPermItem("15", String.valueOf(userId), appId, entityNum, "47150e89000000ac");
            orgIds.addAll(allPermOrgList);
        }
        // With no permitted orgs nothing is added: no approval query and no project query runs.
        if (orgIds.size() > 0) {
            Set<Long> approvalPros = loadProjectsByApproval(orgIds);
            if (approvalPros.size() > 0) {
                bdProjects.addAll(approvalPros);
            }
            // Only the creating org is matched here. No status or enable condition is applied,
            // unlike in loadProjectTeamProsByOrg.
            QFilter qFilter = new QFilter("pmascreateorg", "in", orgIds);
            Set<Long> mainProjects = batchQueryProject(qFilter);
            if (mainProjects.size() > 0) {
                bdProjects.addAll(mainProjects);
            }
        }
    }

    /**
     * 加载有权限的项目（部门负责人）
     *
     * @param bdProjects 返回的有权限的项目
     * @param qFilter    项目过滤
     * @param userId     用户Id
     */
    public static void loadProjectByDeptManager(Set<Long> bdProjects, QFilter qFilter, Long userId) {
        //查询用户负责的部门
        List<Long> chargeOrgList = UserServiceHelper.getUserDepartment(userId, Boolean.TRUE);
        // The TRUE flag asks for the departments the user is in charge of. With none, the
        // department-manager source adds nothing.
        if (chargeOrgList != null && chargeOrgList.size() > 0) {
            // Widens each charged department to its subordinates under view type "01", so a
            // manager also sees projects of sub-departments.
            chargeOrgList = OrgServiceHelper.getAllSubordinateOrgs("01", chargeOrgList, true);
            // 加载共享组织
            List<Long> shareOrgUnits = loadShareOrgUnitsByAdminOrg(chargeOrgList);
            if (shareOrgUnits.size() > 0) {
                chargeOrgList.addAll(shareOrgUnits);
            }
            // Approval-bill projects are added without the caller's filter, so they bypass its
            // conditions.
            Set<Long> approvalPros = loadProjectsByApproval(chargeOrgList);
            if (approvalPros.size() > 0) {
                bdProjects.addAll(approvalPros);
            }
            // departQFilter.and(qFilter) combines both conditions into departQFilter; the caller's
            // filter object is only read here.
            QFilter departQFilter = new QFilter("pmascreateorg", "in", chargeOrgList);
            bdProjects.addAll(batchQueryProject(departQFilter.and(qFilter)));
        }
    }

    /**
     * 加载有权限的项目（团队）
     *
     * @param bdProjects 返回的有权限的项目
     * @param userId     用户Id
     */
    public static Set<Long> loadProjectByTeam(Set<Long> bdProjects, Long userId, List<Long> orgIds, String appId, String entityNum) {
        // Every project id with a team row for this user is added; duplicate rows collapse in the
        // set. The same set is also returned.
        QFilter memberQFilter = new QFilter("member", "=", userId);
        // try-with-resources closes the DataSet even if reading a row throws.
        try (DataSet projectSet = ORM.create().queryDataSet("ProjectTeamPermissionHelper#loadProjectByTeam", "pmas_nowteam", "project", new QFilter[]{memberQFilter})) {
            while (projectSet.hasNext()) {
                Row row = projectSet.next();
                bdProjects.add(row.getLong("project"));
            }
        }
        return bdProjects;
    }

    /**
     * 加载有权限行政组织下用户所在项目团队的项目
     *
     * @param bdProjects 返回的有权限的项目
     * @param userId     用户Id
     * @param orgIds     有权限行政组织
     */
    public static void loadProjectTeamProsByOrg(Set<Long> bdProjects, Long userId, List<Long> orgIds) {
        // Builds the candidate set of checked, enabled projects created in orgIds. Team membership
        // is then checked against it.
        QFilter qFilter = new QFilter("pmascreateorg", "in", orgIds);
        qFilter.and("status", "=", StatusEnum.CHECKED.getValue());
        qFilter.and("enable", "=", true);
        Set<Long> projectsByOrg = batchQueryProject(qFilter);
        // Also counts approved approval-bill projects linked to orgIds as candidates, so a project
        // outside orgIds by creating org can still qualify.
        Set<Long> projectsByApproval = loadProjectsByApproval(orgIds);
        if (projectsByApproval.size() > 0) {
            projectsByOrg.addAll(projectsByApproval);
        }
        // Example: member of projects 1, 2 and 3 with candidates {2, 3, 9} adds only 2 and 3.
        QFilter memberQFilter = new QFilter("member", "=", userId);
        try (DataSet projectSet = ORM.create().queryDataSet("ProjectTeamPermissionHelper#loadProjectByTeam", "pmas_nowteam", "project", new QFilter[]{memberQFilter})) {
            while (projectSet.hasNext()) {
                Row row = projectSet.next();
                Long projectId = row.getLong("project");
                if (projectsByOrg.contains(projectId)) {
                    bdProjects.add(projectId);
                }
            }
        }
    }

    /**
     * Yields the user's team projects that are not reachable through org permission. It collects
     * all team projects, then removes those that loadProjectTeamProsByOrg finds under the user's
     * permitted orgs.
     */
    public static void loadProjectsByNoPermOrg(Set<Long> bdProjects, Long userId, String appId, String entityNum) {
        QFilter memberQFilter = new QFilter("member", "=", userId);
        try (DataSet projectSet = ORM.create().queryDataSet("ProjectTeamPermissionHelper#loadProjectByTeam", "pmas_nowteam", "project", new QFilter[]{memberQFilter})) {
            while (projectSet.hasNext()) {
                Row row = projectSet.next();
                Long projectId = row.getLong("project");
                bdProjects.add(projectId);
            }
        }
        // The permitted orgs are fetched for the fixed permission item, whatever orgs the caller
        // has at hand.
        List<Long> allPermOrgList = ProjectPermissionHelper.getAllPermOrgsByPermItem("15", String.valueOf(userId), appId, entityNum, "47150e89000000ac");
        Set<Long> hasPermOrgPros = new HashSet<>(10);
        loadProjectTeamProsByOrg(hasPermOrgPros, userId, allPermOrgList);
        if (hasPermOrgPros.size() > 0) {
            // Example: team projects {1, 2, 3} with {2} reachable through permitted orgs leaves
            // {1, 3}.
            bdProjects.removeAll(hasPermOrgPros);
        }
    }

    /**
     * 加载项目管理例外人员维护信息
     *
     * @param userId 用户Id
     * @param qFilter    项目过滤
     */
    public static Set<Long> loadProjectByExUser(Long userId, QFilter qFilter) {
        // Builds a fresh result set, so unlike the other loaders it returns its projects instead
        // of adding to a caller's set.
        Set<Long> bdProjects = new HashSet<>(16);
        // Only org, issubordinate and exclusionproj are read below; the other selected fields go
        // unused here.
        String selectors = String.join(",", "org", "issubordinate", "excluprojstr", "rolesstr", "exclusionproj");
        QFilter filter = new QFilter("enable", "=", true);
        filter.and("user", "=", userId);
        DynamicObject[] proPermissions = BusinessDataServiceHelper.load("pmbs_propermission", selectors, new QFilter[]{filter});
        Set<Long> adminOrgIds = new HashSet<>();
        Set<Long> excludeProIds = new HashSet<>();
        // Each enabled setting row for the user adds its org, or its whole subordinate tree under
        // view type "01", and its excluded projects.
        for (DynamicObject obj : proPermissions) {
            // Each setting row is expected to carry an org; calling getPkValue on a null org would
            // throw a NullPointerException.
            long orgId = Long.parseLong(obj.getDynamicObject("org").getPkValue().toString());

            boolean isSubordinate = obj.getBoolean("issubordinate");
            if (isSubordinate) {
                adminOrgIds.addAll(OrgServiceHelper.getAllSubordinateOrgs("01", Stream.of(orgId).collect(Collectors.toList()), true));
            } else {
                adminOrgIds.add(orgId);
            }
            DynamicObjectCollection excludeObj = obj.getDynamicObjectCollection("exclusionproj");
            // Entries of the exclusion multi-select whose base data is null are skipped; the rest
            // give project ids.
            Set<Long> excludeProObj = excludeObj.stream().filter(pro -> pro.getDynamicObject("fbasedataId") != null).map(pro -> Long.parseLong(pro.getDynamicObject("fbasedataId").getPkValue().toString())).collect(Collectors.toSet());
            excludeProIds.addAll(excludeProObj);
        }
        logger.info("人员所具备的行政组织: {}", adminOrgIds);
        logger.info("排除的项目: {}", excludeProIds);
        // With no setting rows or no orgs, nothing is queried and an empty set is returned.
        if (proPermissions.length > 0 && adminOrgIds.size() > 0) {
            List<Long> shareUnits = loadShareOrgUnitsByAdminOrg(new ArrayList<>(adminOrgIds));
            if (shareUnits.size() > 0) {
                adminOrgIds.addAll(shareUnits);
            }
            // Shared orgs are added first, so bills and projects of orgs shared into the setting
            // orgs match as well.
            Set<Long> projectAppIds = loadProjectsByApproval(new ArrayList<>(adminOrgIds));
            QFilter projectAppFilter = new QFilter("id", "in", projectAppIds);
            projectAppFilter.and("pmascreateorg", "in", adminOrgIds);
            // A project must hold an approved approval bill tied to these orgs, be created in
            // these orgs, and match the caller's filter. The and is applied to the caller's filter
            // object.
            Set<Long> projectIds = batchQueryProject(qFilter.and(projectAppFilter));
            if (projectIds.size() > 0) {
                // Exclusions from all rows are pooled, so a project excluded in one row is dropped
                // even if another row's org would allow it.
                projectIds.removeIf(excludeProIds::contains);
                bdProjects.addAll(projectIds);
            }
        }
        return bdProjects;
    }

    /**
     * 加载单据中的的项目
     *
     * @param qFilters    单据过滤
     * @param proIdentity 项目标识
     * @param formId      单据标识
     */
    public static Set<Long> loadProjectsByBizBill(List<QFilter> qFilters, String proIdentity, String formId) {
        // An empty filter list returns an empty set without querying, which keeps the bill table
        // from being read unfiltered.
        Set<Long> bdProjects = new HashSet<>(16);
        if (qFilters.size() > 0) {
            DynamicObjectCollection busBills = QueryServiceHelper.query(formId, proIdentity, qFilters.toArray(new QFilter[0]));
            if (busBills.size() > 0) {
                // Bills with a zero project value are dropped, and the set merges bills that point
                // to the same project.
                bdProjects = busBills.stream()
                        .filter(bill -> bill.getLong(proIdentity) != 0)
                        .map(bill -> bill.getLong(proIdentity)).collect(Collectors.toSet());
            }
        }
        return bdProjects;
    }

    /**
     * Reads every approved approval bill and filters in memory, so the cost grows with the total
     * number of approved bills, not with orgIds.
     */
    private static Set<Long> loadProjectsByApproval(List<Long> orgIds) {
        Set<Long> proApprovalSet = new HashSet<>(10);
        QFilter statusQFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
        DynamicObjectCollection proApprovals = QueryServiceHelper.query("pmas_pro_approval", String.join(",", "id", "pro", "department", "org", "syscreateorg", "accountorg", "createorg"), new QFilter[]{statusQFilter});
        if (proApprovals.size() > 0) {
            // A bill counts if any of its five org fields is in orgIds. Example: org 5 not listed
            // but department 8 listed means its project is kept. Bills without a project are
            // dropped.
            proApprovalSet = proApprovals.stream()
                    .filter(o -> o.getLong("pro") != 0)
                    .filter(o -> orgIds.contains(o.getLong("org")) || orgIds.contains(o.getLong("department")) || orgIds.contains(o.getLong("syscreateorg")) || orgIds.contains(o.getLong("accountorg")) || orgIds.contains(o.getLong("createorg")))
                    .map(o -> o.getLong("pro")).collect(Collectors.toSet());
        }
        return proApprovalSet;
    }

    /**
     * Returns the ids of contract templates that match conQFilter and belong to one of the given
     * projects or to project 0.
     */
    public static Set<Long> loadPermContract(QFilter conQFilter, List<Long> projectIds) {
        List<DynamicObject> contracts = new ArrayList<>(16);
        // With more than one id, the in-list is split into pages whose size comes from the
        // orm.opt.in.maxsize system property, or 10000 by default.
        if (projectIds.size() > 1) {
            QFilter proQFilter = new QFilter("project", "=", 0L);
            String maxsize = System.getProperty("orm.opt.in.maxsize");
            int pageSize = 10000;
            if (!StringUtils.isEmpty(maxsize)) {
                pageSize = Integer.parseInt(maxsize);
            }
            // Example: 25000 ids with the default page size run three queries of 10000, 10000 and
            // 5000 ids.
            List<List<Long>> partition = ListUtils.partition(projectIds, pageSize);
            for (List<Long> proIds : partition) {
                QFilter qFilter = new QFilter("project", "in", proIds);
                // Each page also matches project 0, so the same project-0 templates come back once
                // per page; the final set merges them.
                qFilter.or(proQFilter);
                contracts.addAll(QueryServiceHelper.query("pmct_contracttpl", "id", new QFilter[]{conQFilter, qFilter}));
            }
        } else if (projectIds.size() == 1) {
            // A single id uses an equality filter, again ored with project 0.
            QFilter qFilter = new QFilter("project", "=", projectIds.get(0)).or(new QFilter("project", "=", 0L));
            contracts.addAll(QueryServiceHelper.query("pmct_contracttpl", "id", new QFilter[]{conQFilter, qFilter}));
        } else {
            QFilter proQFilter = new QFilter("project", "=", 0L);
            contracts.addAll(QueryServiceHelper.query("pmct_contracttpl", "id", new QFilter[]{conQFilter, proQFilter}));
        }

        return contracts.stream().map(o -> o.getLong("id")).collect(Collectors.toSet());
    }

    /**
     * 判断项目权限，删除操作列表
     *
     * @param projectIdList 项目Id列表
     * @param billFormId    单据标识
     * @param operateKey    操作标识
     * @param userId        用户ID
     * @param permOrgMap    项目权限map
     * @return Map 返回用户有无权限及对应项目
     */
    public static Map<Long, Boolean> judgeIsHasProOpPerm(Set<Long> projectIdList, String billFormId, String operateKey, Long userId, Map<String, Set<Long>> permOrgMap) {
        // The result maps each requested project to a grant flag. unPermProjectList holds the
        // projects not yet granted, and each step removes what it grants.
        Map<Long, Boolean> result = new HashMap<>(16);
        List<Long> unPermProjectList = new ArrayList<>(10);
        // A null or empty input returns an empty map before any parameter or permission lookup.
        if (projectIdList == null || projectIdList.isEmpty()) {
            return result;
        }
        //获取是否启用项目团队权限参数
        boolean isTeamPerm = ProjectPermFilterHelper.getTeamPermSysParam();
        logger.info("[项目云项目权限日志]：项目团队权限参数是否开启={}", isTeamPerm);
        logger.info("[项目云项目权限日志]：开始获取有权限的项目，单据标识={}，操作标识={}，用户ID={}", billFormId, operateKey, userId);
        //获取权限项信息
        Map<String, Object> permObj = ProjectPermissionHelper.getPermObj(billFormId, operateKey);
        // When the operation has no permission item configured, every project is granted at once.
        if (permObj.isEmpty()) {
            logger.info("单据{}的{}操作未配置权限项", billFormId, operateKey);
            for (Long projectId : projectIdList) {
                result.put(projectId, Boolean.TRUE);
            }
            return result;
        }
        // With team control on, each project starts denied and must be granted by a later step.
        // With it off, each starts allowed and only step 4 can deny it.
        for (Long projectId : projectIdList) {
            // 初始化-权限项列表
            if (isTeamPerm) {
                result.put(projectId, Boolean.FALSE);
            } else {
                result.put(projectId, Boolean.TRUE);
            }
            unPermProjectList.add(projectId);
        }
        logger.info("[项目云项目权限日志]：初始项目权限列表{}", result);
        // 1、项目团队中是否有权限的项目
        logger.info("[项目云项目权限日志]：1、开始计算项目团队中是否有权限的项目");
        //项目团队权限控制，需要校验项目团队角色权限
        if (isTeamPerm) {
            // Only this user's team rows for the requested projects are read.
            QFilter teamQFilter = new QFilter("project", "in", projectIdList);
            teamQFilter.and("member", "=", userId);
            DynamicObjectCollection teams = QueryServiceHelper.query("pmas_nowteam", "project,role,ischarge", new QFilter[]{teamQFilter});
            for (DynamicObject team : teams) {
                boolean isCharge = team.getBoolean("ischarge");
                // A team member flagged as in charge is granted without checking the role's
                // rights.
                if (isCharge) {
                    result.put(team.getLong("project"), isCharge);
                    // getLong yields a primitive long, which cannot narrow to int, so this calls
                    // remove(Object) and drops the project id, not an index.
                    unPermProjectList.remove(team.getLong("project"));
                    continue;
                }
                // Each team row is checked with its own single role. A project is granted if any
                // of its rows grants it.
                String role = team.getString("role");
                Set<String> roles = new HashSet<>();
                roles.add(role);
                boolean hasPerm = judgePermByRoles(billFormId, roles, (String) permObj.get("permNumber"));
                if (hasPerm) {
                    result.put(team.getLong("project"), hasPerm);
                    unPermProjectList.remove(team.getLong("project"));
                }
            }
            // Stops once every project is granted, which skips the org and exception queries.
            if (unPermProjectList.size() == 0) {
                return result;
            }
            logger.info("[项目云项目权限日志]：按项目团队计算是否有权限的项目后，项目权限列表{}", result);
        }
        // 2、行政组织负责人中是否有权限的项目
        logger.info("[项目云项目权限日志]：2、开始按行政组织负责人计算是否有权限的项目");
        // The map must contain this key; a missing key would make isEmpty throw a
        // NullPointerException.
        Set<Long> chargeOrgList = permOrgMap.get("chargeOrgList");
        if (!chargeOrgList.isEmpty()) {
            QFilter projectFilter = new QFilter("pro", "!=", 0L).and("billstatus", "=", 'C');
            // Loads the project of every approved approval bill, to learn which pending projects
            // have one.
            DynamicObjectCollection approvalProjectIdList = QueryServiceHelper.query("pmas_pro_approval", "pro", new QFilter[]{projectFilter});
            Set<Long> approvalProjectIdSet = new HashSet<>(10);
            if (approvalProjectIdList != null && approvalProjectIdList.size() > 0) {
                approvalProjectIdSet = approvalProjectIdList.stream()
                        .map(item -> item.getLong("pro"))
                        .collect(Collectors.toSet());
            }
            // Only the pending projects that have an approved approval bill are looked up here;
            // the others stay pending for steps 3 and 4.
            approvalProjectIdSet.retainAll(unPermProjectList);
            // Reloads the bills of those projects, here without a status condition, to read their
            // five org fields.
            QFilter qFilter = new QFilter("pro", "in", approvalProjectIdSet);
            DynamicObjectCollection proApprovals = QueryServiceHelper.query("pmas_pro_approval", String.join(",", "pro", "id", "department", "org", "syscreateorg", "accountorg", "createorg"), new QFilter[]{qFilter});
            if (proApprovals.size() > 0) {
                for (DynamicObject bill : proApprovals) {
                    // One charged org on any of the five fields grants the bill's project.
                    boolean inChargeOrg = chargeOrgList.contains(bill.getLong("org")) || chargeOrgList.contains(bill.getLong("department")) || chargeOrgList.contains(bill.getLong("syscreateorg")) || chargeOrgList.contains(bill.getLong("accountorg")) || chargeOrgList.contains(bill.getLong("createorg"));
                    if (inChargeOrg) {
                        result.put(bill.getLong("pro"), Boolean.TRUE);
                        unPermProjectList.remove(bill.getLong("pro"));
                    }
                }
            }
        }
        // With the team parameter off, step 4 must still run: it takes excluded projects back.
        if (isTeamPerm && unPermProjectList.size() == 0) {
            return result;
        }
        logger.info("[项目云项目权限日志]：按行政组织负责人计算是否有权限的项目后,项目权限列表{}", result);
        // 3、其他云参数中是否有权限的项目
        logger.info("[项目云项目权限日志]：3、开始按其他云参数计算是否有权限的项目");
        // Copied into a new list so the map's own set is not touched. The map must hold this key.
        List<Long> permOrgList = new ArrayList<>(permOrgMap.get("permOrgList"));
        if (permOrgList.size() > 0) {
            Set<Long> otherCloudProjectIdList = ProjectF7FilterHelper.getOtherCloudProjectIdList(permOrgList);
            // Only the requested projects are granted; extra projects from other clouds are
            // discarded.
            otherCloudProjectIdList.retainAll(projectIdList);
            for (Long projectId : otherCloudProjectIdList) {
                result.put(projectId, Boolean.TRUE);
                unPermProjectList.remove(projectId);
            }
        }
        logger.info("[项目云项目权限日志]：按其他云计算是否有权限的项目后,项目权限列表{}", result);
        // With team control on and nothing pending, the exception-setting step is skipped.
        if (isTeamPerm && unPermProjectList.size() == 0) {
            return result;
        }
        logger.info("[项目云项目权限日志]：4、开始按例外人员设置计算是否有权限的项目");
        // Only exclusionproj is read in this step; the org list comes from permOrgMap instead.
        String selectors = String.join(",", "org", "issubordinate", "excluprojstr", "rolesstr", "exclusionproj");
        QFilter filter = new QFilter("enable", "=", true);
        filter.and("user", "=", userId);
        // No exception rows for the user leaves the result as it stands after step 3.
        DynamicObjectCollection proPermissions = QueryServiceHelper.query("pmbs_propermission", selectors, new QFilter[]{filter});
        if (proPermissions != null && !proPermissions.isEmpty()) {
            // The org list comes from the caller's map, not from these rows, so it must already
            // reflect the user's settings.
            Set<Long> adminOrgIds = permOrgMap.get("projectPersonSettingOrgList");
            Set<Long> excludeProIds = new HashSet<>();
            ORM orm = ORM.create();
            for (DynamicObject obj : proPermissions) {
                // The exclusion field is read here as a plain id and used as fid to read the
                // excluded project ids straight from t_pmbs_exclusionproj on route "cr".
                long excludeProjectMulti = obj.getLong("exclusionproj");
                if (excludeProjectMulti != 0) {
                    StringBuilder querySQL = new StringBuilder("select fbasedataId from t_pmbs_exclusionproj")
                            .append(" where fid =").append(excludeProjectMulti);
                    try (DataSet dataSet = DB.queryDataSet("kd.pmgt.pmbs.business.helper.project.ProjectTeamPermissionHelper.judgeIsHasProOpPerm#1",
                            DBRoute.of("cr"), querySQL.toString())) {
                        DynamicObjectCollection excludeProjectList = orm.toPlainDynamicObjectCollection(dataSet);
                        for (DynamicObject item : excludeProjectList) {
                            excludeProIds.add(item.getLong("fbasedataId"));
                        }
                    }
                }
            }
            // Projects linked by an approved bill to the setting orgs, minus all excluded
            // projects.
            Set<Long> projectAppIds = loadProjectsByApproval(new ArrayList<>(adminOrgIds));
            if (!projectAppIds.isEmpty()) {
                projectAppIds.removeAll(excludeProIds);
                // Only projects still pending are granted here; projects granted earlier keep
                // their flag.
                for (Long item : unPermProjectList) {
                    if (projectAppIds.contains(item)) {
                        result.put(item, Boolean.TRUE);
                    }
                }
            }
            // With team control off, each excluded project found in the result is set to false,
            // even one granted in an earlier step. Example: project 7 starts true, is excluded,
            // ends false.
            if (!isTeamPerm) {
                //排除的项目没有权限
                for (Long id : excludeProIds) {
                    if (result.containsKey(id)) {
                        result.put(id, false);
                    }
                }
            }
        }
        logger.info("[项目云项目权限日志]：按例外人员设置计算是否有权限的项目后，项目权限列表{}", result);
        return result;
    }

    /**
     * 判断项目权限，删除操作列表
     *
     * @param selectProjectId 项目ID
     * @param billFormId      单据标识
     * @param operateKey      操作标识
     * @param userId          用户ID
     * @return Map 有权限标记或无权限提示
     */
    public static Map<String, String> judgeIsHasProOpPerm(Long selectProjectId, String billFormId, String operateKey, Long userId) {
        // The map carries "hasPerm" as the string "true" when granted, or "noHasPerm" with a
        // message when denied.
        Map<String, String> tipMap = new HashMap<>(16);

        // An operation without a permission item is always allowed.
        Map<String, Object> permObj = ProjectPermissionHelper.getPermObj(billFormId, operateKey);
        if (permObj.isEmpty()) {
            tipMap.put("hasPerm", Boolean.TRUE.toString());
            return tipMap;
        }

        // A project id of 0 returns an empty map, with neither a grant nor a denial message.
        if (selectProjectId != 0) {

            // 获取例外人员设置的项目权限
            Map<String, String> resultMap = judgeProjectPermByExUser(userId, billFormId, operateKey, selectProjectId);

            // For view and modify, an exception setting that covers the project, or charge of its
            // department, is enough, even without a team role.
            if ("view".equals(operateKey) || "modify".equals(operateKey)) {
                // 例外人员设置-查看-有权限
                if (resultMap.get("hasViewPerm") != null && Boolean.parseBoolean(resultMap.get("hasViewPerm"))) {
                    tipMap.put("hasPerm", Boolean.TRUE.toString());
                    return tipMap;
                }
                // 部门负责人-查看-有权限
                QFilter projectFilter = new QFilter("status", "=", StatusEnum.CHECKED.getValue());
                projectFilter.and("enable", "=", EnableEnum.ENABLE.getValue());
                Set<Long> deptManagerProjects = new HashSet<>();
                loadProjectByDeptManager(deptManagerProjects, projectFilter, userId);
                if (deptManagerProjects.contains(selectProjectId)) {
                    tipMap.put("hasPerm", Boolean.TRUE.toString());
                    return tipMap;
                }
            }

            // 参数是否启用项目团队权限
            boolean isTeamPerm = ProjectPermFilterHelper.getTeamPermSysParam();
            // With team control off, every other operation is allowed once the view and modify
            // shortcuts have been tried.
            if (!isTeamPerm) {
                tipMap.put("hasPerm", Boolean.TRUE.toString());
                return tipMap;
            }
            // 项目例外人员设置-有权限
            if (resultMap.get("hasPerm") != null && Boolean.parseBoolean(resultMap.get("hasPerm"))) {
                tipMap.put("hasPerm", Boolean.TRUE.toString());
                return tipMap;
            }

            // 项目负责人有权限
            boolean isProLeader = judgeIfProLeader(selectProjectId, userId);
            if (isProLeader) {
                tipMap.put("hasPerm", Boolean.TRUE.toString());
                return tipMap;
            }

            // 项目团队权限设置-判断
            DynamicObject project = BusinessDataServiceHelper.loadSingle(selectProjectId, "bd_project");
            QFilter teamQFilter = new QFilter("project", "=", selectProjectId);
            teamQFilter.and("member", "=", userId);
            DynamicObject[] teams = BusinessDataServiceHelper.load("pmas_nowteam", "role,ischarge", new QFilter[]{teamQFilter});
            if (teams != null && teams.length > 0) {
                // All of the user's roles on this team are pooled, so any one role holding the
                // permission item grants it.
                Set<String> roles = Arrays.stream(teams).filter(o -> o.getDynamicObject("role") != null).map(o -> o.getDynamicObject("role").getPkValue().toString()).collect(Collectors.toSet());
                boolean hasPerm = judgePermByRoles(billFormId, roles, (String) permObj.get("permNumber"));
                if (hasPerm) {
                    tipMap.put("hasPerm", Boolean.TRUE.toString());
                } else {
                    // Names both the project and the permission item, to point the user at their
                    // team role.
                    tipMap.put("noHasPerm", String.format(ResManager.loadKDString("您没有“%1$s”项目的“%2$s”操作权限，请检查项目团队中的角色。", "ProjectTeamPermissionHelper_6", "pmgt-pmbs-business", new Object[0]), project.getString("name"), permObj.get("permName")));
                }
            } else {
                // The user has no team row for this project at all.
                tipMap.put("noHasPerm", String.format(ResManager.loadKDString("您没有“%s”项目的操作权限，请检查当前用户是否是项目团队成员或项目管理例外人员。", "ProjectTeamPermissionHelper_11", "pmgt-pmbs-business", new Object[0]), project.getString("name")));
            }
        }

        return tipMap;
    }

    /**
     * 通过例外人员设置，判断是否有项目的权限
     *
     * @param userId      用户Id
     * @param billFormId  单据标识
     * @param operateKey  操作项标识
     * @param projectId   单据项目Id
     * @return Map
     */
    public static Map<String, String> judgeProjectPermByExUser(long userId, String billFormId, String operateKey, long projectId) {
        // An empty permission item grants both keys. Otherwise hasViewPerm tells whether a setting
        // covers the project, and hasPerm whether its roles grant the operation.
        Map<String, String> resultMap = new HashMap<>(16);
        Map<String, Object> permObj = ProjectPermissionHelper.getPermObj(billFormId, operateKey);
        if (permObj.isEmpty()) {
            resultMap.put("hasPerm", Boolean.TRUE.toString());
            resultMap.put("hasViewPerm", Boolean.TRUE.toString());
            return resultMap;
        }
        Set<Long> adminOrgIds = new HashSet<>();
        Set<Long> excludeProObj = new HashSet<>();
        Set<String> roleIds = new HashSet<>();
        // proOrgs collects the project's creating org plus every org named on any of its approval
        // bills, whatever their status.
        Set<Long> proOrgs = new HashSet<>(10);
        DynamicObject project = BusinessDataServiceHelper.loadSingle(projectId, "bd_project");
        proOrgs.add(Long.parseLong(project.getDynamicObject("pmascreateorg").getPkValue().toString()));
        QFilter qFilter = new QFilter("pro", "=", projectId);
        DynamicObjectCollection proApprovals = QueryServiceHelper.query("pmas_pro_approval", String.join(",", "pro", "id", "department", "org", "syscreateorg", "accountorg", "createorg"), new QFilter[]{qFilter});
        for (DynamicObject proApproval : proApprovals) {
            // Each org field is checked for null before reading, so a blank field adds nothing.
            if (proApproval.get("department") != null) {
                proOrgs.add(proApproval.getLong("department"));
            }
            if (proApproval.get("org") != null) {
                proOrgs.add(proApproval.getLong("org"));
            }
            if (proApproval.get("syscreateorg") != null) {
                proOrgs.add(proApproval.getLong("syscreateorg"));
            }
            if (proApproval.get("accountorg") != null) {
                proOrgs.add(proApproval.getLong("accountorg"));
            }
            if (proApproval.get("createorg") != null) {
                proOrgs.add(proApproval.getLong("createorg"));
            }
        }
        String selectors = String.join(",", "org", "issubordinate", "roles", "exclusionproj");
        QFilter filter = new QFilter("enable", "=", true);
        filter.and("user", "=", userId);
        // Loads the user's enabled exception settings with their roles and exclusions.
        DynamicObject[] proPermissions = BusinessDataServiceHelper.load("pmbs_propermission", selectors, new QFilter[]{filter});
        for (DynamicObject obj : proPermissions) {
            List<Long> adminOrgIdsByOrg = new ArrayList<>();
            long orgId = Long.parseLong(obj.getDynamicObject("org").getPkValue().toString());

            boolean isSubordinate = obj.getBoolean("issubordinate");
            if (isSubordinate) {
                // With issubordinate set, the setting org is widened to its subordinate tree under
                // view type "01".
                adminOrgIdsByOrg = OrgServiceHelper.getAllSubordinateOrgs("01", Stream.of(orgId).collect(Collectors.toList()), true);
            } else {
                adminOrgIdsByOrg.add(orgId);
            }
            // 加载共享组织
            List<Long> shareUnits = loadShareOrgUnitsByAdminOrg(adminOrgIdsByOrg);
            if (shareUnits.size() > 0) {
                adminOrgIdsByOrg.addAll(shareUnits);
            }
            // A setting whose orgs do not touch the project's orgs is skipped whole, so its
            // exclusions and roles have no effect.
            adminOrgIdsByOrg.retainAll(proOrgs);
            if (adminOrgIdsByOrg.size() == 0) {
                continue;
            }
            adminOrgIds.addAll(adminOrgIdsByOrg);
            DynamicObjectCollection excludeObj = obj.getDynamicObjectCollection("exclusionproj");
            Set<Long> excludePro = excludeObj.stream().filter(pro -> pro.getDynamicObject("fbasedataId") != null).map(pro -> Long.parseLong(pro.getDynamicObject("fbasedataId").getPkValue().toString())).collect(Collectors.toSet());
            if (excludePro.size() > 0) {
                excludeProObj.addAll(excludePro);
            }
            DynamicObjectCollection roleColl = obj.getDynamicObjectCollection("roles");
            if (roleColl != null && roleColl.size() > 0) {
                Set<String> roles = roleColl.stream()
                        .map(pro -> String.valueOf(pro.getDynamicObject("fbasedataId").getPkValue())).collect(Collectors.toSet());
                if (roles.size() > 0) {
                    roleIds.addAll(roles);
                }
            }
        }
        // No matching setting, or the project excluded by any matching setting, denies both view
        // and operation.
        if (adminOrgIds.size() == 0 || excludeProObj.contains(projectId)) {
            resultMap.put("hasPerm", Boolean.FALSE.toString());
            resultMap.put("hasViewPerm", Boolean.FALSE.toString());
            return resultMap;
        }
        // 项目例外人员设置有查看权限
        resultMap.put("hasViewPerm", Boolean.TRUE.toString());
        // hasPerm is written only on a grant; callers such as the single-project check treat a
        // missing key as no grant.
        if (roleIds.size() > 0) {
            boolean hasPerm = judgePermByRoles(billFormId, roleIds, permObj.get("permNumber").toString());
            if (hasPerm) {
                resultMap.put("hasPerm", Boolean.TRUE.toString());
            }
        }
        return resultMap;
    }

    /**
     * 通过项目团队，判断是否有项目的权限
     *
     * @param billFormId 单据标识
     * @param roles      角色Id列表
     * @param permNumber 权限项标识
     * @return boolean
     */
    private static boolean judgePermByRoles(String billFormId, Set<String> roles, String permNumber) {
        // Returns true when at least one role's permission data lists the permission item for this
        // bill form.
        Set<String> hasPermRoles = new HashSet<>(16);
        // 循环项目团队角色，判断有无权限
        roleLoop:
        for (String role : roles) {
            // Reads each role's right-permission data separately, so the number of lookups grows
            // with the number of roles.
            DynamicObject[] rightPermData = PermissionServiceHelper.getRightPermDataByRoleId(role);
            for (DynamicObject obj : rightPermData) {
                DynamicObjectCollection rolePerms = obj.getDynamicObjectCollection("roleperm");
                if (rolePerms == null) {
                    continue;
                }
                for (DynamicObject perm : rolePerms) {
                    DynamicObject entity = perm.getDynamicObject("entity");
                    DynamicObject perItem = perm.getDynamicObject("permitem");
                    // Empty defaults keep equals from failing when an entry has no entity or no
                    // permission item; such entries never match.
                    String entityNumber = "";
                    String perItemNumber = "";
                    if (entity != null) {
                        entityNumber = entity.getString("number");
                    }
                    if (perItem != null) {
                        perItemNumber = perItem.getString("number");
                    }
                    // A match for both the bill form and the permission item settles this role and
                    // moves to the next one.
                    if (entityNumber.equals(billFormId) && perItemNumber.equals(permNumber)) {
                        hasPermRoles.add(role);
                        continue roleLoop;
                    }
                }
            }
        }
        return hasPermRoles.size() > 0;
    }

    /**
     * 批量查询项目
     *
     * @param qFilter 项目过滤
     * @return Set
     */
    private static Set<Long> batchQueryProject(QFilter qFilter) {
        // Returns the id of every bd_project row matching the filter.
        Set<Long> projectIdSet = new HashSet<>(16);
        // The query sorts by id descending, but the ids go into a HashSet, so callers see no
        // order.
        try (DataSet projectIds = ORM.create().queryDataSet("ProjectTeamPermissionHelper#batchQueryProject", "bd_project", "id", new QFilter[]{qFilter}, "id desc")) {
            while (projectIds.hasNext()) {
                Row row = projectIds.next();
                // Column 0 is the only selected field, id.
                projectIdSet.add(row.getLong(0));
            }
        }
        return projectIdSet;
    }

    /**
     * 设置项目过滤下拉项：有权限行政组织下未关闭的项目
     *
     * @param formPlugin 表单插件
     * @param orgIds     有权限的行政组织
     */
    public static <T extends AbstractFormPlugin> void setProjectNotCloseComboItems(T formPlugin, List<Long> orgIds) {
        // Sets the combo items of each project filter column to checked, enabled, not closed
        // projects in the given orgs.
        List<CommonFilterColumn> projectItems = ProjectPermissionHelper.getProjectFilter(formPlugin);
        for (CommonFilterColumn projectFilterItem : projectItems) {
            // A fresh filter is built for each column, because the org condition is anded into the
            // filter object.
            QFilter filter = getProjectNotCloseFilter();
            // A project matches when any of five org fields is one of orgIds.
            QFilter proOrgQFilter = new QFilter("department", "in", orgIds);
            proOrgQFilter.or("pmascreateorg", "in", orgIds);
            proOrgQFilter.or("org", "in", orgIds);
            proOrgQFilter.or("createorg", "in", orgIds);
            proOrgQFilter.or("useorg", "in", orgIds);
            filter.and(proOrgQFilter);
            Set<Long> projectIds = batchQueryProject(filter);
            Map<String, Object> customParams = formPlugin.getView().getFormShowParameter().getCustomParams();
            // Opened with billFormId pmas_team, the list also includes the projects of team bills
            // whose org is in orgIds.
            if (customParams.get("billFormId") != null) {
                String formId = formPlugin.getView().getFormShowParameter().getCustomParams().get("billFormId").toString();
                if (StringUtils.equals(formId, "pmas_team")) {
                    List<QFilter> qFilters = new ArrayList<>();
                    qFilters.add(new QFilter("org", "in", orgIds));
                    Set<Long> bizBillPros = loadProjectsByBizBill(qFilters, "project", formId);
                    if (bizBillPros.size() > 0) {
                        projectIds.addAll(bizBillPros);
                    }
                }
            }
            // The limit comes from the maxreturndata parameter of the pmas_pro_approval bill.
            DynamicObject dynamicObject = ParameterReader.getBillParameter("pmas_pro_approval");
            int maxParamLimit = dynamicObject.getInt("maxreturndata");
            // Over the limit, the user is warned but the list is still filled with the first page
            // only.
            if (projectIds.size() > maxParamLimit) {
                formPlugin.getView().showTipNotification(ResManager.loadKDString("查询的项目数超过列表限制数，请缩小查询范围。", "ProjectTeamPermissionHelper_9", "pmgt-pmbs-business", new Object[0]));
            }
            List<Long> projectIdList = new ArrayList<>(projectIds);
            // The guard keeps get(0) off an empty partition list. Example: 1200 ids with a limit
            // of 1000 keep 1000 of them, in HashSet order.
            if (projectIds.size() > 0) {
                List<List<Long>> partition = ListUtils.partition(projectIdList, maxParamLimit);
                projectIdList = partition.get(0);
            }
            // With no projects the combo is built from an empty id list.
            QFilter qFilter = new QFilter("id", "in", projectIdList);
            projectFilterItem.setComboItems(BuildCommonFilterList.buildComboItem("bd_project", qFilter));
        }
    }

    /**
     * Matches checked, enabled projects whose project status is none of business closed, financial
     * closed, suspended or quit.
     */
    public static QFilter getProjectNotCloseFilter() {
        // The enum ids are strings, parsed to long to match the prostatus values.
        long businessCloseId = Long.parseLong(ProjectStatusEnum.BUSSINESS_CLOSE.getId());
        long financialCloseId = Long.parseLong(ProjectStatusEnum.FINANCIAL_CLOSE.getId());
        long suspendId = Long.parseLong( ProjectStatusEnum.SUSPEND.getId());
        long quitId = Long.parseLong( ProjectStatusEnum.QUIT.getId());
        return new QFilter("status", "=", StatusEnum.CHECKED.getValue()).and("enable", "=", EnableEnum.ENABLE.getValue()).and("prostatus", "not in", new long[]{
                businessCloseId, financialCloseId, suspendId,quitId
        });
    }

    /**
     * With all-org rights, the result is the root org and its subordinates under view type "15";
     * otherwise it is the explicit list the permission service returns.
     */
    public static List<Long> getAllPermOrgsByPermItem(String orgViewType, Long userId, String appId, String entityNum, String permItemId) {
        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(userId, orgViewType, appId, entityNum, permItemId);
        if (result.hasAllOrgPerm()) {
            List<Long> orgList = new ArrayList<>(10);
            orgList.add(Long.valueOf(OrgUnitServiceHelper.getRootOrgId()));
            return OrgUnitServiceHelper.getAllSubordinateOrgs(Long.valueOf("15"), orgList, true);
        } else {
            return result.getHasPermOrgs();
        }
    }

    /**
     * 获取有特殊权限的行政组织
     *
     * @param userId 用户Id
     * @return Map 各类特殊权限的组织集合
     */
    public static Map<String, Set<Long>> getOtherSpecialOrgMap(long userId) {
        // Builds three org sets for one user: charged departments, exception-setting orgs and team
        // orgs. They are stored under "chargeOrgList", "projectPersonSettingOrgList" and
        // "projectTeamOrgList".
        Map<String, Set<Long>> otherSpecialOrgMap = new HashMap<>(10);
        Set<Long> orgList = new HashSet<>(2000);
        //判断当前用户是否是部门负责人
        List<Long> chargeOrgList = UserServiceHelper.getUserDepartment(userId, Boolean.TRUE);
        // The department list is assumed to be non-null here. With no charged department the key
        // maps to an empty set.
        if (!chargeOrgList.isEmpty()) {
            // Charged departments are widened to subordinates under view type "01", then shared
            // orgs are added.
            chargeOrgList = OrgServiceHelper.getAllSubordinateOrgs("01", chargeOrgList, true);
            // 获取共享组织
            chargeOrgList.addAll(ProjectTeamPermissionHelper.loadShareOrgUnitsByAdminOrg(chargeOrgList));
            orgList.addAll(chargeOrgList);
        }
        otherSpecialOrgMap.put("chargeOrgList", orgList);

        /*
         * 例外人员设置的行政组织
         */
        QFilter filter = new QFilter("enable", "=", true);
        filter.and("user", "=", userId);
        DynamicObjectCollection proPermissions = QueryServiceHelper.query("pmbs_propermission", String.join(",", "org", "issubordinate"), new QFilter[]{filter});
        Set<Long> personSettingOrgList = new HashSet<>(2000);
        if (proPermissions != null && !proPermissions.isEmpty()) {
            for (DynamicObject item : proPermissions) {
                Long orgId = item.getLong("org");
                // The setting's own org is added first, so it is in the set whatever the
                // subordinate call returns.
                personSettingOrgList.add(orgId);
                if (item.getBoolean("issubordinate")) {
                    personSettingOrgList.addAll(OrgUnitServiceHelper.getAllSubordinateOrgs("01", Collections.singletonList(orgId), false));
                }
            }
        }
        // Orgs shared into any setting org are added as well.
        personSettingOrgList.addAll(loadShareOrgUnitsByAdminOrg(new ArrayList<>(personSettingOrgList)));
        otherSpecialOrgMap.put("projectPersonSettingOrgList", personSettingOrgList);

        /*
         * 项目团队行政组织
         */
        Set<Long> teamOrgList = new HashSet<>(2000);
        QFilter userFilter = new QFilter("member", "=", userId);
        // The user's current team rows give the projects; team bills of those projects give the
        // orgs.
        DynamicObjectCollection projectCollection = QueryServiceHelper.query("pmas_nowteam", "project", new QFilter[]{userFilter});
        if (projectCollection != null && !projectCollection.isEmpty()) {
            Set<Long> projectList = projectCollection.stream().map(item -> item.getLong("project")).collect(Collectors.toSet());
            if (!projectList.isEmpty()) {
                QFilter projectFilter = new QFilter("project", "in", projectList);
                DynamicObjectCollection teamCollection = QueryServiceHelper.query("pmas_team", "org", new QFilter[]{projectFilter});
                if (!teamCollection.isEmpty()) {
                    teamOrgList.addAll(teamCollection.stream().map(item -> item.getLong("org")).collect(Collectors.toSet()));
                }
            }
        }
        otherSpecialOrgMap.put("projectTeamOrgList", teamOrgList);
        return otherSpecialOrgMap;
    }

    /**
     * 加载行政组织中的共享组织
     *
     * @param adminOrgList 行政组织列表
     * @return List<Long>
     */
    public static List<Long> loadShareOrgUnitsByAdminOrg(List<Long> adminOrgList) {
        // Maps each admin org to the orgs shared into it: the fromorg of relations whose toorg is
        // listed. The list can hold duplicates.
        List<Long> orgUnitList = new ArrayList<>(10);
        QFilter qFilter = new QFilter("toorg", "in", adminOrgList);
        DynamicObject[] fromOrgs = BusinessDataServiceHelper.load("bos_org_orgrelation_dept", "fromorg", new QFilter[]{qFilter});
        if (fromOrgs.length > 0) {
            // Relations with a null fromorg are skipped.
            orgUnitList = Arrays.stream(fromOrgs).filter(o -> o.getDynamicObject("fromorg") != null).map(o -> Long.parseLong(o.getDynamicObject("fromorg").getPkValue().toString())).collect(Collectors.toList());
        }
        return orgUnitList;
    }

    /**
     * 判断人员是否是项目负责人
     *
     * @param project 项目
     * @param userId  人员
     * @return boolean
     */
    public static boolean judgeIfProLeader(Long project, Long userId) {
        // The leader comes from the latest approved ADJUST change bill, by audit date. Only a
        // project with no such bill falls back to the approved NEW team bill.
        boolean result = false;
        // 判断项目是否有变更单
        QFilter qFilter = new QFilter("project", "=", project);
        qFilter.and("billstatus", "=", StatusEnum.CHECKED.getValue());
        qFilter.and("type", "=", "ADJUST");
        // Loads at most one bill, the one with the newest audit date.
        DynamicObject[] teamAdjusts = BusinessDataServiceHelper.load("pmas_teamadjust", "proleader", new QFilter[]{qFilter}, " auditdate desc", 1);
        if (teamAdjusts.length > 0) {
            DynamicObject teamAdjust = teamAdjusts[0];
            DynamicObject proLeader = teamAdjust.getDynamicObject("proleader");
            // userId is unboxed and compared to a long, so this compares values, not references.
            // Example: NEW names A and a later adjustment names B, so A is no longer leader.
            if (proLeader != null && userId == Long.parseLong(proLeader.getPkValue().toString())) {
                result = true;
            }
        } else {
            qFilter = new QFilter("project", "=", project);
            qFilter.and("billstatus", "=", StatusEnum.CHECKED.getValue());
            // Here the leader match happens in the query itself rather than in Java.
            qFilter.and("proleader", "=", userId);
            qFilter.and("type", "=", "NEW");
            if (QueryServiceHelper.exists("pmas_team", new QFilter[]{qFilter})) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Returns the id of the permission item with this number, or an empty string when none
     * matches.
     */
    public static String getPermItemId(String permItemNum) {
        String permItemId = "";
        DynamicObject permPermItem = BusinessDataServiceHelper.loadSingle("perm_permitem", "id, number", new QFilter("number", "=", permItemNum).toArray());
        if (permPermItem != null) {
            permItemId = permPermItem.getString("id");
        }
        return permItemId;
    }
}
