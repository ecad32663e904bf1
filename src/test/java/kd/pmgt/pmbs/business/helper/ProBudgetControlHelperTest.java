/*
 * Tests ProBudgetControlHelper, which builds total and year budget control bills
 * (pmas_totalbudgetctrl, pmas_ybudgetctrl) from total and year budget bills, resolves reminder and
 * control rates from project and org control settings, and reads a project's control mode from its
 * approval or its project kind. Each test starts from a cleared DataStore that holds a four-level
 * org chain and project 500 used by org 101. Settings, approvals and budget items are then seeded
 * per test. The setting and rate helpers build pmco_budgetcontrol records and their item rows.
 * After calling the helper, tests reload the control bill through its project field and check
 * amounts and rates.
 */
package kd.pmgt.pmbs.business.helper;

import static kd.pmgt.pmbs.business.Seed.make;
import static kd.pmgt.pmbs.business.Seed.row;
import static kd.pmgt.pmbs.business.Seed.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.common.enums.ProBudgetCtrlEnums;
import kd.pmgt.pmbs.common.utils.BudgetControlHelper;

class ProBudgetControlHelperTest {

    /**
     * Index 0 is left unused so that orgs[i] holds org 100 + i.
     */
    private final DynamicObject[] orgs = new DynamicObject[5];
    private DynamicObject org;
    private DynamicObject project;

    // orgs 101 -> 102 -> 103 -> 104 (root) as orgs[1..4]; project 500 of org 101
    @BeforeEach
    void seed() {
        DataStore.clear();
        // The root is saved first because each child stores a reference to its already saved
        // parent.
        orgs[4] = save("bos_org", "id", 104L);
        // Builds 103, 102 and 101 downward, so orgs[1] is the leaf org and the project's own org.
        for (int i = 3; i >= 1; i--) {
            orgs[i] = save("bos_org", "id", 100L + i, "parent", orgs[i + 1]);
        }
        org = orgs[1];
        project = save("bd_project", "id", 500L, "useorg", org);
    }

    private static BigDecimal bd(int value) {
        return new BigDecimal(value);
    }

    private static Date date(String text) throws ParseException {
        return new SimpleDateFormat("yyyy-MM-dd").parse(text);
    }

