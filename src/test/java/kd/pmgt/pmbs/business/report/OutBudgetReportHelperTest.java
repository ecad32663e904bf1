/*
 * Tests OutBudgetReportHelper as it fills an out-budget report: budget rows with amounts, rates
 * and control figures, their roll-up into parents and the project row, drill-down bill rows,
 * exchange rates and Excel export data. Setup seeds two currencies, a rate table that turns USD
 * into CNY at 2, project 500 whose create org uses that table, and an approval naming CNY. An
 * unsaved report object supplies the entry collections the tests fill. Bills built with bill() are
 * audited and tied to project 500, and expected rates are fractions with ten decimals.
 */
package kd.pmgt.pmbs.business.report;

import static kd.pmgt.pmbs.business.Seed.make;
import static kd.pmgt.pmbs.business.Seed.row;
import static kd.pmgt.pmbs.business.Seed.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class OutBudgetReportHelperTest {

    private DynamicObject cny;
    private DynamicObject usd;
    private DynamicObject project;
    /**
     * Approval bill naming CNY as the project currency; one test changes its control mode.
     */
    private DynamicObject approval;
    /**
     * Unsaved report whose budgetentry and billentry collections the helpers read and fill.
     */
    private DynamicObject report;

    // project 500 in CNY, of org 100 whose rate table turns USD into CNY at 2
    @BeforeEach
    void seed() {
        DataStore.clear();
        cny = save("bd_currency", "id", 1L, "amtprecision", 2);
        usd = save("bd_currency", "id", 2L, "amtprecision", 2);
        DynamicObject table = save("bd_exratetable", "id", 9L);
        // Only USD to CNY has a rate (2), effective from the epoch so any later date finds it;
        // there is no reverse row.
        save("bd_exrate", "exratetable", table, "orgcur", usd, "cur", cny, "excval", bd(2), "effectdate", new Date(0));
        // Project 500's create org 100 carries the rate table, which is how rates are found for
        // the project.
        project = save("bd_project", "id", 500L, "pmascreateorg", save("bos_org", "id", 100L, "exratetable", table));
        approval = save("pmas_pro_approval", "pro", project, "currencyfield", cny);
        report = make("pmas_outbudgetrpt");
    }

    /**
     * Built from the string form, so bd(2) has scale 0 and bd("0.75") keeps its digits;
     * assertEquals on BigDecimal also compares scale, so an expected value must match the scale
     * the helper yields.
     */
    private static BigDecimal bd(Object value) {
        return new BigDecimal(value.toString());
    }

    private static void saveAll(DynamicObject... objs) {
        SaveServiceHelper.save(objs);
    }

    /**
     * Sets audited status and project 500 after the pairs, overriding any given.
     */
    private DynamicObject bill(String entity, Object... pairs) {
        DynamicObject bill = make(entity, pairs);
        bill.set("billstatus", "C");
        bill.set("project", project);
        return bill;
    }

    /**
     * Adds a budget entry row with its own id and parent id; pid 0 marks a top row, and id 1 is
     * used as the project row.
     */
    private DynamicObject budgetRow(long id, long pid, Object... pairs) {
        DynamicObject row = row(report, "budgetentry", pairs);
        row.set("id", id);
        row.set("pid", pid);
        return row;
    }

    /**
     * Drill-down rows that the fill methods append to; calls within a test share this one
     * collection.
     */
    private DynamicObjectCollection billRows() {
        return report.getDynamicObjectCollection("billentry");
    }

    // control bills: total (80 / 90 %) with item 101's detail, and this year's (60 / 70 %)
    private void controls(DynamicObject item) {
        // Total control: budget 500, occupied 100; its item detail: budget 1000, occupied 400,
        // rates 70 and 95. Year control: budget 200, with a detail of 300. Passing null leaves the
        // details without an item.
        DynamicObject total = make("pmas_totalbudgetctrl", "tproject", project, "tbudgettype", "OUT", "tbudgetamt", bd(500),
                "toccupyamt", bd(100), "tremindrate", bd(80), "tcontrolrate", bd(90));
        row(total, "tbudgetctrldetail", "budget", item, "budgettype", "OUT", "budgetamt", bd(1000), "occupyamt", bd(400),
                "remindrate", bd(70), "controlrate", bd(95));
        DynamicObject year = make("pmas_ybudgetctrl", "yproject", project, "yyear", new Date(), "ybudgettype", "OUT",
                "ybudgetamt", bd(200), "yremindrate", bd(60), "ycontrolrate", bd(70));
        row(year, "ybudgetctrldetail", "budget", item, "year", new Date(), "budgettype", "OUT", "budgetamt", bd(300));
        saveAll(total, year);
    }

    @Test
    void r1BudgetRowTakesTheItemsCostSplitsInTheProjectCurrency() {
        // Item 101 has budget 200 and occupied 50. The CNY cost bill splits 100 to it and 200 to
        // item 102, and a USD pay cost split gives it 25, which at rate 2 is 50.
        DynamicObject item = save("pmas_projectbudget", "id", 101L, "budgetamount", bd(200), "occupyamt", bd(50));
        DynamicObject other = save("pmas_projectbudget", "id", 102L);
        DynamicObject cost = bill("pmco_contractcost", "currency", cny, "costamount", bd(300));
        DynamicObject entry = row(cost, "entryentity");
        row(entry, "subentryentity", "budgetitem", item, "amount", bd(100));
        row(entry, "subentryentity", "budgetitem", other, "amount", bd(200));
        DynamicObject payCost = bill("pmco_payapplycostsplit", "curreney", usd, "costamount", bd(25));
        row(row(payCost, "costdetails"), "costsplitdetails", "probudget", item, "splitamount", bd(25));
        saveAll(cost, payCost);

        Map<Object, BigDecimal> costs = OutBudgetReportHelper.getBudgetCostAmtByPro(project);
        assertEquals(bd(200), costs.get(102L));
        DynamicObject row = OutBudgetReportHelper.buildBudgetEntry(item,
                report.getDynamicObjectCollection("budgetentry").getDynamicObjectType(), Set.of(), costs);
        // Cost is 100 + 50 = 150. Remaining is budget minus occupied, 200 - 50 = 150, not budget
        // minus cost, and 150 / 200 = 0.75. An id absent from the parent set is a leaf.
        assertEquals(bd(150), row.getBigDecimal("costamt"));
        assertEquals(bd(150), row.getBigDecimal("remainamt"));
        assertEquals(bd("0.7500000000"), row.getBigDecimal("remainrate"));
        assertEquals(true, row.get("isleaf"));
    }

    @Test
    void aZeroBudgetLeavesRemainRateUnsetAndAParentRowIsNoLeaf() {
        // Item 103 has no budget: remaining is 0 - 10 = -10, the rate is left null, and since the
        // id is in the parent set the row gets no checkbill link.
        DynamicObject item = save("pmas_projectbudget", "id", 103L, "occupyamt", bd(10));

        DynamicObject row = OutBudgetReportHelper.buildBudgetEntry(item,
                report.getDynamicObjectCollection("budgetentry").getDynamicObjectType(), Set.of(103L), Map.of());
        assertEquals(bd(-10), row.getBigDecimal("remainamt"));
        assertNull(row.get("remainrate"));
        assertNull(row.get("checkbill"));
    }

    @Test
    void r2NewLayoutFiguresComeFromControlDetailsAndCheckedPayments() {
        // Under CTRL_SUMYEARBUDGET the item's figures come from the control details: total 1000,
        // remaining 1000 - 400 = 600 (0.6), year budget 300, and remind rate 70 as 0.70.
        DynamicObject item = save("pmas_projectbudget", "id", 101L);
        controls(item);
        DynamicObject apply = bill("pmct_paymentapply", "sumamount", bd(75));
        DynamicObject entry = row(apply, "entryentity");
        row(entry, "payapplysplitentry", "bugdetitem", item, "cursplitamt", bd(60));
        // Only the ordinary 60 split counts as perform amount; the 15 marked prepaysplit is left
        // out, and the register's 40 becomes the actual payment.
        row(entry, "payapplysplitentry", "bugdetitem", item, "cursplitamt", bd(15), "prepaysplit", true);
        DynamicObject register = bill("pmct_paymentregister");
        row(row(register, "entryentity"), "subentryentity", "budgetitem", item, "curactualpaysplitamt", bd(40));
        saveAll(apply, register);
        DynamicObject proRow = budgetRow(1L, 0L);
        DynamicObject itemRow = budgetRow(101L, 0L);

        OutBudgetReportHelper.buildNewBudgetEntry(report.getDynamicObjectCollection("budgetentry"), project,
                new DynamicObject[]{item}, "CTRL_SUMYEARBUDGET");
        assertEquals(bd(1000), itemRow.getBigDecimal("budgetsumamount"));
        assertEquals(bd(600), itemRow.getBigDecimal("remainamt"));
        assertEquals(bd("0.6000000000"), itemRow.getBigDecimal("remainrate"));
        assertEquals(bd(300), itemRow.getBigDecimal("budgetamount"));
        assertEquals(bd("0.7000000000"), itemRow.getBigDecimal("remindrate"));
        assertEquals(bd(60), itemRow.getBigDecimal("performamt"));
        assertEquals(bd(40), itemRow.getBigDecimal("actualpayamount"));
        // The project row takes the total control's rates 80 and 90 as fractions.
        assertEquals(bd("0.8000000000"), proRow.getBigDecimal("remindrate"));
        assertEquals(bd("0.9000000000"), proRow.getBigDecimal("controlrate"));
    }

    @Test
    void r3ProjectRowWithoutItemsTakesTheProjectsControlsAndPayments() {
        // With no items the details carry no item, and the project row reads the control heads:
        // total 500, remaining 500 - 100 = 400 (0.8), year budget 200, rates from the total
        // control. The 30 paid without a contract becomes its perform amount.
        controls(null);
        saveAll(bill("pmct_applymentpay", "curpaytotal", bd(30)));
        DynamicObject proRow = budgetRow(1L, 0L);

        OutBudgetReportHelper.fillFirstEntryByNoBudget(report.getDynamicObjectCollection("budgetentry"), project);
        assertEquals(bd(500), proRow.getBigDecimal("budgetsumamount"));
        assertEquals(bd(400), proRow.getBigDecimal("remainamt"));
        assertEquals(bd("0.8000000000"), proRow.getBigDecimal("remainrate"));
        assertEquals(bd(200), proRow.getBigDecimal("budgetamount"));
        assertEquals(bd("0.8000000000"), proRow.getBigDecimal("remindrate"));
        assertEquals(bd("0.9000000000"), proRow.getBigDecimal("controlrate"));
        assertEquals(bd(30), proRow.getBigDecimal("performamt"));
    }

    @Test
    void underAnnualControlTheProjectRowTakesTheYearRates() {
        // Switching the approval to CTRL_YEARBUDGET makes the project row take the year rates 60
        // and 70 instead.
        approval.set("probudgetctrl", "CTRL_YEARBUDGET");
        saveAll(approval);
        controls(null);
        DynamicObject proRow = budgetRow(1L, 0L);

        OutBudgetReportHelper.fillFirstEntryByNoBudget(report.getDynamicObjectCollection("budgetentry"), project);
        assertEquals(bd("0.6000000000"), proRow.getBigDecimal("remindrate"));
        assertEquals(bd("0.7000000000"), proRow.getBigDecimal("controlrate"));
    }

    @Test
    void r4ChildrenRollUpToTheirParentAndTopRowsToTheProjectRow() {
        DynamicObject proRow = budgetRow(1L, 0L);
        // Parent 10 has budget 500 and children 11 and 12; row 20 is another top row with its own
        // figures.
        DynamicObject parent = budgetRow(10L, 0L, "budgetsumamount", bd(500));
        budgetRow(11L, 10L, "occupyamt", bd(30), "costamt", bd(5));
        budgetRow(12L, 10L, "occupyamt", bd(20), "costamt", bd(7));
        budgetRow(20L, 0L, "budgetsumamount", bd(100), "occupyamt", bd(10), "remainamt", bd(90));
        DynamicObjectCollection rows = report.getDynamicObjectCollection("budgetentry");

        OutBudgetReportHelper.buildParentBudgetEntry(Set.of(10L), rows);
        // The parent sums its children: occupied 30 + 20 = 50, cost 5 + 7 = 12, remaining 500 - 50
        // = 450, rate 0.9.
        assertEquals(bd(50), parent.getBigDecimal("occupyamt"));
        assertEquals(bd(12), parent.getBigDecimal("costamt"));
        assertEquals(bd("0.9000000000"), parent.getBigDecimal("remainrate"));
        // The project row then sums top rows 10 and 20: occupied 50 + 10 = 60, remaining 450 + 90
        // = 540, rate 540 / 600 = 0.9.
        OutBudgetReportHelper.mergeBudgetEntryDataToRow(rows);
        assertEquals(bd(60), proRow.getBigDecimal("occupyamt"));
        assertEquals(bd(540), proRow.getBigDecimal("remainamt"));
        assertEquals(bd("0.9000000000"), proRow.getBigDecimal("remainrate"));
    }

    private DynamicObject contract() {
        return save("pmct_contracttpl", "id", 700L, "billno", "HT-1", "billname", "土建", "billstatus", "C");
    }

    @Test
    void r5ContractDrillDownListsThePerformRowsOfTheContractAndColumn() {
        DynamicObject contract = contract();
        // Perform record 101 has a CONTRACT row and a SETTLE row for contract 700, and an
        // other-type row keyed by billid 800.
        DynamicObject perform = make("pmas_projectbudgetperform", "id", 101L, "project", project, "currency", cny);
        row(perform, "performentry", "contract", contract, "performamttype", "CONTRACT", "billno", "HT-1", "billamt", bd(100));
        row(perform, "performentry", "contract", contract, "performamttype", "SETTLE", "billno", "JS-1", "billamt", bd(80));
        row(perform, "performentry", "billid", 800L, "performamttype", "other", "billno", "QT-1", "billamt", bd(10));
        saveAll(perform);

        // contractsubmitamt picks only the CONTRACT row, occupyamount picks both rows of contract
        // 700, and key 800 reaches the row without a contract by its bill id; rows are appended in
        // call order.
        OutBudgetReportHelper.fillPerformBillEntry(101L, "700", billRows(), "contractsubmitamt");
        OutBudgetReportHelper.fillPerformBillEntry(101L, "700", billRows(), "occupyamount");
        OutBudgetReportHelper.fillPerformBillEntry(101L, "800", billRows(), "occupyamount");
        assertEquals(List.of("HT-1", "HT-1", "JS-1", "QT-1"), billNos(billRows(), "billno"));
        // The drill-down currency is taken from the perform record.
        assertEquals(cny.getPkValue(), billRows().get(0).getDynamicObject("billcurrency").getPkValue());
    }

    @Test
    void theCostSplitColumnGivesOneRowPerCostBillOfTheContractsSplitsOnTheItemInTheProjectCurrency() {
        DynamicObject contract = contract();
        // Only sub-rows of the contract 700 entry on item 101 count: 30 + 5 = 35 USD, which at
        // rate 2 is 70 in the item's CNY. The 99 on item 102 and the 1000 under contract 701 are
        // left out, and the bill gives one row.
        DynamicObject item = save("pmas_projectbudget", "id", 101L, "project", project, "currency", cny);
        DynamicObject cost = bill("pmco_contractcost", "billno", "CB-1", "currency", usd);
        DynamicObject entry = row(cost, "entryentity", "contract", contract);
        row(entry, "subentryentity", "budgetitem", item, "amount", bd(30));
        row(entry, "subentryentity", "budgetitem", item, "amount", bd(5));
        row(entry, "subentryentity", "budgetitem", save("pmas_projectbudget", "id", 102L), "amount", bd(99));
        row(row(cost, "entryentity", "contract", 701L), "subentryentity", "budgetitem", item, "amount", bd(1000));
        saveAll(cost);

        OutBudgetReportHelper.fillPerformBillEntry(101L, "700", billRows(), "contcostsplitamt");
        assertEquals(1, billRows().size());
        assertEquals("CB-1", billRows().get(0).getString("billno"));
        assertEquals(bd(70), billRows().get(0).getBigDecimal("billamt"));
    }

    @Test
    void anUnknownPerformRecordAddsNoDrillDownRow() {
        DynamicObjectCollection rows = billRows();
        // No perform record 999 exists, so nothing is added and no exception is expected.
        OutBudgetReportHelper.fillPerformBillEntry(999L, "700", rows, "occupyamount");
        assertTrue(rows.isEmpty());
    }

    @Test
    void r6LedgerDrillDownListsTheEffectiveRecordsOfTheColumnsControlType() {
        // Two records are effective and one is not. occupyamt selects take records of item 101;
        // budgetusedamt selects exec records and, asked with project row id 1, also returns item
        // 102's record. The non-effective HT-0 never appears.
        save("pmas_budgetexerecord", "project", project, "probudget", 101L, "iseffect", true, "controltype", "take",
                "opaction", "EXEC_OPERATION", "billno", "HT-1", "amount", bd(100));
        save("pmas_budgetexerecord", "project", project, "probudget", 102L, "iseffect", true, "controltype", "exec",
                "opaction", "EXEC_OPERATION", "billno", "FK-1", "amount", bd(40));
        save("pmas_budgetexerecord", "project", project, "probudget", 101L, "iseffect", false, "controltype", "take",
                "opaction", "EXEC_OPERATION", "billno", "HT-0", "amount", bd(100));

        OutBudgetReportHelper.fillOccupyOrUseBill(101L, 500L, "occupyamt", billRows());
        OutBudgetReportHelper.fillOccupyOrUseBill(1L, 500L, "budgetusedamt", billRows());
        assertEquals(List.of("HT-1", "FK-1"), billNos(billRows(), "bizbillno"));
        assertEquals(bd(100), billRows().get(0).getBigDecimal("amount"));
    }

    @Test
    void r7SourceBillDrillDownGivesOneRowPerCheckedBillWithTheItemsSplits() {
        // Each source bill type has its own fill method, and each adds one row per audited bill
        // with its amount for item 101.
        DynamicObject item = save("pmas_projectbudget", "id", 101L);
        DynamicObject apply = bill("pmct_paymentapply");
        DynamicObject entry = row(apply, "entryentity");
        row(entry, "payapplysplitentry", "bugdetitem", item, "cursplitamt", bd(30));
        row(entry, "payapplysplitentry", "bugdetitem", item, "cursplitamt", bd(70));
        // The ordinary splits give 30 + 70 = 100; this 5 prepayment split is left out.
        row(entry, "payapplysplitentry", "bugdetitem", item, "cursplitamt", bd(5), "prepaysplit", true);
        DynamicObject noContract = bill("pmct_applymentpay");
        row(noContract, "splitentry", "bugdetitem", item, "cursplitamt", bd(20));
        row(noContract, "splitentry", "bugdetitem", item, "cursplitamt", bd(25));
        DynamicObject proCost = bill("pmco_procostsplit");
        row(proCost, "procostsplitentry", "budgetitem", item, "costamt", bd(100));
        // The project cost split sums 100 + 50 = 150.
        row(proCost, "procostsplitentry", "budgetitem", item, "costamt", bd(50));
        DynamicObject register = bill("pmct_paymentregister");
        row(row(register, "entryentity"), "subentryentity", "budgetitem", item, "curactualpaysplitamt", bd(40));
        DynamicObject payCost = bill("pmco_payapplycostsplit");
        row(row(payCost, "costdetails"), "costsplitdetails", "probudget", item, "splitamount", bd(15));
        DynamicObject cost = bill("pmco_contractcost");
        row(row(cost, "entryentity"), "subentryentity", "budgetitem", item, "amount", bd(60));
        saveAll(apply, noContract, proCost, register, payCost, cost);

        OutBudgetReportHelper.fillPaymentApply(500L, "101", billRows());
        OutBudgetReportHelper.fillProCostSplit(500L, "101", billRows());
        OutBudgetReportHelper.fillPayRegistration(500L, "101", billRows());
        OutBudgetReportHelper.fillPayApplyCostSplit(500L, "101", billRows());
        OutBudgetReportHelper.fillContractCostSplit(500L, "101", billRows());
        List<String> found = new ArrayList<>();
        billRows().forEach(row -> found.add(row.getString("bizbillmark") + " " + row.getBigDecimal("amount")));
        assertEquals(List.of("pmct_paymentapply 100", "pmct_applymentpay 20", "pmco_procostsplit 150",
                "pmct_paymentregister 40", "pmco_payapplycostsplit 15", "pmco_contractcost 60"), found);
    }

    @Test
    void theProjectRowTakesAllItemsAndOfAMultiProjectCostBillOnlyItsOwnEntries() {
        DynamicObject apply = bill("pmct_paymentapply");
        DynamicObject entry = row(apply, "entryentity");
        row(entry, "payapplysplitentry", "bugdetitem", save("pmas_projectbudget", "id", 101L), "cursplitamt", bd(30));
        row(entry, "payapplysplitentry", "bugdetitem", save("pmas_projectbudget", "id", 102L), "cursplitamt", bd(70));
        DynamicObject proCost = bill("pmco_procostsplit", "enablemultipro", true);
        // Overriding the head project after bill() makes this a multi-project bill of project 501
        // with one entry for 500.
        proCost.set("project", save("bd_project", "id", 501L));
        row(proCost, "procostsplitentry", "entryproject", project, "costamt", bd(40));
        row(proCost, "procostsplitentry", "entryproject", proCost.get("project"), "costamt", bd(60));
        DynamicObject ownCost = bill("pmco_procostsplit", "enablemultipro", true);
        row(ownCost, "procostsplitentry", "entryproject", project, "costamt", bd(5));
        row(ownCost, "procostsplitentry", "entryproject", proCost.get("project"), "costamt", bd(50));
        saveAll(apply, proCost, ownCost);

        OutBudgetReportHelper.fillPaymentApply(500L, "1", billRows());
        OutBudgetReportHelper.fillProCostSplit(500L, "1", billRows());
        // Asked with project row id 1, the payment application sums splits of both items, 30 + 70
        // = 100. Each multi-project cost bill gives only its entry for project 500: 5 from the
        // bill headed by 500 and 40 from the one headed by 501.
        assertEquals(List.of("100", "5", "40"), billRows().stream()
                .map(row -> row.getBigDecimal("amount").toPlainString()).collect(Collectors.toList()));
    }

    @Test
    void r8RateFromTheRateTableOfTheProjectsOrg() {
        // USD to CNY on project 500 reads rate 2; equal currencies give 1.
        assertEquals(bd(2), OutBudgetReportHelper.getExchangeRate(usd, cny, 500L));
        assertEquals(BigDecimal.ONE, OutBudgetReportHelper.getExchangeRate(cny, cny, 500L));
    }

    @Test
    void aMissingRateTableOrRateGivesRateOne() {
        // Org 101 has no rate table, and CNY to USD has no rate row and is not inverted from the
        // USD-to-CNY row, so both give 1.
        save("bd_project", "id", 501L, "pmascreateorg", save("bos_org", "id", 101L));

        assertEquals(BigDecimal.ONE, OutBudgetReportHelper.getExchangeRate(usd, cny, 501L));
        assertEquals(BigDecimal.ONE, OutBudgetReportHelper.getExchangeRate(cny, usd, 500L));
    }

    @Test
    void r9NewLayoutExportsOneSheetOfFourteenColumnsWithChildrenIndented() {
        // Row 1 is the project row, row 10 a top item with remind rate 0.85, and row 11 its child.
        budgetRow(1L, 0L, "name", "项目");
        budgetRow(10L, 0L, "name", "土建", "remindrate", bd("0.85"), "budgetcurrency", cny);
        budgetRow(11L, 10L, "name", "基础", "checkbill", "查看单据");
        List<String[]> headers = new ArrayList<>();
        List<String[]> columns = new ArrayList<>();
        List<JSONArray> data = new ArrayList<>();

        // The "true" layout flag gives one 14-column sheet. The project row is not exported, rates
        // become percentages with two decimals (0.85 to 85.00), and a child's name is indented by
        // four spaces.
        OutBudgetReportHelper.exportProBudgetExcelData(report.getDynamicObjectCollection("budgetentry"), headers, columns,
                data, "true", null);
        assertEquals(1, headers.size());
        assertEquals(14, headers.get(0).length);
        assertEquals("remindrate", columns.get(0)[5]);
        assertEquals(2, data.get(0).size());
        assertEquals("土建", data.get(0).getJSONObject(0).getString("name"));
        assertEquals(bd("85.00"), data.get(0).getJSONObject(0).getBigDecimal("remindrate"));
        assertEquals("    基础", data.get(0).getJSONObject(1).getString("name"));
    }

    @Test
    void oldLayoutExportsBudgetContractAndPerformSheetsOfTheLeafRows() {
        // The item record carries its perform rows, a CONTRACT row for contract 700 and an
        // other-type row with 10 on contract; pmbs_contractbudget ties the item to the contract.
        DynamicObject contract = contract();
        DynamicObject item = make("pmas_projectbudget", "id", 11L, "name", "基础", "currency", cny);
        row(item, "performentry", "contract", contract, "performamttype", "CONTRACT", "billno", "HT-1", "billamt", bd(100));
        row(item, "performentry", "performamttype", "other", "billno", "QT-1", "billamtoncont", bd(10), "billstatus", "C");
        saveAll(item);
        save("pmbs_contractbudget", "budgetitem", item, "contract", contract, "occupyamt", bd(100));
        budgetRow(1L, 0L, "name", "项目");
        budgetRow(11L, 0L, "name", "基础", "checkbill", "查看单据", "budgetcurrency", cny);
        List<String[]> headers = new ArrayList<>();
        List<String[]> columns = new ArrayList<>();
        List<JSONArray> data = new ArrayList<>();

        // A null flag gives the old layout of three sheets with 10, 10 and 12 columns; the JSON
        // string maps contract id 700 to the cost split amount 5 shown on its row.
        OutBudgetReportHelper.exportProBudgetExcelData(report.getDynamicObjectCollection("budgetentry"), headers, columns,
                data, null, "{\"700\": 5}");
        assertEquals(List.of(10, 10, 12), List.of(headers.get(0).length, headers.get(1).length, headers.get(2).length));
        assertEquals("budgetamount", columns.get(0)[1]);
        assertEquals(1, data.get(0).size());
        JSONArray contracts = data.get(1);
        assertEquals(List.of("HT-1", "QT-1"), List.of(contracts.getJSONObject(0).getString("contbillno"),
                contracts.getJSONObject(1).getString("contbillno")));
        // Status C is shown as its display text, and the other-type row's occupied amount comes
        // from billamtoncont with two decimals.
        assertEquals("已审核", contracts.getJSONObject(0).getString("contbillstatus"));
        assertEquals(bd(5), contracts.getJSONObject(0).getBigDecimal("contcostsplitamt"));
        assertEquals(bd("10.00"), contracts.getJSONObject(1).getBigDecimal("occupyamount"));
        // The third sheet has two rows, and the first carries the contract's billname as
        // contbillname.
        assertEquals(2, data.get(2).size());
        assertEquals("土建", data.get(2).getJSONObject(0).getString("contbillname"));
    }

    /**
     * Reads one string field from each row in collection order, so the assertions also check row
     * order.
     */
    private static List<String> billNos(DynamicObjectCollection rows, String field) {
        List<String> nos = new ArrayList<>();
        rows.forEach(row -> nos.add(row.getString(field)));
        return nos;
    }
}
