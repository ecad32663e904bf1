/*
 * Runs each data repair of DataUpdateHelper against rows saved through Seed or inserted with plain
 * SQL on route cr, then reloads the rows and reads the notifications the form view collected. Most
 * repairs work directly on the view they are given. The adjust and close-bill repairs first show a
 * modal time chooser and do their work only when updateData runs on a view built for that dialog
 * with the chosen time. Tests that use SQL-addressed tables drop and recreate them first, so each
 * table starts with only the rows that test inserts. Each repair reports through the view's
 * success, tip or message lists, which the tests compare as whole lists.
 */
package kd.pmgt.pmbs.business.dataupdate;

import static kd.pmgt.pmbs.business.Seed.make;
import static kd.pmgt.pmbs.business.Seed.row;
import static kd.pmgt.pmbs.business.Seed.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class DataUpdateHelperTest {

    /**
     * JUnit builds a new test instance per test, so every test starts with a view whose shown
     * forms and notifications are empty.
     */
    private final FormView view = new FormView(new FormShowParameter(), make("pmbs_dataupdate"));

    @BeforeEach
    void clear() {
        // Clearing before each test limits the load counts with a null filter to the rows that
        // test saves.
        DataStore.clear();
    }

    /**
     * Gives midnight of the day in the system zone, so assertEquals on loaded dates compares exact
     * instants.
     */
    static Date date(int year, int month, int day) {
        return Date.from(LocalDate.of(year, month, day).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    static void sql(String... statements) {
        for (String statement : statements) {
            // All SQL goes to route cr with no parameters; callers concatenate values into the
            // statements.
            DB.execute(DBRoute.of("cr"), statement, null);
        }
    }

    static List<List<Object>> rows(String select) {
        List<List<Object>> rows = new ArrayList<>();
        // Reads every column of every row in order, so the result compares directly against nested
        // List.of values.
        DataSet dataSet = DB.queryDataSet("test", DBRoute.of("cr"), select);
        while (dataSet.hasNext()) {
            var row = dataSet.next();
            List<Object> values = new ArrayList<>();
            for (int c = 0; c < dataSet.getColumnNames().size(); c++) {
                values.add(row.get(c));
            }
            rows.add(values);
        }
        return rows;
    }

    static DynamicObject load(DynamicObject obj) {
        // Reloads by primary key and entity name, so assertions see what was saved rather than the
        // object the test holds.
        return BusinessDataServiceHelper.loadSingle(obj.getPkValue(), obj.getDataEntityType().getName());
    }

    static DynamicObject stored(DynamicObject obj) {
        // Returns the same object after saving, so a bill built with make and row can be saved
        // inline.
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    private FormView confirmChooseTime(Date date) {
        // The repair must have shown this form first, opened modally; the returned view carries
        // the chosen time in field datetime for updateData.
        FormShowParameter dialog = view.getShownForms().get(0);
        assertEquals("pmbs_choosetime", dialog.getFormId());
        assertEquals(ShowType.Modal, dialog.getOpenStyle().getShowType());
        return new FormView(dialog, make("pmbs_choosetime", "datetime", date));
    }

    @Test
    void d1ApprovedProjectsGetAProposalStageRowAndMoveToApprovalIn() {
        save("pmbs_projectstage", "id", 1L, "name", "建议书阶段");
        // The project is audited (status C). One approval is audited and linked to it, the other
        // only submitted and unlinked, yet both end at prostatus 1.
        DynamicObject project = save("bd_project", "status", "C", "prostatus", "2");
        DynamicObject audited = save("pmas_pro_approval", "billstatus", "C", "pro", project, "prostatus", "2");
        DynamicObject submitted = save("pmas_pro_approval", "billstatus", "B", "prostatus", "3");

        DataUpdateHelper.updateStagestatus(view);

        DynamicObject[] stages = BusinessDataServiceHelper.load("pmas_prostatus", "",
                new QFilter[]{new QFilter("project", "=", project.getPkValue())});
        // Exactly one status row for the project, named after stage 1.
        assertEquals(1, stages.length);
        assertEquals("建议书阶段", stages[0].getString("stagename"));
        assertEquals("1", load(project).getString("prostatus"));
        assertEquals("1", load(audited).getString("prostatus"));
        assertEquals("1", load(submitted).getString("prostatus"));
        assertEquals(List.of("项目状态数据升级成功。"), view.getSuccessNotifications());
    }

    @Test
    void d1AProjectThatHasItsProposalStageRowGetsNoDuplicate() {
        save("pmbs_projectstage", "id", 1L, "name", "建议书阶段");
        DynamicObject project = save("bd_project", "status", "C", "prostatus", "2");
        save("pmas_prostatus", "project", project.getPkValue(), "projectstage", 1L);

        DataUpdateHelper.updateStagestatus(view);

        // The existing row for stage 1 means the repair adds nothing: the table still holds one
        // row in all.
        assertEquals(1, BusinessDataServiceHelper.load("pmas_prostatus", "", null).length);
    }

    @Test
    void d2ProjectKindsWithoutASettingGetTheDefaultOne() {
        DynamicObject stage = save("pmbs_projectstage", "number", "PROPOSALSTAGE_S");
        DynamicObject budgetStage = save("pmbs_budgetstage", "number", "Preinstall_4");
        // Kind 11 has no control setting and kind 12 already has one, so only kind 11 should get a
        // new setting.
        DynamicObject bare = save("bd_projectkind", "id", 11L);
        save("pmbs_prokindctrlsetting", "projectkind", save("bd_projectkind", "id", 12L));

        DataUpdateHelper.updateProkindctrl(view);

        DynamicObject[] settings = BusinessDataServiceHelper.load("pmbs_prokindctrlsetting", "", null);
        assertEquals(2, settings.length);
        // The new setting is expected second, after the one saved for kind 12.
        DynamicObject setting = settings[1];
        assertEquals(bare.getPkValue(), setting.get("projectkind.id"));
        // The default is enabled and a major type, and its first entry rows hold the stage
        // numbered PROPOSALSTAGE_S and the budget stage numbered Preinstall_4.
        assertTrue(setting.getBoolean("enable") && setting.getBoolean("ismajortype"));
        assertEquals(stage.getPkValue(), setting.getDynamicObjectCollection("projectstageentry").get(0).get("projectstage"));
        assertEquals(budgetStage.getPkValue(), setting.getDynamicObjectCollection("budgetstageentry").get(0).get("budgetstage"));
        assertEquals(List.of("项目分类管控设置升级成功。"), view.getSuccessNotifications());
    }

    /** An adjust-mode approval of 2023 and the out budget of its project, each with one top-level row. */
    private DynamicObject[] adjustApprovalAndOutBudget(int rowsPerBill) {
        DynamicObject org = save("bos_org", "name", "华东公司");
        DynamicObject project = save("bd_project");
        // The approval's org, period and budget project 777 with its name and number match the out
        // budget's; its outamount of 300 is what the control row must carry.
        DynamicObject approval = make("pmas_pro_approval", "budgetcontrolmode", "CONTROLANDADJUST",
                "createtime", date(2023, 1, 1), "org", org, "budgetperiod", date(2023, 5, 1), "pro", project,
                "budgetproname", "道路", "budgetpronumber", "BP01", "budgetpro", 777L, "outamount", new BigDecimal("300"));
        DynamicObject outBudget = make("pmas_outbudget", "project", project, "org", org, "budgetperiod", date(2023, 5, 1),
                "budgetproname", "道路", "budgetpronumber", "BP01", "budgetpro", 777L, "prevamount", new BigDecimal("50"),
                "totalamount", new BigDecimal("350"), "vchangeamount", new BigDecimal("300"));
        // Row i carries 100·i on the approval, and viamount 10·i with budget amount 150·i on the
        // out budget, so two rows sum to 300, 30 and 450.
        for (int i = 1; i <= rowsPerBill; i++) {
            // each row holds its own copy of budget item 5001, as rows loaded by the host do
            row(approval, "budgetout", "pid", 0L, "outitem", make("pmas_projectbudget", "id", 5001L),
                    "bdoutamount", new BigDecimal(100 * i));
            row(outBudget, "treeentryentity", "pid", 0L, "budgetitem", make("pmas_projectbudget", "id", 5001L),
                    "viamount", new BigDecimal(10 * i), "budgetamount", new BigDecimal(150 * i));
        }
        return new DynamicObject[]{stored(approval), stored(outBudget)};
    }

    @Test
    void d3AdjustModeApprovalsAndTheirOutBudgetsGetOneOwnOrgControlRowAndRealRows() {
        DynamicObject[] bills = adjustApprovalAndOutBudget(1);

        // This call only shows the time chooser, tagged type projectadjust; nothing changes until
        // updateData runs on the dialog's view.
        DataUpdateHelper.updateProadjust(view);
        assertEquals("projectadjust", view.getShownForms().get(0).getCustomParam("type"));
        // The chosen time, 2024-01-01, is later than the approval's 2023 create time.
        DataUpdateHelper.updateData(confirmChooseTime(date(2024, 1, 1)));

        DynamicObject approval = load(bills[0]);
        assertEquals("TOTALAMTSPLIT", approval.getString("splittype"));
        DynamicObject control = approval.getDynamicObjectCollection("controlinfoentry").get(0);
        // Amounts are compared with compareTo, so scale does not matter. The control row takes
        // outamount 300; the real row takes the single row's 100 and budget project id 777.
        assertEquals(0, new BigDecimal("300").compareTo(control.getBigDecimal("undertakeamt")));
        DynamicObject real = approval.getDynamicObjectCollection("realbudgetentry").get(0);
        assertEquals(0, new BigDecimal("100").compareTo(real.getBigDecimal("realundertakeamt")));
        assertEquals(777L, real.get("realproid"));

        DynamicObject outBudget = load(bills[1]);
        DynamicObject outControl = outBudget.getDynamicObjectCollection("controlinfoentry").get(0);
        assertEquals(777L, outControl.get("entryproid"));
        DynamicObject outReal = outBudget.getDynamicObjectCollection("realbudgetentry").get(0);
        // 140 is the single row's budget amount 150 less its viamount 10.
        assertEquals(0, new BigDecimal("140").compareTo(outReal.getBigDecimal("realdifferenceamt")));
    }

    @Test
    void d3RowsOfOneBudgetItemMergeIntoOneRealRow() {
        // Two rows of item 5001 on each bill, held as separate objects with the same id.
        DynamicObject[] bills = adjustApprovalAndOutBudget(2);

        DataUpdateHelper.updateProadjust(view);
        DataUpdateHelper.updateData(confirmChooseTime(date(2024, 1, 1)));

        DynamicObjectCollection real = load(bills[0]).getDynamicObjectCollection("realbudgetentry");
        // One real row per bill: the approval sums 100 + 200 = 300, and the out budget sums 10 +
        // 20 = 30 before and 150 + 300 = 450 undertaken.
        assertEquals(1, real.size());
        assertEquals(0, new BigDecimal("300").compareTo(real.get(0).getBigDecimal("realundertakeamt")));
        DynamicObjectCollection outReal = load(bills[1]).getDynamicObjectCollection("realbudgetentry");
        assertEquals(1, outReal.size());
        assertEquals(0, new BigDecimal("30").compareTo(outReal.get(0).getBigDecimal("realbeforeamt")));
        assertEquals(0, new BigDecimal("450").compareTo(outReal.get(0).getBigDecimal("realundertakeamt")));
    }

    @Test
    void d4CloseBillsCreatedBeforeTheChosenTimeTakeTheirProjectsOrg() {
        DynamicObject org = save("bos_org", "name", "华东公司");
        DynamicObject project = save("bd_project", "org", org);
        // One bill from 2023 and one from 2024, on either side of the 2024-01-01 time chosen
        // below.
        DynamicObject old = save("pmsc_projectexecstatus", "project", project, "createtime", date(2023, 1, 1));
        DynamicObject recent = save("pmsc_projectexecstatus", "project", project, "createtime", date(2024, 6, 1));

        DataUpdateHelper.updateExecstatusdata(view);
        DataUpdateHelper.updateData(confirmChooseTime(date(2024, 1, 1)));

        // Only the older bill gets the project's org; the newer one is left without an org.
        assertEquals(org.getPkValue(), load(old).get("org.id"));
        assertNull(load(recent).getDynamicObject("org"));
    }

    /** An audited system finish record of a bill of the form, with the business bill id. */
    private DynamicObject finishRecord(String billNo, String formId, Object bizBillId) {
        // The record names its source form through sysbill, whose entity object carries the form
        // number; bizBillId is the business bill's id as a string, or empty.
        DynamicObject sysBill = save("pmfs_sysbill", "sysbill", save("bos_entityobject", "number", formId));
        return save("pmfs_supervisionfinish", "billno", billNo, "billstatus", "C", "datasource", "SYSTEM",
                "identificationtype", "AUDIT", "sysbill", sysBill, "bizbillid", bizBillId);
    }

    @Test
    void d5FinishRecordsTakeTheAuditTimeOfTheirBillOrOfTheProjectApproval() {
        DynamicObject contract = save("pmct_outcontract", "billstatus", "C", "auditdate", date(2023, 3, 1));
        DynamicObject byBill = finishRecord("SF-1", "pmct_outcontract", contract.getPkValue().toString());
        DynamicObject project = save("bd_project");
        DynamicObject auditor = save("bos_user", "name", "张三");
        // The out budget is a system budget (issys) of a project whose approval carries both the
        // audit date and the auditor.
        save("pmas_pro_approval", "pro", project, "auditor", auditor, "auditdate", date(2023, 2, 1));
        DynamicObject budget = save("pmas_outbudget", "billstatus", "C", "issys", true, "project", project);
        DynamicObject byApproval = finishRecord("SF-2", "pmas_outbudget", budget.getPkValue().toString());

        DataUpdateHelper.updateFinishrecord(view);

        // A record of a contract takes the contract's own audit date; a record of a system out
        // budget takes its project approval's audit date.
        assertEquals(date(2023, 3, 1), load(byBill).getDate("actualendtime"));
        assertEquals(date(2023, 2, 1), load(byApproval).getDate("actualendtime"));
        // The repair also copies the approval's auditor onto the budget bill.
        assertEquals(auditor.getPkValue(), load(budget).get("auditor.id"));
        assertEquals(List.of("项目督导数据修复完成。"), view.getSuccessNotifications());
    }

    @Test
    void d5AFinishRecordWithoutBusinessBillIdGivesATipNamingItsBillNumber() {
        // An empty business bill id makes the repair name the bill number in a tip and report no
        // success.
        finishRecord("SF-9", "pmct_outcontract", "");

        DataUpdateHelper.updateFinishrecord(view);

        assertEquals(List.of("data repair failure.spvfinishrecord billno:SF-9 bizbillid is empty."),
                view.getTipNotifications());
        assertEquals(List.of(), view.getSuccessNotifications());
    }

    /** A budget bill of the project with one tree row per project budget item (null: none). */
    private DynamicObject budgetBill(DynamicObject project, DynamicObject... proBudgets) {
        // The bill number counts the rows, so bills with different row counts get different
        // numbers; every row starts at pid 0.
        DynamicObject bill = make("pmas_budget", "billno", "YS-" + proBudgets.length, "project", project, "sourcetype", "OUT");
        for (DynamicObject proBudget : proBudgets) {
            row(bill, "treeentryentity", "pid", 0L, "projectbudgetitem", proBudget);
        }
        return stored(bill);
    }

    @Test
    void d12TreeRowsWithoutAProjectBudgetItemGetTheOneOfTheirBudgetItem() {
        DynamicObject project = save("bd_project");
        DynamicObject budgetItem = save("pmbs_budgetitem");
        save("pmas_projectbudget", "project", project, "sourcetype", "IN", "budgetitem", budgetItem);
        // The project has an IN and an OUT project budget item for the same budget item; the bill
        // is OUT, so the OUT one must be chosen.
        DynamicObject out = save("pmas_projectbudget", "project", project, "sourcetype", "OUT", "budgetitem", budgetItem);
        DynamicObject bill = make("pmas_budget", "project", project, "sourcetype", "OUT");
        // The tree row names only the budget item, with no project budget item.
        row(bill, "treeentryentity", "budgetitem", budgetItem);
        stored(bill);

        DataUpdateHelper.updateProbudgetupdate(view);

        assertEquals(out.getPkValue(), load(bill).getDynamicObjectCollection("treeentryentity").get(0).get("projectbudgetitem.id"));
        assertEquals(List.of("项目预算项升级完成。"), view.getSuccessNotifications());
    }

    @Test
    void d13TreeRowsPointAtTheRowOfTheirItemsParent() {
        DynamicObject top = save("pmas_projectbudget", "parent", 0L);
        DynamicObject child = save("pmas_projectbudget", "parent", top.getPkValue());
        DynamicObject bill = budgetBill(save("bd_project"), top, child);

        DataUpdateHelper.updateProbudgetupdatetree(view);

        DynamicObjectCollection rows = load(bill).getDynamicObjectCollection("treeentryentity");
        // The top item's row stays at pid 0; the child's row takes the row id of the top item's
        // row, not the item id.
        assertEquals(0L, rows.get(0).getLong("pid"));
        assertEquals(rows.get(0).getPkValue(), rows.get(1).get("pid"));
        assertEquals(List.of("项目预算项升级完成。"), view.getSuccessNotifications());
    }

    @Test
    void aFailingRepairRollsBackAndThrowsItsBusinessMessage() {
        DynamicObject top = save("pmas_projectbudget", "parent", 0L);
        DynamicObject child = save("pmas_projectbudget", "parent", top.getPkValue());
        DynamicObject repaired = budgetBill(save("bd_project"), top, child);
        // The first bill could be repaired on its own, but the second bill's only row belongs to
        // child, whose parent top has no row in that bill.
        budgetBill(save("bd_project"), child); // the parent of its item has no row

        KDBizException e = assertThrows(KDBizException.class, () -> DataUpdateHelper.updateProbudgetupdatetree(view));

        assertEquals("项目预算项升级失败。", e.getMessage());
        // The first bill's child row still has pid 0, so its repair did not persist after the
        // failure.
        assertEquals(0L, load(repaired).getDynamicObjectCollection("treeentryentity").get(1).getLong("pid"));
        assertEquals(List.of(), view.getSuccessNotifications());
    }

    @Test
    void d14AParentCostAmountBecomesTheSumOfItsChildren() {
        // fid holds the project budget id; the table is recreated so it holds only the rows
        // inserted below.
        sql("drop table if exists t_pmas_bugetperformentry", "create table t_pmas_bugetperformentry (fid bigint, fentryid bigint)");
        DynamicObject parent = save("pmas_projectbudget", "parent", 0L, "sourcetype", "OUT", "procostamt", new BigDecimal("90"));
        DynamicObject a = save("pmas_projectbudget", "parent", parent.getPkValue(), "sourcetype", "OUT", "procostamt", new BigDecimal("30"));
        DynamicObject b = save("pmas_projectbudget", "parent", parent.getPkValue(), "sourcetype", "OUT", "procostamt", new BigDecimal("70"));
        // Both children are listed in the entry table, with entry ids 1 and 2.
        sql("insert into t_pmas_bugetperformentry values (" + a.getPkValue() + ", 1), (" + b.getPkValue() + ", 2)");

        DataUpdateHelper.updateProbudgetcostamtrepair(view);

        // The parent's 90 becomes 30 + 70 = 100, and the children keep their own amounts.
        assertEquals(0, new BigDecimal("100").compareTo(load(parent).getBigDecimal("procostamt")));
        assertEquals(0, new BigDecimal("30").compareTo(load(a).getBigDecimal("procostamt")));
        assertEquals(0, new BigDecimal("70").compareTo(load(b).getBigDecimal("procostamt")));
        assertEquals(List.of("项目预算项父级数据成本金额数据修复完成。"), view.getSuccessNotifications());
    }

    /** An audited 2023 investment plan that approves the project with the amount. */
    private void investPlan(DynamicObject project, String amount) {
        DynamicObject plan = make("pmim_aunualinvestplan", "year", date(2023, 1, 1), "billstatus", "C", "auditdate", date(2023, 2, 1));
        // A row marked "pass" is approved; its approveamt is the amount the budget's year amount
        // should take.
        row(plan, "inventry", "projectno", project, "inventry_approvalcon", "pass", "inventry_approveamt", new BigDecimal(amount));
        stored(plan);
    }

    @Test
    void d15OutBudgetsWithoutAYearAmountTakeTheApprovedInvestPlanAmount() {
        DynamicObject project = save("bd_project");
        investPlan(project, "500");
        // A 2023 OUT budget whose year amount is zero, which the repair fills.
        DynamicObject budget = save("pmas_budget", "sourcetype", "OUT", "project", project, "year", date(2023, 6, 1),
                "totalyearamt", BigDecimal.ZERO);

        DataUpdateHelper.updateOutbudgetproyearamtupdate(view);

        assertEquals(0, new BigDecimal("500").compareTo(load(budget).getBigDecimal("totalyearamt")));
        assertEquals(List.of("年度支出预算单项目立项年度金额升级完成。"), view.getSuccessNotifications());
    }

    @Test
    void d15APlanRowThatWasNotApprovedGivesNoAmount() {
        DynamicObject project = save("bd_project");
        DynamicObject plan = make("pmim_aunualinvestplan", "year", date(2023, 1, 1), "billstatus", "C", "auditdate", date(2023, 2, 1));
        // The project's own row is nopass at 730, and the pass row at 810 belongs to another
        // project, so neither amount may be used.
        row(plan, "inventry", "projectno", project, "inventry_approvalcon", "nopass", "inventry_approveamt", new BigDecimal("730"));
        row(plan, "inventry", "projectno", save("bd_project"), "inventry_approvalcon", "pass", "inventry_approveamt", new BigDecimal("810"));
        stored(plan);
        DynamicObject budget = save("pmas_budget", "sourcetype", "OUT", "project", project, "year", date(2023, 6, 1),
                "totalyearamt", BigDecimal.ZERO);

        DataUpdateHelper.updateOutbudgetproyearamtupdate(view);

        assertEquals(0, BigDecimal.ZERO.compareTo(load(budget).getBigDecimal("totalyearamt")));
    }

    @Test
    void d15IncomeBudgetsAreLeftAlone() {
        DynamicObject project = save("bd_project");
        investPlan(project, "500");
        // The IN budget has no year amount set, and after the repair it is still null.
        DynamicObject income = save("pmas_budget", "sourcetype", "IN", "project", project, "year", date(2023, 6, 1));

        DataUpdateHelper.updateOutbudgetproyearamtupdate(view);

        assertNull(load(income).get("totalyearamt"));
    }

    @Test
    void d16InvoicesAndAppliesGetTheAccountOrgOfTheirProjectOrTheCompanyOfTheirOrg() {
        // The invoice table holds a project and an org per invoice; the _a table starts empty and
        // must receive one account org row per invoice.
        sql("drop table if exists t_pmct_in_invoice", "drop table if exists t_pmct_in_invoice_a",
                "create table t_pmct_in_invoice (fid bigint, fprojectid bigint, forgid bigint)",
                "create table t_pmct_in_invoice_a (fid bigint, faccountorg bigint)");
        DynamicObject company = save("bos_org", "iscompany", true);
        DynamicObject dept = save("bos_org", "parent", company);
        // dept sits under company, and the project's audited approval names accountOrg: invoices
        // with the project get accountOrg, and those without get dept's company.
        DynamicObject accountOrg = save("bos_org", "iscompany", true);
        DynamicObject project = save("bd_project");
        save("pmas_pro_approval", "pro", project, "billstatus", "C", "accountorg", accountOrg);
        // Invoice 1 has the project, and invoice 2 has project id 0.
        sql("insert into t_pmct_in_invoice values (1, " + project.getPkValue() + ", " + dept.getPkValue() + "), (2, 0, "
                + dept.getPkValue() + ")");
        // The payment apply has the project and account org 0; the income apply has only the dept.
        DynamicObject payment = save("pmct_paymentapply", "project", project, "org", dept, "accountorg", 0L);
        DynamicObject income = save("pmct_incomeapply", "org", dept);

        DataUpdateHelper.updateAccountorgupdate(view);

        assertEquals(List.of(List.of(1L, accountOrg.getPkValue()), List.of(2L, company.getPkValue())),
                rows("select fid, faccountorg from t_pmct_in_invoice_a order by fid"));
        assertEquals(accountOrg.getPkValue(), load(payment).getLong("accountorg"));
        // The repair keeps the payment's project link.
        assertEquals(project.getPkValue(), load(payment).get("project.id"));
        assertEquals(company.getPkValue(), load(income).getLong("accountorg"));
        assertEquals(List.of("核算组织升级成功。"), view.getSuccessNotifications());
    }

    @Test
    void d17RowsWithoutCreateOrgTakeTheMainOrgOfTheirCreator() {
        sql("drop table if exists t_pmfs_projectinitialize",
                "create table t_pmfs_projectinitialize (fid bigint, fcreatorid bigint, fcreateorgid bigint)");
        DynamicObject dept = save("bos_org");
        DynamicObject user = make("bos_user");
        // The user's only department, not a part-time one, is the org the bill should take.
        row(user, "entryentity", "dpt", dept, "ispartjob", false);
        stored(user);
        DynamicObject bill = save("pmfs_projectinitialize", "creator", user);
        sql("insert into t_pmfs_projectinitialize values (" + bill.getPkValue() + ", " + user.getPkValue() + ", 0)");
        // This creator has no department rows, so the progress report repair fails.
        save("pmfs_progressreport", "creator", save("bos_user"));

        DataUpdateHelper.updateCreateorgupdate(view);

        assertEquals(List.of(List.of(dept.getPkValue())), rows("select fcreateorgid from t_pmfs_projectinitialize"));
        // One message per entity, each ending in a newline: a count of 1 for the project
        // initialize bills and a failure for the progress reports.
        assertEquals(List.of("‘pmfs_projectinitialize’的创建组织升级成功条数：1。\n"
                + "‘pmfs_progressreport’的创建组织升级失败，请查看是否有数据需要更新。\n"), view.getMessages());
    }

    @Test
    void d17OnAnExtensionTableOnlyRowsWithoutCreateOrgTakeTheCreatorsMainOrg() {
        sql("drop table if exists t_pmct_ininvoice", "drop table if exists t_pmct_ininvoice_",
                "create table t_pmct_ininvoice (fid bigint, fcreatorid bigint)",
                "create table t_pmct_ininvoice_ (fid bigint, fcreateorgid bigint)");
        DynamicObject dept = save("bos_org");
        DynamicObject own = save("bos_org");
        DynamicObject user = make("bos_user");
        row(user, "entryentity", "dpt", dept, "ispartjob", false);
        stored(user);
        DynamicObject empty = save("pmct_ininvoice", "creator", user);
        DynamicObject set = save("pmct_ininvoice", "creator", user, "createorg", own);
        // Row empty has create org 0, and row set already has own.
        sql("insert into t_pmct_ininvoice values (" + empty.getPkValue() + ", " + user.getPkValue() + "), ("
                + set.getPkValue() + ", " + user.getPkValue() + ")",
                "insert into t_pmct_ininvoice_ values (" + empty.getPkValue() + ", 0), (" + set.getPkValue() + ", "
                + own.getPkValue() + ")");

        DataUpdateHelper.updateCreateorgupdate(view);

        // Only the row with 0 gets the creator's department; the other keeps own.
        assertEquals(List.of(List.of(dept.getPkValue()), List.of(own.getPkValue())),
                rows("select t.fcreateorgid from t_pmct_ininvoice_ t order by t.fid"));
    }

    @Test
    void d18InvoiceImagesComeFromTheInvoiceServiceOrTheFilesRealPath() {
        sql("drop table if exists t_pmct_invoicepicture",
                "create table t_pmct_invoicepicture (fid bigint, fentryid bigint, fimageurl varchar(200))");
        // Registers a handler for the rim FpzsService query call; it returns one record whose
        // snapshotUrl is built from the first serial number it receives.
        DispatchServiceHelper.register("rim", "FpzsService", "query", args -> {
            JSONObject invoiceInfo = new JSONObject();
            invoiceInfo.put("snapshotUrl", "https://img.example/" + ((List<?>) args[0]).get(0) + ".png");
            JSONArray data = new JSONArray();
            data.add(invoiceInfo);
            return Map.of("data", data);
        });
        DynamicObject invoice = save("pmct_ininvoice", "serialno", "FP001");
        // Entry 11 belongs to invoice FP001 and has no image; entry 12 points to fid 9, which has
        // no invoice, and holds a file download link with an encoded path.
        sql("insert into t_pmct_invoicepicture values (" + invoice.getPkValue() + ", 11, null), (9, 12, "
                + "'https://files.example/fileService/download.do?path=%2Fattach%2Finv%2F2.png&kdedcba=1')");

        DataUpdateHelper.updateRepairinvoiceimage(view);

        // Entry 11 gets the snapshot URL the handler builds for FP001; entry 12 keeps only the
        // decoded path parameter of its link.
        assertEquals(List.of(List.of("https://img.example/FP001.png"), List.of("/attach/inv/2.png")),
                rows("select fimageurl from t_pmct_invoicepicture order by fentryid"));
        assertEquals(List.of("发票影像文件修复成功。"), view.getSuccessNotifications());
    }
}