    private static String day(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    /**
     * Returns the single record of an entity whose given project field points at project 500.
     */
    private static DynamicObject load(String entity, String projectField) {
        return BusinessDataServiceHelper.loadSingle(entity, new QFilter[]{new QFilter(projectField, "=", 500L)});
    }

    /**
     * A PROJECT setting points at its owner through "project" and any other type through "org";
     * remind and control are the total reminder and control rates.
     */
    private DynamicObject setting(String controlType, Object owner, String strategy, int remind, int control) {
        return make("pmco_budgetcontrol", "enable", true, "controltype", controlType,
                "PROJECT".equals(controlType) ? "project" : "org", owner, "controlstrategy", strategy,
                "totalremindrate", bd(remind), "totalcontrolrate", bd(control));
    }

    /**
     * Adds a per-item rate row to a setting; itemField picks whether the row names a project
     * budget item or a standard budget item.
     */
    private static void rate(DynamicObject setting, String itemField, DynamicObject item, int remind, int control) {
        row(setting, "budgetcontrolentry", itemField, item, "remindrate", bd(remind), "controlrate", bd(control));
    }

    @Test
    void c1TotalBudgetBillMakesTheTotalControlBillAndYearControlBillsGiveItsSums() {
        DynamicObject item = save("pmas_projectbudget", "id", 31L);
        DynamicObject bill = make("pmas_totalbudget", "project", project, "sourcetype", "OUT", "totalamount", bd(900));
        row(bill, "treeentryentity", "projectbudgetitem", item, "budgetamount", bd(900));
        // This row names no project budget item, and the expected single detail row shows that it
        // is left out of the control bill.
        row(bill, "treeentryentity", "budgetamount", bd(5));

        // No settings exist, so the control bill gets the default rate of 100.
        ProBudgetControlHelper.updateTotalBudgetCtrlData(bill);
        DynamicObject ctrl = load("pmas_totalbudgetctrl", "tproject");
        assertEquals(bd(900), ctrl.getBigDecimal("tsumbudamt"));
        assertEquals(bd(100), ctrl.getBigDecimal("tremindrate"));
        DynamicObjectCollection details = ctrl.getDynamicObjectCollection("tbudgetctrldetail");
        assertEquals(1, details.size());
        assertEquals(bd(900), details.get(0).getBigDecimal("sumbudamt"));

        // Two year control bills of 100 and 200 for item 31, both OUT.
        for (int amount : new int[]{100, 200}) {
            DynamicObject yearCtrl = make("pmas_ybudgetctrl", "yproject", project, "ybudgettype", "OUT", "ybudgetamt", bd(amount));
            row(yearCtrl, "ybudgetctrldetail", "budget", item, "budgetamt", bd(amount));
            SaveServiceHelper.save(new DynamicObject[]{yearCtrl});
        }
        // Running again keeps one control bill and now takes its sums from the year control bills:
        // 100 + 200 = 300 replaces the bill's own 900.
        ProBudgetControlHelper.updateTotalBudgetCtrlData(bill);
        ctrl = load("pmas_totalbudgetctrl", "tproject");
        assertEquals(1, DataStore.stored("pmas_totalbudgetctrl").size());
        assertEquals(bd(300), ctrl.getBigDecimal("tsumbudamt"));
        assertEquals(bd(300), ctrl.getDynamicObjectCollection("tbudgetctrldetail").get(0).getBigDecimal("sumbudamt"));
    }

    @Test
    void anIncomeBillGetsNoRates() {
        // An IN bill: the asserts expect the budget type to be copied and the rates to stay null
        // on both header and detail.
        DynamicObject bill = make("pmas_totalbudget", "project", project, "sourcetype", "IN", "totalamount", bd(50));
        row(bill, "treeentryentity", "projectbudgetitem", save("pmas_projectbudget", "id", 31L), "budgetamount", bd(50));

        ProBudgetControlHelper.updateTotalBudgetCtrlData(bill);
        DynamicObject ctrl = load("pmas_totalbudgetctrl", "tproject");
        assertEquals("IN", ctrl.getString("tbudgettype"));
        assertNull(ctrl.get("tremindrate"));
        assertNull(ctrl.getDynamicObjectCollection("tbudgetctrldetail").get(0).get("remindrate"));
    }

    @Test
    void c2YearBudgetBillMakesTheYearControlBillWithTheProjectSettingsRates() throws ParseException {
        DynamicObject item = save("pmas_projectbudget", "id", 31L);
        // Project setting 80/95 plus an item row of 70/90 for item 31; the header takes the
        // setting rates and the detail takes the item row.
        DynamicObject setting = setting("PROJECT", project, null, 80, 95);
        rate(setting, "probudgetitem", item, 70, 90);
        SaveServiceHelper.save(new DynamicObject[]{setting});
        // totalyearamt 400 is expected in yearproamt, totalamount 300 in ybudgetamt, and the bill
        // year on each detail row.
        DynamicObject bill = make("pmas_outbudget", "project", project, "sourcetype", "OUT", "year", date("2024-01-01"),
                "totalyearamt", bd(400), "totalamount", bd(300));
        row(bill, "treeentryentity", "projectbudgetitem", item, "budgetamount", bd(300));

        ProBudgetControlHelper.updateYearBudgetCtrlData(bill);
        DynamicObject ctrl = load("pmas_ybudgetctrl", "yproject");
        assertEquals(bd(300), ctrl.getBigDecimal("ybudgetamt"));
        assertEquals(bd(400), ctrl.getBigDecimal("yearproamt"));
        assertEquals(bd(80), ctrl.getBigDecimal("yremindrate"));
        assertEquals(bd(95), ctrl.getBigDecimal("ycontrolrate"));
        DynamicObject detail = ctrl.getDynamicObjectCollection("ybudgetctrldetail").get(0);
        assertEquals(bd(300), detail.getBigDecimal("budgetamt"));
        assertEquals(bd(70), detail.getBigDecimal("remindrate"));
        assertEquals(bd(90), detail.getBigDecimal("controlrate"));
        assertEquals("2024-01-01", day(detail.getDate("year")));
    }

    @Test
    void c3TotalBudgetBillMakesTheYearControlBillOfItsApplyYear() throws ParseException {
        // The approval's year amount is zero, yet the expected yearproamt is the bill's 700.
        save("pmas_pro_approval", "pro", project, "proyearbudgetamt", BigDecimal.ZERO);
        DynamicObject bill = make("pmas_totalbudget", "project", project, "sourcetype", "OUT",
                "projectapplydate", date("2024-05-10"), "totalamount", bd(700));
        row(bill, "treeentryentity", "projectbudgetitem", save("pmas_projectbudget", "id", 31L), "budgetamount", bd(700));

        // The control year comes from projectapplydate 2024-05-10, cut to 2024-01-01.
        ProBudgetControlHelper.updateYearBudgetCtrlByTotalBudget(bill);
        DynamicObject ctrl = load("pmas_ybudgetctrl", "yproject");
        assertEquals("2024-01-01", day(ctrl.getDate("yyear")));
        assertEquals(bd(700), ctrl.getBigDecimal("yearproamt"));
        assertEquals(bd(700), ctrl.getBigDecimal("ybudgetamt"));
        DynamicObject detail = ctrl.getDynamicObjectCollection("ybudgetctrldetail").get(0);
        assertEquals(bd(700), detail.getBigDecimal("budgetamt"));
        assertEquals("2024-01-01", day(detail.getDate("year")));
    }

    @Test
    void withoutAnApprovalTheControlBillsTakeTheBillsOwnAmounts() throws ParseException {
        // With no approval, yearproamt comes from the total bill's 700 and, below, proappamt from
        // the year bill's 600.
        ProBudgetControlHelper.updateYearBudgetCtrlByTotalBudget(make("pmas_totalbudget", "project", project,
                "sourcetype", "OUT", "projectapplydate", date("2024-05-10"), "totalamount", bd(700)));
        assertEquals(bd(700), load("pmas_ybudgetctrl", "yproject").getBigDecimal("yearproamt"));

        ProBudgetControlHelper.updateTotalBudgetCtrlByYearBudget(make("pmas_outbudget", "project", project,
                "sourcetype", "OUT", "totalamount", bd(600)));
        assertEquals(bd(600), load("pmas_totalbudgetctrl", "tproject").getBigDecimal("proappamt"));
    }

    @Test
    void aValidYearBudgetStopsTheYearControlBillFromTheTotalBill() {
        // A saved OUT year budget flagged isvalid for the project means no year control bill is
        // written from the total bill.
        save("pmas_outbudget", "project", project, "sourcetype", "OUT", "isvalid", true);
        DynamicObject bill = make("pmas_totalbudget", "project", project, "sourcetype", "OUT", "totalamount", bd(700));

        ProBudgetControlHelper.updateYearBudgetCtrlByTotalBudget(bill);
        assertTrue(DataStore.stored("pmas_ybudgetctrl").isEmpty());
    }

    @Test
    void c4YearBudgetBillMakesTheTotalControlBillThenAddsItsChangeWhenAnotherYearBudgetIsValid() {
        // The approval carries 500, but the expected proappamt is the bill's 600.
        save("pmas_pro_approval", "pro", project, "projcetbugamt", bd(500));
        // Header change 80 and item changes 50 and 30 matter only once a valid year budget exists.
        DynamicObject bill = make("pmas_outbudget", "project", project, "sourcetype", "OUT", "totalamount", bd(600),
                "type", "NEW", "schangeamount", bd(80));
        row(bill, "treeentryentity", "projectbudgetitem", save("pmas_projectbudget", "id", 31L), "budgetamount", bd(600),
                "itemtotalamount", bd(600), "pid", 0L, "sichangeamount", bd(50));
        row(bill, "treeentryentity", "projectbudgetitem", save("pmas_projectbudget", "id", 32L), "budgetamount", bd(200),
                "itemtotalamount", bd(200), "pid", 1L, "sichangeamount", bd(30));

        ProBudgetControlHelper.updateTotalBudgetCtrlByYearBudget(bill);
        DynamicObject ctrl = load("pmas_totalbudgetctrl", "tproject");
        // No valid year budget yet: the sum, approved and budget amounts all take totalamount 600,
        // and both item rows become details.
        assertEquals(bd(600), ctrl.getBigDecimal("tsumbudamt"));
        assertEquals(bd(600), ctrl.getBigDecimal("proappamt"));
        assertEquals(bd(600), ctrl.getBigDecimal("tbudgetamt"));
        assertEquals(2, ctrl.getDynamicObjectCollection("tbudgetctrldetail").size());

        save("pmas_outbudget", "project", project, "sourcetype", "OUT", "isvalid", true);
        // With a valid year budget, changes are added to the sums: 600 + 80 = 680 on the header,
        // 600 + 50 = 650 and 200 + 30 = 230 on the details, while tbudgetamt stays 600.
        ProBudgetControlHelper.updateTotalBudgetCtrlByYearBudget(bill);
        ctrl = load("pmas_totalbudgetctrl", "tproject");
        assertEquals(bd(680), ctrl.getBigDecimal("tsumbudamt"));
        assertEquals(bd(600), ctrl.getBigDecimal("tbudgetamt"));
        assertEquals(bd(650), ctrl.getDynamicObjectCollection("tbudgetctrldetail").get(0).getBigDecimal("sumbudamt"));
        assertEquals(bd(230), ctrl.getDynamicObjectCollection("tbudgetctrldetail").get(1).getBigDecimal("sumbudamt"));
    }

    @Test
    void c5AnOrgSettingGivesItsRates() {
        // A SELF setting on the project's own org applies; rateMap and item are null and the flag
        // is true, so the total rates 80/95 are read.
        SaveServiceHelper.save(new DynamicObject[]{setting("ORG", org, "SELF", 80, 95)});

        Map<String, BigDecimal> rates = ProBudgetControlHelper.getProjectBudgetControlRate(null, null, true, project);
        assertEquals(bd(80), rates.get("remindrate"));
        assertEquals(bd(95), rates.get("controlrate"));
    }

    @Test
    void ratesDefaultTo100ThenComeFromTheNearestParentForSubordinatesThenFromTheProject() {
        // With no settings at all the control rate defaults to 100.
        assertEquals(bd(100), ProBudgetControlHelper.getProjectBudgetControlRate(null, null, true, project).get("controlrate"));
        // The SELF setting on 102 does not reach 101; of the two SELFANDSUB settings the nearer
        // parent 103 (70) wins over the root 104 (50).
        SaveServiceHelper.save(new DynamicObject[]{setting("ORG", orgs[2], "SELF", 10, 10),
                setting("ORG", orgs[4], "SELFANDSUB", 50, 50), setting("ORG", orgs[3], "SELFANDSUB", 60, 70)});
        assertEquals(bd(70), ProBudgetControlHelper.getBudgetControlRatio(project).getBigDecimal("totalcontrolrate"));
        // A project setting then takes priority over the org settings, giving 95.
        SaveServiceHelper.save(new DynamicObject[]{setting("PROJECT", project, null, 80, 95)});
        assertEquals(bd(95), ProBudgetControlHelper.getBudgetControlRatio(project).getBigDecimal("totalcontrolrate"));
    }

    @Test
    void anItemTakesItsProjectBudgetItemRowThenItsStandardItemRowAndAnIncomeItemKeeps100() {
        DynamicObject standard = save("pmbs_budgetitem", "id", 21L);
        DynamicObject own = save("pmas_projectbudget", "id", 31L, "budgetitem", standard);
        DynamicObject other = save("pmas_projectbudget", "id", 32L, "budgetitem", standard);
        DynamicObject income = save("pmas_projectbudget", "id", 33L, "budgetitem", standard, "sourcetype", "IN");
        DynamicObject projectSetting = setting("PROJECT", project, null, 80, 95);
        rate(projectSetting, "probudgetitem", own, 70, 85);
        DynamicObject orgSetting = setting("ORG", orgs[3], "SELFANDSUB", 60, 70);
        rate(orgSetting, "budgetitem", standard, 60, 75);
        SaveServiceHelper.save(new DynamicObject[]{projectSetting, orgSetting});

        // The rate map for project 500 is passed in, so item lookups run against it.
        Map<String, Map<String, DynamicObject>> rateMap = BudgetControlHelper.getControlRateMap(500L);
        // own has a project item row (70); other falls back to the org row for its standard item
        // 21 (60); income is IN and keeps 100 although its standard item has a row.
        assertEquals(bd(70), ProBudgetControlHelper.getProjectBudgetControlRate(rateMap, own, false, project).get("remindrate"));
        assertEquals(bd(60), ProBudgetControlHelper.getProjectBudgetControlRate(rateMap, other, false, project).get("remindrate"));
        assertEquals(bd(100), ProBudgetControlHelper.getProjectBudgetControlRate(rateMap, income, false, project).get("remindrate"));
    }

    @Test
    void c6ReapplyingRatesResetsThemThenTakesTheProjectItemThenTheOrgStandardItemSettings() {
        DynamicObject standard = save("pmbs_budgetitem", "id", 21L);
        DynamicObject[] items = {save("pmas_projectbudget", "id", 31L), save("pmas_projectbudget", "id", 32L),
                save("pmas_projectbudget", "id", 33L)};
        DynamicObject projectSetting = setting("PROJECT", project, null, 80, 95);
        rate(projectSetting, "probudgetitem", items[0], 70, 85);
        // An org setting of 1/1 on org 101, plus control bills seeded with stale rates of 1,
        // checks that every rate is reset.
        DynamicObject orgSetting = setting("ORG", org, "SELF", 1, 1);
        rate(orgSetting, "budgetitem", standard, 60, 75);
        DynamicObject total = make("pmas_totalbudgetctrl", "tproject", project, "tbudgettype", "OUT", "tremindrate", bd(1));
        DynamicObject year = make("pmas_ybudgetctrl", "yproject", project, "ybudgettype", "OUT", "yremindrate", bd(1));
        for (DynamicObject item : items) {
            // Item 33 points at standard item 22, which no setting row names.
            Object budgetItem = item == items[2] ? save("pmbs_budgetitem", "id", 22L) : standard;
            row(total, "tbudgetctrldetail", "budget", item, "budgetitem", budgetItem, "remindrate", bd(1));
            row(year, "ybudgetctrldetail", "budget", item, "budgetitem", budgetItem, "remindrate", bd(1));
        }
        SaveServiceHelper.save(new DynamicObject[]{projectSetting, orgSetting, total, year});

        // Expected after reapplying: headers take the project setting's 80; item 31 takes 70 from
        // its project item row; item 32 takes control 75 from the org standard item row; item 33
        // goes back to 100 rather than keeping 1.
        ProBudgetControlHelper.updateTotalCtrlRate(project);
        ProBudgetControlHelper.updateYearCtrlRate(project);
        DynamicObject[] ctrls = {load("pmas_totalbudgetctrl", "tproject"), load("pmas_ybudgetctrl", "yproject")};
        assertEquals(bd(80), ctrls[0].getBigDecimal("tremindrate"));
        assertEquals(bd(80), ctrls[1].getBigDecimal("yremindrate"));
        for (String entry : new String[]{"tbudgetctrldetail", "ybudgetctrldetail"}) {
            DynamicObjectCollection details = ctrls[entry.startsWith("t") ? 0 : 1].getDynamicObjectCollection(entry);
            assertEquals(bd(70), details.get(0).getBigDecimal("remindrate"));
            assertEquals(bd(75), details.get(1).getBigDecimal("controlrate"));
            assertEquals(bd(100), details.get(2).getBigDecimal("remindrate"));
        }
    }

    @Test
    void c7SettingsAndStatusComeFromTheApprovalAndTheControlRecords() {
        // The approval sets the mode CTRL_YEARBUDGET and turns cost control on; getApproval(500L)
        // is expected to return this same record.
        DynamicObject approval = save("pmas_pro_approval", "pro", project, "probudgetctrl", "CTRL_YEARBUDGET", "projectcostcontrol", true);
        DynamicObject item = save("pmas_projectbudget", "id", 31L);
        assertEquals(ProBudgetCtrlEnums.CTRL_YEARBUDGET, ProBudgetControlHelper.getProjectBudgetControlType(project));
        assertTrue(ProBudgetControlHelper.checkIsProCostControl(project));
        assertEquals(approval.getPkValue(), ProBudgetControlHelper.getApproval(500L).getPkValue());
        // With no control records yet, both checks are false.
        assertFalse(ProBudgetControlHelper.checkIsNewProBudgetCtrl(500L));
        assertFalse(ProBudgetControlHelper.checkBudgetItemIsUsage(item));

        // A year control bill for the project makes checkIsNewProBudgetCtrl true, and a
        // pmas_tbudgetctrldetail record with amounts for the item makes checkBudgetItemIsUsage
        // true.
        save("pmas_ybudgetctrl", "yproject", project);
        save("pmas_tbudgetctrldetail", "budget", item, "budgetamt", bd(100), "preoccupyamt", bd(20));
        assertTrue(ProBudgetControlHelper.checkIsNewProBudgetCtrl(500L));
        assertTrue(ProBudgetControlHelper.checkBudgetItemIsUsage(item));
    }

    @Test
    void withoutAnApprovalTheProjectKindDecidesAndAnUnknownModeFallsBackToSumYearBudget() {
        DynamicObject kind = save("pmbs_projectkind", "id", 61L);
        // Project 501 has no approval, so its project kind 61, through a pmbs_prokindctrlsetting
        // record, gives the mode and cost control.
        DynamicObject other = save("bd_project", "id", 501L, "useorg", org, "group", kind);
        save("pmbs_prokindctrlsetting", "projectkind", kind, "probudgetctrl", "CTRL_OVERALLBUDGET", "projectcostcontrol", true);
        assertEquals(ProBudgetCtrlEnums.CTRL_OVERALLBUDGET, ProBudgetControlHelper.getProjectBudgetControlType(other));
        assertTrue(ProBudgetControlHelper.checkIsProCostControl(other));

        // An approval with the unknown mode "XYZ" takes priority over the kind setting and is
        // expected to give CTRL_SUMYEARBUDGET; with no projectcostcontrol, cost control is false.
        save("pmas_pro_approval", "pro", other, "probudgetctrl", "XYZ");
        assertEquals(ProBudgetCtrlEnums.CTRL_SUMYEARBUDGET, ProBudgetControlHelper.getProjectBudgetControlType(other));
        assertFalse(ProBudgetControlHelper.checkIsProCostControl(other));
    }

    @Test
    void c8ControlDetailsFillABillTreeAndTheLastVersionFillsItsAmounts() {
        // Item 31 has parent 0, so it is the root; item 32 sits under it.
        DynamicObject parent = save("pmas_projectbudget", "id", 31L, "name", "Build", "number", "B1", "parent", 0L);
        DynamicObject child = save("pmas_projectbudget", "id", 32L, "name", "Walls", "number", "B1.1", "parent", 31L);
        DynamicObject ctrl = make("pmas_totalbudgetctrl", "tproject", project, "tbudgettype", "OUT");
        row(ctrl, "tbudgetctrldetail", "budget", parent, "budgetamt", bd(900));
        row(ctrl, "tbudgetctrldetail", "budget", child, "budgetamt", bd(400));
        SaveServiceHelper.save(new DynamicObject[]{ctrl});

        // An empty tree from a new pmas_outbudget, filled from project 500's OUT control details.
        DynamicObjectCollection tree = make("pmas_outbudget").getDynamicObjectCollection("treeentryentity");
        ProBudgetControlHelper.dealCtrlDetailToTree(tree, 500L, "OUT");
        assertEquals(2, tree.size());
        // The root gets pid 0, the child's pid is the root row's id, and the item name and
        // budgetamt 400 land in budgetitemname and itemtotalamount.
        assertEquals(0L, tree.get(0).getLong("pid"));
        assertEquals(tree.get(0).getLong("id"), tree.get(1).getLong("pid"));
        assertEquals("Walls", tree.get(1).getString("budgetitemname"));
        assertEquals(bd(400), tree.get(1).getBigDecimal("itemtotalamount"));

        DynamicObject last = make("pmas_outbudget");
        row(last, "treeentryentity", "projectbudgetitem", parent, "budgetamount", bd(800));
        row(last, "treeentryentity", "projectbudgetitem", child, "budgetamount", bd(300), "siamount", bd(350));
        DynamicObjectCollection lastTree = last.getDynamicObjectCollection("treeentryentity");
        // With false, the root's siamount is expected to take the last bill's budgetamount 800 and
        // ispres is set.
        ProBudgetControlHelper.synCtrlDetailToBill(tree, lastTree, false);
        assertEquals(bd(800), tree.get(0).getBigDecimal("siamount"));
        assertTrue(tree.get(0).getBoolean("ispres"));
        // With true, the child gets viamount 300 from budgetamount and siamount 350 from the last
        // row's siamount, while the root keeps 800.
        ProBudgetControlHelper.synCtrlDetailToBill(tree, lastTree, true);
        assertEquals(bd(300), tree.get(1).getBigDecimal("viamount"));
        assertEquals(bd(350), tree.get(1).getBigDecimal("siamount"));
        assertEquals(bd(800), tree.get(0).getBigDecimal("siamount"));
    }
}
