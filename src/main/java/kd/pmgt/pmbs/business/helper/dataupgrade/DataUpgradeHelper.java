/*
 * Rebuilds per-project budget control data from budget execution records and fills missing cost
 * items on cost-split bills, reporting each outcome as an ExcelUtil.ExcelVo row. Projects with no
 * pmas_ybudgetctrl or pmas_totalbudgetctrl row first get pmas_budgetexerecord rows derived from
 * their pmas_projectbudget perform entries. Projects that already have such rows get them deleted
 * and rebuilt from stored effective records. Both paths meet in doUpdateBudgetCtrlInfo, which
 * builds year control rows, then total control rows that can prune that same year list, and saves
 * both only after every check. The shared result list is read and rewritten by project number as
 * the steps proceed.
 */
package kd.pmgt.pmbs.business.helper.dataupgrade;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.business.helper.ProBudgetControlHelper;
import kd.pmgt.pmbs.common.enums.BudgetControlTargetEnum;
import kd.pmgt.pmbs.common.enums.BudgetControlTypeEnum;
import kd.pmgt.pmbs.common.enums.BudgetSourceTypeEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.enums.budgetreg.BillFieldTypeEnum;
import kd.pmgt.pmbs.common.enums.dataupgrade.UpgradeTypeEnum;
import kd.pmgt.pmbs.common.utils.BudgetControlHelper;

/**
 * Holds only static constants and static methods, so no state carries over between calls; each
 * method works on its arguments and on the data it loads itself.
 */
public class DataUpgradeHelper {

    // 费用科目
    public static final String COST_ITEM = "cost_item";
    // 费用科目是否“一对多”
    public static final String ONE_TO_MANY = "one_to_many";

    public static final String EXPORT_EXCEL = "export_excel";

    /**
     * Runs the whole budget upgrade for the given projects in one new transaction, independent of
     * any transaction the caller holds. Any exception, including the KDBizException from
     * checkBudgetBill, marks it for rollback and is rethrown, so nothing written by either path is
     * kept. The caller's list is narrowed in place to the projects that already have control rows.
     * The returned rows list old-structure results first, then new-structure results.
     */
    public static List<ExcelUtil.ExcelVo> updateProBudgetData(List<Long> projectIds){
        List<ExcelUtil.ExcelVo> resultList = new ArrayList<>();
        try (TXHandle h = TX.requiresNew()) {
            try {
                // Copy taken before the list is narrowed, so the old-structure set can later be
                // computed as exactly the ids that the narrowing removed.
                List<Long> oldProjects = new ArrayList<>(projectIds);

                // 获取弹性架构预算表中新结构的项目ID，然后进行数据升级
                Set<Long> allNewProjectIds = getAllNewProjectIds();
                // retainAll keeps only ids that appear in some control row. E.g. input [1, 2, 3]
                // with control rows for projects 2 and 9 leaves [2]; project 9 is not added
                // because retainAll can only remove.
                projectIds.retainAll(new ArrayList<>(allNewProjectIds));

                // 老结构的预算数据升级
                oldProjects.removeAll(projectIds);
                if(!oldProjects.isEmpty()){
                    // Must run before anything is written; one pending bill on any of these
                    // projects throws and aborts the whole upgrade, including the new-structure
                    // projects in the same call.
                    checkBudgetBill(oldProjects);
                    // Old-structure projects first get execution records derived from their budget
                    // perform entries; the control rows are then built from those records.
                    List<ExcelUtil.ExcelVo> doResultList = doUpdateOldBudget(oldProjects);
                    if(!doResultList.isEmpty()){
                        resultList.addAll(doResultList);
                    }
                }

                // 新结构的预算数据升级
                if(!projectIds.isEmpty()) {
                    // New-structure projects are rebuilt from execution records that are already
                    // stored, after their existing control rows are deleted.
                    List<ExcelUtil.ExcelVo> doResultList = doUpdateNewBudget(projectIds);
                    if(!doResultList.isEmpty()){
                        resultList.addAll(doResultList);
                    }
                }
            } catch (Exception e) {
                // Marks the transaction for rollback before try-with-resources closes the handle,
                // so the work done in this block is not committed; the same exception still
                // reaches the caller.
                h.markRollback();
                throw e;
            }
        }
        return resultList;
    }

    /**
     * Collects, for each project, every perform-entry row whose billstatus equals
     * StatusEnum.UNCHECKED and throws a single KDBizException listing them all, one block of text
     * per project. Returns quietly when no pmas_projectbudget exists for the projects or when none
     * of their perform rows is pending. Budgets whose project is null are ignored.
     */
    private static void checkBudgetBill(List<Long> projectIds) {
        String selectProperties = String.join(",", "project", "performentry", "billtype", "billno", "billstatus");
        QFilter qFilter = new QFilter("project", "in", projectIds);
        DynamicObject[] projectBudgets = BusinessDataServiceHelper.load("pmas_projectbudget", selectProperties, new QFilter[]{qFilter});
        if(projectBudgets.length==0){
            return;
        }
        // Keyed by project id as a string, so every budget of one project ends up in one list and
        // the message can name that project only once.
        Map<String, List<DynamicObject>> projectBudgetMap = new HashMap<>();
        for (DynamicObject projectBudget : projectBudgets) {
            DynamicObject project = projectBudget.getDynamicObject("project");
            if (project != null) {
                String projectId = project.getPkValue().toString();
                List<DynamicObject> projectBudgetList = projectBudgetMap.get(projectId);
                if (projectBudgetList == null) {
                    projectBudgetList = new ArrayList<>();
                }
                projectBudgetList.add(projectBudget);
                projectBudgetMap.put(projectId, projectBudgetList);
            }
        }
        if (!projectBudgetMap.isEmpty()) {
            Set<Map.Entry<String, List<DynamicObject>>> projectBudgetSet = projectBudgetMap.entrySet();
            StringBuilder errorTip = new StringBuilder();
            for (Map.Entry<String, List<DynamicObject>> entry : projectBudgetSet) {
                List<DynamicObject> projectBudgetList = entry.getValue();
                // Only budgets that have perform rows contribute; each contributes its whole
                // perform collection, which is filtered by status in the loop below.
                List<DynamicObjectCollection> performEntryList = projectBudgetList.stream().filter(o -> o.getDynamicObjectCollection("performentry").size() > 0)
                        .map(o -> o.getDynamicObjectCollection("performentry")).collect(Collectors.toList());
                List<DynamicObject> uncheckPerformList = new ArrayList<>();
                for (DynamicObjectCollection performEntry : performEntryList) {
                    List<DynamicObject> performList = performEntry.stream().filter(o -> StringUtils.equals(o.getString("billstatus"), (StatusEnum.UNCHECKED.getValue()))).collect(Collectors.toList());
                    if(performList.size()>0){
                        uncheckPerformList.addAll(performList);
                    }
                }
                // A project whose perform rows are all past the unchecked state adds nothing to
                // the message.
                if(uncheckPerformList.isEmpty()){
                    continue;
                }
                // Any budget of the group gives the same project, since the group was formed under
                // one project id; the first is used for the name.
                DynamicObject project = projectBudgetList.get(0).getDynamicObject("project");
                // Separates project blocks with CRLF when more than one project has pending bills;
                // the first block gets no leading separator.
                if (StringUtils.isNotEmpty(errorTip)) {
                    errorTip.append("\r\n");
                }
                errorTip.append(String.format(ResManager.loadKDString("项目“%1$s”,", "DataUpgradeHelper_16", "pmgt-pmbs-business"), project.getString("name")));
                // One sentence per pending bill, naming its bill number and the localized name of
                // its bill type, appended right after the project prefix.
                for (DynamicObject uncheckPerform : uncheckPerformList) {
                    DynamicObject billType = uncheckPerform.getDynamicObject("billtype");
                    String billNo = uncheckPerform.getString("billno");
                    String tip = String.format(ResManager.loadKDString("编号为%1$s的%2$s尚未审批。", "DataUpgradeHelper_14", "pmgt-pmbs-business"), billNo, billType.getLocaleString("name"));
                    errorTip.append(tip);
                }
                // Each project block ends with the sentence saying the upgrade is not allowed.
                errorTip.append(ResManager.loadKDString("不允许升级。", "DataUpgradeHelper_15", "pmgt-pmbs-business"));
            }
            // The exception is thrown only after all projects were scanned, so one message reports
            // every pending bill at once.
            if (StringUtils.isNotEmpty(errorTip.toString()))
                throw new KDBizException(errorTip.toString());
        }

    }

    /**
     * Turns the perform entries of the projects' pmas_projectbudget records into
     * pmas_budgetexerecord objects, at most one per entry, choosing per budget which single entry
     * counts as occupation, which as usage, and treating cost-split entries as both. Records are
     * grouped by project and handed to doUpdateBudgetCtrlInfo before they are saved, so the
     * control figures are computed from these in-memory objects rather than from the database.
     * Returns the result rows that step produced.
     */
    public static List<ExcelUtil.ExcelVo> doUpdateOldBudget(List<Long> projectIds) {

        // Only entries of these three bill types can be chosen as the usage entry of a budget;
        // other bill types can still become the occupation entry.
        List<String> useBudgetBillType = new ArrayList<>();
        useBudgetBillType.add("pmct_outfinalsettle");
        useBudgetBillType.add("pmct_paymentapply");
        useBudgetBillType.add("pmct_paymentregister");

        List<ExcelUtil.ExcelVo> resultList = new ArrayList<>();

        List<DynamicObject> excRecords = new ArrayList<>();
        Map<String, List<DynamicObject>> budgetExcMap = new HashMap<>();
        // Loads the perform-entry fields that are copied into the execution records, together with
        // the budget's currency and source type.
        String selectProperties = String.join(",", "id", "project", "sourcetype", "remindrate", "remainamt", "controlrate",
                "controlamt", "currency", "occupyamt", "performamt", "performentry", "performtype",
                "billtype", "billno", "billname", "billamt", "billstatus", "billcreator", "billcreatedate", "billauditdate", "billid");
        QFilter qFilter = new QFilter("project", "in", projectIds);
        DynamicObject[] projectBudgets = BusinessDataServiceHelper.load("pmas_projectbudget", selectProperties, new QFilter[]{qFilter});
        // No budget for any of the projects: nothing to convert and no control rows are built
        // either.
        if(projectBudgets.length==0){
            return resultList;
        }

        // Entity type of the execution record, fetched once and used to create each new record.
        MainEntityType dt = EntityMetadataCache.getDataEntityType("pmas_budgetexerecord");
        for (DynamicObject projectBudget : projectBudgets) {
            DynamicObject project = projectBudget.getDynamicObject("project");
            if (project != null) {
                DynamicObjectCollection performEntry = projectBudget.getDynamicObjectCollection("performentry");
                // Budgets without perform entries produce no records and add no key to the
                // per-project map.
                if (!performEntry.isEmpty()) {
                    DynamicObject occupyPerform = null;
                    DynamicObject usePerform = null;
                    // 找到使用金额最大的那条数据
                    BigDecimal maxAmt = BigDecimal.ZERO;
                    for (DynamicObject perform : performEntry) {
                        BigDecimal billAmt = perform.getBigDecimal("billamt");

                        DynamicObject billType = perform.getDynamicObject("billtype");
                        if(billType != null){
                            String formId = billType.getPkValue().toString();
                            //拆分单不记使用、占用
                            if(StringUtils.equals("pmco_procostsplit", formId)){
                                continue;
                            }

                            if(useBudgetBillType.contains(formId) && billAmt.compareTo(maxAmt)>0){
                                usePerform = perform;
                                maxAmt = billAmt;
                            }
                        }

                        String performType = perform.getString("performtype");
                        // There is no break, so when several entries have performtype "1" the last
                        // of them becomes the occupation entry.
                        if(StringUtils.equals("1", performType)){
                            occupyPerform = perform;
                        }
                    }

                    String projectId = project.getPkValue().toString();
                    // Records of one project accumulate across all of its budgets, because the
                    // list is fetched from the map and put back after each budget.
                    List<DynamicObject> curProExcRecords = budgetExcMap.get(projectId);
                    if (curProExcRecords == null) {
                        curProExcRecords = new ArrayList<>();
                    }
                    // Second pass over the same entries: each one is classified using the two
                    // entries chosen above, and only classified entries become records.
                    for (DynamicObject perform : performEntry) {

                        DynamicObject record = new DynamicObject(dt);

                        String budgetControlTarget = null;
                        // The three checks run in order and each later one overrides the earlier:
                        // occupation, then usage, then both when the occupation entry and the
                        // usage entry are the same row. E.g. a payment entry that is both the
                        // largest payment and the last performtype "1" row is recorded once, as
                        // BUDGETOCCUPYANDUSE.
                        if(occupyPerform != null
                                && StringUtils.equals(perform.getPkValue().toString(), occupyPerform.getPkValue().toString())){
                            budgetControlTarget = BudgetControlTargetEnum.BUDGETOCCUPY.getValue();
                        }

                        if(usePerform != null
                                && StringUtils.equals(perform.getPkValue().toString(), usePerform.getPkValue().toString())){
                            budgetControlTarget = BudgetControlTargetEnum.BUDGETUSE.getValue();
                        }

                        if(occupyPerform != null && usePerform != null
                                && (StringUtils.equals(perform.getPkValue().toString(), occupyPerform.getPkValue().toString())
                                && StringUtils.equals(occupyPerform.getPkValue().toString(), usePerform.getPkValue().toString()))){
                            budgetControlTarget = BudgetControlTargetEnum.BUDGETOCCUPYANDUSE.getValue();
                        }

                        DynamicObject billType = perform.getDynamicObject("billtype");
                        // Only entries not chosen above reach this branch; among them, cost-split
                        // entries are classed as occupy-and-use.
                        if(budgetControlTarget==null) {
                            if (billType != null && StringUtils.equals("pmco_procostsplit", billType.getPkValue().toString())) {
                                budgetControlTarget = BudgetControlTargetEnum.BUDGETOCCUPYANDUSE.getValue();
                            }
                        }

                        // Every other entry, e.g. a smaller payment below the maximum, produces no
                        // record at all.
                        if(budgetControlTarget == null){
                            continue;
                        }

                        // Bill type mark and name are copied only when the entry has a bill type;
                        // the org lookup below depends on that mark.
                        if(billType != null){
                            record.set("bizbillmark", billType.getPkValue().toString());
                            record.set("bizbillname", billType.getLocaleString("name"));
                        }
                        record.set("optype", budgetControlTarget);
                        // Every record from this path gets the EXEC_OPERATION action, so the year
                        // and total sums that filter on TAKE_OPERATION come to zero for these
                        // projects.
                        record.set("opaction", BillFieldTypeEnum.EXEC_OPERATION.getNumber());
                        record.set("project", project);
                        record.set("probudget", projectBudget);
                        record.set("billid", perform.getString("billid"));
                        record.set("billno", perform.getString("billno"));
                        record.set("billname", perform.getString("billname"));

                        // The audit date is preferred and the creation date is the fallback; with
                        // neither, year, month, bizdate and optime all stay unset.
                        Date budgetDate = perform.getDate("billauditdate");
                        if (budgetDate == null) {
                            budgetDate = perform.getDate("billcreatedate");
                        }
                        if(budgetDate != null) {
                            // Year and month are read in the system default zone; year is then
                            // stored as midnight of January 1 in that zone and month as text. E.g.
                            // an audit date in July of year Y gives January 1 of Y and month "7".
                            int year = budgetDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate().getYear();
                            int month = budgetDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate().getMonthValue();

                            LocalDate yearDate = LocalDate.of(year, 1, 1);
                            ZonedDateTime zonedDateTime = yearDate.atStartOfDay(ZoneId.systemDefault());
                            record.set("year", Date.from(zonedDateTime.toInstant()));
                            record.set("month", String.valueOf(month));
                        }

                        String bizBillMark = record.getString("bizbillmark");
                        String billId = record.getString("billid");
                        // org is copied only when the source bill still exists and its type has an
                        // org field; otherwise the record is saved without org.
                        if (StringUtils.isNotEmpty(bizBillMark) && StringUtils.isNotEmpty(billId) && QueryServiceHelper.exists(bizBillMark, billId)) {
                            DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId, bizBillMark);
                            if (bill.getDynamicObjectType().getProperties().containsKey("org")) {
                                record.set("org", bill.getDynamicObject("org"));
                            }
                        }

                        // Both currencies and both amounts get the same values, so no exchange
                        // conversion happens here.
                        record.set("currency", projectBudget.getDynamicObject("currency"));
                        record.set("oricurrency", projectBudget.getDynamicObject("currency"));

                        record.set("amount", perform.getBigDecimal("billamt"));
                        record.set("oriamount", perform.getBigDecimal("billamt"));
                        record.set("bizdate", budgetDate);
                        record.set("bizuser", perform.getDynamicObject("billcreator"));
                        record.set("optime", budgetDate);
                        // Marked effective; the new-structure path reads back only effective
                        // records, so these count on any later rebuild.
                        record.set("iseffect", true);

                        // budgettype carries the budget's sourcetype, which the year and total
                        // steps compare against their own budget type.
                        record.set("budgettype", projectBudget.getString("sourcetype"));
                        // Only pure occupation records get TAKEOPERATION; usage, both, and
                        // cost-split records get EXECOPERATION. With the fixed EXEC_OPERATION
                        // action, occupation records then feed the occupy totals and all others
                        // feed the usage totals.
                        String controlType = StringUtils.equals(budgetControlTarget, BudgetControlTargetEnum.BUDGETOCCUPY.getValue())
                                ? BudgetControlTypeEnum.TAKEOPERATION.getValue() : BudgetControlTypeEnum.EXECOPERATION.getValue();
                        record.set("controltype", controlType);

                        // Each record goes into both collections: the flat list is what gets
                        // saved, the per-project map is what the control step reads.
                        excRecords.add(record);

                        curProExcRecords.add(record);
                    }
                    // Put back after each budget so a project's list keeps growing across all of
                    // its budgets.
                    budgetExcMap.put(projectId, curProExcRecords);
                }
            }
        }

