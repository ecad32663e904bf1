/*
 * Drives the project budget update service through its occupy, effect, return and release steps
 * and checks the control rows and execution ledger after each step. Before every test the store is
 * cleared and reseeded with one project, 500. Budget item 31 gets a total control row, a detail
 * row and one year control row plus year detail for each of 2023 and 2024. Each test builds
 * BudgetParam objects for contract 900 and calls the service steps in a set order: effect, return
 * and release act on amounts that an earlier occupy step placed. Results are read back through
 * small loaders keyed by project, item and year, and through ledger(), which lists the effective
 * execution records as sorted strings.
 */
package kd.pmgt.pmbs.business.budget;

import static kd.pmgt.pmbs.business.Seed.make;
import static kd.pmgt.pmbs.business.Seed.row;
import static kd.pmgt.pmbs.business.Seed.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.business.helper.ProBudgetControlHelper;
import kd.pmgt.pmbs.common.budget.BudgetParam;
import kd.pmgt.pmbs.common.budget.BudgetRegValue;
import kd.pmgt.pmbs.common.enums.BudgetSourceTypeEnum;

class ProjectBudgetUpdateServiceImplTest {

    private final ProjectBudgetUpdateService service = new ProjectBudgetUpdateServiceImpl();
    private DynamicObject project;
    private DynamicObject item;
    /**
     * The contract that every BudgetParam carries; its id 900 is what the ledger rows' billid
     * points to, as the first test checks.
     */
    private DynamicObject bill;

    // project 500 under cost control (sum-of-years), budget item 31: total 1000, year 2023 100
    // (20 pre-occupied for usage, 50 used: a balance of 30), year 2024 500
    @BeforeEach
    void seed() throws ParseException {
        // Clearing first means every assertion can compare absolute amounts, with no control rows
        // or ledger rows left over from earlier tests.
        DataStore.clear();
        project = save("bd_project", "id", 500L, "name", "Bridge", "useorg", save("bos_org", "id", 101L));
        item = save("pmas_projectbudget", "id", 31L);
        save("pmas_pro_approval", "pro", project, "projectcostcontrol", true, "probudgetctrl", "CTRL_SUMYEARBUDGET");
        DynamicObject total = make("pmas_totalbudget", "project", project, "sourcetype", "OUT", "totalamount", bd(1000));
        row(total, "treeentryentity", "projectbudgetitem", item, "budgetamount", bd(1000));
        // Builds the total control row and item 31's detail from the 1000 total budget; total()
        // and detail() read back the rows this produces.
        ProBudgetControlHelper.updateTotalBudgetCtrlData(total);
        for (int year : new int[]{2023, 2024}) {
            DynamicObject yearBill = make("pmas_outbudget", "project", project, "sourcetype", "OUT",
                    "year", date(year + "-01-01"), "totalamount", bd(year == 2023 ? 100 : 500));
            row(yearBill, "treeentryentity", "projectbudgetitem", item, "budgetamount", bd(year == 2023 ? 100 : 500));
            // Runs once per year, so each of 2023 and 2024 ends with one year control row and one
            // year detail, read by year(y) and yearDetail(y).
            ProBudgetControlHelper.updateYearBudgetCtrlData(yearBill);
        }
        // Set on both the year row and the item's year detail, so 2023 has 100 - 20 - 50 = 30 left
        // at both levels.
        put(year(2023), "ypreoccupyusageamt", bd(20), "yusageamt", bd(50));
        put(yearDetail(2023), "preoccupyusageamt", bd(20), "usageamt", bd(50));
        bill = save("pmct_outcontract", "id", 900L, "billno", "HT-1", "billname", "Steel");
    }

    private static BigDecimal bd(int value) {
        return new BigDecimal(value);
    }

    private static Date date(String text) throws ParseException {
        return new SimpleDateFormat("yyyy-MM-dd").parse(text);
    }

    private static DynamicObject load(String entity, QFilter filter) {
        return BusinessDataServiceHelper.loadSingle(entity, new QFilter[]{filter});
    }

