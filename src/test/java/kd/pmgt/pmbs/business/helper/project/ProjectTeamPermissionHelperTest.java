/*
 * Exercises ProjectTeamPermissionHelper against a DataStore that is cleared and reseeded before
 * each test. The seed holds an org tree, three users with user 9 as the request's current user,
 * and a modify permission item bound to the form's modify operation. Small helpers build projects,
 * roles and org maps and save them through SaveServiceHelper. Each test then calls one static
 * helper method and compares the returned project ids, org ids or permission maps with exact
 * expected values. The cases cover project visibility by team, super user, department head,
 * exception setting and permitted org, per-project operation checks with their messages, a project
 * drop-down, and permission item lookups.
 */
package kd.pmgt.pmbs.business.helper.project;

import static kd.pmgt.pmbs.business.Seed.make;
import static kd.pmgt.pmbs.business.Seed.row;
import static kd.pmgt.pmbs.business.Seed.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.filter.FilterField;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.filter.FilterGridView;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class ProjectTeamPermissionHelperTest {

    /**
     * Form id used both as the entity on permission rows and role grants and as the form whose
     * operations are checked; setup binds its modify operation.
     */
    private static final String FORM = "pmas_outbudget";
    /**
     * Permission item stored on perm_userperm rows; the org-based loaders and
     * getAllPermOrgsByPermItem are expected to find a user's orgs through rows carrying it.
     */
    private static final String ORG_PERM = "47150e89000000ac";

    // orgs: 100 > 110 > 111, 100 > 120, 100 > 200; users 7 (asks), 8, 9 (current user)
    private DynamicObject o100;
    private DynamicObject o110;
    private DynamicObject o111;
    private DynamicObject o120;
    private DynamicObject o200;
    private DynamicObject u7;
    private DynamicObject u8;
    /**
     * Permission item that the form's modify operation maps to in setup; role(true) grants it, and
     * the role denial message shows its name.
     */
    private DynamicObject modify;

    @BeforeEach
    void seed() {
        // Clearing first keeps rows saved by one test out of the next, since every expectation is
        // an exact set or map.
        DataStore.clear();
        o100 = save("bos_org", "id", 100L);
        o110 = save("bos_org", "id", 110L, "parent", o100);
        o111 = save("bos_org", "id", 111L, "parent", o110);
        o120 = save("bos_org", "id", 120L, "parent", o100);
        o200 = save("bos_org", "id", 200L, "parent", o100);
        u7 = save("bos_user", "id", 7L);
        u8 = save("bos_user", "id", 8L);
        // User 9 is the request's current user; one test re-saves it as admin to show that only
        // the asked user id drives the result.
        save("bos_user", "id", 9L);
        RequestContext.get().setUserId("9");
        modify = save("perm_permitem", "id", "4715a0df000000ac", "number", "4715a0df000000ac", "name", "修改");
        // Binding modify to a permission item makes modify checks depend on teams and roles; print
        // has no such binding and is granted to every project.
        save("bos_formoperate", "formid", FORM, "operationkey", "modify", "permitem", modify);
    }

    /**
     * Defaults give an audited (status C), enabled project named 项目 plus its id; later key/value
     * pairs override them, so status A yields a project the status filter drops. Pairs must come
     * in an even count with String keys, or the loop throws.
     */
    private DynamicObject project(long id, Object... pairs) {
        DynamicObject project = make("bd_project", "id", id, "name", "项目" + id, "status", "C", "enable", true);
        for (int i = 0; i < pairs.length; i += 2) {
            project.set((String) pairs[i], pairs[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{project});
        return project;
    }

    /**
     * With grantsModify the role gets one roleperm row granting the modify item on the form
     * entity; without it the role has no rows, so team membership alone grants nothing.
     */
    private DynamicObject role(boolean grantsModify) {
        DynamicObject role = make("perm_role");
        if (grantsModify) {
            row(role, "roleperm", "entity", make("bos_entityobject", "number", FORM), "permitem", modify);
        }
        SaveServiceHelper.save(new DynamicObject[]{role});
        return role;
    }

    /**
     * Builds the three org lists judgeIsHasProOpPerm takes, under the same keys that
     * getOtherSpecialOrgMap returns, so each test can set each list directly.
     */
    private static Map<String, Set<Long>> orgMap(Set<Long> charge, Set<Long> perm, Set<Long> setting) {
        Map<String, Set<Long>> map = new HashMap<>();
        map.put("chargeOrgList", charge);
        map.put("permOrgList", perm);
        map.put("projectPersonSettingOrgList", setting);
        return map;
    }

    /**
     * Accepts int literals and widens each to long, so set(120) equals Set.of(120L); a non-Number
     * argument throws ClassCastException.
     */
    private static Set<Long> set(Object... ids) {
        Set<Long> set = new HashSet<>();
        for (Object id : ids) {
            set.add(((Number) id).longValue());
        }
        return set;
    }

    // P5
    @Test
    void aTeamMemberWithTheTeamParameterOnGetsOnlyTheTeamProject() {
        // Both projects sit under org 110, but only project 1 has user 7 on its team; project 2's
        // team holds user 8.
        project(1L, "pmascreateorg", o110);
        project(2L, "pmascreateorg", o110);
        save("pmas_nowteam", "project", 1L, "member", u7);
        save("pmas_nowteam", "project", 2L, "member", u8);

        // The first flag turns the team parameter on and the second keeps other orgs out, so org
        // 110 plus team membership yields project 1 only.
        Set<Long> projects = ProjectTeamPermissionHelper.loadHasPermProjects(new QFilter("status", "=", "C"), true, false, 7L, List.of(110L), "pmas", FORM);

        assertEquals(Set.of(1L), projects);
    }

    @Test
    void withTheTeamParameterOnTheTeamProjectsOfOtherOrgsComeOnlyWhenAsked() {
        project(1L, "pmascreateorg", o110);
        project(3L, "pmascreateorg", o120);
        save("pmas_nowteam", "project", 1L, "member", u7);
        save("pmas_nowteam", "project", 3L, "member", u7);

        // Project 3 is a team project of user 7 under org 120, outside the passed org 110, so it
        // appears only when the second flag is true.
        assertEquals(Set.of(1L), ProjectTeamPermissionHelper.loadHasPermProjects(new QFilter("status", "=", "C"), true, false, 7L, List.of(110L), "pmas", FORM));
        assertEquals(Set.of(1L, 3L), ProjectTeamPermissionHelper.loadHasPermProjects(new QFilter("status", "=", "C"), true, true, 7L, List.of(110L), "pmas", FORM));
    }

    @Test
    void anAdminCurrentUserDoesNotWidenTheAskedUsersProjects() {
        // Making current user 9 an admin leaves user 7's result at project 1; project 2 is not
        // added.
        save("bos_user", "id", 9L, "isadmin", true);
        project(1L, "pmascreateorg", o110);
        project(2L, "pmascreateorg", o110);
        save("pmas_nowteam", "project", 1L, "member", u7);

        assertEquals(Set.of(1L), ProjectTeamPermissionHelper.loadHasPermProjects(new QFilter("status", "=", "C"), true, false, 7L, List.of(110L), "pmas", FORM));
    }

    @Test
    void aSuperUserGetsTheProjectsCreatedOrApprovedUnderTheOrgsAndTheirSubordinates() {
        save("bos_user", "id", 7L, "issuperuser", true);
        // Org 112 is made a child of 110 to show that subordinates count. Project 2 under 200 is
        // outside, project 3 fails the status filter, and project 4 has no create org but an
        // audited approval whose department is 110, giving {1, 4}.
        project(1L, "pmascreateorg", save("bos_org", "id", 112L, "parent", o110));
        project(2L, "pmascreateorg", o200);
        project(3L, "pmascreateorg", o110, "status", "A");
        save("pmas_pro_approval", "billstatus", "C", "pro", project(4L), "department", o110);

        assertEquals(Set.of(1L, 4L), ProjectTeamPermissionHelper.loadHasPermProjects(new QFilter("status", "=", "C"), true, false, 7L, List.of(110L), "pmas", FORM));
    }

    @Test
    void aDepartmentManagerGetsTheProjectsOfTheDepartmentItsSubordinatesAndTheirShareOrgs() {
        // User 7 is in charge of department 110, which brings its child 111; org 300 is tied to
        // 111 by a dept relation row, so its projects count too, while 120 stays out.
        row(u7, "entryentity", "dpt", o110, "isincharge", true);
        SaveServiceHelper.save(new DynamicObject[]{u7});
        DynamicObject o300 = save("bos_org", "id", 300L);
        save("bos_org_orgrelation_dept", "fromorg", o300, "toorg", o111);
        project(1L, "pmascreateorg", o111);
        project(2L, "pmascreateorg", o300);
        project(3L, "pmascreateorg", o120);

        Set<Long> projects = new HashSet<>();
        // The result is added into the caller's set rather than returned.
        ProjectTeamPermissionHelper.loadProjectByDeptManager(projects, new QFilter("status", "=", "C"), 7L);

        assertEquals(Set.of(1L, 2L), projects);
    }

    @Test
    void anExceptionSettingGrantsTheApprovedProjectsOfItsOrgButNotTheExcludedOnes() {
        // All three projects are created under 120, but only 5 and 6 have audited approvals with
        // org 120, so project 7 is not granted; the setting then excludes project 5, leaving {6}.
        DynamicObject p5 = project(5L, "pmascreateorg", o120);
        DynamicObject p6 = project(6L, "pmascreateorg", o120);
        project(7L, "pmascreateorg", o120);
        save("pmas_pro_approval", "billstatus", "C", "pro", p5, "org", o120);
        save("pmas_pro_approval", "billstatus", "C", "pro", p6, "org", o120);
        DynamicObject setting = make("pmbs_propermission", "enable", true, "user", u7, "org", o120);
        row(setting, "exclusionproj", "fbasedataid", p5);
        SaveServiceHelper.save(new DynamicObject[]{setting});

        assertEquals(Set.of(6L), ProjectTeamPermissionHelper.loadProjectByExUser(7L, new QFilter("status", "=", "C")));
    }

    @Test
    void withoutTheTeamParameterTheOrgsOfThePermItemGiveTheProjects() {
        save("perm_userperm", "user", u7, "org", o200, "entitynum", FORM, "permitem", ORG_PERM);
        project(1L, "pmascreateorg", o200);
        project(2L, "pmascreateorg", o120);
        save("pmas_pro_approval", "billstatus", "C", "pro", project(3L), "accountorg", o200);

        Set<Long> projects = new HashSet<>();
        // A null org list makes the helper take user 7's orgs from the permission row (200):
        // project 1 by create org and project 3 by its approval's accountorg; project 2 under 120
        // is left out.
        ProjectTeamPermissionHelper.loadProjectByOrg(projects, 7L, null, "pmas", FORM);
        assertEquals(Set.of(1L, 3L), projects);

        projects.clear();
        // An empty list, unlike null, counts as no orgs and yields nothing.
        ProjectTeamPermissionHelper.loadProjectByOrg(projects, 7L, new ArrayList<>(), "pmas", FORM);
        assertEquals(Set.of(), projects);
    }

    // P6
    @Test
    void teamProjectsSplitIntoThoseUnderPermittedOrgsAndTheRest() {
        save("perm_userperm", "user", u7, "org", o200, "entitynum", FORM, "permitem", ORG_PERM);
        // All three are team projects of user 7; project 1 under permitted org 200 is unaudited.
        project(1L, "pmascreateorg", o200, "status", "A");
        project(2L, "pmascreateorg", o200);
        project(3L, "pmascreateorg", o120);
        for (long id = 1; id <= 3; id++) {
            save("pmas_nowteam", "project", id, "member", u7);
        }

        Set<Long> byOrg = new HashSet<>();
        ProjectTeamPermissionHelper.loadProjectTeamProsByOrg(byOrg, 7L, List.of(200L));
        Set<Long> byNoPermOrg = new HashSet<>();
        ProjectTeamPermissionHelper.loadProjectsByNoPermOrg(byNoPermOrg, 7L, "pmas", FORM);

        // Only the audited project under org 200 counts as by-org; unaudited project 1 and project
        // 3 under 120 both land in the other set.
        assertEquals(Set.of(2L), byOrg);
        assertEquals(Set.of(1L, 3L), byNoPermOrg);
    }

    // P7
    @Test
    void theProjectsOfMatchingBillsLeaveOutBillsWithoutAProject() {
        // The second bill has no project and the third fails the org filter, so only project 1 is
        // returned; an empty filter list returns no projects rather than all.
        save("pmct_outcontract", "org", o100, "project", project(1L));
        save("pmct_outcontract", "org", o100);
        save("pmct_outcontract", "org", o200, "project", project(2L));

        assertEquals(Set.of(1L), ProjectTeamPermissionHelper.loadProjectsByBizBill(List.of(new QFilter("org", "=", 100L)), "project", "pmct_outcontract"));
        assertEquals(Set.of(), ProjectTeamPermissionHelper.loadProjectsByBizBill(List.of(), "project", "pmct_outcontract"));
    }

    // P8
    @Test
    void theContractsOfTheProjectsPassTheCallersFilterAndIncludeThoseWithoutAProject() {
        // c3 has no project yet is expected in every result; the status A bill of project 1 fails
        // the caller's filter.
        long c1 = save("pmct_contracttpl", "billstatus", "C", "project", project(1L)).getLong("id");
        long c2 = save("pmct_contracttpl", "billstatus", "C", "project", project(2L)).getLong("id");
        long c3 = save("pmct_contracttpl", "billstatus", "C").getLong("id");
        save("pmct_contracttpl", "billstatus", "A", "project", project(1L));
        QFilter audited = new QFilter("billstatus", "=", "C");

        assertEquals(Set.of(c1, c2, c3), ProjectTeamPermissionHelper.loadPermContract(audited, List.of(1L, 2L)));
        assertEquals(Set.of(c1, c3), ProjectTeamPermissionHelper.loadPermContract(audited, List.of(1L)));
        // Even an empty project list keeps the contract without a project.
        assertEquals(Set.of(c3), ProjectTeamPermissionHelper.loadPermContract(audited, List.of()));
    }

    // P9
    @Test
    void withTheTeamParameterOffAnExcludedProjectReadFromTheMultiSelectTableIsDenied() {
        // This custom app parameter sets the team parameter to false for the test.
        save("bos_customparam_app", "appid", "03PF22H/7KKW", "key", "isteamperm", "value", "false");
        DynamicObject p1 = project(1L, "pmascreateorg", o120);
        DynamicObject p2 = project(2L, "pmascreateorg", o120);
        save("pmas_pro_approval", "billstatus", "C", "pro", p1, "org", o120);
        save("pmas_pro_approval", "billstatus", "C", "pro", p2, "org", o120);
        DynamicObject setting = make("pmbs_propermission", "enable", true, "user", u7, "org", o120);
        row(setting, "exclusionproj", "fbasedataid", p2);
        SaveServiceHelper.save(new DynamicObject[]{setting});
        // The exclusion table is rebuilt by hand with one row linking the setting's pk to project
        // 2, since the check under test reads exclusions from this table.
        DB.execute(DBRoute.of("cr"), "DROP TABLE IF EXISTS t_pmbs_exclusionproj", null);
        DB.execute(DBRoute.of("cr"), "CREATE TABLE t_pmbs_exclusionproj (fpkid BIGINT, fid BIGINT, fbasedataid BIGINT)", null);
        DB.execute(DBRoute.of("cr"), "INSERT INTO t_pmbs_exclusionproj VALUES (1, ?, 2)", new Object[]{setting.getPkValue()});
        // Starting from the real special-org map keeps its other keys; then permitted orgs are
        // emptied and 120 is set as a charge org, so only the exception setting on 120 can grant.
        Map<String, Set<Long>> orgMap = ProjectTeamPermissionHelper.getOtherSpecialOrgMap(7L);
        orgMap.put("permOrgList", set());
        orgMap.put("chargeOrgList", set(120));

        Map<Long, Boolean> result = ProjectTeamPermissionHelper.judgeIsHasProOpPerm(set(1, 2), FORM, "modify", 7L, orgMap);

        // Project 1 is granted through the setting; excluded project 2 is denied both in the pair
        // and when asked alone.
        assertEquals(Map.of(1L, true, 2L, false), result);
        assertEquals(Map.of(2L, false), ProjectTeamPermissionHelper.judgeIsHasProOpPerm(set(2), FORM, "modify", 7L, orgMap));
    }

    @Test
    void withTheTeamParameterOnAnOtherCloudsProjectIsGrantedToAnOrgsManagerAloneOrInABatch() {
        // Project 1 reaches charge org 120 only through its approval, and project 2 carries
        // createorg 200, a permitted org, so each is granted both alone and in a batch.
        save("pmas_pro_approval", "billstatus", "C", "pro", project(1L), "org", o120);
        project(2L, "createorg", o200);
        Map<String, Set<Long>> orgMap = orgMap(set(120), set(200), set());

        assertEquals(Map.of(2L, true), ProjectTeamPermissionHelper.judgeIsHasProOpPerm(set(2), FORM, "modify", 7L, orgMap));
        assertEquals(Map.of(1L, true, 2L, true), ProjectTeamPermissionHelper.judgeIsHasProOpPerm(set(1, 2), FORM, "modify", 7L, orgMap));
    }

    @Test
    void withTheTeamParameterOnATeamRowGrantsByItsRoleOrAsTheOneInCharge() {
        // Project 1's role grants modify, project 2's role does not, project 3's row has no role
        // but marks user 7 in charge, and project 4 has no row; all org lists are empty, so only
        // team rows decide.
        save("pmas_nowteam", "project", 1L, "member", u7, "role", role(true));
        save("pmas_nowteam", "project", 2L, "member", u7, "role", role(false));
        save("pmas_nowteam", "project", 3L, "member", u7, "ischarge", true);

        Map<Long, Boolean> result = ProjectTeamPermissionHelper.judgeIsHasProOpPerm(set(1, 2, 3, 4), FORM, "modify", 7L, orgMap(set(), set(), set()));

        assertEquals(Map.of(1L, true, 2L, false, 3L, true, 4L, false), result);
    }

    @Test
    void projectsOfOtherCloudsUnderThePermittedOrgsAreGrantedOnlyWhenAsked() {
        // All three projects point at permitted org 200 through different org fields; project 9 is
        // not asked, so it is absent from the result, which holds only the asked ids.
        project(1L, "pmascreateorg", o200);
        project(2L, "createorg", o200);
        project(9L, "useorg", o200);

        Map<Long, Boolean> result = ProjectTeamPermissionHelper.judgeIsHasProOpPerm(set(1, 2), FORM, "modify", 7L, orgMap(set(), set(200), set()));

        // Only the createorg project is granted; the one under pmascreateorg 200 is denied.
        assertEquals(Map.of(1L, false, 2L, true), result);
    }

    @Test
    void noProjectsGiveAnEmptyMapAndAnOperationWithoutPermItemGrantsEveryProject() {
        // An empty id set gives an empty map; print has no permission item, so both projects pass,
        // and the single-project overload reports that as hasPerm true.
        assertEquals(Map.of(), ProjectTeamPermissionHelper.judgeIsHasProOpPerm(set(), FORM, "modify", 7L, orgMap(set(), set(), set())));
        assertEquals(Map.of(1L, true, 2L, true), ProjectTeamPermissionHelper.judgeIsHasProOpPerm(set(1, 2), FORM, "print", 7L, orgMap(set(), set(), set())));
        assertEquals(Map.of("hasPerm", "true"), ProjectTeamPermissionHelper.judgeIsHasProOpPerm(1L, FORM, "print", 7L));
    }

    // P10
    @Test
    void aUserOutsideTheTeamGetsTheMessageNamingTheProjectAndAMemberWithoutTheRoleTheRoleMessage() {
        // User 7 has no team row, while user 8 is on the team with a role lacking modify, so each
        // gets a different denial text.
        project(1L, "name", "一号楼", "pmascreateorg", o110);
        save("pmas_nowteam", "project", 1L, "member", u8, "role", role(false));

        assertEquals(Map.of("noHasPerm", "您没有“一号楼”项目的操作权限，请检查当前用户是否是项目团队成员或项目管理例外人员。"),
                ProjectTeamPermissionHelper.judgeIsHasProOpPerm(1L, FORM, "modify", 7L));
        // This message names the operation by the permission item's name set in setup.
        assertEquals(Map.of("noHasPerm", "您没有“一号楼”项目的“修改”操作权限，请检查项目团队中的角色。"),
                ProjectTeamPermissionHelper.judgeIsHasProOpPerm(1L, FORM, "modify", 8L));
    }

    @Test
    void theLeaderOfTheLatestAuditedTeamAdjustmentIsTheLeaderEvenWhenAnOlderTeamBillNamesAnother() {
        project(1L, "pmascreateorg", o110);
        // The team bill and the older adjustment name user 8, but the adjustment with the later
        // auditdate names user 7. So user 7 is leader and user 8 is not, and the leader passes
        // modify without any team row.
        save("pmas_team", "project", 1L, "billstatus", "C", "type", "NEW", "proleader", u8);
        save("pmas_teamadjust", "project", 1L, "billstatus", "C", "type", "ADJUST", "proleader", u8, "auditdate", new Date(1_600_000_000_000L));
        save("pmas_teamadjust", "project", 1L, "billstatus", "C", "type", "ADJUST", "proleader", u7, "auditdate", new Date(1_700_000_000_000L));

        assertTrue(ProjectTeamPermissionHelper.judgeIfProLeader(1L, 7L));
        assertFalse(ProjectTeamPermissionHelper.judgeIfProLeader(1L, 8L));
        assertEquals(Map.of("hasPerm", "true"), ProjectTeamPermissionHelper.judgeIsHasProOpPerm(1L, FORM, "modify", 7L));
    }

    @Test
    void anExceptionSettingCoveringTheProjectsOrgGrantsViewAndItsRolesButNotAnExcludedProject() {
        // A view item is bound to the form's view operation, so view checks also go through
        // permission items.
        save("bos_formoperate", "formid", FORM, "operationkey", "view", "permitem", save("perm_permitem", "number", "view", "name", "查看"));
        project(1L, "pmascreateorg", o111);
        DynamicObject p2 = project(2L, "pmascreateorg", o110);
        // The setting covers org 100 with subordinates, so projects under 111 and 110 both fall in
        // it; project 2 is excluded and the attached role grants modify.
        DynamicObject setting = make("pmbs_propermission", "enable", true, "user", u7, "org", o100, "issubordinate", true);
        row(setting, "exclusionproj", "fbasedataid", p2);
        row(setting, "roles", "fbasedataid", role(true));
        SaveServiceHelper.save(new DynamicObject[]{setting});

        // Modify on project 1 gives both flags true and on excluded project 2 both false; asking
        // for view returns only the hasViewPerm key.
        assertEquals(Map.of("hasPerm", "true", "hasViewPerm", "true"), ProjectTeamPermissionHelper.judgeProjectPermByExUser(7L, FORM, "modify", 1L));
        assertEquals(Map.of("hasPerm", "false", "hasViewPerm", "false"), ProjectTeamPermissionHelper.judgeProjectPermByExUser(7L, FORM, "modify", 2L));
        assertEquals(Map.of("hasViewPerm", "true"), ProjectTeamPermissionHelper.judgeProjectPermByExUser(7L, FORM, "view", 1L));
        assertEquals(Map.of("hasPerm", "true"), ProjectTeamPermissionHelper.judgeIsHasProOpPerm(1L, FORM, "view", 7L));
    }

    // P11
    @Test
    void theProjectDropDownHoldsTheOpenProjectsOfTheOrgsUpToTheLimit() {
        // Projects 1 and 5 reach org 120 through org and createorg; project 2 (department,
        // prostatus 3), project 3 (useorg 200) and unaudited project 4 are expected to be left
        // out.
        project(1L, "org", o120, "prostatus", 2L);
        project(2L, "department", o120, "prostatus", 3L);
        project(3L, "useorg", o200);
        project(4L, "pmascreateorg", o120, "status", "A");
        project(5L, "createorg", o120);
        // The grid has an org column before the project column, so the helper must find the
        // project.id column among the grid's items.
        FormView view = new FormView(new FormShowParameter(), null);
        FilterContainer container = new FilterContainer("filtercontainerap");
        FilterGridView grid = new FilterGridView("filtergridview");
        CommonFilterColumn projectColumn = new CommonFilterColumn(new FilterField("project.id", "bd_project"));
        grid.getItems().add(new CommonFilterColumn(new FilterField("org.id", "bos_org")));
        grid.getItems().add(projectColumn);
        container.getItems().add(grid);
        view.addControl(container);
        AbstractFormPlugin plugin = new AbstractFormPlugin();
        plugin.setView(view);
        // The approval bill parameter's maxreturndata caps the item count; 10 leaves room for both
        // projects and raises no tip.
        DynamicObject parameter = save("bos_billparameter", "formid", "pmas_pro_approval", "maxreturndata", 10);

        ProjectTeamPermissionHelper.setProjectNotCloseComboItems(plugin, List.of(120L));
        assertEquals(Set.of("1", "5"), values(projectColumn.getComboItems()));
        assertEquals(List.of(), view.getTipNotifications());

        // Lowering the cap to 1 truncates the list to one item and shows a tip asking the user to
        // narrow the query.
        parameter.set("maxreturndata", 1);
        SaveServiceHelper.save(new DynamicObject[]{parameter});
        ProjectTeamPermissionHelper.setProjectNotCloseComboItems(plugin, List.of(120L));
        assertEquals(1, projectColumn.getComboItems().size());
        assertEquals(List.of("查询的项目数超过列表限制数，请缩小查询范围。"), view.getTipNotifications());
    }

    /**
     * Collects item values into a set so the check ignores item order.
     */
    private static Set<String> values(List<ComboItem> items) {
        Set<String> values = new HashSet<>();
        items.forEach(item -> values.add(item.getValue()));
        return values;
    }

    // P12
    @Test
    void thePermittedOrgsOfAPermItemAndAllOrgsForASuperUser() {
        // The permission row includes subordinates, so org 110 brings its child 111 in that order;
        // super user 8 gets every saved org, compared as a set.
        save("perm_userperm", "user", u7, "org", o110, "entitynum", FORM, "permitem", ORG_PERM, "includesub", true);
        save("bos_user", "id", 8L, "issuperuser", true);

        assertEquals(List.of(110L, 111L), ProjectTeamPermissionHelper.getAllPermOrgsByPermItem("15", 7L, "pmas", FORM, ORG_PERM));
        assertEquals(Set.of(100L, 110L, 111L, 120L, 200L), new HashSet<>(ProjectTeamPermissionHelper.getAllPermOrgsByPermItem("15", 8L, "pmas", FORM, ORG_PERM)));
    }

    @Test
    void theSpecialOrgsOfTheAskedUserAddTheShareOrgsToTheirOwn() {
        // User 7 heads 110 (adding child 111), and org 300 is related to 110, giving the charge
        // list. Org 310 is related to the setting's org 120, giving {120, 310}, and the team bill
        // of user 7's project gives org 200.
        row(u7, "entryentity", "dpt", o110, "isincharge", true);
        SaveServiceHelper.save(new DynamicObject[]{u7});
        save("bos_org_orgrelation_dept", "fromorg", save("bos_org", "id", 300L), "toorg", o110);
        save("bos_org_orgrelation_dept", "fromorg", save("bos_org", "id", 310L), "toorg", o120);
        save("pmbs_propermission", "enable", true, "user", u7, "org", o120);
        save("pmas_nowteam", "project", 1L, "member", u7);
        save("pmas_team", "project", 1L, "org", o200);

        Map<String, Set<Long>> orgMap = ProjectTeamPermissionHelper.getOtherSpecialOrgMap(7L);

        assertEquals(Set.of(110L, 111L, 300L), orgMap.get("chargeOrgList"));
        assertEquals(Set.of(120L, 310L), orgMap.get("projectPersonSettingOrgList"));
        assertEquals(Set.of(200L), orgMap.get("projectTeamOrgList"));
    }

    // P13
    @Test
    void aPermItemIdByNumberOrEmpty() {
        // A known number returns its id, and an unknown one returns the empty string instead of
        // null.
        assertEquals("4715a0df000000ac", ProjectTeamPermissionHelper.getPermItemId("4715a0df000000ac"));
        assertEquals("", ProjectTeamPermissionHelper.getPermItemId("nosuch"));
    }
}