        // Runs before the save below, so the control rows come from records that exist only in
        // memory. When called from updateProBudgetData, a failure here also leaves no execution
        // records written, since the whole transaction rolls back.
        doUpdateBudgetCtrlInfo(projectIds, budgetExcMap, resultList);

        if (!excRecords.isEmpty()) {
            // Saves every record created above, including those of projects whose control rows
            // were rejected during the checks.
            SaveServiceHelper.save(excRecords.toArray(new DynamicObject[excRecords.size()]));
        }
        return resultList;
    }

    /**
     * Rebuilds control data for projects that already have some: deletes their pmas_ybudgetctrl
     * and pmas_totalbudgetctrl rows, reads back every pmas_budgetexerecord with iseffect true,
     * groups them by project id and hands them to doUpdateBudgetCtrlInfo, which builds and saves
     * the new rows. The delete runs first and inside the caller's transaction, so a later failure
     * also restores the deleted rows.
     */
    public static List<ExcelUtil.ExcelVo> doUpdateNewBudget(List<Long> projectIds) {
        List<ExcelUtil.ExcelVo> resultList = new ArrayList<>();
        QFilter qFilter = new QFilter("yproject", "in", projectIds);
        DeleteServiceHelper.delete("pmas_ybudgetctrl", new QFilter[]{qFilter});
        qFilter = new QFilter("tproject", "in", projectIds);
        DeleteServiceHelper.delete("pmas_totalbudgetctrl", new QFilter[]{qFilter});

        // Only the fields that the year and total steps filter or sum on are loaded.
        String selectProperties = String.join(",", "opaction", "project", "probudget", "year", "currency", "amount", "budgettype", "controltype");
        qFilter = new QFilter("project", "in", projectIds);
        qFilter.and("iseffect", "=", true);
        // Unlike the old path, these records come from storage and may carry the TAKE_OPERATION
        // action, so the pre-occupation sums can be non-zero here.
        DynamicObject[] budgetExcRecords = BusinessDataServiceHelper.load("pmas_budgetexerecord", selectProperties, new QFilter[]{qFilter});
        Map<String, List<DynamicObject>> budgetExcMap = new HashMap<>();
        for (DynamicObject budgetExcRecord : budgetExcRecords) {
            // Records whose project has no primary key are left out of the grouping.
            if(budgetExcRecord.getDynamicObject("project").getPkValue() != null) {
                String projectId = budgetExcRecord.getDynamicObject("project").getPkValue().toString();
                List<DynamicObject> budgetExcList = budgetExcMap.get(projectId);
                if (budgetExcList == null) {
                    budgetExcList = new ArrayList<>();
                }
                budgetExcList.add(budgetExcRecord);
                budgetExcMap.put(projectId, budgetExcList);
            }
        }

        doUpdateBudgetCtrlInfo(projectIds, budgetExcMap, resultList);
        return resultList;
    }

    /**
     * Reports missing bills, then builds and saves control rows. Three passes add one ERROR row
     * per project that lacks a valid income, yearly outflow or total outflow budget bill; these
     * rows only inform and do not stop processing. Then year rows are built, then total rows,
     * which may remove year rows of failed projects from the same list, and only then are both
     * lists saved, year rows first.
     */
    public static void doUpdateBudgetCtrlInfo(List<Long> projectIds, Map<String, List<DynamicObject>> budgetExcMap, List<ExcelUtil.ExcelVo> resultList) {

        // 校验是否存在对应的预算编制单据
        List<Long> budgetProIds = new ArrayList<>(projectIds);
        QFilter qFilter = new QFilter("project", "in", projectIds);
        qFilter.and("isvalid", "=", true);
        qFilter.and("sourcetype", "=", BudgetSourceTypeEnum.IN.getValue());
        DynamicObject[] inYearBudgetBills = BusinessDataServiceHelper.load("pmas_inbudget", "project", new QFilter[]{qFilter});
        if(inYearBudgetBills.length > 0) {
            // E.g. projects [1, 2, 3] with valid income bills for 1 and 3 leave [2], so only
            // project 2 gets the income error row.
            List<Long> inBudgetPros = Arrays.stream(inYearBudgetBills).map(o-> Long.parseLong(o.getDynamicObject("project").getPkValue().toString())).collect(Collectors.toList());
            if(!inBudgetPros.isEmpty()){
                budgetProIds.removeAll(inBudgetPros);
            }
        }
        if(!budgetProIds.isEmpty()){
            qFilter = new QFilter("id", "in", budgetProIds);
            // Only the number is loaded; the row's bill type is the project entity's display name
            // and its bill number is the project number.
            DynamicObject[] projects = BusinessDataServiceHelper.load("bd_project", "number", new QFilter[]{qFilter});
            for (DynamicObject project : projects) {
                ExcelUtil.ExcelVo vo = new ExcelUtil.ExcelVo();
                vo.setBillType(project.getDataEntityType().getDisplayName().getLocaleValue());
                vo.setBillNo(project.getString("number"));
                vo.setType(UpgradeTypeEnum.ERROR);
                vo.setMessage(String.format(ResManager.loadKDString("未找到%1$s项目的“项目收入预算编制”记录,年度收入预算升级失败。", "DataUpgradeHelper_19", "pmgt-pmbs-business"), project.getString("number")));
                resultList.add(vo);
            }
        }

        // Reset to all projects for the yearly outflow check, which runs the same way against
        // pmas_outbudget with source type OUT.
        budgetProIds = new ArrayList<>(projectIds);
        qFilter = new QFilter("project", "in", projectIds);
        qFilter.and("isvalid", "=", true);
        qFilter.and("sourcetype", "=", BudgetSourceTypeEnum.OUT.getValue());
        DynamicObject[] outYearBudgetBills = BusinessDataServiceHelper.load("pmas_outbudget", "project", new QFilter[]{qFilter});
        if(outYearBudgetBills.length > 0) {
            List<Long> outBudgetPros = Arrays.stream(outYearBudgetBills).map(o-> Long.parseLong(o.getDynamicObject("project").getPkValue().toString())).collect(Collectors.toList());
            if(!outBudgetPros.isEmpty()){
                budgetProIds.removeAll(outBudgetPros);
            }
        }
        if(!budgetProIds.isEmpty()){
            qFilter = new QFilter("id", "in", budgetProIds);
            DynamicObject[] projects = BusinessDataServiceHelper.load("bd_project", "number", new QFilter[]{qFilter});
            for (DynamicObject project : projects) {
                ExcelUtil.ExcelVo vo = new ExcelUtil.ExcelVo();
                vo.setBillType(project.getDataEntityType().getDisplayName().getLocaleValue());
                vo.setBillNo(project.getString("number"));
                vo.setType(UpgradeTypeEnum.ERROR);
                vo.setMessage(String.format(ResManager.loadKDString("未找到%1$s项目的“项目年度支出预算编制”记录，年度支出预算升级失败。", "DataUpgradeHelper_20", "pmgt-pmbs-business"), project.getString("number")));
                resultList.add(vo);
            }
        }

        // Reset again for the total outflow check against pmas_totalbudget with source type TOTAL.
        budgetProIds = new ArrayList<>(projectIds);
        qFilter = new QFilter("project", "in", projectIds);
        qFilter.and("isvalid", "=", true);
        qFilter.and("sourcetype", "=", BudgetSourceTypeEnum.TOTAL.getValue());
        DynamicObject[] totalBudgetBills = BusinessDataServiceHelper.load("pmas_totalbudget", "project", new QFilter[]{qFilter});
        if(totalBudgetBills.length > 0) {
            List<Long> totalBudgetPros = Arrays.stream(totalBudgetBills).map(o-> Long.parseLong(o.getDynamicObject("project").getPkValue().toString())).collect(Collectors.toList());
            if(!totalBudgetPros.isEmpty()){
                budgetProIds.removeAll(totalBudgetPros);
            }
        }
        if(!budgetProIds.isEmpty()){
            qFilter = new QFilter("id", "in", budgetProIds);
            DynamicObject[] projects = BusinessDataServiceHelper.load("bd_project", "number", new QFilter[]{qFilter});
            for (DynamicObject project : projects) {
                ExcelUtil.ExcelVo vo = new ExcelUtil.ExcelVo();
                vo.setBillType(project.getDataEntityType().getDisplayName().getLocaleValue());
                vo.setBillNo(project.getString("number"));
                vo.setType(UpgradeTypeEnum.ERROR);
                vo.setMessage(String.format(ResManager.loadKDString("未找到%1$s项目的“总体支出预算编制”记录，总体支出预算升级失败。", "DataUpgradeHelper_21", "pmgt-pmbs-business"), project.getString("number")));
                resultList.add(vo);
            }
        }

        // 更新项目年度预算控制表、总体预算控制表
        List<DynamicObject> yearBudgetCtrlList = doUpdateYearBudgetCtrlInfo(projectIds, budgetExcMap, resultList);
        // Must run after the year step: it sums the year rows and can strip the year rows of any
        // project whose total checks fail.
        List<DynamicObject> totalBudgetCtrlList = doUpdateTotalBudgetCtrlInfo(projectIds, budgetExcMap, yearBudgetCtrlList, resultList);

        // 保存年度、总体预算控制表
        if (!yearBudgetCtrlList.isEmpty()) {
            // Saved only now, after the total step's rejections, so a project rejected there keeps
            // none of its year rows.
            SaveServiceHelper.save(yearBudgetCtrlList.toArray(new DynamicObject[yearBudgetCtrlList.size()]));
        }
        if(!totalBudgetCtrlList.isEmpty()){
            SaveServiceHelper.save(totalBudgetCtrlList.toArray(new DynamicObject[totalBudgetCtrlList.size()]));
        }
    }

    /**
     * Builds total control rows in three groups: outflow rows from projects' valid total bills;
     * outflow and income rows derived from year rows for projects with year-type bills but no
     * total bill; and income rows from year rows for projects that have both an income bill and a
     * total bill. The year list passed in may be pruned by any group, and the returned list
     * concatenates the three groups in that order.
     */
    public static List<DynamicObject> doUpdateTotalBudgetCtrlInfo(List<Long> projectIds, Map<String, List<DynamicObject>> budgetExcMap, List<DynamicObject> yearBudgetCtrlList, List<ExcelUtil.ExcelVo> resultList) {
        // 先更新支出类的项目总体预算控制表
        // 获取项目的立项单据
        QFilter qFilter = new QFilter("pro", "in", projectIds);
        // Approvals supply the approved total amount, the project and the currency for the rows
        // derived from year rows.
        DynamicObject[] proApprovals = BusinessDataServiceHelper.load("pmas_pro_approval", String.join(",", "pro", "currencyfield", "projcetbugamt", "probudgetctrl"), new QFilter[]{qFilter});
        // 更新支出类总体预算控制表数据
        String selectProperties = String.join(",", "project", "currency", "proapprovalamt", "totalamount", "treeentryentity", "projectbudgetitem", "budgetitem", "budgetamount");
        // 获取存在支出类总体预算编制的项目
        Set<Long> totalBudgetPros = new HashSet<>();
        qFilter = new QFilter("project", "in", projectIds);
        qFilter.and("isvalid", "=", true);
        qFilter.and("sourcetype", "=", BudgetSourceTypeEnum.TOTAL.getValue());
        DynamicObject[] totalBudgetBills = BusinessDataServiceHelper.load("pmas_totalbudget", selectProperties, new QFilter[]{qFilter});
        if(totalBudgetBills.length > 0){
            // Ids of projects that have a total bill; they are built from their bills and kept out
            // of the year-derived group below.
            totalBudgetPros = Arrays.stream(totalBudgetBills).map(o-> Long.parseLong(o.getDynamicObject("project").getPkValue().toString())).collect(Collectors.toSet());
        }
        // Built first, so its rejections have already removed year rows before the later groups
        // read the list.
        List<DynamicObject> totalBudgetCtrlList = doUpdateTBudgetCtrlByTBudgetBill(totalBudgetBills, budgetExcMap, yearBudgetCtrlList, resultList);

        // 再更新其他项目在年度预算控制表中但存在没经过总体支出预算的总体预算控制表数据
        Set<Long> yearBudgetProIds = new HashSet<>();
        qFilter = new QFilter("project", "in", projectIds);
        qFilter.and("isvalid", "=", true);
        qFilter.and("sourcetype", "!=", BudgetSourceTypeEnum.TOTAL.getValue());
        // Same entity as above but with sourcetype other than TOTAL; these projects are candidates
        // for totals derived from year rows.
        DynamicObject[] yearBudgetBills = BusinessDataServiceHelper.load("pmas_totalbudget", selectProperties, new QFilter[]{qFilter});
        if(yearBudgetBills.length > 0){
            yearBudgetProIds = Arrays.stream(yearBudgetBills).map(o-> Long.parseLong(o.getDynamicObject("project").getPkValue().toString())).collect(Collectors.toSet());
        }
        // 过滤掉已经更新了总体预算控制表数据的项目
        if(!totalBudgetPros.isEmpty()){
            if(!yearBudgetProIds.isEmpty()){
                // E.g. year-type projects {1, 2} and total-bill projects {2} leave {1}, so project
                // 2 is never built twice.
                yearBudgetProIds.removeAll(totalBudgetPros);
            }
        }
        // Builds both outflow and income totals for the remaining projects.
        List<DynamicObject> tBudgetCtrlList = doUpdateTBudgetCtrlByYBudgetCtrl(proApprovals, yearBudgetProIds, budgetExcMap, yearBudgetCtrlList, resultList);
        if(!tBudgetCtrlList.isEmpty()){
            totalBudgetCtrlList.addAll(tBudgetCtrlList);
        }

        // 获取收入类总体预算控制表数据
        Set<Long> inBudgetProIds = new HashSet<>();
        qFilter = new QFilter("project", "in", projectIds);
        qFilter.and("isvalid", "=", true);
        qFilter.and("sourcetype", "=", BudgetSourceTypeEnum.IN.getValue());
        DynamicObject[] inBudgetBills = BusinessDataServiceHelper.load("pmas_inbudget", selectProperties, new QFilter[]{qFilter});
        if(inBudgetBills.length > 0){
            inBudgetProIds = Arrays.stream(inBudgetBills).map(o-> Long.parseLong(o.getDynamicObject("project").getPkValue().toString())).collect(Collectors.toSet());
        }
        if(!inBudgetProIds.isEmpty()){
            // Keeps only income projects that also have a total bill; those were removed from the
            // year-derived group above, so no project gets two income totals from this method.
            inBudgetProIds.retainAll(totalBudgetPros);
        }
        List<DynamicObject> totalInBudgetCtrlList = doUpdateInTBudgetCtrlByYBudgetCtrl(proApprovals, inBudgetProIds, budgetExcMap, yearBudgetCtrlList, resultList);
        if(!totalInBudgetCtrlList.isEmpty()){
            totalBudgetCtrlList.addAll(totalInBudgetCtrlList);
        }

        return totalBudgetCtrlList;
    }

    /**
     * Builds one pmas_ybudgetctrl record per valid non-total pmas_budget bill, with header sums
     * and one detail row per tree entry, and keeps it only when every entry maps to exactly one
     * project budget and the header usage equals the sum of detail usage. Failures add ERROR rows;
     * the first success per project number adds one SUCCESS row. Returns the kept records without
     * saving them.
     */
    public static List<DynamicObject> doUpdateYearBudgetCtrlInfo(List<Long> projectIds, Map<String, List<DynamicObject>> budgetExcMap, List<ExcelUtil.ExcelVo> resultList) {
        List<DynamicObject> yearBudgetCtrlList = new ArrayList<>();
        String selectProperties = String.join(",", "project", "sourcetype", "year", "currency", "totalyearamt", "totalamount", "treeentryentity", "projectbudgetitem", "budgetamount", "budgetitem");
        QFilter qFilter = new QFilter("project", "in", projectIds);
        qFilter.and("isvalid", "=", true);
        qFilter.and("sourcetype", "!=", BudgetSourceTypeEnum.TOTAL.getValue());
        DynamicObject[] yearBudgetBills = BusinessDataServiceHelper.load("pmas_budget", selectProperties, new QFilter[]{qFilter});
        // No year bills means no year rows; the year-derived total steps then build nothing
        // either.
        if(yearBudgetBills.length==0){
            return yearBudgetCtrlList;
        }
        qFilter = new QFilter("pro", "in", projectIds);
        // Loaded once for all projects and searched per bill below.
        DynamicObject[] approvals = BusinessDataServiceHelper.load("pmas_pro_approval", String.join(",", "proyearbudgetamt", "pro"), new QFilter[]{qFilter});

        MainEntityType dt = EntityMetadataCache.getDataEntityType("pmas_ybudgetctrl");
        for (DynamicObject yearBudgetBill : yearBudgetBills) {
            boolean allowUpdate = true;
            // allowUpdate starts true for each bill and is cleared by any mapping or consistency
            // failure; only bills that keep it true are returned.
            DynamicObject yearBudgetCtrl = new DynamicObject(dt);
            yearBudgetCtrl.set("ybudgettype", yearBudgetBill.getString("sourcetype"));
            DynamicObject project = yearBudgetBill.getDynamicObject("project");
            yearBudgetCtrl.set("yproject", project);
            yearBudgetCtrl.set("yyear", yearBudgetBill.getDate("year"));
            yearBudgetCtrl.set("ycurrency", yearBudgetBill.getDynamicObject("currency"));

            if (approvals.length > 0) {
                String projectId = project.getPkValue().toString();
                // The first approval whose pro matches is used; when none matches, yearproamt is
                // left unset.
                Optional<DynamicObject> approval = Arrays.stream(approvals).filter(o -> StringUtils.equals(projectId, o.getDynamicObject("pro").getPkValue().toString())).findFirst();
                if (approval.isPresent()) {
                    BigDecimal totalYearAmt = approval.get().getBigDecimal("proyearbudgetamt");
                    yearBudgetCtrl.set("yearproamt", totalYearAmt);
                }
            }
            yearBudgetCtrl.set("ybudgetamt", yearBudgetBill.getBigDecimal("totalamount"));

            yearBudgetCtrl.set("yoricurrency", yearBudgetBill.getDynamicObject("currency"));
            // The original-currency fields copy the same values because the bill's currency is
            // used for both.
            yearBudgetCtrl.set("yearprooriamt", yearBudgetCtrl.getBigDecimal("yearproamt"));
            yearBudgetCtrl.set("ybudgetoriamt", yearBudgetBill.getBigDecimal("totalamount"));

            String sourceType = yearBudgetBill.getString("sourcetype");
            if (!budgetExcMap.isEmpty()) {
                // Execution records are keyed by project id string, matching the keys built by
                // both upgrade paths.
                List<DynamicObject> excRecords = budgetExcMap.get(yearBudgetBill.getDynamicObject("project").getPkValue().toString());
                if (excRecords != null && !excRecords.isEmpty()) {

                    Date yearDate = yearBudgetBill.getDate("year");
                    if(yearDate != null) {
                        // Records count only when their own year equals the bill's year, compared
                        // as calendar years in the system zone.
                        int year = yearDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate().getYear();

                        // Pre-occupied usage: EXECOPERATION records with TAKE_OPERATION action and
                        // this bill's source type. E.g. records of 100 and 50 in the bill's year
                        // and 70 in another year give 150.
                        BigDecimal preOccupyUsageAmt = excRecords.stream().filter(o -> StringUtils.equals(BudgetControlTypeEnum.EXECOPERATION.getValue(), o.getString("controltype")))
                                .filter(o -> StringUtils.equals(BillFieldTypeEnum.TAKE_OPERATION.getNumber(), o.getString("opaction")))
                                .filter(o -> StringUtils.equals(sourceType, o.getString("budgettype")))
                                .filter(o -> o.getDate("year") != null && o.getDate("year").toInstant().atZone(ZoneId.systemDefault()).toLocalDate().getYear() == year)
                                .map(o -> o.getBigDecimal("amount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                        yearBudgetCtrl.set("ypreoccupyusageamt", preOccupyUsageAmt);

                        // Actual usage: same filters with EXEC_OPERATION action; this header value
                        // is later checked against the total of the detail rows.
                        BigDecimal usageAmt = excRecords.stream().filter(o -> StringUtils.equals(BudgetControlTypeEnum.EXECOPERATION.getValue(), o.getString("controltype")))
                                .filter(o -> StringUtils.equals(BillFieldTypeEnum.EXEC_OPERATION.getNumber(), o.getString("opaction")))
                                .filter(o -> StringUtils.equals(sourceType, o.getString("budgettype")))
                                .filter(o -> o.getDate("year") != null && o.getDate("year").toInstant().atZone(ZoneId.systemDefault()).toLocalDate().getYear() == year)
                                .map(o -> o.getBigDecimal("amount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                        yearBudgetCtrl.set("yusageamt", usageAmt);
                    }
                }
            }

            // 获取项目预算预警比例、项目预算控制比例
            if (!StringUtils.equals(BudgetSourceTypeEnum.IN.getValue(), sourceType)) {
                // Called with no rate map, no project budget and the flag true, it gives the
                // project-level rates; detail rows below call it with a map, a budget and the flag
                // false.
                Map<String, BigDecimal> budgetParamMap = ProBudgetControlHelper.getProjectBudgetControlRate(null, null, true, project);
                BigDecimal remindRate = budgetParamMap.get("remindrate");
                BigDecimal controlRate = budgetParamMap.get("controlrate");
                yearBudgetCtrl.set("yremindrate", remindRate);
                yearBudgetCtrl.set("ycontrolrate", controlRate);
            }

            BigDecimal sumUseAmt = BigDecimal.ZERO;
            DynamicObjectCollection treeEntryEntity = yearBudgetBill.getDynamicObjectCollection("treeentryentity");
            if (!treeEntryEntity.isEmpty()) {
                // Loaded once per bill and reused for every detail row's rate lookup.
                Map<String, Map<String, DynamicObject>> controlRateMap = BudgetControlHelper.getControlRateMap(project.getLong("id"));
                DynamicObjectCollection budgetCtrlDetails = yearBudgetCtrl.getDynamicObjectCollection("ybudgetctrldetail");
                DynamicObjectType detailDt = budgetCtrlDetails.getDynamicObjectType();
                for (DynamicObject budgetEntryObj : treeEntryEntity) {
                    DynamicObject projectBudgetItem = budgetEntryObj.getDynamicObject("projectbudgetitem");
                    // An entry without a direct project budget is resolved through its budget
                    // item, by looking up pmas_projectbudget rows with that budget item, this
                    // project and source type IN or OUT.
                    if (projectBudgetItem == null) {
                        DynamicObject budgetItem = budgetEntryObj.getDynamicObject("budgetitem");
                        // No budget item either: the entry cannot be mapped, so the record is
                        // dropped and the mapping error row added. break leaves the remaining
                        // entries unprocessed.
                        if (budgetItem == null) {
                            allowUpdate = false;
                            updateResultInfo(resultList, project);
                            break;
                        }

                        // Income bills search IN budgets; every other year bill searches OUT
                        // budgets.
                        String proBudgetType = StringUtils.equals(BudgetSourceTypeEnum.IN.getValue(), sourceType) ? "IN" : "OUT";
                        String budgetItemId = budgetItem.getPkValue().toString();
                        qFilter = new QFilter("budgetitem", "=", Long.parseLong(budgetItemId));
                        qFilter.and("project", "=", Long.parseLong(project.getPkValue().toString()));
                        qFilter.and("sourcetype", "=", proBudgetType);
                        DynamicObject[] proBudgets = BusinessDataServiceHelper.load("pmas_projectbudget", "id", new QFilter[]{qFilter});
                        // Exactly one match is required; zero or several matches count as
                        // unmapped, e.g. two OUT budgets with the same budget item reject the
                        // bill.
                        if (proBudgets.length == 1) {
                            projectBudgetItem = proBudgets[0];
                        } else {
                            allowUpdate = false;
                            updateResultInfo(resultList, project);
                            break;
                        }

                    }
                    if (projectBudgetItem != null) {
                        // Reloaded in full, since the lookup above loaded only the id and this
                        // object is stored on the detail and passed to the rate helper.
                        projectBudgetItem = BusinessDataServiceHelper.loadSingle(projectBudgetItem.getPkValue(), "pmas_projectbudget");
                    }

                    DynamicObject budgetCtrlDetail = new DynamicObject(detailDt);
                    budgetCtrlDetail.set("budget", projectBudgetItem);
                    budgetCtrlDetail.set("budgettype", sourceType);
                    budgetCtrlDetail.set("project", project);
                    // budgetitem is taken from the entry itself, even when the project budget came
                    // from the entry directly.
                    budgetCtrlDetail.set("budgetitem", budgetEntryObj.getDynamicObject("budgetitem"));
                    budgetCtrlDetail.set("year", yearBudgetBill.getDate("year"));

                    //金额字段赋值
                    budgetCtrlDetail.set("oricurrency", yearBudgetBill.getDynamicObject("currency"));
                    budgetCtrlDetail.set("budgetoriamt", budgetEntryObj.getBigDecimal("budgetamount"));
                    budgetCtrlDetail.set("currency", yearBudgetBill.getDynamicObject("currency"));
                    budgetCtrlDetail.set("budgetamt", budgetEntryObj.getBigDecimal("budgetamount"));
                    // Without a project budget the detail keeps no usage figures and adds nothing
                    // to sumUseAmt.
                    if (projectBudgetItem != null) {
                        long projectBudgetItemId = Long.parseLong(projectBudgetItem.getPkValue().toString());
                        if (!budgetExcMap.isEmpty()) {
                            List<DynamicObject> excRecords = budgetExcMap.get(yearBudgetBill.getDynamicObject("project").getPkValue().toString());
                            if (excRecords != null && !excRecords.isEmpty()) {

                                Date yearDate = yearBudgetBill.getDate("year");
                                if(yearDate != null) {
                                    int year = yearDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate().getYear();

                                    // Same filters as the header sums plus a match on the record's
                                    // probudget, so each record counts toward at most one detail
                                    // row.
                                    BigDecimal preOccupyUsageAmt = excRecords.stream().filter(o -> StringUtils.equals(BudgetControlTypeEnum.EXECOPERATION.getValue(), o.getString("controltype")))
                                            .filter(o -> StringUtils.equals(BillFieldTypeEnum.TAKE_OPERATION.getNumber(), o.getString("opaction")))
                                            .filter(o -> StringUtils.equals(sourceType, o.getString("budgettype")))
                                            .filter(o -> o.getDate("year") != null && o.getDate("year").toInstant().atZone(ZoneId.systemDefault()).toLocalDate().getYear() == year)
                                            .filter(o -> o.getDynamicObject("probudget") != null && Long.parseLong(o.getDynamicObject("probudget").getPkValue().toString()) == projectBudgetItemId)
                                            .map(o -> o.getBigDecimal("amount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                                    budgetCtrlDetail.set("preoccupyusageamt", preOccupyUsageAmt);

                                    BigDecimal usageAmt = excRecords.stream().filter(o -> StringUtils.equals(BudgetControlTypeEnum.EXECOPERATION.getValue(), o.getString("controltype")))
                                            .filter(o -> StringUtils.equals(BillFieldTypeEnum.EXEC_OPERATION.getNumber(), o.getString("opaction")))
                                            .filter(o -> StringUtils.equals(sourceType, o.getString("budgettype")))
                                            .filter(o -> o.getDate("year") != null && o.getDate("year").toInstant().atZone(ZoneId.systemDefault()).toLocalDate().getYear() == year)
                                            .filter(o -> o.getDynamicObject("probudget") != null && Long.parseLong(o.getDynamicObject("probudget").getPkValue().toString()) == projectBudgetItemId)
                                            .map(o -> o.getBigDecimal("amount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                                    budgetCtrlDetail.set("usageamt", usageAmt);

                                    // Only actual usage is accumulated; pre-occupied usage is not
                                    // checked against the header.
                                    sumUseAmt = sumUseAmt.add(usageAmt);
                                }
                            }
                        }
                    }

                    // 获取项目预算控制比例
                    if (!StringUtils.equals(BudgetSourceTypeEnum.IN.getValue(), sourceType)) {
                        // Detail rates depend on the project budget through controlRateMap; income
                        // bills skip this.
                        Map<String, BigDecimal> budgetParamMap = ProBudgetControlHelper.getProjectBudgetControlRate(controlRateMap, projectBudgetItem, false, project);
                        BigDecimal remindRate = budgetParamMap.get("remindrate");
                        budgetCtrlDetail.set("remindrate", remindRate);
                        BigDecimal controlRate = budgetParamMap.get("controlrate");
                        budgetCtrlDetail.set("controlrate", controlRate);
                    }

                    budgetCtrlDetails.add(budgetCtrlDetail);
                }
            }

            // One result row is prepared per bill and used for either the mismatch error or the
            // success message.
            ExcelUtil.ExcelVo vo = new ExcelUtil.ExcelVo();
            vo.setBillType(project.getDataEntityType().getDisplayName().getLocaleValue());
            vo.setBillNo(project.getString("number"));

            BigDecimal usageAmt = yearBudgetCtrl.getBigDecimal("yusageamt");
            // Header usage must equal the sum of detail usage. E.g. records of 300 on budget X and
            // 200 on budget Z, where only X is in the tree, give header 500 and details 300, so
            // the bill is rejected.
            if (usageAmt.compareTo(sumUseAmt) != 0) {
                allowUpdate = false;
                vo.setType(UpgradeTypeEnum.ERROR);
                vo.setMessage(ResManager.loadKDString("检测到项目年度预算控制明细表使用数据与项目年度预算控制表使用数据不相符，数据可能存在偏差，请排查。", "DataUpgradeHelper_8", "pmgt-pmbs-business"));
                resultList.add(vo);
            }

            if (allowUpdate) {
                // Only the first success per project number is reported, so a project with an
                // income and an outflow year bill shows just the first bill's message, while both
                // records are kept.
                Optional<ExcelUtil.ExcelVo> first = resultList.stream().filter(o -> StringUtils.equals(o.getType(), UpgradeTypeEnum.SUCCESS.getName()))
                        .filter(o -> StringUtils.equals(o.getBillNo(), project.getString("number"))).findFirst();
                if (!first.isPresent()) {
                    vo.setType(UpgradeTypeEnum.SUCCESS);
                    // The message is picked by comparing sourceType with the literal "IN".
                    String messageTip = StringUtils.equals(sourceType, "IN") ?
                            ResManager.loadKDString("年度收入预算数据升级成功。", "DataUpgradeHelper_27", "pmgt-pmbs-business") : ResManager.loadKDString("年度支出预算数据升级成功。", "DataUpgradeHelper_28", "pmgt-pmbs-business");
                    vo.setMessage(messageTip);
                    resultList.add(vo);
                }
                yearBudgetCtrlList.add(yearBudgetCtrl);
            }
        }
        return yearBudgetCtrlList;
    }

    /**
     * Adds the ERROR row saying the project's budget items must be mapped first; used whenever a
     * tree entry cannot be resolved to exactly one project budget.
     */
    private static void updateResultInfo(List<ExcelUtil.ExcelVo> resultList, DynamicObject project) {
        ExcelUtil.ExcelVo vo = new ExcelUtil.ExcelVo();
        vo.setBillType(project.getDataEntityType().getDisplayName().getLocaleValue());
        vo.setBillNo(project.getString("number"));
        vo.setType(UpgradeTypeEnum.ERROR);
        vo.setMessage(ResManager.loadKDString("项目需要先进行项目预算项关系映射，才能进行预算升级。", "DataUpgradeHelper_17", "pmgt-pmbs-business"));
        resultList.add(vo);
    }

    /**
     * Undoes a project's year-step success after a total-step failure: every SUCCESS row with the
     * project's number becomes an ERROR row with the yearly outflow failure message, and every
     * year row of the project, of any budget type, is removed from the list so it is not saved.
     * Works only because the year list is saved after all total steps.
     */
    private static void rejectYearBudgetCtrl(DynamicObject project, List<DynamicObject> yearBudgetCtrlList, List<ExcelUtil.ExcelVo> resultList) {
        if (resultList.size() > 0) {
            for (ExcelUtil.ExcelVo vo : resultList) {
                // Matching is by project number, so rows from any step with that number are
                // rewritten, including a total-step success row added earlier.
                if (StringUtils.equals(vo.getType(), UpgradeTypeEnum.SUCCESS.getName())
                        && StringUtils.equals(vo.getBillNo(), project.getString("number"))){
                    vo.setType(UpgradeTypeEnum.ERROR);
                    vo.setMessage(ResManager.loadKDString("年度支出预算数据升级失败。", "DataUpgradeHelper_24", "pmgt-pmbs-business"));
                }
            }
        }
        String projectId = project.getPkValue().toString();
        if (!yearBudgetCtrlList.isEmpty()) {
            // An iterator is used because removing from the list inside a for-each loop would
            // throw ConcurrentModificationException.
            Iterator<DynamicObject> iterator = yearBudgetCtrlList.iterator();
            while (iterator.hasNext()) {
                DynamicObject yearBudgetCtrl = iterator.next();
                DynamicObject budgetPro = yearBudgetCtrl.getDynamicObject("yproject");
                if (budgetPro != null && StringUtils.equals(projectId, budgetPro.getPkValue().toString())) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Builds one outflow total row per total bill: amounts come from the bill, the summed budget
     * from the year rows, and all-year occupation and usage sums from the execution records, with
     * one detail row per tree entry. A row is kept only when every entry maps and the header
     * occupation and usage equal the detail sums; each failure also rejects the project's year
     * rows.
     */
    public static List<DynamicObject> doUpdateTBudgetCtrlByTBudgetBill(DynamicObject[] totalBudgetBills, Map<String, List<DynamicObject>> budgetExcMap, List<DynamicObject> yearBudgetCtrlList, List<ExcelUtil.ExcelVo> resultList) {

        List<DynamicObject> totalBudgetCtrlList = new ArrayList<>();

        MainEntityType dt = EntityMetadataCache.getDataEntityType("pmas_totalbudgetctrl");
        for (DynamicObject totalBudgetBill : totalBudgetBills) {
            DynamicObject totalBudgetCtrl = new DynamicObject(dt);
            DynamicObject project = totalBudgetBill.getDynamicObject("project");
            // Bills without a project are skipped and produce no result row.
            if (project != null) {
                boolean allowUpdate = true;
                totalBudgetCtrl.set("tbudgettype", BudgetSourceTypeEnum.OUT.getValue());
                totalBudgetCtrl.set("tproject", project);
                totalBudgetCtrl.set("tcurrency", totalBudgetBill.getDynamicObject("currency"));
                totalBudgetCtrl.set("proappamt", totalBudgetBill.getBigDecimal("proapprovalamt"));
                totalBudgetCtrl.set("tbudgetamt", totalBudgetBill.getBigDecimal("totalamount"));

                BigDecimal sumBudAmt = BigDecimal.ZERO;
                // E.g. OUT year rows of 400 and 600 for this project give tsumbudamt 1000; income
                // year rows and other projects' rows are not counted.
                if (!yearBudgetCtrlList.isEmpty()) {
                    String projectId = project.getPkValue().toString();
                    sumBudAmt = yearBudgetCtrlList.stream()
                            .filter(o -> StringUtils.equals(projectId, o.getDynamicObject("yproject").getPkValue().toString()))
                            .filter(o -> StringUtils.equals(BudgetSourceTypeEnum.OUT.getValue(), o.getString("ybudgettype")))
                            .map(o -> o.getBigDecimal("ybudgetamt")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                }
                totalBudgetCtrl.set("tsumbudamt", sumBudAmt);

                totalBudgetCtrl.set("toricurrency", totalBudgetBill.getDynamicObject("currency"));
                totalBudgetCtrl.set("proapporiamt", totalBudgetBill.getBigDecimal("proapprovalamt"));
                totalBudgetCtrl.set("tbudgetoriamt", totalBudgetBill.getBigDecimal("totalamount"));
                // The original-currency sum copies the same value, as the bill's currency is used
                // for both.
                totalBudgetCtrl.set("tsumbudoriamt", sumBudAmt);

                BigDecimal preOccupyAmt = BigDecimal.ZERO;
                BigDecimal occupyAmt = BigDecimal.ZERO;
                BigDecimal preOccupyUsageAmt = BigDecimal.ZERO;
                BigDecimal usageAmt = BigDecimal.ZERO;
                String projectId = project.getPkValue().toString();
                if (!budgetExcMap.isEmpty()) {
                    List<DynamicObject> budgetExcRecords = budgetExcMap.get(projectId);
                    if (budgetExcRecords != null && !budgetExcRecords.isEmpty()) {
                        // Unlike the year step, none of these four sums filters by year, so they
                        // cover every year of the project. The four are the combinations of
                        // controltype TAKEOPERATION or EXECOPERATION with action TAKE_OPERATION or
                        // EXEC_OPERATION.
                        preOccupyAmt = budgetExcRecords.stream().filter(o -> StringUtils.equals(BudgetControlTypeEnum.TAKEOPERATION.getValue(), o.getString("controltype")))
                                .filter(o -> StringUtils.equals(BillFieldTypeEnum.TAKE_OPERATION.getNumber(), o.getString("opaction")))
                                .filter(o -> StringUtils.equals(BudgetSourceTypeEnum.OUT.getValue(), o.getString("budgettype")))
                                .map(o -> o.getBigDecimal("amount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);

                        // Occupation: TAKEOPERATION records with EXEC_OPERATION action; on the old
                        // path these are exactly the pure occupation records.
                        occupyAmt = budgetExcRecords.stream().filter(o -> StringUtils.equals(BudgetControlTypeEnum.TAKEOPERATION.getValue(), o.getString("controltype")))
                                .filter(o -> StringUtils.equals(BillFieldTypeEnum.EXEC_OPERATION.getNumber(), o.getString("opaction")))
                                .filter(o -> StringUtils.equals(BudgetSourceTypeEnum.OUT.getValue(), o.getString("budgettype")))
                                .map(o -> o.getBigDecimal("amount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);

                        preOccupyUsageAmt = budgetExcRecords.stream().filter(o -> StringUtils.equals(BudgetControlTypeEnum.EXECOPERATION.getValue(), o.getString("controltype")))
                                .filter(o -> StringUtils.equals(BillFieldTypeEnum.TAKE_OPERATION.getNumber(), o.getString("opaction")))
                                .filter(o -> StringUtils.equals(BudgetSourceTypeEnum.OUT.getValue(), o.getString("budgettype")))
                                .map(o -> o.getBigDecimal("amount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);

                        // Usage: EXECOPERATION records with EXEC_OPERATION action; this value is
                        // checked against the detail total below.
                        usageAmt = budgetExcRecords.stream().filter(o -> StringUtils.equals(BudgetControlTypeEnum.EXECOPERATION.getValue(), o.getString("controltype")))
                                .filter(o -> StringUtils.equals(BillFieldTypeEnum.EXEC_OPERATION.getNumber(), o.getString("opaction")))
                                .filter(o -> StringUtils.equals(BudgetSourceTypeEnum.OUT.getValue(), o.getString("budgettype")))
                                .map(o -> o.getBigDecimal("amount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                    }
                }
                totalBudgetCtrl.set("tpreoccupyamt", preOccupyAmt);
                totalBudgetCtrl.set("toccupyamt", occupyAmt);
                totalBudgetCtrl.set("tpreoccupyusageamt", preOccupyUsageAmt);
                totalBudgetCtrl.set("tusageamt", usageAmt);

                // 获取项目预算控制类型 项目预算预警比例 项目预算控制比例
                ProBudgetControlHelper.getProjectBudgetControlType(project);
                // Project-level rates; when the helper returns an empty map the header rates stay
                // unset.
                Map<String, BigDecimal> budgetParamMap = ProBudgetControlHelper.getProjectBudgetControlRate(null, null, true, project);
                if (!budgetParamMap.isEmpty()) {
                    BigDecimal totalRemindRate = budgetParamMap.get("remindrate");
                    BigDecimal totalControlRate = budgetParamMap.get("controlrate");
                    totalBudgetCtrl.set("tremindrate", totalRemindRate);
                    totalBudgetCtrl.set("tcontrolrate", totalControlRate);
                }

                BigDecimal sumOccupyAmt = BigDecimal.ZERO;
                BigDecimal sumUseAmt = BigDecimal.ZERO;
                DynamicObjectCollection treeEntryEntity = totalBudgetBill.getDynamicObjectCollection("treeentryentity");
                if (!treeEntryEntity.isEmpty()) {
                    Map<String, Map<String, DynamicObject>> controlRateMap = BudgetControlHelper.getControlRateMap(project.getLong("id"));
                    DynamicObjectCollection budgetCtrlDetails = totalBudgetCtrl.getDynamicObjectCollection("tbudgetctrldetail");
                    DynamicObjectType detailDt = budgetCtrlDetails.getDynamicObjectType();
                    for (DynamicObject budgetEntryObj : treeEntryEntity) {
                        DynamicObject projectBudgetItem = budgetEntryObj.getDynamicObject("projectbudgetitem");
                        // Same resolution as in the year step, but always against OUT budgets, and
                        // a failure here also drops the project's year rows that were already
                        // built.
                        if (projectBudgetItem == null) {
                            DynamicObject budgetItem = budgetEntryObj.getDynamicObject("budgetitem");
                            if (budgetItem == null) {
                                allowUpdate = false;
                                updateResultInfo(resultList, project);
                                rejectYearBudgetCtrl(project, yearBudgetCtrlList, resultList);
                                break;
                            }

                            String budgetItemId = budgetItem.getPkValue().toString();
                            QFilter qFilter = new QFilter("budgetitem", "=", Long.parseLong(budgetItemId));
                            qFilter.and("project", "=", Long.parseLong(project.getPkValue().toString()));
                            qFilter.and("sourcetype", "=", BudgetSourceTypeEnum.OUT.getValue());
                            DynamicObject[] proBudgets = BusinessDataServiceHelper.load("pmas_projectbudget", "id", new QFilter[]{qFilter});
                            if (proBudgets.length == 1) {
                                projectBudgetItem = proBudgets[0];
                            } else {
                                allowUpdate = false;
                                updateResultInfo(resultList, project);
                                rejectYearBudgetCtrl(project, yearBudgetCtrlList, resultList);
                                break;
                            }
                        }
                        if (projectBudgetItem != null) {
                            // Reloaded in full, since the lookup above loaded only the id.
                            projectBudgetItem = BusinessDataServiceHelper.loadSingle(projectBudgetItem.getPkValue(), "pmas_projectbudget");
                        }

                        DynamicObject budgetCtrlDetail = new DynamicObject(detailDt);
                        budgetCtrlDetail.set("budget", projectBudgetItem);
                        budgetCtrlDetail.set("budgettype", BudgetSourceTypeEnum.OUT.getValue());
                        budgetCtrlDetail.set("project", project);
                        budgetCtrlDetail.set("budgetitem", budgetEntryObj.getDynamicObject("budgetitem"));

                        // 金额字段赋值
                        budgetCtrlDetail.set("oricurrency", totalBudgetBill.getDynamicObject("currency"));
                        budgetCtrlDetail.set("budgetoriamt", budgetEntryObj.getBigDecimal("budgetamount"));
                        budgetCtrlDetail.set("currency", totalBudgetBill.getDynamicObject("currency"));
                        budgetCtrlDetail.set("budgetamt", budgetEntryObj.getBigDecimal("budgetamount"));

                        // 获取项目预算映射项汇总年度预算金额
                        BigDecimal detailPreOccupyAmt = BigDecimal.ZERO;
                        BigDecimal detailOccupyAmt = BigDecimal.ZERO;
                        BigDecimal detailPreUsageAmt = BigDecimal.ZERO;
                        BigDecimal detailUsageAmt = BigDecimal.ZERO;
                        if (projectBudgetItem != null) {
                            String projectBudgetItemId = projectBudgetItem.getPkValue().toString();

                            // Recomputed per detail row, overwriting the variable after the header
                            // value was already stored.
                            sumBudAmt = BigDecimal.ZERO;
                            if (!yearBudgetCtrlList.isEmpty()) {
                                // Scans every year row in the list, not only this project's, but
                                // matches on the project budget id, so only details of this budget
                                // are added. E.g. year details with budgetamt 150 and 250 on
                                // budget X give sumbudamt 400.
                                for (DynamicObject yearBudgetCtrl : yearBudgetCtrlList) {
                                    DynamicObjectCollection details = yearBudgetCtrl.getDynamicObjectCollection("ybudgetctrldetail");
                                    if (details.isEmpty()) {
                                        continue;
                                    }
                                    BigDecimal proBudgetAmt = details.stream().filter(o -> o.getDynamicObject("budget") != null)
                                            .filter(o -> o.getDynamicObject("budget").getPkValue() != null)
                                            .filter(o -> StringUtils.equals(projectBudgetItemId, o.getDynamicObject("budget").getPkValue().toString()))
                                            .map(o -> o.getBigDecimal("budgetamt")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                                    sumBudAmt = sumBudAmt.add(proBudgetAmt);
                                }
                            }
                            budgetCtrlDetail.set("sumbudamt", sumBudAmt);
                            budgetCtrlDetail.set("sumbudoriamt", sumBudAmt);

                            if (!budgetExcMap.isEmpty()) {
                                List<DynamicObject> budgetExcRecords = budgetExcMap.get(projectId);
                                if (budgetExcRecords != null && !budgetExcRecords.isEmpty()) {
                                    // Same four sums as the header, narrowed to records whose
                                    // probudget is this detail's project budget.
                                    detailPreOccupyAmt = budgetExcRecords.stream().filter(o -> StringUtils.equals(BudgetControlTypeEnum.TAKEOPERATION.getValue(), o.getString("controltype")))
                                            .filter(o -> StringUtils.equals(BillFieldTypeEnum.TAKE_OPERATION.getNumber(), o.getString("opaction")))
                                            .filter(o -> StringUtils.equals(BudgetSourceTypeEnum.OUT.getValue(), o.getString("budgettype")))
                                            .filter(o -> o.getDynamicObject("probudget") != null)
                                            .filter(o -> o.getDynamicObject("probudget").getPkValue() != null)
                                            .filter(o -> StringUtils.equals(projectBudgetItemId, o.getDynamicObject("probudget").getPkValue().toString()))
                                            .map(o -> o.getBigDecimal("amount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);

                                    detailOccupyAmt = budgetExcRecords.stream().filter(o -> StringUtils.equals(BudgetControlTypeEnum.TAKEOPERATION.getValue(), o.getString("controltype")))
                                            .filter(o -> StringUtils.equals(BillFieldTypeEnum.EXEC_OPERATION.getNumber(), o.getString("opaction")))
                                            .filter(o -> StringUtils.equals(BudgetSourceTypeEnum.OUT.getValue(), o.getString("budgettype")))
                                            .filter(o -> o.getDynamicObject("probudget") != null)
                                            .filter(o -> o.getDynamicObject("probudget").getPkValue() != null)
                                            .filter(o -> StringUtils.equals(projectBudgetItemId, o.getDynamicObject("probudget").getPkValue().toString()))
                                            .map(o -> o.getBigDecimal("amount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);

                                    detailPreUsageAmt = budgetExcRecords.stream().filter(o -> StringUtils.equals(BudgetControlTypeEnum.EXECOPERATION.getValue(), o.getString("controltype")))
                                            .filter(o -> StringUtils.equals(BillFieldTypeEnum.TAKE_OPERATION.getNumber(), o.getString("opaction")))
                                            .filter(o -> StringUtils.equals(BudgetSourceTypeEnum.OUT.getValue(), o.getString("budgettype")))
                                            .filter(o -> o.getDynamicObject("probudget") != null)
                                            .filter(o -> o.getDynamicObject("probudget").getPkValue() != null)
                                            .filter(o -> StringUtils.equals(projectBudgetItemId, o.getDynamicObject("probudget").getPkValue().toString()))
                                            .map(o -> o.getBigDecimal("amount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);

                                    detailUsageAmt = budgetExcRecords.stream().filter(o -> StringUtils.equals(BudgetControlTypeEnum.EXECOPERATION.getValue(), o.getString("controltype")))
                                            .filter(o -> StringUtils.equals(BillFieldTypeEnum.EXEC_OPERATION.getNumber(), o.getString("opaction")))
                                            .filter(o -> StringUtils.equals(BudgetSourceTypeEnum.OUT.getValue(), o.getString("budgettype")))
                                            .filter(o -> o.getDynamicObject("probudget") != null)
                                            .filter(o -> o.getDynamicObject("probudget").getPkValue() != null)
                                            .filter(o -> StringUtils.equals(projectBudgetItemId, o.getDynamicObject("probudget").getPkValue().toString()))
                                            .map(o -> o.getBigDecimal("amount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                                }
                            }
                        }
                        budgetCtrlDetail.set("preoccupyamt", detailPreOccupyAmt);
                        budgetCtrlDetail.set("occupyamt", detailOccupyAmt);
                        budgetCtrlDetail.set("preoccupyusageamt", detailPreUsageAmt);
                        budgetCtrlDetail.set("usageamt", detailUsageAmt);
                        // Only occupation and usage are accumulated, for the header checks below.
                        sumOccupyAmt = sumOccupyAmt.add(detailOccupyAmt);
                        sumUseAmt = sumUseAmt.add(detailUsageAmt);

                        // 获取项目预算控制比例
                        budgetParamMap = ProBudgetControlHelper.getProjectBudgetControlRate(controlRateMap, projectBudgetItem, false, project);
                        BigDecimal remindRate = budgetParamMap.get("remindrate");
                        budgetCtrlDetail.set("remindrate", remindRate);
                        BigDecimal controlRate = budgetParamMap.get("controlrate");
                        budgetCtrlDetail.set("controlrate", controlRate);

                        budgetCtrlDetails.add(budgetCtrlDetail);
                    }

                    // E.g. header occupation 800 from all OUT records and detail rows summing 500,
                    // because 300 sits on a budget absent from the tree: mismatch, so the row is
                    // dropped and the year rows rejected.
                    if (occupyAmt.compareTo(sumOccupyAmt) != 0) {
                        allowUpdate = false;
                        ExcelUtil.ExcelVo vo = new ExcelUtil.ExcelVo();
                        vo.setBillType(project.getDataEntityType().getDisplayName().getLocaleValue());
                        vo.setBillNo(project.getString("number"));
                        vo.setType(UpgradeTypeEnum.ERROR);
                        vo.setMessage(ResManager.loadKDString("检测到项目总体预算控制明细表占用数据与项目总体预算控制表占用数据不相符，数据可能存在偏差，请排查。", "DataUpgradeHelper_10", "pmgt-pmbs-business"));
                        resultList.add(vo);

                        // Reject runs once per failed check; when both checks fail, the second run
                        // finds no year rows left to remove.
                        rejectYearBudgetCtrl(project, yearBudgetCtrlList, resultList);
                    }
                    if (usageAmt.compareTo(sumUseAmt) != 0) {
                        allowUpdate = false;
                        ExcelUtil.ExcelVo vo = new ExcelUtil.ExcelVo();
                        vo.setBillType(project.getDataEntityType().getDisplayName().getLocaleValue());
                        vo.setBillNo(project.getString("number"));
                        vo.setType(UpgradeTypeEnum.ERROR);
                        vo.setMessage(ResManager.loadKDString("检测到项目总体预算控制明细表使用数据与项目总体预算控制表使用数据不相符，数据可能存在偏差，请排查。", "DataUpgradeHelper_11", "pmgt-pmbs-business"));
                        resultList.add(vo);

                        rejectYearBudgetCtrl(project, yearBudgetCtrlList, resultList);
                    }

                    if (allowUpdate) {
                        // The success row is added only when the project has none yet, e.g. when
                        // no year success was reported for it earlier.
                        Optional<ExcelUtil.ExcelVo> first = resultList.stream().filter(o -> StringUtils.equals(o.getType(), UpgradeTypeEnum.SUCCESS.getName()))
                                .filter(o -> StringUtils.equals(o.getBillNo(), project.getString("number"))).findFirst();
                        if (!first.isPresent()) {
                            ExcelUtil.ExcelVo vo = new ExcelUtil.ExcelVo();
                            vo.setBillType(project.getDataEntityType().getDisplayName().getLocaleValue());
                            vo.setBillNo(project.getString("number"));
                            vo.setType(UpgradeTypeEnum.SUCCESS);
                            vo.setMessage(ResManager.loadKDString("总体支出预算数据升级成功。", "DataUpgradeHelper_25", "pmgt-pmbs-business"));
                            resultList.add(vo);
                        }
                        totalBudgetCtrlList.add(totalBudgetCtrl);
                    }
                }
            }
        }

        return totalBudgetCtrlList;
    }

    /**
     * For projects with year-type bills but no total bill, builds outflow and then income total
     * rows from the year rows; returns an empty list when there are no year rows at all. The
     * outflow step may reject a project's year rows before the income step reads the list, so a
     * failed outflow total also prevents that project's income total.
     */
    public static List<DynamicObject> doUpdateTBudgetCtrlByYBudgetCtrl(DynamicObject[] proApprovals, Set<Long> yearBudgetProIds, Map<String, List<DynamicObject>> budgetExcMap,
                                                                       List<DynamicObject> yearBudgetCtrlList, List<ExcelUtil.ExcelVo> resultList) {
        List<DynamicObject> totalBudgetCtrlList = new ArrayList<>();
        if (yearBudgetCtrlList.isEmpty()) {
            return totalBudgetCtrlList;
        }
        // 更新支出类总体预算控制表
        List<DynamicObject> outTBudgetCtrlList = doUpdateOutTBudgetCtrlByYBudgetCtrl(proApprovals, yearBudgetProIds, budgetExcMap, yearBudgetCtrlList, resultList);
        if (!outTBudgetCtrlList.isEmpty()) {
            totalBudgetCtrlList.addAll(outTBudgetCtrlList);
        }
        // 更新收入类总体预算控制表
        List<DynamicObject> inTBudgetCtrlList = doUpdateInTBudgetCtrlByYBudgetCtrl(proApprovals, yearBudgetProIds, budgetExcMap, yearBudgetCtrlList, resultList);
        if(!inTBudgetCtrlList.isEmpty()){
            totalBudgetCtrlList.addAll(inTBudgetCtrlList);
        }
        return totalBudgetCtrlList;

    }

    /**
     * For each project id, merges its OUT year rows into one total row: the budget is the sum of
     * the years, occupation and usage come from all OUT execution records of the project, and
     * detail rows are built per project budget by merging year details. Kept only when header
     * occupation and usage equal their detail sums.
     */
    public static List<DynamicObject> doUpdateOutTBudgetCtrlByYBudgetCtrl(DynamicObject[] proApprovals, Set<Long> yearBudgetProIds, Map<String, List<DynamicObject>> budgetExcMap,
                                                                           List<DynamicObject> yearBudgetCtrlList, List<ExcelUtil.ExcelVo> resultList) {

        MainEntityType dt = EntityMetadataCache.getDataEntityType("pmas_totalbudgetctrl");
        List<DynamicObject> totalBudgetCtrlList = new ArrayList<>();
        for (Long yearBudgetProId : yearBudgetProIds) {
            List<DynamicObject> curProOutYBudgetCtrlList = yearBudgetCtrlList.stream()
                    .filter(o -> o.getDynamicObject("yproject").getPkValue() != null)
                    .filter(o -> StringUtils.equals(BudgetSourceTypeEnum.OUT.getValue(), o.getString("ybudgettype")))
                    .filter(o -> yearBudgetProId == Long.parseLong(o.getDynamicObject("yproject").getPkValue().toString()))
                    .collect(Collectors.toList());
            // Projects without OUT year rows, e.g. ones that only have income bills or whose rows
            // were rejected, get no outflow total.
            if(curProOutYBudgetCtrlList.isEmpty()){
                continue;
            }

            boolean allowUpdate = true;
            DynamicObject totalBudgetCtrl = new DynamicObject(dt);
            totalBudgetCtrl.set("tbudgettype", BudgetSourceTypeEnum.OUT.getValue());
            // Project and currency come from the first year row and are replaced below by the
            // approval's when one exists.
            totalBudgetCtrl.set("tproject", curProOutYBudgetCtrlList.get(0).getDynamicObject("yproject"));
            totalBudgetCtrl.set("tcurrency", curProOutYBudgetCtrlList.get(0).getDynamicObject("ycurrency"));

            if (proApprovals.length > 0) {
                Optional<DynamicObject> first = Arrays.stream(proApprovals).filter(o -> yearBudgetProId == Long.parseLong(o.getDynamicObject("pro").getPkValue().toString())).findFirst();
                if(first.isPresent()){
                    totalBudgetCtrl.set("proappamt", first.get().getBigDecimal("projcetbugamt")); // 立项单据总体累计预算金额
                    totalBudgetCtrl.set("tproject", first.get().getDynamicObject("pro"));
                    totalBudgetCtrl.set("tcurrency", first.get().getDynamicObject("currencyfield"));
                }
            }
            // Total budget equals summed budget because there is no total bill; e.g. year rows of
            // 400 and 600 give 1000 for both.
            BigDecimal sumBudgetAmt = curProOutYBudgetCtrlList.stream().map(o -> o.getBigDecimal("ybudgetamt")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
            totalBudgetCtrl.set("tsumbudamt", sumBudgetAmt);
            totalBudgetCtrl.set("tbudgetamt", sumBudgetAmt);

            totalBudgetCtrl.set("toricurrency", totalBudgetCtrl.getDynamicObject("tcurrency"));
            totalBudgetCtrl.set("proapporiamt", totalBudgetCtrl.getBigDecimal("proappamt"));
            totalBudgetCtrl.set("tbudgetoriamt", sumBudgetAmt);

            totalBudgetCtrl.set("tsumbudoriamt", sumBudgetAmt);

            BigDecimal preOccupyAmt = BigDecimal.ZERO;
            BigDecimal occupyAmt = BigDecimal.ZERO;
            BigDecimal preOccupyUsageAmt = BigDecimal.ZERO;
            BigDecimal usageAmt = BigDecimal.ZERO;
            if (!budgetExcMap.isEmpty()) {
                // The id is turned into its decimal string to match the map's keys.
                List<DynamicObject> budgetExcRecords = budgetExcMap.get(String.valueOf(yearBudgetProId));
                if (budgetExcRecords != null && !budgetExcRecords.isEmpty()) {
                    preOccupyAmt = budgetExcRecords.stream().filter(o -> StringUtils.equals(BudgetControlTypeEnum.TAKEOPERATION.getValue(), o.getString("controltype")))
                            .filter(o -> StringUtils.equals(BillFieldTypeEnum.TAKE_OPERATION.getNumber(), o.getString("opaction")))
                            .filter(o -> StringUtils.equals(BudgetSourceTypeEnum.OUT.getValue(), o.getString("budgettype")))
                            .map(o -> o.getBigDecimal("amount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);

                    occupyAmt = budgetExcRecords.stream().filter(o -> StringUtils.equals(BudgetControlTypeEnum.TAKEOPERATION.getValue(), o.getString("controltype")))
                            .filter(o -> StringUtils.equals(BillFieldTypeEnum.EXEC_OPERATION.getNumber(), o.getString("opaction")))
                            .filter(o -> StringUtils.equals(BudgetSourceTypeEnum.OUT.getValue(), o.getString("budgettype")))
                            .map(o -> o.getBigDecimal("amount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);

                    preOccupyUsageAmt = budgetExcRecords.stream().filter(o -> StringUtils.equals(BudgetControlTypeEnum.EXECOPERATION.getValue(), o.getString("controltype")))
                            .filter(o -> StringUtils.equals(BillFieldTypeEnum.TAKE_OPERATION.getNumber(), o.getString("opaction")))
                            .filter(o -> StringUtils.equals(BudgetSourceTypeEnum.OUT.getValue(), o.getString("budgettype")))
                            .map(o -> o.getBigDecimal("amount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);

                    usageAmt = budgetExcRecords.stream().filter(o -> StringUtils.equals(BudgetControlTypeEnum.EXECOPERATION.getValue(), o.getString("controltype")))
                            .filter(o -> StringUtils.equals(BillFieldTypeEnum.EXEC_OPERATION.getNumber(), o.getString("opaction")))
                            .filter(o -> StringUtils.equals(BudgetSourceTypeEnum.OUT.getValue(), o.getString("budgettype")))
                            .map(o -> o.getBigDecimal("amount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                }
            }
            totalBudgetCtrl.set("tpreoccupyamt", preOccupyAmt);
            totalBudgetCtrl.set("toccupyamt", occupyAmt);
            totalBudgetCtrl.set("tpreoccupyusageamt", preOccupyUsageAmt);
            totalBudgetCtrl.set("tusageamt", usageAmt);

            // 获取项目预算预警比例、项目预算控制比例
            // Rates use the project from tproject, which is the approval's pro when an approval
            // was found.
            Map<String, BigDecimal> budgetParamMap = ProBudgetControlHelper.getProjectBudgetControlRate(null, null, true, totalBudgetCtrl.getDynamicObject("tproject"));
            if (!budgetParamMap.isEmpty()) {
                BigDecimal totalRemindRate = budgetParamMap.get("remindrate");
                BigDecimal totalControlRate = budgetParamMap.get("controlrate");
                totalBudgetCtrl.set("tremindrate", totalRemindRate);
                totalBudgetCtrl.set("tcontrolrate", totalControlRate);
            }

            // 更新项目总体支出预算控制明细表
            Map<String, List<DynamicObject>> yBudgetDetailMap = new HashMap<>();
            // Groups year detail rows of all the project's years by project budget id; details
            // without a budget are dropped.
            for (DynamicObject curProOutYBudgetCtrl : curProOutYBudgetCtrlList) {
                DynamicObjectCollection details = curProOutYBudgetCtrl.getDynamicObjectCollection("ybudgetctrldetail");
                if(details.isEmpty()){
                    continue;
                }
                for (DynamicObject detail : details) {
                    DynamicObject budget = detail.getDynamicObject("budget");
                    if(budget == null) {
                        continue;
                    }
                    String budgetId = budget.getPkValue().toString();
                    List<DynamicObject> yBudgetDetailList = yBudgetDetailMap.get(budgetId);
                    if(yBudgetDetailList == null) {
                        yBudgetDetailList = new ArrayList<>();
                    }
                    yBudgetDetailList.add(detail);
                    yBudgetDetailMap.put(budgetId, yBudgetDetailList);
                }
            }

            BigDecimal sumOccupyAmt = BigDecimal.ZERO;
            BigDecimal sumUseAmt = BigDecimal.ZERO;

            DynamicObject project = totalBudgetCtrl.getDynamicObject("tproject");
            // project is tproject, so it is the approval's project when an approval matched; it is
            // also used for the result rows below.
            Map<String, Map<String, DynamicObject>> controlRateMap = BudgetControlHelper.getControlRateMap(project.getLong("id"));
            if (!yBudgetDetailMap.isEmpty()) {

                DynamicObjectCollection budgetCtrlDetails = totalBudgetCtrl.getDynamicObjectCollection("tbudgetctrldetail");
                DynamicObjectType entryDt = budgetCtrlDetails.getDynamicObjectType();
                Set<Map.Entry<String, List<DynamicObject>>> entries = yBudgetDetailMap.entrySet();
                for (Map.Entry<String, List<DynamicObject>> yBudgetDetail : entries) {
                    List<DynamicObject> yBudgetDetailList = yBudgetDetail.getValue();
                    if(yBudgetDetailList.isEmpty()){
                        continue;
                    }
                    DynamicObject budgetCtrlDetail = new DynamicObject(entryDt);
                    // Budget and budget item are taken from the first year detail of the group.
                    budgetCtrlDetail.set("budget", yBudgetDetailList.get(0).getDynamicObject("budget"));
                    budgetCtrlDetail.set("budgetitem", yBudgetDetailList.get(0).getDynamicObject("budgetitem"));
                    budgetCtrlDetail.set("budgettype", BudgetSourceTypeEnum.OUT.getValue());
                    budgetCtrlDetail.set("project", totalBudgetCtrl.getDynamicObject("tproject"));
                    budgetCtrlDetail.set("currency", totalBudgetCtrl.getDynamicObject("tcurrency"));
                    budgetCtrlDetail.set("oricurrency", totalBudgetCtrl.getDynamicObject("toricurrency"));
                    // E.g. a budget with year details of 150 and 250 gets budget and summed budget
                    // 400; the variable's header value was already stored above.
                    sumBudgetAmt = yBudgetDetailList.stream().map(o -> o.getBigDecimal("budgetamt")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                    budgetCtrlDetail.set("sumbudamt", sumBudgetAmt);
                    budgetCtrlDetail.set("sumbudoriamt", sumBudgetAmt);
                    budgetCtrlDetail.set("budgetamt", sumBudgetAmt);
                    budgetCtrlDetail.set("budgetoriamt", sumBudgetAmt);

                    // 获取项目预算映射项汇总年度预算金额
                    BigDecimal detailPreOccupyAmt = BigDecimal.ZERO;
                    BigDecimal detailOccupyAmt = BigDecimal.ZERO;
                    BigDecimal detailPreUsageAmt = BigDecimal.ZERO;
                    BigDecimal detailUsageAmt = BigDecimal.ZERO;
                    String projectBudgetItemId = budgetCtrlDetail.getDynamicObject("budget").getPkValue().toString();
                    if (!budgetExcMap.isEmpty()) {
                        // Same per-budget sums as in the bill-based version, read from the
                        // project's execution records.
                        List<DynamicObject> budgetExcRecords = budgetExcMap.get(String.valueOf(yearBudgetProId));
                        if (budgetExcRecords != null && !budgetExcRecords.isEmpty()) {
                            detailPreOccupyAmt = budgetExcRecords.stream().filter(o -> StringUtils.equals(BudgetControlTypeEnum.TAKEOPERATION.getValue(), o.getString("controltype")))
                                    .filter(o -> StringUtils.equals(BillFieldTypeEnum.TAKE_OPERATION.getNumber(), o.getString("opaction")))
                                    .filter(o -> StringUtils.equals(BudgetSourceTypeEnum.OUT.getValue(), o.getString("budgettype")))
                                    .filter(o -> o.getDynamicObject("probudget") != null)
                                    .filter(o -> o.getDynamicObject("probudget").getPkValue() != null)
                                    .filter(o -> StringUtils.equals(projectBudgetItemId, o.getDynamicObject("probudget").getPkValue().toString()))
                                    .map(o -> o.getBigDecimal("amount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);

                            detailOccupyAmt = budgetExcRecords.stream().filter(o -> StringUtils.equals(BudgetControlTypeEnum.TAKEOPERATION.getValue(), o.getString("controltype")))
                                    .filter(o -> StringUtils.equals(BillFieldTypeEnum.EXEC_OPERATION.getNumber(), o.getString("opaction")))
                                    .filter(o -> StringUtils.equals(BudgetSourceTypeEnum.OUT.getValue(), o.getString("budgettype")))
                                    .filter(o -> o.getDynamicObject("probudget") != null)
                                    .filter(o -> o.getDynamicObject("probudget").getPkValue() != null)
                                    .filter(o -> StringUtils.equals(projectBudgetItemId, o.getDynamicObject("probudget").getPkValue().toString()))
                                    .map(o -> o.getBigDecimal("amount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);

                            detailPreUsageAmt = budgetExcRecords.stream().filter(o -> StringUtils.equals(BudgetControlTypeEnum.EXECOPERATION.getValue(), o.getString("controltype")))
                                    .filter(o -> StringUtils.equals(BillFieldTypeEnum.TAKE_OPERATION.getNumber(), o.getString("opaction")))
                                    .filter(o -> StringUtils.equals(BudgetSourceTypeEnum.OUT.getValue(), o.getString("budgettype")))
                                    .filter(o -> o.getDynamicObject("probudget") != null)
                                    .filter(o -> o.getDynamicObject("probudget").getPkValue() != null)
                                    .filter(o -> StringUtils.equals(projectBudgetItemId, o.getDynamicObject("probudget").getPkValue().toString()))
                                    .map(o -> o.getBigDecimal("amount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);

                            detailUsageAmt = budgetExcRecords.stream().filter(o -> StringUtils.equals(BudgetControlTypeEnum.EXECOPERATION.getValue(), o.getString("controltype")))
                                    .filter(o -> StringUtils.equals(BillFieldTypeEnum.EXEC_OPERATION.getNumber(), o.getString("opaction")))
                                    .filter(o -> StringUtils.equals(BudgetSourceTypeEnum.OUT.getValue(), o.getString("budgettype")))
                                    .filter(o -> o.getDynamicObject("probudget") != null)
                                    .filter(o -> o.getDynamicObject("probudget").getPkValue() != null)
                                    .filter(o -> StringUtils.equals(projectBudgetItemId, o.getDynamicObject("probudget").getPkValue().toString()))
                                    .map(o -> o.getBigDecimal("amount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                        }
                    }
                    budgetCtrlDetail.set("preoccupyamt", detailPreOccupyAmt);
                    budgetCtrlDetail.set("occupyamt", detailOccupyAmt);
                    budgetCtrlDetail.set("preoccupyusageamt", detailPreUsageAmt);
                    budgetCtrlDetail.set("usageamt", detailUsageAmt);
                    // Only occupation and usage feed the header checks below.
                    sumOccupyAmt = sumOccupyAmt.add(detailOccupyAmt);
                    sumUseAmt = sumUseAmt.add(detailUsageAmt);

                    // 获取项目预算控制比例
                    DynamicObject projectBudgetItem = budgetCtrlDetail.getDynamicObject("budget");
                    // Detail rates come from controlRateMap and the project budget with the flag
                    // false.
                    budgetParamMap = ProBudgetControlHelper.getProjectBudgetControlRate(controlRateMap, projectBudgetItem, false, project);
                    BigDecimal remindRate = budgetParamMap.get("remindrate");
                    budgetCtrlDetail.set("remindrate", remindRate);
                    BigDecimal controlRate = budgetParamMap.get("controlrate");
                    budgetCtrlDetail.set("controlrate", controlRate);

                    budgetCtrlDetails.add(budgetCtrlDetail);
                }
            }

            // A mismatch, e.g. records on a budget that no year detail carries, drops this row and
            // rejects all the project's year rows.
            if (occupyAmt.compareTo(sumOccupyAmt) != 0) {
                allowUpdate = false;
                ExcelUtil.ExcelVo vo = new ExcelUtil.ExcelVo();
                vo.setBillType(project.getDataEntityType().getDisplayName().getLocaleValue());
                vo.setBillNo(project.getString("number"));
                vo.setType(UpgradeTypeEnum.ERROR);
                vo.setMessage(ResManager.loadKDString("检测到项目总体预算控制明细表占用数据与项目总体预算控制表占用数据不相符，数据可能存在偏差，请排查。", "DataUpgradeHelper_10", "pmgt-pmbs-business"));
                resultList.add(vo);

                rejectYearBudgetCtrl(project, yearBudgetCtrlList, resultList);
            }
            if (usageAmt.compareTo(sumUseAmt) != 0) {
                allowUpdate = false;
                ExcelUtil.ExcelVo vo = new ExcelUtil.ExcelVo();
                vo.setBillType(project.getDataEntityType().getDisplayName().getLocaleValue());
                vo.setBillNo(project.getString("number"));
                vo.setType(UpgradeTypeEnum.ERROR);
                vo.setMessage(ResManager.loadKDString("检测到项目总体预算控制明细表使用数据与项目总体预算控制表使用数据不相符，数据可能存在偏差，请排查。", "DataUpgradeHelper_11", "pmgt-pmbs-business"));
                resultList.add(vo);

                rejectYearBudgetCtrl(project, yearBudgetCtrlList, resultList);
            }

            // The success row is added only when no success row with this project number exists
            // yet.
            if (allowUpdate) {
                Optional<ExcelUtil.ExcelVo> first = resultList.stream().filter(o -> StringUtils.equals(o.getType(), UpgradeTypeEnum.SUCCESS.getName()))
                        .filter(o -> StringUtils.equals(o.getBillNo(), project.getString("number"))).findFirst();
                if(!first.isPresent()){
                    ExcelUtil.ExcelVo vo = new ExcelUtil.ExcelVo();
                    vo.setBillType(project.getDataEntityType().getDisplayName().getLocaleValue());
                    vo.setBillNo(project.getString("number"));
                    vo.setType(UpgradeTypeEnum.SUCCESS);
                    vo.setMessage(ResManager.loadKDString("总体支出预算数据升级成功。", "DataUpgradeHelper_25", "pmgt-pmbs-business"));
                    resultList.add(vo);
                }
                totalBudgetCtrlList.add(totalBudgetCtrl);
            }
        }
        return totalBudgetCtrlList;
    }

    /**
     * 更新总体收入预算控制表 根据年度收入预算
     */
    public static List<DynamicObject> doUpdateInTBudgetCtrlByYBudgetCtrl(DynamicObject[] proApprovals, Set<Long> yearBudgetProIds, Map<String, List<DynamicObject>> budgetExcMap, List<DynamicObject> yearBudgetCtrlList, List<ExcelUtil.ExcelVo> resultList) {

        // Income counterpart of the outflow version: merges each project's IN year rows into one
        // income total row. It differs in that header and detail rates are fixed at 100, and the
        // approval replaces project and currency only after the sums are set.
        MainEntityType dt = EntityMetadataCache.getDataEntityType("pmas_totalbudgetctrl");
        List<DynamicObject> totalBudgetCtrlList = new ArrayList<>();
        for (Long yearBudgetProId : yearBudgetProIds) {
            List<DynamicObject> curProInYBudgetCtrlList = yearBudgetCtrlList.stream()
                    .filter(o -> StringUtils.equals(BudgetSourceTypeEnum.IN.getValue(), o.getString("ybudgettype")))
                    .filter(o -> o.getDynamicObject("yproject").getPkValue() != null)
                    .filter(o -> yearBudgetProId == Long.parseLong(o.getDynamicObject("yproject").getPkValue().toString()))
                    .collect(Collectors.toList());
            // Projects without IN year rows, including those whose year rows were already
            // rejected, get no income total.
            if(curProInYBudgetCtrlList.isEmpty()){
                continue;
            }

            boolean allowUpdate = true;
            DynamicObject totalBudgetCtrl = new DynamicObject(dt);
            totalBudgetCtrl.set("tbudgettype", BudgetSourceTypeEnum.IN.getValue());
            // Project and currency come from the first IN year row until an approval replaces them
            // further down.
            totalBudgetCtrl.set("tproject", curProInYBudgetCtrlList.get(0).getDynamicObject("yproject"));
            totalBudgetCtrl.set("tcurrency", curProInYBudgetCtrlList.get(0).getDynamicObject("ycurrency"));

            // 获取立项单据
            DynamicObject proApproval = null;
            if (proApprovals.length > 0) {
                Optional<DynamicObject> first = Arrays.stream(proApprovals).filter(o -> yearBudgetProId == Long.parseLong(o.getDynamicObject("pro").getPkValue().toString())).findFirst();
                if(first.isPresent()){
                    proApproval = first.get();
                    totalBudgetCtrl.set("proappamt", proApproval.getBigDecimal("projcetbugamt")); // 立项单据总体累计预算金额
                }
            }

            // E.g. income year rows of 200 and 300 give 500 for both summed and total budget.
            BigDecimal sumBudgetAmt = curProInYBudgetCtrlList.stream().map(o -> o.getBigDecimal("ybudgetamt")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
            totalBudgetCtrl.set("tsumbudamt", sumBudgetAmt);
            totalBudgetCtrl.set("tbudgetamt", sumBudgetAmt);
            if(proApproval != null){
                totalBudgetCtrl.set("tproject", proApproval.getDynamicObject("pro"));
                totalBudgetCtrl.set("tcurrency", proApproval.getDynamicObject("currencyfield"));
            }
            totalBudgetCtrl.set("toricurrency", totalBudgetCtrl.getDynamicObject("tcurrency"));
            totalBudgetCtrl.set("proapporiamt", totalBudgetCtrl.getBigDecimal("proappamt"));
            totalBudgetCtrl.set("tbudgetoriamt", sumBudgetAmt);
            totalBudgetCtrl.set("tsumbudoriamt", sumBudgetAmt);

            BigDecimal preOccupyAmt = BigDecimal.ZERO;
            BigDecimal occupyAmt = BigDecimal.ZERO;
            BigDecimal preOccupyUsageAmt = BigDecimal.ZERO;
            BigDecimal usageAmt = BigDecimal.ZERO;
            if (!budgetExcMap.isEmpty()) {
                // The four sums use IN as budget type and, as for outflow, cover all years.
                List<DynamicObject> budgetExcRecords = budgetExcMap.get(String.valueOf(yearBudgetProId));
                if (budgetExcRecords != null && !budgetExcRecords.isEmpty()) {
                    preOccupyAmt = budgetExcRecords.stream().filter(o -> StringUtils.equals(BudgetControlTypeEnum.TAKEOPERATION.getValue(), o.getString("controltype")))
                            .filter(o -> StringUtils.equals(BillFieldTypeEnum.TAKE_OPERATION.getNumber(), o.getString("opaction")))
                            .filter(o -> StringUtils.equals(BudgetSourceTypeEnum.IN.getValue(), o.getString("budgettype")))
                            .map(o -> o.getBigDecimal("amount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);

                    occupyAmt = budgetExcRecords.stream().filter(o -> StringUtils.equals(BudgetControlTypeEnum.TAKEOPERATION.getValue(), o.getString("controltype")))
                            .filter(o -> StringUtils.equals(BillFieldTypeEnum.EXEC_OPERATION.getNumber(), o.getString("opaction")))
                            .filter(o -> StringUtils.equals(BudgetSourceTypeEnum.IN.getValue(), o.getString("budgettype")))
                            .map(o -> o.getBigDecimal("amount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);

                    preOccupyUsageAmt = budgetExcRecords.stream().filter(o -> StringUtils.equals(BudgetControlTypeEnum.EXECOPERATION.getValue(), o.getString("controltype")))
                            .filter(o -> StringUtils.equals(BillFieldTypeEnum.TAKE_OPERATION.getNumber(), o.getString("opaction")))
                            .filter(o -> StringUtils.equals(BudgetSourceTypeEnum.IN.getValue(), o.getString("budgettype")))
                            .map(o -> o.getBigDecimal("amount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);

                    usageAmt = budgetExcRecords.stream().filter(o -> StringUtils.equals(BudgetControlTypeEnum.EXECOPERATION.getValue(), o.getString("controltype")))
                            .filter(o -> StringUtils.equals(BillFieldTypeEnum.EXEC_OPERATION.getNumber(), o.getString("opaction")))
                            .filter(o -> StringUtils.equals(BudgetSourceTypeEnum.IN.getValue(), o.getString("budgettype")))
                            .map(o -> o.getBigDecimal("amount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                }
            }
            totalBudgetCtrl.set("tpreoccupyamt", preOccupyAmt);
            totalBudgetCtrl.set("toccupyamt", occupyAmt);
            totalBudgetCtrl.set("tpreoccupyusageamt", preOccupyUsageAmt);
            totalBudgetCtrl.set("tusageamt", usageAmt);

            // Income totals do not call the rate helper; both rates are fixed at 100.
            totalBudgetCtrl.set("tremindrate", BigDecimal.valueOf(100));
            totalBudgetCtrl.set("tcontrolrate", BigDecimal.valueOf(100));

            // 更新项目总体收入预算控制明细表
            Map<String, List<DynamicObject>> yBudgetDetailMap = new HashMap<>();
            for (DynamicObject curProInYBudgetCtrl : curProInYBudgetCtrlList) {
                DynamicObjectCollection details = curProInYBudgetCtrl.getDynamicObjectCollection("ybudgetctrldetail");
                if(details.isEmpty()){
                    continue;
                }
                for (DynamicObject detail : details) {
                    DynamicObject budget = detail.getDynamicObject("budget");
                    if(budget == null) {
                        continue;
                    }
                    String budgetId = budget.getPkValue().toString();
                    List<DynamicObject> yBudgetDetailList = yBudgetDetailMap.get(budgetId);
                    if(yBudgetDetailList == null) {
                        yBudgetDetailList = new ArrayList<>();
                    }
                    yBudgetDetailList.add(detail);
                    yBudgetDetailMap.put(budgetId, yBudgetDetailList);
                }
            }

            BigDecimal sumOccupyAmt = BigDecimal.ZERO;
            BigDecimal sumUseAmt = BigDecimal.ZERO;

            if (!yBudgetDetailMap.isEmpty()) {
                DynamicObjectCollection budgetCtrlDetails = totalBudgetCtrl.getDynamicObjectCollection("tbudgetctrldetail");
                DynamicObjectType entryDt = budgetCtrlDetails.getDynamicObjectType();
                Set<Map.Entry<String, List<DynamicObject>>> entries = yBudgetDetailMap.entrySet();
                for (Map.Entry<String, List<DynamicObject>> yBudgetDetail : entries) {
                    List<DynamicObject> yBudgetDetailList = yBudgetDetail.getValue();
                    if(yBudgetDetailList.isEmpty()){
                        continue;
                    }
                    DynamicObject budgetCtrlDetail = new DynamicObject(entryDt);
                    budgetCtrlDetail.set("budget", yBudgetDetailList.get(0).getDynamicObject("budget"));
                    budgetCtrlDetail.set("budgetitem", yBudgetDetailList.get(0).getDynamicObject("budgetitem"));
                    budgetCtrlDetail.set("budgettype", BudgetSourceTypeEnum.IN.getValue());
                    budgetCtrlDetail.set("project", totalBudgetCtrl.getDynamicObject("tproject"));
                    budgetCtrlDetail.set("currency", totalBudgetCtrl.getDynamicObject("tcurrency"));
                    budgetCtrlDetail.set("oricurrency", totalBudgetCtrl.getDynamicObject("toricurrency"));
                    // Summed over the group's year details, as in the outflow version.
                    sumBudgetAmt = yBudgetDetailList.stream().map(o -> o.getBigDecimal("budgetamt")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                    budgetCtrlDetail.set("sumbudamt", sumBudgetAmt);
                    budgetCtrlDetail.set("sumbudoriamt", sumBudgetAmt);
                    budgetCtrlDetail.set("budgetamt", sumBudgetAmt);
                    budgetCtrlDetail.set("budgetoriamt", sumBudgetAmt);

                    // 获取项目预算映射项汇总年度预算金额
                    BigDecimal detailPreOccupyAmt = BigDecimal.ZERO;
                    BigDecimal detailOccupyAmt = BigDecimal.ZERO;
                    BigDecimal detailPreUsageAmt = BigDecimal.ZERO;
                    BigDecimal detailUsageAmt = BigDecimal.ZERO;
                    String projectBudgetItemId = budgetCtrlDetail.getDynamicObject("budget").getPkValue().toString();
                    if (!budgetExcMap.isEmpty()) {
                        // Per-budget sums over the project's IN records, narrowed by probudget to
                        // this detail's budget.
                        List<DynamicObject> budgetExcRecords = budgetExcMap.get(String.valueOf(yearBudgetProId));
                        if (budgetExcRecords != null && !budgetExcRecords.isEmpty()) {
                            detailPreOccupyAmt = budgetExcRecords.stream().filter(o -> StringUtils.equals(BudgetControlTypeEnum.TAKEOPERATION.getValue(), o.getString("controltype")))
                                    .filter(o -> StringUtils.equals(BillFieldTypeEnum.TAKE_OPERATION.getNumber(), o.getString("opaction")))
                                    .filter(o -> StringUtils.equals(BudgetSourceTypeEnum.IN.getValue(), o.getString("budgettype")))
                                    .filter(o -> o.getDynamicObject("probudget") != null)
                                    .filter(o -> o.getDynamicObject("probudget").getPkValue() != null)
                                    .filter(o -> StringUtils.equals(projectBudgetItemId, o.getDynamicObject("probudget").getPkValue().toString()))
                                    .map(o -> o.getBigDecimal("amount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);

                            detailOccupyAmt = budgetExcRecords.stream().filter(o -> StringUtils.equals(BudgetControlTypeEnum.TAKEOPERATION.getValue(), o.getString("controltype")))
                                    .filter(o -> StringUtils.equals(BillFieldTypeEnum.EXEC_OPERATION.getNumber(), o.getString("opaction")))
                                    .filter(o -> StringUtils.equals(BudgetSourceTypeEnum.IN.getValue(), o.getString("budgettype")))
                                    .filter(o -> o.getDynamicObject("probudget") != null)
                                    .filter(o -> o.getDynamicObject("probudget").getPkValue() != null)
                                    .filter(o -> StringUtils.equals(projectBudgetItemId, o.getDynamicObject("probudget").getPkValue().toString()))
                                    .map(o -> o.getBigDecimal("amount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);

                            detailPreUsageAmt = budgetExcRecords.stream().filter(o -> StringUtils.equals(BudgetControlTypeEnum.EXECOPERATION.getValue(), o.getString("controltype")))
                                    .filter(o -> StringUtils.equals(BillFieldTypeEnum.TAKE_OPERATION.getNumber(), o.getString("opaction")))
                                    .filter(o -> StringUtils.equals(BudgetSourceTypeEnum.IN.getValue(), o.getString("budgettype")))
                                    .filter(o -> o.getDynamicObject("probudget") != null)
                                    .filter(o -> o.getDynamicObject("probudget").getPkValue() != null)
                                    .filter(o -> StringUtils.equals(projectBudgetItemId, o.getDynamicObject("probudget").getPkValue().toString()))
                                    .map(o -> o.getBigDecimal("amount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);

                            detailUsageAmt = budgetExcRecords.stream().filter(o -> StringUtils.equals(BudgetControlTypeEnum.EXECOPERATION.getValue(), o.getString("controltype")))
                                    .filter(o -> StringUtils.equals(BillFieldTypeEnum.EXEC_OPERATION.getNumber(), o.getString("opaction")))
                                    .filter(o -> StringUtils.equals(BudgetSourceTypeEnum.IN.getValue(), o.getString("budgettype")))
                                    .filter(o -> o.getDynamicObject("probudget") != null)
                                    .filter(o -> o.getDynamicObject("probudget").getPkValue() != null)
                                    .filter(o -> StringUtils.equals(projectBudgetItemId, o.getDynamicObject("probudget").getPkValue().toString()))
                                    .map(o -> o.getBigDecimal("amount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                        }
                    }
                    budgetCtrlDetail.set("preoccupyamt", detailPreOccupyAmt);
                    budgetCtrlDetail.set("occupyamt", detailOccupyAmt);
                    budgetCtrlDetail.set("preoccupyusageamt", detailPreUsageAmt);
                    budgetCtrlDetail.set("usageamt", detailUsageAmt);
                    sumOccupyAmt = sumOccupyAmt.add(detailOccupyAmt);
                    sumUseAmt = sumUseAmt.add(detailUsageAmt);

                    // Detail rates are likewise set to 100, here passed as text.
                    budgetCtrlDetail.set("remindrate", String.valueOf(100));
                    budgetCtrlDetail.set("controlrate", String.valueOf(100));

                    budgetCtrlDetails.add(budgetCtrlDetail);
                }
            }

            // Messages and rejection use tproject, which is the approval's project when one
            // matched.
            DynamicObject project = totalBudgetCtrl.getDynamicObject("tproject");
            if (occupyAmt.compareTo(sumOccupyAmt) != 0) {
                allowUpdate = false;
                ExcelUtil.ExcelVo vo = new ExcelUtil.ExcelVo();
                vo.setBillType(project.getDataEntityType().getDisplayName().getLocaleValue());
                vo.setBillNo(project.getString("number"));
                vo.setType(UpgradeTypeEnum.ERROR);
                vo.setMessage(ResManager.loadKDString("检测到项目总体预算控制明细表占用数据与项目总体预算控制表占用数据不相符，数据可能存在偏差，请排查。", "DataUpgradeHelper_10", "pmgt-pmbs-business"));
                resultList.add(vo);

                rejectYearBudgetCtrl(project, yearBudgetCtrlList, resultList);
            }
            if (usageAmt.compareTo(sumUseAmt) != 0) {
                allowUpdate = false;
                ExcelUtil.ExcelVo vo = new ExcelUtil.ExcelVo();
                vo.setBillType(project.getDataEntityType().getDisplayName().getLocaleValue());
                vo.setBillNo(project.getString("number"));
                vo.setType(UpgradeTypeEnum.ERROR);
                vo.setMessage(ResManager.loadKDString("检测到项目总体预算控制明细表使用数据与项目总体预算控制表使用数据不相符，数据可能存在偏差，请排查。", "DataUpgradeHelper_11", "pmgt-pmbs-business"));
                resultList.add(vo);

                rejectYearBudgetCtrl(project, yearBudgetCtrlList, resultList);
            }

            // Only the first success row per project number is reported; the row is kept either
            // way.
            if (allowUpdate) {
                Optional<ExcelUtil.ExcelVo> first = resultList.stream().filter(o -> StringUtils.equals(o.getType(), UpgradeTypeEnum.SUCCESS.getName()))
                        .filter(o -> StringUtils.equals(o.getBillNo(), project.getString("number"))).findFirst();
                if(!first.isPresent()){
                    ExcelUtil.ExcelVo vo = new ExcelUtil.ExcelVo();
                    vo.setBillType(project.getDataEntityType().getDisplayName().getLocaleValue());
                    vo.setBillNo(project.getString("number"));
                    vo.setType(UpgradeTypeEnum.SUCCESS);
                    vo.setMessage(ResManager.loadKDString("总体收入预算数据升级成功。", "DataUpgradeHelper_26", "pmgt-pmbs-business"));
                    resultList.add(vo);
                }
                totalBudgetCtrlList.add(totalBudgetCtrl);
            }
        }
        return totalBudgetCtrlList;
    }

    /**
     * 获取弹性架构预算表中新结构的项目ID
     *
     * @return Set<Long> projectIds
     */
    private static Set<Long> getAllNewProjectIds() {
        // Union of projects referenced by any total or year control row; rows with project 0 are
        // excluded by the filter and rows whose project object is null are skipped. Any project
        // found here takes the new-structure path.
        Set<Long> projectIds = new HashSet<>();

        QFilter qFilter = new QFilter("tproject", "!=", 0L);
        DynamicObject[] totalBudgetCtrl = BusinessDataServiceHelper.load("pmas_totalbudgetctrl", "tproject", new QFilter[]{qFilter});
        if (totalBudgetCtrl.length > 0) {
            Set<Long> proIds = Arrays.stream(totalBudgetCtrl).filter(o -> o.getDynamicObject("tproject") != null)
                    .map(o -> Long.parseLong(o.getDynamicObject("tproject").getPkValue().toString())).collect(Collectors.toSet());
            if (!proIds.isEmpty()) {
                projectIds.addAll(proIds);
            }
        }

        qFilter = new QFilter("yproject", "!=", 0L);
        DynamicObject[] yearBudgetCtrl = BusinessDataServiceHelper.load("pmas_ybudgetctrl", "yproject", new QFilter[]{qFilter});
        if (yearBudgetCtrl.length > 0) {
            Set<Long> proIds = Arrays.stream(yearBudgetCtrl).filter(o -> o.getDynamicObject("yproject") != null)
                    .map(o -> Long.parseLong(o.getDynamicObject("yproject").getPkValue().toString())).collect(Collectors.toSet());
            if (!proIds.isEmpty()) {
                projectIds.addAll(proIds);
            }
        }
        return projectIds;
    }

    /**
     * 更新项目成本科目数据（合同成本、付款申请单成本拆分单）
     *
     * @param projectIds 项目Id
     * @return 处理结果
     */
    public static List<ExcelUtil.ExcelVo> updateCostItemData(List<Long> projectIds) {
        // Runs both cost upgrades in one new transaction; an exception in either rolls back both,
        // including the contract bills already saved by the first.
        List<ExcelUtil.ExcelVo> resultList = new ArrayList<>();
        try (TXHandle h = TX.requiresNew()) {
            try {
                // 合同成本升级
                List<ExcelUtil.ExcelVo> updateContractCost = updateContractCost(projectIds);

                // 付款申请单成本拆分升级
                List<ExcelUtil.ExcelVo> updatePayApplyCostSplit = updatePayApplyCostSplit(projectIds);

                // Contract rows come first in the result, then pay-apply rows.
                resultList.addAll(updateContractCost);
                resultList.addAll(updatePayApplyCostSplit);
            } catch (Exception e) {
                // Rollback is marked before the handle closes, so neither bill type is committed
                // when one step fails.
                h.markRollback();
                throw e;
            }
        }
        return resultList;
    }

    /**
     * 更新付款申请单成本科目数据
     *
     * @param projectIds 项目ID
     * @return 处理结果
     */
    public static List<ExcelUtil.ExcelVo> updatePayApplyCostSplit(List<Long> projectIds) {
        // 查询所有单据
        QFilter statusFilter = new QFilter("billstatus", "!=", StatusEnum.TEMPSAVE.getValue());
        // First query loads only the ids of all bills that are not temp-saved, for every project;
        // the second loads them in full by id. Filtering by project happens in memory afterwards.
        DynamicObject[] pkList = BusinessDataServiceHelper.load("pmco_payapplycostsplit", "id", new QFilter[]{statusFilter});
        Object[] pkArray = Arrays.stream(pkList).map(dyn -> dyn.getLong("id")).toArray();
        DynamicObject[] payApplyCostSplitList = BusinessDataServiceHelper.load(pkArray, EntityMetadataCache.getDataEntityType("pmco_payapplycostsplit"));

        // 过滤不需要处理的数据
        List<DynamicObject> selectedData = Arrays.stream(payApplyCostSplitList).filter(dyn -> dyn.getDynamicObject("project") != null)
                .filter(dyn -> projectIds.contains(dyn.getDynamicObject("project").getLong("id"))).collect(Collectors.toList());

        // Every selected bill is saved at the end, including bills that hit an error or needed no
        // change.
        List<ExcelUtil.ExcelVo> resultList = new ArrayList<>();
        for (DynamicObject data : selectedData) {
            DynamicObject costDimension = data.getDynamicObject("costdimension");
            DynamicObject project = data.getDynamicObject("project");
            // Without a cost dimension no mapping can be filtered, so the whole bill is skipped
            // with one error row.
            if (costDimension == null) {
                ExcelUtil.ExcelVo vo = new ExcelUtil.ExcelVo();
                vo.setBillType(data.getDataEntityType().getDisplayName().getLocaleValue());
                vo.setBillNo(data.getString("billno"));
                vo.setType(UpgradeTypeEnum.ERROR);
                vo.setMessage(ResManager.loadKDString("未设置成本维度，无法计算成本项。", "DataUpgradeHelper_0", "pmgt-pmbs-business"));
                resultList.add(vo);
                continue;
            }
            DynamicObjectCollection costDetails = data.getDynamicObjectCollection("costdetails");
            for (DynamicObject costDetail : costDetails) {
                DynamicObjectCollection details = costDetail.getDynamicObjectCollection("costsplitdetails");
                for (DynamicObject detail : details) {
                    DynamicObject proBudget = detail.getDynamicObject("probudget");
                    // A split row without a project budget is reported and skipped; the bill's
                    // other rows still proceed.
                    if (proBudget == null) {
                        ExcelUtil.ExcelVo vo = new ExcelUtil.ExcelVo();
                        vo.setBillType(data.getDataEntityType().getDisplayName().getLocaleValue());
                        vo.setBillNo(data.getString("billno"));
                        vo.setType(UpgradeTypeEnum.ERROR);
                        vo.setMessage(ResManager.loadKDString("成本分摊明细预算项存在空值，无法计算成本项。", "DataUpgradeHelper_1", "pmgt-pmbs-business"));
                        resultList.add(vo);
                        continue;
                    }

                    DynamicObject costItem = detail.getDynamicObject("costitem");
                    // Rows that already have a cost item are left unchanged and produce no result
                    // row.
                    if (costItem == null) {
                        Map<String, Object> costItemByProbudget = getCostItemByProbudget(proBudget, project.getLong("id"), costDimension);
                        // No mapping row and no matching cost item on the budget item: the row
                        // keeps its empty cost item and an error is reported.
                        if (costItemByProbudget == null) {
                            ExcelUtil.ExcelVo vo = new ExcelUtil.ExcelVo();
                            vo.setBillType(data.getDataEntityType().getDisplayName().getLocaleValue());
                            vo.setBillNo(data.getString("billno"));
                            vo.setType(UpgradeTypeEnum.ERROR);
                            vo.setMessage(String.format(ResManager.loadKDString("“%1$s”项目“%2$s”预算项无成本项映射信息，无法计算成本项。", "DataUpgradeHelper_2", "pmgt-pmbs-business"), project.getString("name"), proBudget.getString("name")));
                            resultList.add(vo);
                            continue;
                        }

                        DynamicObject costItemByMapping = (DynamicObject) costItemByProbudget.get(COST_ITEM);
                        detail.set("costitem", costItemByMapping);
                        // The sub cost dimension follows the chosen cost item's own dimension.
                        detail.set("subcostdimension", costItemByMapping.getDynamicObject("costdimension"));

                        Boolean oneToMany = (Boolean) costItemByProbudget.get(ONE_TO_MANY);
                        ExcelUtil.ExcelVo vo = new ExcelUtil.ExcelVo();
                        vo.setBillType(data.getDataEntityType().getDisplayName().getLocaleValue());
                        vo.setBillNo(data.getString("billno"));
                        // One-to-many gives a WARNING because the first mapped item was chosen;
                        // e.g. budget X mapped to items A and B gets A and the row asks for manual
                        // review.
                        if (oneToMany) {
                            vo.setType(UpgradeTypeEnum.WARNING);
                            vo.setMessage(String.format(ResManager.loadKDString("“%1$s”项目“%2$s”预算项有多个成本项映射信息，已预置“%3$s”成本项，请人工核查数据的正确性。", "DataUpgradeHelper_3", "pmgt-pmbs-business"), project.getString("name"), proBudget.getString("name"), costItemByMapping.getString("name")));
                        } else {
                            vo.setType(UpgradeTypeEnum.SUCCESS);
                            vo.setMessage(String.format(ResManager.loadKDString("“%1$s”项目“%2$s”预算项已设置“%3$s”成本项。", "DataUpgradeHelper_4", "pmgt-pmbs-business"), project.getString("name"), proBudget.getString("name"), costItemByMapping.getString("name")));
                        }
                        resultList.add(vo);
                    }
                }
            }
        }
        // Saved inside the caller's transaction, so a later failure in the contract or pay-apply
        // step undoes this save too.
        SaveServiceHelper.save(selectedData.toArray(new DynamicObject[selectedData.size()]));
        return resultList;
    }

    /**
     * 更新合同成本数据
     *
     * @param projectIds 项目ID
     * @return 处理结果
     */
    public static List<ExcelUtil.ExcelVo> updateContractCost(List<Long> projectIds) {
        // 查询所有单据
        QFilter statusFilter = new QFilter("billstatus", "!=", StatusEnum.TEMPSAVE.getValue());
        // Same flow as updatePayApplyCostSplit, but over entryentity and subentryentity rows,
        // reading the project budget from the budgetitem field and setting no sub cost dimension.
        DynamicObject[] pkList = BusinessDataServiceHelper.load("pmco_contractcost", "id", new QFilter[]{statusFilter});
        Object[] pkArray = Arrays.stream(pkList).map(dyn -> dyn.getLong("id")).toArray();
        DynamicObject[] contractCostList = BusinessDataServiceHelper.load(pkArray, EntityMetadataCache.getDataEntityType("pmco_contractcost"));

        // 过滤不需要处理的数据
        List<DynamicObject> selectedData = Arrays.stream(contractCostList).filter(dyn -> dyn.getDynamicObject("project") != null)
                .filter(dyn -> projectIds.contains(dyn.getDynamicObject("project").getLong("id"))).collect(Collectors.toList());
        List<ExcelUtil.ExcelVo> resultList = new ArrayList<>();
        for (DynamicObject data : selectedData) {
            DynamicObject costDimension = data.getDynamicObject("costdimension");
            DynamicObject project = data.getDynamicObject("project");
            if (costDimension == null) {
                ExcelUtil.ExcelVo vo = new ExcelUtil.ExcelVo();
                vo.setBillType(data.getDataEntityType().getDisplayName().getLocaleValue());
                vo.setBillNo(data.getString("billno"));
                vo.setType(UpgradeTypeEnum.ERROR);
                vo.setMessage(ResManager.loadKDString("未设置成本维度，无法计算成本项。", "DataUpgradeHelper_0", "pmgt-pmbs-business"));
                resultList.add(vo);
                continue;
            }
            // Each contract row holds a sub-collection whose rows carry the budget and cost item.
            DynamicObjectCollection costDetails = data.getDynamicObjectCollection("entryentity");
            for (DynamicObject costDetail : costDetails) {
                DynamicObjectCollection details = costDetail.getDynamicObjectCollection("subentryentity");
                for (DynamicObject detail : details) {
                    DynamicObject proBudget = detail.getDynamicObject("budgetitem");
                    if (proBudget == null) {
                        ExcelUtil.ExcelVo vo = new ExcelUtil.ExcelVo();
                        vo.setBillType(data.getDataEntityType().getDisplayName().getLocaleValue());
                        vo.setBillNo(data.getString("billno"));
                        vo.setType(UpgradeTypeEnum.ERROR);
                        vo.setMessage(ResManager.loadKDString("成本分摊明细预算项存在空值，无法计算成本项。", "DataUpgradeHelper_1", "pmgt-pmbs-business"));
                        resultList.add(vo);
                        continue;
                    }

                    // Rows that already have a cost item are left unchanged and produce no result
                    // row.
                    DynamicObject costItem = detail.getDynamicObject("costitem");
                    if (costItem == null) {
                        Map<String, Object> costItemByProbudget = getCostItemByProbudget(proBudget, project.getLong("id"), costDimension);
                        if (costItemByProbudget == null) {
                            ExcelUtil.ExcelVo vo = new ExcelUtil.ExcelVo();
                            vo.setBillType(data.getDataEntityType().getDisplayName().getLocaleValue());
                            vo.setBillNo(data.getString("billno"));
                            vo.setType(UpgradeTypeEnum.ERROR);
                            vo.setMessage(String.format(ResManager.loadKDString("“%1$s”项目“%2$s”预算项无成本项映射信息，无法计算成本项。", "DataUpgradeHelper_2", "pmgt-pmbs-business"), project.getString("name"), proBudget.getString("name")));
                            resultList.add(vo);
                            continue;
                        }

                        DynamicObject costItemByMapping = (DynamicObject) costItemByProbudget.get(COST_ITEM);
                        detail.set("costitem", costItemByMapping);

                        Boolean oneToMany = (Boolean) costItemByProbudget.get(ONE_TO_MANY);
                        ExcelUtil.ExcelVo vo = new ExcelUtil.ExcelVo();
                        vo.setBillType(data.getDataEntityType().getDisplayName().getLocaleValue());
                        vo.setBillNo(data.getString("billno"));
                        if (oneToMany) {
                            vo.setType(UpgradeTypeEnum.WARNING);
                            vo.setMessage(String.format(ResManager.loadKDString("“%1$s”项目“%2$s”预算项有多个成本项映射信息，已预置“%3$s”成本项，请人工核查数据的正确性。", "DataUpgradeHelper_3", "pmgt-pmbs-business"), project.getString("name"), proBudget.getString("name"), costItemByMapping.getString("name")));
                        } else {
                            vo.setType(UpgradeTypeEnum.SUCCESS);
                            vo.setMessage(String.format(ResManager.loadKDString("“%1$s”项目“%2$s”预算项已设置“%3$s”成本项。", "DataUpgradeHelper_4", "pmgt-pmbs-business"), project.getString("name"), proBudget.getString("name"), costItemByMapping.getString("name")));
                        }
                        resultList.add(vo);
                    }
                }
            }
        }
        // Saves every selected contract bill, changed or not, inside the caller's transaction.
        SaveServiceHelper.save(selectedData.toArray(new DynamicObject[selectedData.size()]));
        return resultList;
    }

    /**
     * 根据预算项获取成本项
     *
     * @param proBudget     预算项
     * @param projectId     项目ID
     * @param costDimension 成本维度
     * @return 成本项
     */
    public static Map<String, Object> getCostItemByProbudget(DynamicObject proBudget, Long projectId, DynamicObject costDimension) {
        // 返回成本项和一对多标记，key1：成本项，key2：是否一对多
        Map<String, Object> resultMap = new HashMap<>(16);
        // Becomes true only when a second matching mapping row is found; it is put into the map
        // together with the first cost item.
        boolean oneToMany = false;

        // 先去预算成本项映射单据里面查找
        QFilter statusFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
        QFilter projectFilter = new QFilter("project", "=", projectId);
        // Only a checked mapping bill of the project is consulted; when none exists the budget
        // item's own cost items are used.
        DynamicObject proBudgetMapping = BusinessDataServiceHelper.loadSingle("pmco_budgetmapcost", new QFilter[]{statusFilter, projectFilter});
        if (proBudgetMapping != null) {
            DynamicObjectCollection details = proBudgetMapping.getDynamicObjectCollection("costsplitdetails");
            // 过滤成本维度
            details = details.stream().filter(dyn -> dyn.getDynamicObject("costdimension") != null)
                    .filter(dyn -> dyn.getDynamicObject("costdimension").getLong("id") == costDimension.getLong("id"))
                    .collect(Collectors.toCollection(DynamicObjectCollection::new));
            for (DynamicObject detail : details) {
                DynamicObject budget = detail.getDynamicObject("probudget");
                DynamicObject costItem = detail.getDynamicObject("costitem");
                // Rows that match the budget but lack a cost item are ignored. E.g. rows (X, A),
                // (X, empty), (X, B) in the dimension give A with one_to_many true.
                if (proBudget.getLong("id") == budget.getLong("id") && costItem != null) {
                    if (resultMap.containsKey(COST_ITEM)) {
                        oneToMany = true;
                    } else {
                        resultMap.put(COST_ITEM, costItem);
                    }
                }
            }
        }
        // A mapping-bill match wins even when the budget item lists other cost items.
        if (resultMap.containsKey(COST_ITEM)) {
            resultMap.put(ONE_TO_MANY, oneToMany);
            return resultMap;
        }

        // 再去预算项里面查找
        proBudget = BusinessDataServiceHelper.loadSingle(proBudget.getPkValue(), "pmas_projectbudget");
        DynamicObject budgetItem = proBudget.getDynamicObject("budgetItem");
        // A project budget without a budget item yields null, which the callers report as a
        // missing mapping.
        if (budgetItem == null) {
            return null;
        }
        // Reloaded as a full pmas_bbs_budgetitem so its cost item collection is available.
        budgetItem = BusinessDataServiceHelper.loadSingle(budgetItem.getPkValue(), "pmbs_budgetitem");
        DynamicObjectCollection costitemList = budgetItem.getDynamicObjectCollection("costitem");

        // 过滤成本维度
        costitemList = costitemList.stream()
                .filter(dyn -> dyn.getDynamicObject("fbasedataid").getLong("costdimension.id") == costDimension.getLong("id"))
                .collect(Collectors.toCollection(DynamicObjectCollection::new));

        // Entries of the multi-select cost item field hold the cost item under fbasedataid; the
        // first one in this dimension is returned, with one_to_many true when more than one
        // remains.
        if (!costitemList.isEmpty()) {
            resultMap.put(COST_ITEM, costitemList.get(0).getDynamicObject("fbasedataid"));
            if (costitemList.size() > 1) {
                resultMap.put(ONE_TO_MANY, true);
            } else {
                resultMap.put(ONE_TO_MANY, false);
            }
            return resultMap;
        }
        // null tells the callers to report that no mapping exists.
        return null;
    }

    /**
     * 根据普通分录的数据填充树分录
     *
     * @param entryEntity 普通分录
     * @param formView    视图
     */
    public static void fillTreeEntryByEntryEntity(DynamicObjectCollection entryEntity, IFormView formView) {
        // Nothing happens for a null or empty source, or when the form has no project set.
        if (entryEntity == null || entryEntity.isEmpty()) {
            return;
        }

        IDataModel dataModel = formView.getModel();
        Object projectObj = dataModel.getValue("project");
        if (projectObj == null) {
            return;
        }
        DynamicObject project = (DynamicObject) projectObj;

        QFilter qFilter = new QFilter("project", "=", Long.parseLong(project.getPkValue().toString()));
        qFilter.and("sourcetype", "=", BudgetSourceTypeEnum.OUT.getValue());
        // OUT project budgets of the form's project, loaded once and searched per row by budget
        // item.
        DynamicObject[] proBudgets = BusinessDataServiceHelper.load("pmas_projectbudget", "budgetitem", new QFilter[]{qFilter});

        DynamicObjectCollection details = dataModel.getEntryEntity("budgetmappingdetail");
        DynamicObjectType dt = details.getDynamicObjectType();
        // Rows are appended to what the tree entry already holds; pid and id are copied from the
        // source row so the parent-child links of the tree are kept.
        for (DynamicObject entry : entryEntity) {
            DynamicObject newTreeEntryData = new DynamicObject(dt);
            newTreeEntryData.set("buagetname", entry.get("budgetitemname"));
            newTreeEntryData.set("budgetnumber", entry.get("budgetitemnum"));
            DynamicObject budgetItem = entry.getDynamicObject("budgetitem");
            if(budgetItem != null){
                newTreeEntryData.set("budgetitem", budgetItem);

                String budgetItemId = budgetItem.getPkValue().toString();
                if(proBudgets.length > 0){
                    Optional<DynamicObject> first = Arrays.stream(proBudgets)
                            .filter(o -> o.getDynamicObject("budgetitem") != null)
                            .filter(o -> StringUtils.equals(budgetItemId, o.getDynamicObject("budgetitem").getPkValue().toString())).findFirst();
                    // The first OUT budget with the same budget item fills probudget; with no
                    // match the field stays empty.
                    first.ifPresent(dynamicObject -> newTreeEntryData.set("probudget", dynamicObject));
                }
            }
            newTreeEntryData.set("pid", entry.get("pid"));
            newTreeEntryData.set("id", entry.getPkValue());
            details.add(newTreeEntryData);
        }
        // Writes the filled collection back to the model's entry cache; the calls below then
        // expand the tree and redraw it with the new rows.
        dataModel.updateEntryCache(details);

        TreeEntryGrid treeEntryGrid = formView.getControl("budgetmappingdetail");
        treeEntryGrid.setCollapse(false);
        //刷新分录
        formView.updateView("budgetmappingdetail");
    }

    public static Set<Long> getUpdatedProject() {
        // Collects projects that have an OUT total control row or an OUT year control row; unlike
        // getAllNewProjectIds it ignores income rows and applies no zero-id filter.
        Set<Long> projectIdSet = new HashSet<>();
        QFilter qfilter = new QFilter("tbudgettype", "=", BudgetSourceTypeEnum.OUT.getValue());
        DynamicObject[] totalBudgetCtrls = BusinessDataServiceHelper.load("pmas_totalbudgetctrl", "tproject", new QFilter[]{qfilter});
        if (totalBudgetCtrls.length > 0) {
            Set<Long> proIds = Arrays.stream(totalBudgetCtrls).filter(o -> o.getDynamicObject("tproject") != null)
                    .map(o -> Long.parseLong(o.getDynamicObject("tproject").getPkValue().toString())).collect(Collectors.toSet());
            if (proIds.size() > 0) {
                projectIdSet.addAll(proIds);
            }
        }

        qfilter = new QFilter("ybudgettype", "=", BudgetSourceTypeEnum.OUT.getValue());
        DynamicObject[] outBudgetCtrls = BusinessDataServiceHelper.load("pmas_ybudgetctrl", "yproject", new QFilter[]{qfilter});
        if (outBudgetCtrls.length > 0) {
            Set<Long> proIds = Arrays.stream(outBudgetCtrls).filter(o -> o.getDynamicObject("yproject") != null)
                    .map(o -> Long.parseLong(o.getDynamicObject("yproject").getPkValue().toString())).collect(Collectors.toSet());
            if (proIds.size() > 0) {
                projectIdSet.addAll(proIds);
            }
        }

        return projectIdSet;
    }
}