    /**
     * Pairs are a field name followed by its value; an odd count fails on pairs[i + 1]. The object
     * is saved at once, so later loads see the change.
     */
    private static void put(DynamicObject obj, Object... pairs) {
        for (int i = 0; i < pairs.length; i += 2) {
            obj.set((String) pairs[i], pairs[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{obj});
    }

    private static DynamicObject total() {
        return load("pmas_totalbudgetctrl", new QFilter("tproject", "=", 500L));
    }

    private static DynamicObject detail() {
        return load("pmas_tbudgetctrldetail", new QFilter("budget", "=", 31L));
    }

    private static DynamicObject year(int year) {
        // YEAR(yyear) lets a plain year number select the row whose year date falls in that year.
        return load("pmas_ybudgetctrl", new QFilter("yproject", "=", 500L).and("YEAR(yyear)", "=", year));
    }

    private static DynamicObject yearDetail(int year) {
        return load("pmas_ybudgetctrldetail", new QFilter("budget", "=", 31L).and("YEAR(year)", "=", year));
    }

    /** The effective ledger rows as "opaction controltype amount [year]". */
    private static List<String> ledger() {
        // Only rows with iseffect true are listed, so a row that an operation marks ineffective
        // drops out. Sorting puts the list in alphabetical order, not write order: RETURN sorts
        // before TAKE. A row with no year date gets no year suffix.
        SimpleDateFormat yyyy = new SimpleDateFormat("yyyy");
        return Arrays.stream(BusinessDataServiceHelper.load("pmas_budgetexerecord", "",
                        new QFilter[]{new QFilter("iseffect", "=", true)}))
                .map(r -> r.get("opaction") + " " + r.get("controltype") + " " + r.getBigDecimal("amount").toPlainString()
                        + (r.getDate("year") == null ? "" : " " + yyyy.format(r.getDate("year"))))
                .sorted().collect(Collectors.toList());
    }

    /**
     * Each call builds a fresh registration bill with the given control target, so the occupy and
     * effect calls in one test pass equal but separate params.
     */
    private BudgetParam param(String target, BudgetRegValue... rows) {
        BudgetParam param = new BudgetParam(bill, make("pmas_budgetregbill", "controltarget", target), "contract", "audit");
        param.budgetRegValues.addAll(Arrays.asList(rows));
        return param;
    }

    /**
     * Every row carries entry id 7. A null budget makes a project-level row. A null bizDate gives
     * occupy-step ledger rows without a year, while executeOccupy skips such rows.
     */
    private BudgetRegValue reg(DynamicObject budget, int amount, String bizDate) throws ParseException {
        return new BudgetRegValue(project, BudgetSourceTypeEnum.OUT, budget, bd(amount), null,
                bizDate == null ? null : date(bizDate), 7L);
    }

    @Test
    void b1OccupyRaisesPreOccupationWithATakeRowAndEffectMovesItToOccupied() throws ParseException {
        // Pre-occupies 100 against item 31; the 2024 bizDate becomes the year of the single TAKE
        // row.
        service.occupyOccupy(param("BUDGETOCCUPYANDUSE", reg(item, 100, "2024-06-15")));
        assertEquals(bd(100), total().getBigDecimal("tpreoccupyamt"));
        assertEquals(bd(100), detail().getBigDecimal("preoccupyamt"));
        assertEquals(List.of("TAKE_OPERATION take 100 2024"), ledger());
        // The ledger row records the registration row's source type, OUT, as budgettype.
        assertEquals("OUT", load("pmas_budgetexerecord", new QFilter("billid", "=", 900L)).get("budgettype"));

        // Effect with the same amount moves the 100 from pre-occupied to occupied on both the
        // total and the detail.
        service.occupyEffect(param("BUDGETOCCUPYANDUSE", reg(item, 100, "2024-06-15")));
        assertEquals(bd(0), total().getBigDecimal("tpreoccupyamt"));
        assertEquals(bd(100), total().getBigDecimal("toccupyamt"));
        assertEquals(bd(0), detail().getBigDecimal("preoccupyamt"));
        assertEquals(bd(100), detail().getBigDecimal("occupyamt"));
    }

    @Test
    void b1ReturnGivesOccupiedBackAndReleaseDropsPreOccupation() throws ParseException {
        service.occupyOccupy(param("BUDGETOCCUPY", reg(item, 100, null)));
        service.occupyEffect(param("BUDGETOCCUPY", reg(item, 100, null)));
        // Return takes the 100 off occupied and puts it back into pre-occupied; the TAKE row stays
        // effective beside the new RETURN row.
        service.occupyReturn(param("BUDGETOCCUPY", reg(item, 100, null)));
        assertEquals(bd(100), detail().getBigDecimal("preoccupyamt"));
        assertEquals(bd(0), detail().getBigDecimal("occupyamt"));
        assertEquals(List.of("RETURN_OPERATION take 100", "TAKE_OPERATION take 100"), ledger());

        // Release clears the pre-occupation; the TAKE row is no longer effective and a CLEAR row
        // appears beside the RETURN row.
        service.occupyRelease(param("BUDGETOCCUPY", reg(item, 100, null)));
        assertEquals(bd(0), total().getBigDecimal("tpreoccupyamt"));
        assertEquals(bd(0), detail().getBigDecimal("preoccupyamt"));
        assertEquals(List.of("CLEAR_OPERATION take 100", "RETURN_OPERATION take 100"), ledger());
    }

    @Test
    void b2ExecuteOccupyDrawsLastYearsBalanceFirstAndEffectMovesItToUsage() throws ParseException {
        // 2023 has 30 left (100 - 20 - 50), so 30 of the 50 is charged to 2023 and the other 20 to
        // 2024, giving one TAKE row per year. The item's total detail holds the whole 50.
        service.executeOccupy(param("BUDGETUSE", reg(item, 50, "2024-06-15")));
        assertEquals(bd(50), detail().getBigDecimal("preoccupyusageamt"));
        assertEquals(bd(50), yearDetail(2023).getBigDecimal("preoccupyusageamt"));
        assertEquals(bd(50), year(2023).getBigDecimal("ypreoccupyusageamt"));
        assertEquals(bd(20), yearDetail(2024).getBigDecimal("preoccupyusageamt"));
        assertEquals(List.of("TAKE_OPERATION exec 20 2024", "TAKE_OPERATION exec 30 2023"), ledger());

        // Effect turns each year's share into usage: 2023 returns to its seeded 20 pre-occupied
        // and reaches 50 + 30 = 80 used, and 2024 reaches 20 used.
        service.executeEffect(param("BUDGETUSE", reg(item, 50, "2024-06-15")));
        assertEquals(bd(0), total().getBigDecimal("tpreoccupyusageamt"));
        assertEquals(bd(50), detail().getBigDecimal("usageamt"));
        assertEquals(bd(20), yearDetail(2023).getBigDecimal("preoccupyusageamt"));
        assertEquals(bd(80), yearDetail(2023).getBigDecimal("usageamt"));
        assertEquals(bd(20), yearDetail(2024).getBigDecimal("usageamt"));
    }

    /**
     * Two rows on one date: item 31 for 60, and a project-level row with no budget for 70 under
     * entry id 8. A new param is built on each call.
     */
    private BudgetParam splitBill() throws ParseException {
        return param("BUDGETUSE", reg(item, 60, "2024-07-10"),
                new BudgetRegValue(project, BudgetSourceTypeEnum.OUT, null, bd(70), null, date("2024-07-10"), 8L));
    }

    // 2023's project row has a balance of 45: the item row draws 30 of it and 30 from 2024, the
    // project row 15 and 55 from 2024
    @Test
    void b2ReturnAndReleaseGiveEachYearBackItsOwnShare() throws ParseException {
        // Raising 2023's project budget to 115 gives the project row 115 - 20 - 50 = 45 left,
        // while the item's year detail still has 30.
        put(year(2023), "ybudgetamt", bd(115));
        service.executeOccupy(splitBill());
        service.executeEffect(splitBill());
        // The seeded 50 plus 30 from the item row and 15 from the project row makes 95 used on
        // 2023's project row.
        assertEquals(bd(95), year(2023).getBigDecimal("yusageamt"));
        // Return takes back exactly each year's share: 2023 falls to its seeded 50, 2024 falls to
        // 0, and the item's year details follow.
        service.executeReturn(splitBill());
        assertEquals(bd(50), year(2023).getBigDecimal("yusageamt"));
        assertEquals(bd(0), year(2024).getBigDecimal("yusageamt"));
        assertEquals(bd(50), yearDetail(2023).getBigDecimal("usageamt"));
        assertEquals(bd(0), yearDetail(2024).getBigDecimal("usageamt"));
        assertEquals(bd(0), total().getBigDecimal("tusageamt"));

        // Release removes the pre-occupation in the same per-year way, leaving only 2023's seeded
        // 20.
        service.executeRelease(splitBill());
        assertEquals(bd(20), year(2023).getBigDecimal("ypreoccupyusageamt"));
        assertEquals(bd(0), year(2024).getBigDecimal("ypreoccupyusageamt"));
        assertEquals(bd(20), yearDetail(2023).getBigDecimal("preoccupyusageamt"));
        assertEquals(bd(0), yearDetail(2024).getBigDecimal("preoccupyusageamt"));
        assertEquals(bd(0), total().getBigDecimal("tpreoccupyusageamt"));
    }

    @Test
    void aProjectRowAddsLastYearsShareToItsPreOccupiedUsage() throws ParseException {
        // A project-level row under the seeded balances: 30 comes from 2023 on top of its 20, and
        // the remaining 20 goes to 2024.
        service.executeOccupy(param("BUDGETUSE", reg(null, 50, "2024-06-15")));
        assertEquals(bd(50), year(2023).getBigDecimal("ypreoccupyusageamt"));
        assertEquals(bd(20), year(2024).getBigDecimal("ypreoccupyusageamt"));
    }

    // 2023 is overspent (budget 60, 20 pre-occupied, 50 used): 2024 takes each row whole
    @Test
    void anOverspentLastYearLeavesTheWholeAmountToThisYear() throws ParseException {
        // A budget of 60 at both levels against the 70 already committed leaves nothing in 2023 to
        // draw from.
        put(year(2023), "ybudgetamt", bd(60));
        put(yearDetail(2023), "budgetamt", bd(60));
        service.executeOccupy(param("BUDGETUSE", reg(null, 50, "2024-06-15"), reg(item, 40, "2024-06-15")));
        // 50 + 40 = 90 lands on 2024's project row, while the item's year detail gets only its own
        // 40.
        assertEquals(bd(90), year(2024).getBigDecimal("ypreoccupyusageamt"));
        assertEquals(bd(40), yearDetail(2024).getBigDecimal("preoccupyusageamt"));
        assertEquals(List.of("TAKE_OPERATION exec 40 2024", "TAKE_OPERATION exec 50 2024"), ledger());
    }

    @Test
    void rowsWithoutAProjectOrABizDateAreSkipped() throws ParseException {
        // One row lacks a project and the other lacks a bizDate; neither changes the total or
        // writes a ledger row.
        BudgetRegValue noProject = new BudgetRegValue(null, BudgetSourceTypeEnum.OUT, item, bd(50), null, date("2024-06-15"), 7L);
        service.executeOccupy(param("BUDGETUSE", noProject, reg(item, 50, null)));
        assertEquals(bd(0), total().getBigDecimal("tpreoccupyusageamt"));
        assertEquals(List.of(), ledger());
    }

    @Test
    void b3ManualReturnsLowerOccupiedAndUsedAmountsAndInvalidateTheEntrysRows() throws ParseException {
        // Occupied and used amounts of 100 are seeded so the manual returns have amounts to lower.
        put(total(), "toccupyamt", bd(100), "tusageamt", bd(100));
        put(detail(), "occupyamt", bd(100), "usageamt", bd(100));
        put(year(2024), "yusageamt", bd(100));
        put(yearDetail(2024), "usageamt", bd(100));
        // These calls write TAKE rows for entry 7. The returns below then mark those rows
        // ineffective, which is why the ledger ends with only the two RETURN rows.
        service.occupyOccupy(param("BUDGETOCCUPY", reg(item, 100, null)));
        service.executeOccupy(param("BUDGETUSE", reg(null, 100, "2024-06-15")));
        // Manual returns take a map instead of a BudgetParam; the same map is reused for the usage
        // return, with the amount and target switched.
        Map<String, Object> map = new HashMap<>();
        map.put("projectId", 500L);
        map.put("proBudgetId", 31L);
        map.put("amount", bd(40));
        map.put("period", date("2024-06-15"));
        map.put("budgetTarget", "BUDGETOCCUPY");
        map.put("bill", bill);
        map.put("entryId", 7L);
        service.executeReturnOccupyBudget(map);
        map.put("amount", bd(30));
        map.put("budgetTarget", "BUDGETUSE");
        service.executeReturnUsageBudget(map);

        // 100 - 40 = 60 stays occupied, and 100 - 30 = 70 stays used on the total, the detail, the
        // 2024 year row and the 2024 year detail.
        assertEquals(bd(60), total().getBigDecimal("toccupyamt"));
        assertEquals(bd(60), detail().getBigDecimal("occupyamt"));
        assertEquals(bd(70), total().getBigDecimal("tusageamt"));
        assertEquals(bd(70), detail().getBigDecimal("usageamt"));
        assertEquals(bd(70), year(2024).getBigDecimal("yusageamt"));
        assertEquals(bd(70), yearDetail(2024).getBigDecimal("usageamt"));
        assertEquals(List.of("RETURN_OPERATION exec 30 2024", "RETURN_OPERATION take 40"), ledger());
    }

    @Test
    void b3AUsageReturnInAYearWithoutAYearRowStillLowersTheTotalAndIsLogged() throws ParseException {
        // Only the total carries usage here; no year control row exists for 2025.
        put(total(), "tusageamt", bd(100));
        Map<String, Object> map = new HashMap<>();
        map.put("projectId", 500L);
        map.put("amount", bd(30));
        map.put("period", date("2025-06-15"));
        map.put("budgetTarget", "BUDGETUSE");
        map.put("bill", bill);
        map.put("entryId", 7L);
        // The map has no proBudgetId, so this is a project-level return.
        service.executeReturnUsageBudget(map);
        assertEquals(bd(70), total().getBigDecimal("tusageamt"));
        // The ledger row still takes its year, 2025, from period.
        assertEquals(List.of("RETURN_OPERATION exec 30 2025"), ledger());
    }
}
