/*
 * Runs the upgrade steps of DataUpgradeHelper against an in-memory store that is reset before each
 * test and seeded with project 500. updateProBudgetData rebuilds a project's yearly and total
 * budget-control rows and its execution records, taking them from an old-structure budget's
 * perform entries or from effective ledger rows. It returns result rows, and an unaudited bill
 * aborts the whole run with an exception. updateCostItemData fills cost items on contract cost and
 * pay-apply split bills, fillTreeEntryByEntryEntity copies a flat entry into a view's tree entry,
 * and getUpdatedProject lists the projects that carry expenditure control rows.
 */
package kd.pmgt.pmbs.business.helper.dataupgrade;

import static kd.pmgt.pmbs.business.Seed.make;
import static kd.pmgt.pmbs.business.Seed.row;
import static kd.pmgt.pmbs.business.Seed.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class DataUpgradeHelperTest {

    private DynamicObject project;

    @BeforeEach
    void seed() {
        DataStore.clear();
        // Project 500 has use org 101, and its number P500 and name Bridge show up in the result
        // rows and error messages checked below.
        project = save("bd_project", "id", 500L, "number", "P500", "name", "Bridge", "useorg", save("bos_org", "id", 101L));
    }

    private static BigDecimal bd(int value) {
        return new BigDecimal(value);
    }

    private static Date date(String text) throws ParseException {
        return new SimpleDateFormat("yyyy-MM-dd").parse(text);
    }

    /**
     * Records are loaded with a null filter, and the tests read the array length as the number of
     * stored records.
     */
    private static DynamicObject[] all(String entity) {
        return BusinessDataServiceHelper.load(entity, "id", null);
    }

    /**
     * Each result becomes "type billNo message", so one string compare checks all three parts.
     */
    private static List<String> rows(List<ExcelUtil.ExcelVo> result) {
        List<String> rows = new ArrayList<>();
        result.forEach(vo -> rows.add(vo.getType() + " " + vo.getBillNo() + " " + vo.getMessage()));
        return rows;
    }

    /** An old-structure budget: an audited contract entry of 800 and a payment of 300 in the given status. */
    private DynamicObject oldBudget(String payStatus) throws ParseException {
        // These records name the bill types of the perform entries, and the payment's name
        // reappears in the rollback error message.
        DynamicObject contract = save("bos_entityobject", "id", "pmct_outcontract", "name", "Contract");
        DynamicObject payment = save("bos_entityobject", "id", "pmct_paymentregister", "name", "Payment");
        DynamicObject budget = make("pmas_projectbudget", "id", 31L, "project", project, "sourcetype", "OUT");
        row(budget, "performentry", "billtype", contract, "performtype", "1", "billamt", bd(800), "billstatus", "C",
                "billno", "HT-1", "billauditdate", date("2024-03-01"));
        row(budget, "performentry", "billtype", payment, "performtype", "2", "billamt", bd(300), "billstatus", payStatus,
                "billno", "FK-1", "billauditdate", date("2024-05-01"));
        // make builds the budget unsaved, so it is saved only once both perform rows are added.
        SaveServiceHelper.save(new DynamicObject[]{budget});
        return budget;
    }

    /**
     * Saves a valid 2024 year budget bill of the given source type, with total 1000 and one tree
     * entry row made from the given field/value pairs.
     */
    private void yearBill(String sourceType, Object... treeRow) throws ParseException {
        DynamicObject bill = make("pmas_budget", "project", project, "sourcetype", sourceType, "isvalid", true,
                "year", date("2024-01-01"), "totalamount", bd(1000));
        row(bill, "treeentryentity", treeRow);
        SaveServiceHelper.save(new DynamicObject[]{bill});
    }

    @Test
    void u1OldStructureProjectIsUpgradedFromItsPerformEntries() throws ParseException {
        DynamicObject budget = oldBudget("C");
        yearBill("OUT", "projectbudgetitem", budget, "budgetamount", bd(1000));

        List<ExcelUtil.ExcelVo> result = DataUpgradeHelper.updateProBudgetData(new ArrayList<>(List.of(500L)));

        DynamicObject year = all("pmas_ybudgetctrl")[0];
        // Yearly usage is the 300 payment alone; the 800 contract counts toward total occupation,
        // not usage.
        assertEquals(bd(300), year.getBigDecimal("yusageamt"));
        assertEquals(bd(300), year.getDynamicObjectCollection("ybudgetctrldetail").get(0).getBigDecimal("usageamt"));
        DynamicObject[] totals = all("pmas_totalbudgetctrl");
        assertEquals(1, totals.length);
        assertEquals(bd(800), totals[0].getBigDecimal("toccupyamt"));
        assertEquals(bd(300), totals[0].getBigDecimal("tusageamt"));
        // There are two execution records, as many as the perform entries.
        assertEquals(2, all("pmas_budgetexerecord").length);
        assertTrue(rows(result).contains("成功 P500 年度支出预算数据升级成功。"), rows(result).toString());
    }

    @Test
    void u1NewStructureProjectIsRebuiltFromItsEffectiveLedgerRowsWithOneIncomeTotal() throws ParseException {
        // This is a pre-existing income year row with usage 7; after the upgrade only one year row
        // is left, and its usage is 50, not 57.
        save("pmas_ybudgetctrl", "yproject", project, "ybudgettype", "IN", "yusageamt", bd(7));
        DynamicObject budget = save("pmas_projectbudget", "id", 32L, "project", project, "sourcetype", "IN");
        // Saves one effective ledger row of 50 and one non-effective row of 999; only the 50
        // reaches the rebuilt rows.
        for (boolean effective : new boolean[]{true, false}) {
            save("pmas_budgetexerecord", "project", project, "probudget", budget, "budgettype", "IN", "controltype", "exec",
                    "opaction", "EXEC_OPERATION", "year", date("2024-01-01"), "amount", bd(effective ? 50 : 999), "iseffect", effective);
        }
        yearBill("IN", "projectbudgetitem", budget, "budgetamount", bd(200));

        DataUpgradeHelper.updateProBudgetData(new ArrayList<>(List.of(500L)));

        DynamicObject[] years = all("pmas_ybudgetctrl");
        assertEquals(1, years.length);
        assertEquals(bd(50), years[0].getBigDecimal("yusageamt"));
        DynamicObject[] totals = all("pmas_totalbudgetctrl");
        assertEquals(1, totals.length);
        assertEquals("IN", totals[0].getString("tbudgettype"));
        assertEquals(bd(50), totals[0].getBigDecimal("tusageamt"));
    }

    @Test
    void anUnauditedPerformEntryRollsBackTheUpgradeAndNamesTheBill() throws ParseException {
        // Status B leaves the payment unaudited, which aborts the whole upgrade.
        DynamicObject budget = oldBudget("B");
        yearBill("OUT", "projectbudgetitem", budget, "budgetamount", bd(1000));

        KDBizException e = assertThrows(KDBizException.class,
                () -> DataUpgradeHelper.updateProBudgetData(new ArrayList<>(List.of(500L))));

        // The message names the project, the bill number FK-1 and the bill type's name.
        assertEquals("项目“Bridge”,编号为FK-1的Payment尚未审批。不允许升级。", e.getMessage());
        // Nothing stays saved, not even an execution record for the audited contract entry.
        assertEquals(0, all("pmas_budgetexerecord").length);
        assertEquals(0, all("pmas_ybudgetctrl").length);
        assertEquals(0, all("pmas_totalbudgetctrl").length);
    }

    @Test
    void aTreeRowMappedToNoProjectBudgetGivesAnErrorRowAndNoYearRow() throws ParseException {
        // This is an existing expenditure total row, and it is gone after the failed run, as
        // checked below.
        save("pmas_totalbudgetctrl", "tproject", project, "tbudgettype", "OUT");
        // The tree row points at a plain budget item instead of a project budget, which yields the
        // mapping error.
        yearBill("OUT", "budgetitem", save("pmbs_budgetitem", "id", 21L), "budgetamount", bd(1000));

        List<ExcelUtil.ExcelVo> result = DataUpgradeHelper.updateProBudgetData(new ArrayList<>(List.of(500L)));

        assertTrue(rows(result).contains("失败 P500 项目需要先进行项目预算项关系映射，才能进行预算升级。"), rows(result).toString());
        assertEquals(0, all("pmas_ybudgetctrl").length);
        assertEquals(0, all("pmas_totalbudgetctrl").length);
    }

    @Test
    void u2CostItemsComeFromTheMappingBillOrTheBudgetItemWithAWarningForSeveral() {
        // Works has no budget item, but an audited mapping bill ties it to Labour under dimension
        // 1. Materials has no mapping row, and its budget item 21 lists two cost items, Stone then
        // Sand.
        DynamicObject dimension = save("pmbs_costdimension", "id", 1L);
        DynamicObject labour = save("pmbs_costitem", "id", 11L, "name", "Labour", "costdimension", dimension);
        DynamicObject stone = save("pmbs_costitem", "id", 12L, "name", "Stone", "costdimension", dimension);
        DynamicObject sand = save("pmbs_costitem", "id", 13L, "name", "Sand", "costdimension", dimension);
        DynamicObject works = save("pmas_projectbudget", "id", 31L, "name", "Works");
        DynamicObject item = make("pmbs_budgetitem", "id", 21L);
        row(item, "costitem", "fbasedataid", stone);
        row(item, "costitem", "fbasedataid", sand);
        SaveServiceHelper.save(new DynamicObject[]{item});
        DynamicObject materials = save("pmas_projectbudget", "id", 32L, "name", "Materials", "budgetitem", item);
        DynamicObject mapping = make("pmco_budgetmapcost", "billstatus", "C", "project", project);
        row(mapping, "costsplitdetails", "costdimension", dimension, "probudget", works, "costitem", labour);
        DynamicObject cost = make("pmco_contractcost", "billno", "CC-1", "billstatus", "C", "project", project, "costdimension", dimension);
        // row returns the row it adds, so nesting builds an entry row and then a sub-entry row
        // inside it.
        row(row(cost, "entryentity"), "subentryentity", "budgetitem", works);
        DynamicObject split = make("pmco_payapplycostsplit", "billno", "PA-1", "billstatus", "C", "project", project, "costdimension", dimension);
        row(row(split, "costdetails"), "costsplitdetails", "probudget", materials);
        SaveServiceHelper.save(new DynamicObject[]{mapping, cost, split});

        List<ExcelUtil.ExcelVo> result = DataUpgradeHelper.updateCostItemData(List.of(500L));

        // CC-1 takes Labour from the mapping bill. PA-1 falls back to its budget item's cost
        // items, takes the first one, Stone, and reports a warning because there are two.
        assertEquals(List.of("成功 CC-1 “Bridge”项目“Works”预算项已设置“Labour”成本项。",
                "警告 PA-1 “Bridge”项目“Materials”预算项有多个成本项映射信息，已预置“Stone”成本项，请人工核查数据的正确性。"), rows(result));
        // The bill is reloaded from the store, so the assertions see what the helper saved.
        DynamicObject costRow = BusinessDataServiceHelper.loadSingle(cost.getPkValue(), "pmco_contractcost")
                .getDynamicObjectCollection("entryentity").get(0).getDynamicObjectCollection("subentryentity").get(0);
        assertEquals(11L, costRow.getLong("costitem.id"));
        DynamicObject splitRow = BusinessDataServiceHelper.loadSingle(split.getPkValue(), "pmco_payapplycostsplit")
                .getDynamicObjectCollection("costdetails").get(0).getDynamicObjectCollection("costsplitdetails").get(0);
        assertEquals(12L, splitRow.getLong("costitem.id"));
        // The split row also gets its sub cost dimension from the bill's dimension 1.
        assertEquals(1L, splitRow.getLong("subcostdimension.id"));
    }

    @Test
    void aSplitBillWithoutCostDimensionGivesItsErrorRow() {
        // An audited split bill is saved with no cost dimension set.
        save("pmco_payapplycostsplit", "billno", "PA-2", "billstatus", "C", "project", project);

        List<ExcelUtil.ExcelVo> result = DataUpgradeHelper.updateCostItemData(List.of(500L));

        assertEquals(List.of("失败 PA-2 未设置成本维度，无法计算成本项。"), rows(result));
        // The error row carries the entity name as its bill type.
        assertEquals("pmco_payapplycostsplit", result.get(0).getBillType());
    }

    @Test
    void u3TreeEntryRowsKeepTheirLinksAndGetTheExpenditureBudgetOfTheirItem() {
        DynamicObject item = save("pmbs_budgetitem", "id", 21L);
        // Item 21 has an income budget 30 and an expenditure budget 31 on project 500, while item
        // 22 has none.
        save("pmas_projectbudget", "id", 30L, "project", project, "sourcetype", "IN", "budgetitem", item);
        save("pmas_projectbudget", "id", 31L, "project", project, "sourcetype", "OUT", "budgetitem", item);
        // The view's model is a mapping bill for project 500, and the grid is registered under the
        // tree entry's key.
        FormView view = new FormView(new FormShowParameter(), make("pmco_budgetmapcost", "project", project));
        TreeEntryGrid grid = new TreeEntryGrid("budgetmappingdetail");
        view.addControl(grid);
        DynamicObject flat = make("pmco_budgetmapcost");
        // Row 2's pid points at row 1's id.
        row(flat, "entryentity", "id", 1L, "pid", 0L, "budgetitemname", "Works", "budgetitemnum", "W", "budgetitem", item);
        row(flat, "entryentity", "id", 2L, "pid", 1L, "budgetitemname", "Other", "budgetitemnum", "O",
                "budgetitem", save("pmbs_budgetitem", "id", 22L));

        DataUpgradeHelper.fillTreeEntryByEntryEntity(flat.getDynamicObjectCollection("entryentity"), view);

        DynamicObjectCollection tree = view.getModel().getEntryEntity("budgetmappingdetail");
        assertEquals(2, tree.size());
        assertEquals("Works", tree.get(0).getString("buagetname"));
        // Of the two budgets on item 21, the expenditure budget 31 is chosen.
        assertEquals(31L, tree.get(0).getLong("probudget.id"));
        // Id, pid and number are copied as given, and item 22 has no project budget, so probudget
        // stays null.
        assertEquals(List.of(2L, 1L, "O"), List.of(tree.get(1).getLong("id"), tree.get(1).getLong("pid"), tree.get(1).getString("budgetnumber")));
        assertNull(tree.get(1).getDynamicObject("probudget"));
        // The grid is left expanded, and the view records a single update of the tree entry.
        assertFalse(grid.isCollapse());
        assertEquals(List.of("budgetmappingdetail"), view.getUpdatedKeys());
    }

    @Test
    void u4UpgradedProjectsAreThoseWithExpenditureControlRows() {
        save("pmas_totalbudgetctrl", "tproject", project, "tbudgettype", "OUT");
        save("pmas_ybudgetctrl", "yproject", save("bd_project", "id", 501L), "ybudgettype", "OUT");
        save("pmas_ybudgetctrl", "yproject", save("bd_project", "id", 502L), "ybudgettype", "IN");

        // Projects 500 and 501 each have an expenditure row, total or yearly, while 502 has only
        // an income row and is left out.
        assertEquals(Set.of(500L, 501L), DataUpgradeHelper.getUpdatedProject());
    }
}
