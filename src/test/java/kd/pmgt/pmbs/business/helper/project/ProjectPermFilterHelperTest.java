/*
 * Checks ProjectPermFilterHelper against an outgoing-contract list view whose filter panel holds
 * an org column and a project column. It covers which orgs apply, which projects follow from them,
 * which fields an entity uses for org and project, and how two app parameters are read. Each test
 * starts from an emptied store holding org 100, user 7 set as the current user, and a view grant
 * for user 7 on org 200, a child of 100, for the outgoing-contract entity. Some helper calls
 * rewrite the org column's default values, and later assertions in the same test rely on that.
 */
package kd.pmgt.pmbs.business.helper.project;

import static kd.pmgt.pmbs.business.Seed.make;
import static kd.pmgt.pmbs.business.Seed.row;
import static kd.pmgt.pmbs.business.Seed.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.filter.ControlFilter;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.filter.FilterField;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.filter.FilterGridView;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListView;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class ProjectPermFilterHelperTest {

    private DynamicObject o100;
    private DynamicObject u7;
    private CommonFilterColumn orgColumn;
    private CommonFilterColumn projectColumn;

    @BeforeEach
    void seed() {
        DataStore.clear();
        o100 = save("bos_org", "id", 100L);
        u7 = save("bos_user", "id", 7L);
        // Permission lookups go by the request's current user, which is u7 here.
        RequestContext.get().setUserId("7");
        save("perm_permitem", "id", "47150e89000000ac", "number", "view");
        // The grant refers to the permission item saved just above, by its id.
        save("perm_userperm", "user", u7, "org", save("bos_org", "id", 200L, "parent", o100), "entitynum", "pmct_outcontract", "permitem", "47150e89000000ac");
        orgColumn = new CommonFilterColumn(new FilterField("org.id", "bos_org"));
        // The default org value is "100", and helper calls below overwrite or clear it.
        orgColumn.getDefaultValues().add("100");
        projectColumn = new CommonFilterColumn(new FilterField("project.id", "bd_project"));
    }

    /**
     * Nests the columns in a filter grid inside a filter container, which is where the helper
     * finds the org and project columns.
     */
    private ListView list(ControlFilters filters) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setAppId("pmct");
        ListView list = new ListView(parameter, "pmct_outcontract", filters);
        FilterGridView grid = new FilterGridView("filtergridview");
        grid.getItems().add(orgColumn);
        grid.getItems().add(projectColumn);
        FilterContainer container = new FilterContainer("filtercontainerap");
        container.getItems().add(grid);
        list.addControl(container);
        return list;
    }

    private static ControlFilters filters(String key, Object... values) {
        ControlFilters filters = new ControlFilters();
        filters.getFilters().put(key, new ControlFilter(List.of(values)));
        return filters;
    }

    // P1
    @Test
    void theChosenOrgsBecomeThePermOrgsAndTheFilterPanelFollowsThem() {
        ListView list = list(filters("org.id", "110", "120"));

        // The chosen ids arrive as strings and come back as longs under permOrgList, beside three
        // other org lists.
        Map<String, Set<Long>> orgMap = ProjectPermFilterHelper.getHasPermOrgMap(list, "org", "org.id");

        assertEquals(Set.of(110L, 120L), orgMap.get("permOrgList"));
        assertEquals(Set.of("chargeOrgList", "projectPersonSettingOrgList", "projectTeamOrgList", "permOrgList"), orgMap.keySet());
        // The org column's defaults are replaced by the chosen values.
        assertEquals(List.of("110", "120"), orgColumn.getDefaultValues());
        assertSame(orgColumn, ProjectPermFilterHelper.getOrgFilter(list, "org"));
        assertSame(projectColumn, ProjectPermFilterHelper.getProjectFilter(list));
        // No project filter is given, so the project field counts as not limited.
        assertTrue(ProjectPermFilterHelper.isFilterFieldSelectedNoLimit(list, "project.id"));
    }

    @Test
    void withoutAChosenOrgTheUsersViewOrgsApplyAndWithoutFiltersTheColumnsDefaults() {
        // An empty value counts as no choice: the org of the user's view grant, 200, applies, and
        // the org column's defaults are cleared.
        assertEquals(List.of(200L), ProjectPermFilterHelper.getOrgFilterIdList(list(filters("org.id", "")), "org", "org.id"));
        assertEquals(List.of(), orgColumn.getDefaultValues());
        // A filter set without the org key falls back in the same way.
        assertEquals(List.of(200L), ProjectPermFilterHelper.getOrgFilterIdList(list(filters("billno", "x")), "org", "org.id"));

        orgColumn.getDefaultValues().add("110");
        // Without any filters, the column's default 110 is used instead of the grant.
        assertEquals(List.of(110L), ProjectPermFilterHelper.getOrgFilterIdList(list(null), "org", "org.id"));

        // An empty project value means no limit, and a real id does not.
        assertTrue(ProjectPermFilterHelper.isFilterFieldSelectedNoLimit(list(filters("project.id", "")), "project.id"));
        assertFalse(ProjectPermFilterHelper.isFilterFieldSelectedNoLimit(list(filters("project.id", "5")), "project.id"));
    }

    // P2
    @Test
    void theProjectsOnTheOutgoingBillsOfTheOrgsThatTheUserMayView() {
        // Maps the view operation of the contract form to a permission item.
        save("bos_formoperate", "formid", "pmct_outcontract", "operationkey", "view", "permitem", save("perm_permitem", "number", "0000view", "name", "查看"));
        DynamicObject p1 = save("bd_project", "id", 1L);
        save("pmct_outcontract", "org", o100, "paydirection", "out", "project", p1);
        save("pmct_outcontract", "org", o100, "paydirection", "out", "project", save("bd_project", "id", 3L));
        save("pmct_outcontract", "org", o100, "paydirection", "in", "project", save("bd_project", "id", 2L));
        save("pmct_outcontract", "org", 200L, "paydirection", "out", "project", save("bd_project", "id", 4L));
        // Of the four projects, only 1 sits on an outgoing contract of the chosen org 100 and has
        // user 7 as the team member in charge. Project 3 lacks the team row, 2 is on an incoming
        // contract, and 4 is on org 200, which was not chosen.
        save("pmas_nowteam", "project", p1, "member", u7, "ischarge", true);
        ListView list = list(filters("org.id", "100"));

        Set<Long> projects = ProjectPermFilterHelper.getHasPermProjectList(list, ProjectPermFilterHelper.getHasPermOrgMap(list, "org", "org.id"), "org", "project");

        assertEquals(Set.of(1L), projects);
    }

    // P3
    @Test
    void theOrgKeyIsTheEntitysMainOrgAndTheProjectKeyItsFirstProjectReference() {
        // The form pmct_outcontract is backed by the entity pmct_contracttpl, whose main org field
        // is contractorg, and the helper follows that metadata.
        save("bos_formmeta", "number", "pmct_outcontract", "entityid", "pmct_contracttpl");
        save("bos_entitymeta", "number", "pmct_contracttpl", "mainorg", "contractorg");
        // The bill has two project references, with pro saved before project2, and the filter key
        // uses pro.
        save("pmco_p3bill", "costorg", o100, "pro", save("bd_project", "id", 1L), "project2", save("bd_project", "id", 2L));

        assertEquals("contractorg", ProjectPermFilterHelper.getOrgKey("pmct_outcontract"));
        assertEquals("contractorg.id", ProjectPermFilterHelper.getOrgFilterKey("pmct_outcontract"));
        // No metadata is seeded for these entities, yet the helper still returns these keys.
        assertEquals("org", ProjectPermFilterHelper.getOrgKey("pmas_outbudget"));
        assertEquals("project.pmascreateorg", ProjectPermFilterHelper.getOrgKey("pmpt_promeettaskmonitor"));
        assertEquals("pro.id", ProjectPermFilterHelper.getProjectFilterKey("pmco_p3bill"));
        assertEquals("project", ProjectPermFilterHelper.getProjectKey("pmas_outbudget"));
    }

    @Test
    void aMultiSelectProjectFieldIsTheProjectKey() {
        // projects is a multi-select field, and its rows hold the project in fbasedataid.
        DynamicObject bill = make("pmco_p6bill", "costorg", o100);
        row(bill, "projects", "fbasedataid", save("bd_project", "id", 1L));
        SaveServiceHelper.save(new DynamicObject[]{bill});

        assertEquals("projects", ProjectPermFilterHelper.getProjectKey("pmco_p6bill"));
    }

    // P4
    @Test
    void theAppParametersAreReadFromTheCustomParameterRecords() {
        // Without parameter records, team permission defaults to true and asynchronous approval
        // audit defaults to false.
        assertTrue(ProjectPermFilterHelper.getTeamPermSysParam());
        assertFalse(ProjectPermFilterHelper.getProApprovalAsyncAuditSysParam());

        // Both records use the same app id; the uppercase "FALSE" is read as false just as "true"
        // is read as true.
        save("bos_customparam_app", "appid", "03PF22H/7KKW", "key", "isteamperm", "value", "FALSE");
        save("bos_customparam_app", "appid", "03PF22H/7KKW", "key", "isproasyncaudit", "value", "true");
        assertFalse(ProjectPermFilterHelper.getTeamPermSysParam());
        assertTrue(ProjectPermFilterHelper.getProApprovalAsyncAuditSysParam());
    }

    @Test
    void aParameterValueOtherThanTrueOrFalseKeepsTheDefault() {
        // Neither "yes" nor "1" is read as a boolean, so both defaults stay.
        save("bos_customparam_app", "appid", "03PF22H/7KKW", "key", "isteamperm", "value", "yes");
        save("bos_customparam_app", "appid", "03PF22H/7KKW", "key", "isproasyncaudit", "value", "1");

        assertTrue(ProjectPermFilterHelper.getTeamPermSysParam());
        assertFalse(ProjectPermFilterHelper.getProApprovalAsyncAuditSysParam());
    }
}
