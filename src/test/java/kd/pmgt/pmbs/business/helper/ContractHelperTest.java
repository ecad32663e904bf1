/*
 * Tests ContractHelper's static functions against an in-memory DataStore and FormViews built
 * around single bills. The areas covered are list cards, pay and income plan panels, contract
 * pick-list filters, project permissions, sums over related bills, supplier filters, cost control,
 * payment-apply row recalculation, contract list refresh, invoice totals and an app parameter.
 * Records are stored either with Seed.save or with make and row followed by one
 * SaveServiceHelper.save, so child rows are saved with their parent. Results are mostly compared
 * as sets of primary keys, so row order is ignored.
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
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.DataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.EntryGrid;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class ContractHelperTest {

    // ContractHelper caches status ids for the life of the class, so every test seeds the same ones.
    private DynamicObject draft;
    private DynamicObject running;
    private DynamicObject closed;

    @BeforeEach
    void seedStatuses() {
        DataStore.clear();
        draft = save("pmct_contractstatus", "id", 1L, "number", "INDRAFT");
        save("pmct_contractstatus", "id", 2L, "number", "INAUDIT");
        save("pmct_contractstatus", "id", 3L, "number", "APPROVED");
        running = save("pmct_contractstatus", "id", 4L, "number", "RUNNING");
        closed = save("pmct_contractstatus", "id", 5L, "number", "CLOSED");
    }

    /**
     * Wraps a bill in a view under a given form id and app "pmct". Several helpers choose their
     * behaviour by the view's form id, as the pick-list tests show.
     */
    private static FormView view(String formId, DynamicObject bill) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.setAppId("pmct");
        return new FormView(parameter, bill);
    }

    private static BigDecimal dec(String value) {
        return new BigDecimal(value);
    }

    /**
     * Passes null through instead of making an empty set, so assertNull can tell a helper that
     * returned null apart from one that returned no rows.
     */
    private static Set<Object> ids(DynamicObject[] objs) {
        return objs == null ? null : Arrays.stream(objs).map(DynamicObject::getPkValue).collect(Collectors.toSet());
    }

    /**
     * Loads only the id field of the records matching one filter and returns their keys, so a
     * helper's filter is checked by what it actually selects.
     */
    private static Set<Object> load(String entity, QFilter filter) {
        return ids(BusinessDataServiceHelper.load(entity, "id", new QFilter[]{filter}));
    }

    private static BigDecimal big(DynamicObject obj, String key) {
        return obj.getBigDecimal(key);
    }

    @Test
    void k1ListCardsFollowTheContractTypesListConfigs() {
        DynamicObject type = make("pmct_conttype", "isonlist", true);
        // The first config row is kept so its key can be compared with the card entry's
        // listmodelid.
        DynamicObject plus = row(type, "listconfigentry", "tabname", "Works", "computerule", "00");
        row(type, "listconfigentry", "tabname", "Deductions", "computerule", "01");
        SaveServiceHelper.save(new DynamicObject[]{type});
        DynamicObject contract = save("pmct_outcontract", "contracttype", type);
        FormView view = view("pmct_outclaimbill", make("pmct_outclaimbill", "contract", contract));
        CardEntry cards = new CardEntry("kapianentry");
        view.addControl(cards);

        ContractHelper.initListCardEntry(view, "kapianentry", contract);
        // A second call must rebuild the entry instead of appending to it; the test expects two
        // rows, not four.
        ContractHelper.initListCardEntry(view, "kapianentry", contract);
        ContractHelper.showContractList(view);

        DynamicObjectCollection rows = view.getModel().getEntryEntity("kapianentry");
        assertEquals(List.of("Works", "Deductions"), rows.stream().map(r -> r.getString("modelname")).collect(Collectors.toList()));
        // Compute rule "00" is shown as "(+)" and "01" as "(-)", in config order.
        assertEquals(List.of("(+)", "(-)"), rows.stream().map(r -> r.getString("cmptype")).collect(Collectors.toList()));
        // Both keys pass through DataStore.idKey before they are compared.
        assertEquals(DataStore.idKey(plus.getPkValue()), DataStore.idKey(rows.get(0).get("listmodelid")));
        // After showContractList, the first card (index 0) is the selected one.
        assertEquals(0, cards.getSelectRows()[0]);
        assertTrue(view.getVisible("kapianentry"));

        DynamicObject offList = save("pmct_conttype", "isonlist", false);
        // A contract type with isonlist false gives null, not an empty list.
        assertNull(ContractHelper.getListConfigsByContract(save("pmct_outcontract", "contracttype", offList)));
    }

    @Test
    void k2PlanPanelsShowWhenSettlementIsNeededAndTheContractHasPlanRows() {
        DynamicObject withPlan = make("pmct_outcontract");
        row(withPlan, "outcontpayplanentry", "payamount", dec("10"));
        SaveServiceHelper.save(new DynamicObject[]{withPlan});
        DynamicObject noPlan = save("pmct_outcontract");
        FormView claim = view("pmct_outclaimbill", make("pmct_outclaimbill", "isneedsettle", true));

        // The panel shows only when the claim needs settlement and the contract has plan rows. The
        // three calls each make one of these false in turn: first both hold, then the contract has
        // no plan rows, then isneedsettle is false.
        ContractHelper.showPayPlanEntry(claim, withPlan, "paypanel", "payplanentry");
        assertTrue(claim.getVisible("paypanel"));
        ContractHelper.showPayPlanEntry(claim, noPlan, "paypanel", "payplanentry");
        assertFalse(claim.getVisible("paypanel"));
        claim.getModel().setValue("isneedsettle", false);
        ContractHelper.showPayPlanEntry(claim, withPlan, "paypanel", "payplanentry");
        assertFalse(claim.getVisible("paypanel"));

        DynamicObject income = make("pmct_incontract");
        row(income, "incontpayplanentry", "collectamount", dec("10"));
        SaveServiceHelper.save(new DynamicObject[]{income});
        FormView other = view("pmct_incomeapply", make("pmct_incomeapply"));
        // The income side works the same way, reading the contract's incontpayplanentry instead.
        ContractHelper.showIncomePlanEntry(other, income, "incomepanel", "incomeplanentry");
        assertTrue(other.getVisible("incomepanel"));
    }

    @Test
    void aNullContractClearsAndHidesThePlanPanel() {
        DynamicObject bill = make("pmct_outclaimbill");
        row(bill, "payplanentry", "payamount", dec("10"));
        FormView view = view("pmct_outclaimbill", bill);

        // With no contract, the panel is hidden and the bill's existing plan rows are cleared as
        // well.
        ContractHelper.showPayPlanEntry(view, null, "paypanel", "payplanentry");

        assertTrue(view.getModel().getEntryEntity("payplanentry").isEmpty());
        assertFalse(view.getVisible("paypanel"));
    }

    @Test
    void k3ClaimPlanEntriesAreFilledFromTheContractsManualItems() {
        DynamicObject contract = save("pmct_outcontract", "ismulticontract", false);
        DynamicObject task = save("pmbs_task", "completionstatus", "OVERDUECOMPLETE");
        DynamicObject supplier = save("bd_supplier", "name", "S1");
        DynamicObject manual = save("pmbs_contractpayitem", "contract", contract, "autogenerated", false, "source", "PAYPLAN",
                "name", "Stage 1", "supplier", supplier, "payamount", dec("40"), "nodesetting", task);
        save("pmbs_contractpayitem", "contract", contract, "autogenerated", true, "source", "PAYPLAN", "payamount", dec("9"));
        save("pmbs_contractpayitem", "contract", contract, "autogenerated", false, "source", "OTHER", "payamount", dec("8"));
        save("pmbs_contractcollectitem", "contract", contract, "autogenerated", false, "name", "Receipt 1",
                "collectamount", dec("30"), "sourcebill", 66L);
        // A collect item whose source bill type is PERFORM is left out, so only the 30 item fills
        // the income rows.
        save("pmbs_contractcollectitem", "contract", contract, "autogenerated", false, "sourcebilltype", "PERFORM",
                "collectamount", dec("7"));
        FormView view = view("pmct_outclaimbill", make("pmct_outclaimbill", "isneedsettle", true));

        ContractHelper.loadPayPlanEntry(view, contract, "payplanpanel");
        ContractHelper.loadIncomePlanEntry(view, contract, "incomeplanpanel");

        DynamicObjectCollection pay = view.getModel().getEntryEntity("claimpayplanentry");
        // One row of 40: the 9 and 8 items are not added.
        assertEquals(1, pay.size());
        assertEquals(dec("40"), big(pay.get(0), "payamountoftax"));
        assertEquals("Stage 1", pay.get(0).getString("payitemname"));
        // The task's status OVERDUECOMPLETE is shown as COMPLETE.
        assertEquals("COMPLETE", pay.get(0).getString("taskcompletestate"));
        // The pay item's key is kept as a string, which ties the claim row back to its contract
        // item.
        assertEquals(manual.getPkValue().toString(), pay.get(0).getString("conplanitemid"));
        assertEquals(supplier.getPkValue(), pay.get(0).getDynamicObject("supplier").getPkValue());
        // The supplier comes from the pay item, and the test expects the field to be locked.
        assertFalse(view.getEnable("supplier"));
        assertTrue(view.getVisible("payplanpanel"));
        DynamicObjectCollection income = view.getModel().getEntryEntity("claimincomeplanentry");
        assertEquals(1, income.size());
        assertEquals(dec("30"), big(income.get(0), "incomeamountoftax"));
        // The collect item's sourcebill 66 becomes the string "66".
        assertEquals("66", income.get(0).getString("incomeplansourceid"));
        assertEquals("Receipt 1", income.get(0).getString("incomeitemname"));
    }

    @Test
    void k4OnlyTheOutDirectionIsAnOutContract() {
        // Only the exact value "out" counts; "in" and a missing direction both give false.
        assertTrue(ContractHelper.isOutContract(new DataModel(make("pmct_contract", "paydirection", "out"))));
        assertFalse(ContractHelper.isOutContract(new DataModel(make("pmct_contract", "paydirection", "in"))));
        assertFalse(ContractHelper.isOutContract(new DataModel(make("pmct_contract"))));
    }

    @Test
    void k5MultiPartSettlementContractsByProjectOrOrg() {
        // Only this template is audited (C). The submitted one (B) and the saved one (A) have the
        // same project scope.
        DynamicObject audited = make("pmct_contracttpl", "billstatus", "C", "contractstatus", running);
        row(audited, "contproscope", "multisettlepro", 500L);
        row(audited, "contorgscope", "multisettleorg", 100L);
        DynamicObject submitted = make("pmct_contracttpl", "billstatus", "B", "contractstatus", running);
        row(submitted, "contproscope", "multisettlepro", 500L);
        DynamicObject saved = make("pmct_contracttpl", "billstatus", "A", "contractstatus", running);
        row(saved, "contproscope", "multisettlepro", 500L);
        SaveServiceHelper.save(new DynamicObject[]{audited, submitted, saved});

        // Project 500 matches even though org 999 does not; a match on either scope selects the
        // contract.
        assertEquals(Set.of(audited.getPkValue()), ids(ContractHelper.getContractByMultiPartSettle(500L, 999L)));
        // A null project with org 100 matches through the org scope.
        assertEquals(Set.of(audited.getPkValue()), ids(ContractHelper.getContractByMultiPartSettle(null, 100L)));
        // With neither a project nor an org, the helper returns null instead of querying.
        assertNull(ContractHelper.getContractByMultiPartSettle((Long) null, null));
        // In the list form, an empty project list is ignored and org 100 still matches.
        assertEquals(Set.of(audited.getPkValue()), ids(ContractHelper.getContractByMultiPartSettle(List.of(), List.of(100L))));
        assertEquals(Set.of(audited.getPkValue(), submitted.getPkValue()),
                ids(ContractHelper.getMultiPartSettleContracts(List.of(500L))));
        // An empty project list gives null.
        assertNull(ContractHelper.getMultiPartSettleContracts(List.of()));
    }

    @Test
    void k6PickListsShowRunningContractsOfTheDirectionAndClosedOnesForPayments() {
        Object runningOut = save("pmct_contract", "contractstatus", running, "paydirection", "out").getPkValue();
        Object closedOut = save("pmct_contract", "contractstatus", closed, "paydirection", "out").getPkValue();
        save("pmct_contract", "contractstatus", draft, "paydirection", "out");
        Object runningIn = save("pmct_contract", "contractstatus", running, "paydirection", "in").getPkValue();
        ListShowParameter list = new ListShowParameter();

        // For an out claim, the filter allows running contracts of direction out only, so closed,
        // draft and in contracts drop out.
        ContractHelper.getContractByStatus("pmct_outclaimbill", list, "out");

        assertEquals(Set.of(runningOut), load("pmct_contract", list.getListFilterParameter().getQFilters().get(0)));
        // A payment apply also allows closed contracts of that direction.
        assertEquals(Set.of(runningOut, closedOut), load("pmct_contract", ContractHelper.getContractByStatus("pmct_paymentapply", "out")));
        // With form pmct_contract and no direction, running and closed contracts of both
        // directions pass, and the draft one still does not.
        assertEquals(Set.of(runningOut, closedOut, runningIn), load("pmct_contract", ContractHelper.getContractByStatus("pmct_contract", null)));
    }

    @Test
    void anUnknownFormIdGivesNoFilter() {
        ListShowParameter list = new ListShowParameter();
        // An unknown form id adds no filter to the list, and the filter-returning form gives null.
        ContractHelper.getContractByStatus("pmct_unknown", list, "out");
        assertTrue(list.getListFilterParameter().getQFilters().isEmpty());
        assertNull(ContractHelper.getContractByStatus("pmct_unknown", "in"));
    }

    /** User 7 may view the projects of org 100: 500 (running) and 501 (financially closed); 502 is of org 200. */
    private DynamicObject seedPermittedProjects() {
        save("bos_org", "id", 100L);
        save("bos_org", "id", 200L);
        save("perm_userperm", "user", 7L, "org", 100L, "entitynum", "pmct_paymentapply", "permitem", "view");
        // Makes user 7, who holds the view permission on org 100, the current user.
        RequestContext.get().setUserId("7");
        save("bd_project", "id", 500L, "pmascreateorg", 100L, "status", "C", "enable", true, "prostatus", 2L);
        save("bd_project", "id", 501L, "pmascreateorg", 100L, "status", "C", "enable", true, "prostatus", 4L);
        save("bd_project", "id", 502L, "pmascreateorg", 200L, "status", "C", "enable", true, "prostatus", 2L);
        DynamicObject contract = make("pmct_outcontract", "multipartsettlement", true);
        // Rows are added as 501, 502, 500, so the two non-permitted projects come first; the
        // expected result 500 then cannot come from simply taking the first row.
        for (long project : new long[]{501L, 502L, 500L}) {
            row(contract, "contproscope", "multisettlepro", DataStore.find("bd_project", project));
        }
        SaveServiceHelper.save(new DynamicObject[]{contract});
        return contract;
    }

    @Test
    void k7ContractProjectsAreLimitedToTheUsersViewableProjects() {
        DynamicObject contract = seedPermittedProjects();
        FormView view = view("pmct_paymentapply", make("pmct_paymentapply"));
        DynamicObject p500 = DataStore.find("bd_project", 500L);

        // Only 500 remains: 502 belongs to org 200, and 501 fails checkProPerm, as asserted just
        // below.
        assertEquals(Set.of(500L), ContractHelper.getSharePermPros(view, contract));
        assertTrue(ContractHelper.checkProPerm("pmct", "pmct_paymentapply", p500));
        assertFalse(ContractHelper.checkProPerm("pmct", "pmct_paymentapply", DataStore.find("bd_project", 501L)));
        // With no current project, the contract's first scope project that the user may use is
        // chosen, which is 500.
        assertEquals(500L, ContractHelper.getContractProject("pmct", "pmct_paymentapply", null, contract).getPkValue());
        // The project field is editable while no project is set, and locked once one is given.
        assertTrue(ContractHelper.getContractProjectEnable(null, contract));
        assertFalse(ContractHelper.getContractProjectEnable(p500, contract));
        // The entry filter covers every scope project, whatever the permission.
        assertEquals(Set.of(500L, 501L, 502L), load("bd_project", ContractHelper.getEntryProFilter("pmct", "pmct_paymentapply", contract)));
    }

    @Test
    void aUserWithoutPermittedOrgsGetsNoContractProject() {
        DynamicObject contract = seedPermittedProjects();
        // User 8 has no permission row, so there is no project to choose and the shared set is
        // null instead of empty.
        RequestContext.get().setUserId("8");

        assertNull(ContractHelper.getContractProject("pmct", "pmct_paymentapply", null, contract));
        assertNull(ContractHelper.getSharePermPros(view("pmct_paymentapply", make("pmct_paymentapply")), contract));
    }

    @Test
    void k8CompletedInvestmentAddsEachContractsLargestAmountAndTheAuditedCostSplits() {
        DynamicObject project = save("bd_project", "id", 500L);
        // The largest of 100, 0, 80 and 120 is 120. The closed out contract and the in contract
        // add nothing.
        save("pmct_outcontract", "project", project, "paydirection", "out", "contractstatus", running,
                "totaloftaxamount", dec("100"), "totalsettleoftaxamount", dec("0"),
                "totalapplyoftaxamount", dec("80"), "totalrealoftaxamount", dec("120"));
        save("pmct_outcontract", "project", project, "paydirection", "out", "contractstatus", closed, "totaloftaxamount", dec("1000"));
        save("pmct_outcontract", "project", project, "paydirection", "in", "contractstatus", running, "totaloftaxamount", dec("1000"));
        // The audited split adds 30; the submitted one (B) of 1000 is not counted.
        save("pmco_procostsplit", "project", project, "billstatus", "C", "totalcostamt", dec("30"));
        save("pmco_procostsplit", "project", project, "billstatus", "B", "totalcostamt", dec("1000"));
        DynamicObject multi = make("pmco_procostsplit", "billstatus", "C");
        // From a split with several projects, only the row for project 500 counts (7), not the 9
        // of project 501. Total: 120 + 30 + 7 = 157.
        row(multi, "procostsplitentry", "entryproject", project, "costamt", dec("7"));
        row(multi, "procostsplitentry", "entryproject", save("bd_project", "id", 501L), "costamt", dec("9"));
        SaveServiceHelper.save(new DynamicObject[]{multi});

        assertEquals(dec("157"), ContractHelper.getFinishInvestmentAmt(500L));
    }

    @Test
    void k9RelatedBillTotalsCountOnlyAuditedRowsOfTheContract() {
        DynamicObject c1 = save("pmct_outcontract", "id", 1L);
        DynamicObject c2 = save("pmct_outcontract", "id", 2L);
        DynamicObject p500 = save("bd_project", "id", 500L);
        DynamicObject p501 = save("bd_project", "id", 501L);
        // For each entity, an audited and a submitted bill with the same rows are saved, so every
        // expected sum shows that status B is skipped.
        for (String entity : new String[]{"pmct_paymentapply", "pmct_incomeapply"}) {
            for (String status : new String[]{"C", "B"}) {
                DynamicObject apply = make(entity, "billstatus", status);
                row(apply, "entryentity", "entrycontract", c1, "contpro", p500, "thispayableamount", dec("40"), "applyoftaxamount", dec("40"));
                row(apply, "entryentity", "entrycontract", c1, "contpro", p501, "thispayableamount", dec("10"), "applyoftaxamount", dec("10"));
                row(apply, "entryentity", "entrycontract", c2, "contpro", p500, "thispayableamount", dec("5"), "applyoftaxamount", dec("5"));
                SaveServiceHelper.save(new DynamicObject[]{apply});
            }
        }
        DynamicObject pay = make("pmct_applymentpay", "contract", c1, "billstatus", "C");
        row(pay, "paydetailentry", "curpayamt", dec("20"), "tax", dec("2"));
        row(pay, "paydetailentry", "curpayamt", dec("15"), "tax", dec("1"));
        SaveServiceHelper.save(new DynamicObject[]{pay});
        DynamicObject s1 = save("bd_supplier");
        save("pmct_outcontract_settle", "contract", c1, "billstatus", "C", "contpartb", s1, "settleoftaxamount", dec("60"));
        save("pmct_outcontract_settle", "contract", c1, "billstatus", "C", "contpartb", s1, "settleoftaxamount", dec("25"));
        save("pmct_outcontract_settle", "contract", c1, "billstatus", "C", "contpartb", save("bd_supplier"), "settleoftaxamount", dec("9"));

        assertEquals(dec("40"), ContractHelper.getPaymentApplyThisPayableAmount(1L, 500L));
        // With no project, all rows of contract 1 are added, 40 + 10 = 50, and c2's 5 is still
        // left out.
        assertEquals(dec("50"), ContractHelper.getPaymentApplyThisPayableAmount(1L, null));
        assertEquals(dec("40"), ContractHelper.getInComeApplyApplyOfTaxAmount(1L, 500L));
        // 20 + 15 = 35 and tax 2 + 1 = 3, from the audited pay's detail rows.
        assertEquals(dec("35"), ContractHelper.getSingleContractPaymentApplyCurPayAmount(1L));
        assertEquals(dec("3"), ContractHelper.getSingleContractPaymentApplyTax(1L));
        // 60 + 25 = 85: the 9 settled with another supplier is left out.
        assertEquals(dec("85"), ContractHelper.getContractSettleAmountBySupplier(1L, s1.getPkValue()));
    }

    @Test
    void k10SuppliersHaveAStatusThatIsNotExcluded() {
        // Dropping the tables first lets the test create them again when the same database is
        // reused.
        DB.execute(DBRoute.basedata, "DROP TABLE IF EXISTS T_BD_SUPPLIERSTATUS", null);
        DB.execute(DBRoute.basedata, "DROP TABLE IF EXISTS T_BD_SUPPLIERSTATUSEXCLUD", null);
        DB.execute(DBRoute.basedata, "CREATE TABLE T_BD_SUPPLIERSTATUS (FID BIGINT)", null);
        DB.execute(DBRoute.basedata, "CREATE TABLE T_BD_SUPPLIERSTATUSEXCLUD (FSUPPLIERSTATUS BIGINT)", null);
        DB.execute(DBRoute.basedata, "INSERT INTO T_BD_SUPPLIERSTATUS VALUES (1), (2), (3)", null);
        DB.execute(DBRoute.basedata, "INSERT INTO T_BD_SUPPLIERSTATUSEXCLUD VALUES (?)", new Object[]{2L});
        Object s1 = save("bd_supplier", "number", "S1", "bizpartner", 77L, "createorg", 100L, "supplier_status", 1L).getPkValue();
        Object s2 = save("bd_supplier", "number", "S2", "bizpartner", 77L, "createorg", 200L, "supplier_status", 3L).getPkValue();
        save("bd_supplier", "number", "S3", "bizpartner", 77L, "createorg", 100L, "supplier_status", 2L);
        save("bd_supplier", "number", "S4", "bizpartner", 78L, "createorg", 100L, "supplier_status", 1L);

        // Status 2 is listed as excluded, so the result is 1 and 3, in that order.
        assertEquals(List.of(1L, 3L), ContractHelper.getSupplierStatusPk());
        // S1 (status 1) and S2 (status 3) of partner 77. S3 has the excluded status 2, and S4
        // belongs to partner 78.
        assertEquals(Set.of(s1, s2), ids(ContractHelper.getSuppliers(77L)));
        // Narrowed to org 100, S2 of org 200 drops out.
        assertEquals(Set.of(s1), ids(ContractHelper.getSuppliers(77L, 100L)));
    }

    @Test
    void k11CostControlFollowsTheContractsProjectOrTheBudgetItemsProjects() {
        DynamicObject p500 = save("bd_project", "id", 500L);
        DynamicObject p501 = save("bd_project", "id", 501L);
        DynamicObject p502 = save("bd_project", "id", 502L);
        save("pmas_pro_approval", "pro", p500, "projectcostcontrol", true);
        save("pmas_pro_approval", "pro", p501, "projectcostcontrol", false);
        save("pmas_pro_approval", "pro", p502, "projectcostcontrol", true);
        DynamicObject single = save("pmct_outcontract", "multipartsettlement", false, "project", p501);
        DynamicObject multi = save("pmct_outcontract", "multipartsettlement", true);
        DynamicObject bill = make("pmct_paymentapply");
        DynamicObject singleRow = row(bill, "entryentity", "entrycontract", single);
        row(singleRow, "splitentry", "budgetitem", save("pmas_projectbudget", "project", p500));
        DynamicObject multiRow = row(bill, "entryentity", "entrycontract", multi);
        row(multiRow, "splitentry", "budgetitem", save("pmas_projectbudget", "project", p501));
        row(multiRow, "splitentry", "budgetitem", save("pmas_projectbudget", "project", p502));
        DynamicObject emptyRow = row(bill, "entryentity", "entrycontract", multi);

        // The contract is not multi-part, so its own project 501 (not controlled) decides. The
        // split row's project 500 does not count.
        assertFalse(ContractHelper.isProjectCostControl(bill, singleRow, "entrycontract", "splitentry", "budgetitem"));
        // For a multi-part contract the budget items' projects decide: 501 is not controlled but
        // 502 is, so one controlled project is enough.
        assertTrue(ContractHelper.isProjectCostControl(bill, multiRow, "entrycontract", "splitentry", "budgetitem"));
        // A multi-part row with no split rows has no project to check and gives false.
        assertFalse(ContractHelper.isProjectCostControl(bill, emptyRow, "entrycontract", "splitentry", "budgetitem"));
        // With a project on the bill header, the result follows that project, 501 with no control,
        // even though the split row has the controlled 502.
        bill.set("project", p501);
        assertFalse(ContractHelper.isProjectCostControl(bill, multiRow, "entrycontract", "splitentry", "budgetitem"));
    }

    /**
     * A payment apply with two rows, each against its own pay item (limit 100, the second's used up);
     * row 0 is edited to 113 at 13%.
     * The row type is given every row field the job writes, as the form's entry has them.
     */
    private FormView paymentApply(String paymentType, String settled, String secondPayable) {
        DynamicObject payItem = save("pmbs_contractpayitem", "appliedcomamt", dec("0"), "payamount", dec("100"));
        DynamicObject bill = make("pmct_paymentapply");
        row(bill, "entryentity", "paymenttype", paymentType, "conttaxrate", dec("13"), "thisprepaydeduction", dec("20"),
                "applyoftaxamount", dec("113"), "thispayableamount", dec("0"), "amount", dec("150"), "payitem", payItem,
                "totalsettleoftaxamount", dec(settled), "totalrealoftaxamount", dec("50"), "applyamount", null,
                "applytaxamount", null, "thispayableexcltaxamount", null, "endpaymentrate", null);
        row(bill, "entryentity", "paymenttype", paymentType, "applyoftaxamount", dec("7"),
                "thispayableamount", dec(secondPayable),
                "payitem", save("pmbs_contractpayitem", "appliedcomamt", dec("100"), "payamount", dec("100")));
        FormView view = view("pmct_paymentapply", bill);
        view.addControl(new EntryGrid("entryentity"));
        return view;
    }

    @Test
    void k12ChangingTheAppliedAmountRecomputesTheRowAndTheTotals() {
        FormView view = paymentApply("PROGRESS", "200", "7");

        // Recomputes row 0 from its new applied amount of 113 and then updates the bill totals.
        ContractHelper.applyOfTaxAmountChanged(view.getModel(), view, dec("113"), 0);

        DynamicObject row = view.getModel().getEntryEntity("entryentity").get(0);
        // 113 at 13% splits into 100 net and 13 tax, kept to six decimal places.
        assertEquals(dec("100.000000"), big(row, "applyamount"));
        assertEquals(dec("13.000000"), big(row, "applytaxamount"));
        // Payable is 113 minus the prepay deduction of 20, which gives 93. The net payable is 100
        // - 20 = 80.
        assertEquals(dec("93"), big(row, "thispayableamount"));
        assertEquals(dec("80.000000"), big(row, "thispayableexcltaxamount"));
        // (50 already paid + 113 applied) / 200 settled = 0.815, which is 81.5. compareTo ignores
        // the scale.
        assertEquals(0, dec("81.5").compareTo(big(row, "endpaymentrate")));
        // Header totals: payable 93 + 7 = 100, and applied 113 + 7 = 120.
        assertEquals(dec("100"), view.getModel().getValue("payableamount"));
        assertEquals(dec("120"), view.getModel().getValue("sumamount"));
        EntryGrid grid = view.getControl("entryentity");
        // Row 0's pay item has nothing used of its limit of 100, and 93 fits within it, so the row
        // is not flagged.
        assertEquals("black", grid.getCellStyles().get(0).getForeColor());
    }

    @Test
    void aPrepaymentRowCarriesNoTaxAndASettledAmountOf0LeavesEndPaymentRateUnset() {
        FormView view = paymentApply("PREPAYMENT", "0", "7");

        ContractHelper.applyOfTaxAmountChanged(view.getModel(), view, dec("113"), 0);

        DynamicObject row = view.getModel().getEntryEntity("entryentity").get(0);
        // No deduction is taken from a prepayment, so the whole 113 is payable and the applied
        // amount stays at 113 with no tax split.
        assertEquals(dec("113"), big(row, "thispayableamount"));
        assertEquals(dec("113"), big(row, "applyamount"));
        assertNull(row.get("applytaxamount"));
        // The rate is taken against the settled amount, which is 0 here, so the field stays null.
        assertNull(row.get("endpaymentrate"));
        EntryGrid grid = view.getControl("entryentity");
        // 113 is more than the pay item's limit of 100, so the row is shown in red.
        assertEquals("red", grid.getCellStyles().get(0).getForeColor());
    }

    @Test
    void thePayItemLimitIsCheckedWithTheEditedRowNotTheGridsCurrentRow() {
        FormView view = paymentApply("PROGRESS", "200", "200");
        EntryGrid grid = view.getControl("entryentity");
        // Selects row 1, whose pay item is used up, while row 0 is the one edited. If the check
        // read the selected row, row 0 would turn red.
        grid.selectRows(1);

        ContractHelper.applyOfTaxAmountChanged(view.getModel(), view, dec("113"), 0);

        assertEquals("black", grid.getCellStyles().get(0).getForeColor());
    }

    @Test
    void k13ContractListLinesTakeTheirLatestValuesAndParents() {
        DynamicObject currency = save("bd_currency", "number", "CNY");
        DynamicObject parent = save("pmct_contractlist", "qty", dec("2"), "taxprice", dec("10"), "oftax", dec("20"), "amount", dec("18"));
        DynamicObject child = save("pmct_contractlist", "qty", dec("1"), "taxprice", dec("5"), "oftax", dec("5"), "amount", dec("4"),
                "listparentid", parent.getPkValue().toString());
        DynamicObject contract = make("pmct_outcontract", "id", 1L, "currency", currency, "paydirection", "out");
        DynamicObject model = row(contract, "listmodelentry");
        // Sub-list rows point at the saved lines by id. The child names the parent through
        // listparentid, given as a string key.
        row(model, "sublistentry", "id", parent.getPkValue());
        row(model, "sublistentry", "id", child.getPkValue());

        ContractHelper.updateContractListData(contract);

        DynamicObject line = DataStore.find("pmct_contractlist", child.getPkValue());
        // The line takes the contract's id, currency and direction, and its latest values copy its
        // own qty 1, price 5, tax-inclusive 5 and amount 4.
        assertEquals(1L, line.getLong("contractid"));
        assertEquals(dec("1"), big(line, "totalqty"));
        assertEquals(dec("5"), big(line, "curtaxprice"));
        assertEquals(dec("5"), big(line, "avgtaxprice"));
        assertEquals(dec("5"), big(line, "lstoftaxamount"));
        assertEquals(dec("4"), big(line, "latestamount"));
        assertEquals(parent.getPkValue(), line.getDynamicObject("parent").getPkValue());
        assertEquals(currency.getPkValue(), line.getDynamicObject("currency").getPkValue());
        assertEquals("out", line.getString("paydirection"));
        // The parent line has no listparentid, so its parent stays null.
        assertNull(DataStore.find("pmct_contractlist", parent.getPkValue()).getDynamicObject("parent"));
    }

    @Test
    void k14InvoicedTotalsCountAuditedClaimedUncancelledInvoicesAndTheCurrentOne() {
        DynamicObject contract = save("pmct_outcontract", "paydirection", "out");
        // Counted: audited, claimed, status "1", adding 100 and 113.
        save("pmct_ininvoice", "contract", contract, "billstatus", "C", "isclaimed", true, "invoicestatus", "1",
                "totalamount", dec("100"), "totaloftaxamount", dec("113"));
        // Status "2" is not counted here.
        save("pmct_ininvoice", "contract", contract, "billstatus", "C", "isclaimed", true, "invoicestatus", "2",
                "totalamount", dec("1000"), "totaloftaxamount", dec("1000"));
        // Not claimed, so it is not counted.
        save("pmct_ininvoice", "contract", contract, "billstatus", "C", "isclaimed", false, "invoicestatus", "1",
                "totalamount", dec("1000"), "totaloftaxamount", dec("1000"));
        // Stored as submitted with 1000, then changed only in memory below. The test expects the
        // in-memory values to be used instead of the stored 1000, giving 100 + 50 = 150 and 113 +
        // 56.5 = 169.5.
        DynamicObject current = save("pmct_ininvoice", "contract", contract, "billstatus", "B", "isclaimed", true,
                "invoicestatus", "1", "totalamount", dec("1000"), "totaloftaxamount", dec("1000"));
        current.set("billstatus", "C");
        current.set("totalamount", dec("50"));
        current.set("totaloftaxamount", dec("56.5"));

        ContractHelper.updateContractInvoiceAmount(contract, current, "audit");

        DynamicObject stored = DataStore.find("pmct_outcontract", contract.getPkValue());
        assertEquals(dec("150"), big(stored, "totalinvoiceamount"));
        assertEquals(dec("169.5"), big(stored, "totalinvoiceoftaxamount"));
    }

    @Test
    void aCancelledIssuedInvoiceIsNotAddedToAnIncomeContract() {
        DynamicObject contract = save("pmct_incontract", "paydirection", "in");
        save("pmct_outinvoice", "contract", contract, "billstatus", "C", "isclaimed", true, "invoicestatus", "2",
                "totalamount", dec("100"), "totaloftaxamount", dec("113"));
        DynamicObject current = save("pmct_outinvoice", "contract", contract, "billstatus", "C", "isclaimed", true,
                "invoicestatus", "6", "totalamount", dec("40"), "totaloftaxamount", dec("45"));

        // On "cancel", the current invoice with status "6" adds nothing. Only the audited, claimed
        // invoice of 100 stays in the income contract's total.
        ContractHelper.updateContractInvoiceAmount(contract, current, "cancel");

        assertEquals(dec("100"), big(DataStore.find("pmct_incontract", contract.getPkValue()), "totalinvoiceamount"));
    }

    @Test
    void k15TheInvoiceSellerParameterIsReadIgnoringCase() {
        save("bos_customparam_app", "appid", "0AF=HWDE07B0", "key", "invoicesellerparam", "value", "StrictCtrl");
        // The stored "StrictCtrl" comes back in lower case.
        assertEquals("strictctrl", ContractHelper.getInvoiceSellerParam());
    }

    @Test
    void anUnknownParameterValueGivesUnctrl() {
        // With no stored value the result is "unctrl".
        assertEquals("unctrl", ContractHelper.getInvoiceSellerParam());
        save("bos_customparam_app", "appid", "0AF=HWDE07B0", "key", "invoicesellerparam", "value", "sometimes");
        save("bos_customparam_app", "appid", "0AF=HWDE07B0", "key", "otherparam", "value", "remindctrl");
        // An unrecognised value gives "unctrl", and the "remindctrl" stored under another key is
        // not read.
        assertEquals("unctrl", ContractHelper.getInvoiceSellerParam());
    }
}
