/*
 * Static upgrade and repair routines that a data-update form calls, each taking that form's view,
 * rewriting stored business data and reporting the result as a notification or message on the
 * view. Most routines load records through the ORM, recompute derived fields such as statuses,
 * split amounts, parent cost totals, account orgs, creator orgs or contract totals, and save them
 * back. Some write through direct SQL on the "cr" route. Several entry points only delegate to
 * separate update services, and four of those run the service inside a required transaction that
 * is marked for rollback and rethrown as a KDBizException on failure. Two entry points open a
 * modal date picker whose "type" parameter and chosen "datetime" come back through updateData,
 * which then runs the matching date-bounded upgrade.
 */
package kd.pmgt.pmbs.business.dataupdate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.extension.FileServiceExtFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.pmgt.pmbs.common.enums.BudgetCtlModeEnum;
import kd.pmgt.pmbs.common.enums.BudgetSourceTypeEnum;
import kd.pmgt.pmbs.common.enums.PayDirectionEnum;
import kd.pmgt.pmbs.common.enums.ProjectStageEnum;
import kd.pmgt.pmbs.common.enums.ProjectStatusEnum;
import kd.pmgt.pmbs.common.enums.SplitTypeEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.enums.SupervisionDatasourceEnum;
import kd.pmgt.pmbs.common.enums.SupervisionIdentTypeEnum;
import kd.pmgt.pmbs.common.utils.NumberHelper;
import kd.pmgt.pmbs.common.utils.TimeUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds only static methods and constant form-id lists; no instance state is kept, so each routine
 * reads everything it needs from the database on every call.
 */
public class DataUpdateHelper {
    private static final Log logger = LogFactory.getLog(DataUpdateHelper.class);

    /**
     * 项目状态数据升级
     *
     * @param view
     */
    public static void updateStagestatus(IFormView view) {
        // Only checked projects whose status is still APPROVAL_SUCC are upgraded; every one of
        // them ends the loop at APPROVAL_IN, so a second run finds none of them again.
        QFilter filter1 = new QFilter("status", "=", StatusEnum.CHECKED.getValue());
        QFilter filter2 = new QFilter("prostatus", "=", ProjectStatusEnum.APPROVAL_SUCC.getId());
        // Each project is saved whole at the end of its loop pass, so the saved object carries
        // exactly the fields listed in this load.
        DynamicObject[] projects = BusinessDataServiceHelper.load("bd_project", "id,number,name,status,"
                + "creator,modifier,enable,createtime,modifytime,masterid,longnumber,level,fullname,isleaf,"
                + "parent,createorg,org,useorg,ctrlstrategy,group,planbegindate,planenddate,prostatus,proaddress", new QFilter[] {filter1, filter2});
        if (projects.length > 0) {
            // The proposal-stage record is loaded once, outside the loop, and its id and name are
            // copied into every new status row; this presumes that stage record exists whenever
            // any project matches.
            DynamicObject proStage = BusinessDataServiceHelper.loadSingle(ProjectStageEnum.PROPOSALSTAGE_S.getId(),
                    "pmbs_projectstage");

            for (DynamicObject project : projects) {
                // Looks for an existing status row of this project at the proposal stage, so a
                // project that already has one gets no duplicate on a rerun.
                QFilter filter3 = new QFilter("project", "=", project.getPkValue());
                QFilter filter4 = new QFilter("projectstage", "=", ProjectStageEnum.PROPOSALSTAGE_S.getId());
                DynamicObject[] proStatuses = BusinessDataServiceHelper.load("pmas_prostatus", "project, projectstage, projectstatus, remarks, stagename, proapproval", new QFilter[] {filter3, filter4});
                if (proStatuses.length < 1) {
                    // The new status row records APPROVAL_SUCC for the proposal stage, while the
                    // project itself is moved on to APPROVAL_IN just below.
                    DynamicObject prosta = new DynamicObject(EntityMetadataCache.getDataEntityType("pmas_prostatus"));
                    prosta.set("project", project.getPkValue());
                    prosta.set("projectstage", proStage.getPkValue());
                    prosta.set("stagename", proStage.getString("name"));
                    prosta.set("projectstatus", ProjectStatusEnum.APPROVAL_SUCC.getId());
                    // Saves one status row per call, inside the loop, with no batching across
                    // projects.
                    SaveServiceHelper.save(new DynamicObject[] {prosta});
                }
                // The status change happens whether or not a status row was created, so every
                // matched project is moved on.
                project.set("prostatus", ProjectStatusEnum.APPROVAL_IN.getId());
                SaveServiceHelper.save(new DynamicObject[] {project});
            }
        }
        // Runs after the project loop on purpose: the checked approvals below copy each project's
        // current status, so projects just moved to APPROVAL_IN pass that value on.
        QFilter filter3 = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
        DynamicObject[] projectApprovals = BusinessDataServiceHelper.load("pmas_pro_approval",
                "id,pro,prostatus", new QFilter[] {filter3});
        if (projectApprovals.length > 0) {
            for (DynamicObject approval : projectApprovals) {
                DynamicObject appProject = approval.getDynamicObject("pro");
                // An approval without a project, or whose project has no status, keeps its own
                // value but is still in the array that is saved.
                if (appProject != null && appProject.get("prostatus") != null) {
                    approval.set("prostatus", appProject.get("prostatus"));
                }
            }
            // All checked approvals are saved in one call.
            SaveServiceHelper.save(projectApprovals);
        }
        // 更新未审核立项单的提交审批的项目
        QFilter filter4 = new QFilter("billstatus", "=", StatusEnum.UNCHECKED.getValue());
        // Unchecked approvals are set to APPROVAL_IN without looking at their project at all.
        DynamicObject[] projectApprovalUns = BusinessDataServiceHelper.load("pmas_pro_approval",
                "id,pro,prostatus", new QFilter[] {filter4});
        if (projectApprovalUns.length > 0) {
            for (DynamicObject approval : projectApprovalUns) {
                approval.set("prostatus", ProjectStatusEnum.APPROVAL_IN.getId());
            }
            SaveServiceHelper.save(projectApprovalUns);
        }
        // The success notice is shown even when every load returned nothing.
        view.showSuccessNotification(ResManager.loadKDString("项目状态数据升级成功。", "DataUpdateHelper_0", "pmgt-pmbs-business",
                new Object[0]));
    }

    /**
     * 为尚无管控设置的项目分类默认生成项目分类管控设置
     *
     * @param view
     */
    public static void updateProkindctrl(IFormView view) {
        // Takes every project kind except a row whose id is 0.
        QFilter qFilter = new QFilter("id", "!=", Long.parseLong("0"));
        DynamicObject[] projectKinds = BusinessDataServiceHelper.load("bd_projectkind", "id",
                new QFilter[] {qFilter});

        // The setting type is resolved once and reused for each new setting built in the loop.
        DynamicObjectType dt = EntityMetadataCache.getDataEntityType("pmbs_prokindctrlsetting");

        List<DynamicObject> bills = new ArrayList<>();

        for (DynamicObject projectKind : projectKinds) {
            QFilter filter = new QFilter("projectkind", "=", projectKind.getPkValue());
            // Kinds that already have at least one control setting are skipped, so a rerun adds no
            // second setting for the same kind.
            DynamicObject[] projectKindCtls = BusinessDataServiceHelper.load("pmbs_prokindctrlsetting", "id",
                    new QFilter[] {filter});
            if (null == projectKindCtls || projectKindCtls.length < 1) {
                // Both stage lookups by number run again for each kind without a setting; they
                // return the same rows each time because the filters do not depend on the kind.
                DynamicObject[] prostages = BusinessDataServiceHelper.load("pmbs_projectstage", "id",
                        new QFilter[] {new QFilter("number", "=", "PROPOSALSTAGE_S")});
                DynamicObject[] budgetstages = BusinessDataServiceHelper.load("pmbs_budgetstage", "id",
                        new QFilter[] {new QFilter("number", "=", "Preinstall_4")});

                // When either the proposal stage or the budget stage number is missing, no setting
                // is built for that kind and nothing is reported.
                if (prostages != null && prostages.length > 0) {
                    if (null != budgetstages && budgetstages.length > 0) {
                        DynamicObject prostage = prostages[0];
                        DynamicObject budgetstage = budgetstages[0];

                        // Each new setting is enabled, marked as the major type and given exactly
                        // one project-stage entry row and one budget-stage entry row.
                        DynamicObject setting = new DynamicObject(dt);
                        setting.set("enable", Boolean.TRUE);
                        setting.set("ismajortype", Boolean.TRUE);
                        setting.set("projectkind", projectKind);
                        DynamicObjectCollection projextStageEntity =
                                setting.getDynamicObjectCollection("projectstageentry");
                        DynamicObject proentry = new DynamicObject(projextStageEntity.getDynamicObjectType());
                        proentry.set("projectstage", prostage.getPkValue());
                        projextStageEntity.add(proentry);

                        DynamicObjectCollection budgetStageEntity =
                                setting.getDynamicObjectCollection("budgetstageentry");
                        DynamicObject budgetentry = new DynamicObject(budgetStageEntity.getDynamicObjectType());
                        budgetentry.set("budgetstage", budgetstage.getPkValue());
                        budgetStageEntity.add(budgetentry);

                        bills.add(setting);
                    }
                }
            }
        }

        // All new settings go in one save after the loop; with none built the array is empty.
        SaveServiceHelper.save(bills.toArray(new DynamicObject[bills.size()]));
        view.showSuccessNotification(ResManager.loadKDString("项目分类管控设置升级成功。", "DataUpdateHelper_1", "pmgt-pmbs-business",
                new Object[0]));
    }

    // 弹框
    public static void updateProadjust(IFormView view) {
        // Opens the date picker tagged "projectadjust"; the upgrade itself runs later in
        // updateData once the user picks the cutoff date.
        showChooseTimeView("projectadjust",
                ResManager.loadKDString("调剂模式历史数据升级到多组织结构。", "DataUpdateHelper_2", "pmgt-pmbs-business", new Object[0]),
                view);
    }

    public static void updateExecstatusdata(IFormView view) {
        // Opens the same picker tagged "updateexecstatusdata", which updateData routes to the
        // exec-status update service.
        showChooseTimeView("updateexecstatusdata",
                ResManager.loadKDString("项目关闭单数据升级到多组织结构。", "DataUpdateHelper_3", "pmgt-pmbs-business", new Object[0]),
                view);
    }

    public static void updateData(IFormView view) {
        // Here the view is the picker form, so the custom "type" set by showChooseTimeView and the
        // picked "datetime" are both read from it.
        String type = (String)view.getFormShowParameter().getCustomParam("type");
        Date date = (Date)view.getModel().getValue("datetime");
        // The two type checks are independent; a type matching neither does nothing and shows no
        // message.
        if ("projectadjust".equals(type)) {
            // The picked date is the cutoff: only approvals created before it are rebuilt.
            updateProjectApproval(date);
        }
        if (StringUtils.equals(type, "updateexecstatusdata")) {
            new ProjectExecStatusDataUpdateService().updateByDate(date);
        }
    }

    /**
     * 项目确认监督卡点管理的实际完成时间为空，系统创建订单，则取审批通过时间
     *
     * @param view
     */
    public static void updateFinishrecord(IFormView view) {
        // 已审核
        QFilter statusFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
        // 系统
        QFilter dataSourceFilter = new QFilter("datasource", "=", SupervisionDatasourceEnum.SYSTEM.getValue());
        // 标识为审批
        QFilter identFilter = new QFilter("identificationtype", "=", SupervisionIdentTypeEnum.AUDIT.getValue());
        // 实际完成时间为空
        QFilter actualEndTimeFilter = new QFilter("actualendtime", "is null", null);
        // Takes checked, system-sourced records of the audit identification type whose actual end
        // time is still empty; only these get a time filled in.
        DynamicObject[] finishRecords =
            BusinessDataServiceHelper.load("pmfs_supervisionfinish", "billno, actualendtime, bizbillid, sysbill",
                new QFilter[] {statusFilter, dataSourceFilter, identFilter, actualEndTimeFilter});

        // Failure messages build up here; any text at the end replaces the success notice with a
        // tip and an error log.
        StringBuilder sb = new StringBuilder();
        // Budget bills whose audit data is borrowed from the project approval are kept in two
        // lists so that each form is updated in its own call.
        List<DynamicObject> outBuidgetList = new ArrayList<DynamicObject>(10);
        List<DynamicObject> inBuidgetList = new ArrayList<DynamicObject>(10);
        // Each record points through its "sysbill" reference to a nested "sysbill" whose number is
        // the form id of the business bill to read.
        for (DynamicObject finishRecord : finishRecords) {
            // 系统单据
            DynamicObject sysBillObj = finishRecord.getDynamicObject("sysbill");
            // 单据ID
            String billId = finishRecord.getString("bizbillid");
            // 单据
            DynamicObject sysBill = sysBillObj.getDynamicObject("sysbill");
            // 单据表单标识
            String formBillId = sysBill.getString("number");
            // A record with no business bill id gets a message and keeps its empty end time, but
            // it is still in the array saved at the end.
            if (StringUtils.isEmpty(billId)) {
                sb.append(String.format("data repair failure.spvfinishrecord billno:%s bizbillid is empty.",
                    finishRecord.getString("billno")));
            } else {
                QFilter idFilter = new QFilter("id", "=", billId);
                // The business bill is read only while it is itself checked; if it is not checked
                // or not found, the record stays unchanged.
                DynamicObject bizBill = BusinessDataServiceHelper.loadSingle(formBillId, "billno, auditdate", new QFilter[] {idFilter, statusFilter});
                if (bizBill != null) {
                    // A bill that has an audit date passes it straight to the record; only bills
                    // without one go down the borrowing path below.
                    Date auditdate = bizBill.getDate("auditdate");
                    if (auditdate == null) {
                        // Only out-budget and in-budget bills are handled when the audit date is
                        // missing; other forms leave the record unchanged.
                        if (StringUtils.equals(formBillId, "pmas_outbudget")) {// 支出预算单
                            // Reloads the full bill by id so that its "issys" flag and project can
                            // be read and the whole bill can be updated later.
                            bizBill = BusinessDataServiceHelper.loadSingle(billId, formBillId);
                            // Only bills created by the system borrow audit data; bills entered by
                            // hand keep their empty audit date and the record keeps its empty end
                            // time.
                            boolean isSys = bizBill.getBoolean("issys");
                            // 系统创建的单据
                            if (isSys) {
                                DynamicObject project = bizBill.getDynamicObject("project");
                                // 立项申请
                                QFilter proFilter = new QFilter("pro", "=", project.getPkValue());
                                // Reads the approval of the bill's project; this path expects such
                                // an approval to exist for every system-created budget bill.
                                DynamicObject proApp = BusinessDataServiceHelper.loadSingle("pmas_pro_approval",
                                    "auditor, auditdate", new QFilter[] {proFilter});
                                // The bill takes the approval's auditor and audit date, and the
                                // record takes the same audit date as its actual end time.
                                bizBill.set("auditor", proApp.get("auditor"));
                                bizBill.set("auditdate", proApp.get("auditdate"));
                                outBuidgetList.add(bizBill);
                                // 监督卡点
                                finishRecord.set("actualendtime", proApp.get("auditdate"));
                            }
                        } else if (StringUtils.equals(formBillId, "pmas_inbudget")) {// 收入预算单
                            // Same borrowing as the out-budget branch, applied to the in-budget
                            // form and collected in its own list.
                            bizBill = BusinessDataServiceHelper.loadSingle(billId, formBillId);
                            boolean isSys = bizBill.getBoolean("issys");
                            if (isSys) {
                                DynamicObject project = bizBill.getDynamicObject("project");
                                QFilter proFilter = new QFilter("pro", "=", project.getPkValue());
                                DynamicObject proApp = BusinessDataServiceHelper.loadSingle("pmas_pro_approval",
                                    "auditor, auditdate", new QFilter[] {proFilter});
                                bizBill.set("auditor", proApp.get("auditor"));
                                bizBill.set("auditdate", proApp.get("auditdate"));
                                inBuidgetList.add(bizBill);
                                finishRecord.set("actualendtime", proApp.get("auditdate"));
                            }
                        }
                    } else {
                        // With an audit date present, only the record changes; the business bill
                        // itself is not saved.
                        finishRecord.set("actualendtime", auditdate);
                    }
                }
            }
        }

        String tipStr = sb.toString();
        // Budget bills are updated before the records, and each update is called even when its
        // array is empty.
        SaveServiceHelper.update(outBuidgetList.toArray(new DynamicObject[outBuidgetList.size()]));
        // 保存收入预算
        SaveServiceHelper.update(inBuidgetList.toArray(new DynamicObject[inBuidgetList.size()]));
        // 保存监督卡点
        SaveServiceHelper.update(finishRecords);
        // Any collected message is logged at error level and shown as a tip, in place of the
        // success notice.
        if (StringUtils.isNotEmpty(tipStr)) {
            logger.error(tipStr);
            view.showTipNotification(tipStr);
        } else {
            view.showSuccessNotification(ResManager.loadKDString("项目督导数据修复完成。", "DataUpdateHelper_4",
                "pmgt-pmbs-business", new Object[0]));
        }
    }

    /**
     * 合同供应商信息修复
     *
     * @param view
     */
    public static void updateContractsupplier(IFormView view) {
        // Delegates the whole repair to its service; no transaction or notice is added here.
        new ContractSupplierDataUpdateService().doRepairContractSupplier();
    }

    /**
     * 合同收款条目修复
     *
     * @param view
     */
    public static void updateContractincomeitem(IFormView view) {
        // TX.required joins or opens a transaction; any exception from the service marks it for
        // rollback, logs the cause at info level and rethrows as a KDBizException with a localized
        // message.
        try (TXHandle h = TX.required()) {
            try {
                new ContractIncomeItemDataUpdateService().doRepairContractIncomeItem();
            } catch (Exception e) {
                logger.info("合同收款条目升级失败。原因: {}", e.getMessage());
                h.markRollback();
                throw new KDBizException(ResManager.loadKDString("合同收款条目升级失败，请检查您的设置。", "DataUpdateHelper_5",
                    "pmgt-pmbs-business", new Object[0]));
            }
            // The success notice is raised while the transaction handle is still open, so it is
            // shown before the handle closes.
            view.showSuccessNotification(ResManager.loadKDString("合同收款条目升级完成。", "DataUpdateHelper_6", "pmgt-pmbs-business",
                new Object[0]));
        }
    }

    /**
     * 合同付款条目修复
     *
     * @param view
     */
    public static void updateContractpayitem(IFormView view) {
        // Delegates to its service with no transaction wrapper or notice of its own here.
        new ContractPayItemDataUpdateService().doRepairContractPayItem();
    }

    /**
     * 合同付款申请修复
     *
     * @param view
     */
    public static void updateContapplypayment(IFormView view) {
        // Same plain delegation as the pay-item repair, with no transaction wrapper or notice.
        new ContractApplyPaymentDataUpdateService().doRepairContApplyPayment();
    }

    /**
     * 合同属性升级
     * 
     * @param view
     */
    public static void updateContracttypedataupdate(IFormView view) {
        // Same transaction pattern as the income-item repair: rollback, info log and a localized
        // KDBizException on any failure.
        try (TXHandle h = TX.required()) {
            try {
                new ContractTypeDataUpdateService().doContractTypeDataUpdate();
            } catch (Exception e) {
                logger.info("合同属性升级失败。原因: {}", e.getMessage());
                h.markRollback();
                throw new KDBizException(ResManager.loadKDString("合同属性升级失败。", "DataUpdateHelper_7", "pmgt-pmbs-business",
                    new Object[0]));
            }
            view.showSuccessNotification(ResManager.loadKDString("合同属性升级完成。", "DataUpdateHelper_8", "pmgt-pmbs-business",
                new Object[0]));
        }
    }

    /**
     * 资金来源升级
     * 
     * @param view
     */
    public static void updateFunsourcedataupdate(IFormView view) {
        // Same transaction pattern, wrapping the fund-source repair service.
        try (TXHandle h = TX.required()) {
            try {
                new FunSourceDataUpdateService().doRepairFunSourceData();
            } catch (Exception e) {
                logger.info("资金来源升级失败。原因: {}", e.getMessage());
                h.markRollback();
                throw new KDBizException(ResManager.loadKDString("资金来源升级失败。", "DataUpdateHelper_9", "pmgt-pmbs-business",
                    new Object[0]));
            }
            view.showSuccessNotification(ResManager.loadKDString("资金来源升级完成。", "DataUpdateHelper_10", "pmgt-pmbs-business",
                new Object[0]));
        }
    }

    /**
     * 项目预算项数据升级
     * 
     * @param view
     */
    public static void updateProbudgetupdate(IFormView view) {
        // Same transaction pattern, wrapping the budget-item data upgrade.
        try (TXHandle h = TX.required()) {
            try {
                new ProBudgetUpdateService().doProBudgetUpdateData();
            } catch (Exception e) {
                logger.info("项目预算项升级失败。原因: {}", e.getMessage());
                h.markRollback();
                throw new KDBizException(ResManager.loadKDString("项目预算项升级失败。", "DataUpdateHelper_11",
                    "pmgt-pmbs-business", new Object[0]));
            }
            view.showSuccessNotification(ResManager.loadKDString("项目预算项升级完成。", "DataUpdateHelper_12",
                "pmgt-pmbs-business", new Object[0]));
        }
    }

    /**
     * 修复分录树层级
     * 
     * @param view
     */
    public static void updateProbudgetupdatetree(IFormView view) {
        // Runs the tree-level repair of the same service and reuses the budget-item upgrade's
        // message keys for both failure and success.
        try (TXHandle h = TX.required()) {
            try {
                new ProBudgetUpdateService().doProBudgetUpdateTree();
            } catch (Exception e) {
                logger.info("项目预算项升级失败。原因: {}", e.getMessage());
                h.markRollback();
                throw new KDBizException(ResManager.loadKDString("项目预算项升级失败。", "DataUpdateHelper_11",
                    "pmgt-pmbs-business", new Object[0]));
            }
            view.showSuccessNotification(ResManager.loadKDString("项目预算项升级完成。", "DataUpdateHelper_12",
                "pmgt-pmbs-business", new Object[0]));
        }
    }

    /**
     * 项目预算项父级数据金额修复，子级金额调整后，父级数据金额没有一并更新
     *
     * @param view
     */
    public static void updateProbudgetcostamtrepair(IFormView view) {
        // 查询所有项目预算分录数据
        String selectSql = "select fid from t_pmas_bugetperformentry where fentryid != 0;";
        // Collects the bill ids that have at least one entry row; one id is added per entry row,
        // so the list can hold repeats.
        List<Object> idList = new ArrayList<>();
        // Direct SQL on the "cr" route; the data set is closed by the try block even if reading a
        // row fails.
        try (DataSet dataSet = DB.queryDataSet("DataUpdateFormPlugin.doProBudgetCostAmtRepair", DBRoute.of("cr"), selectSql)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Object billId = row.get(0);
                // Null ids and id 0 are left out; the value is parsed through its string form
                // whatever numeric type the row returns.
                if (billId != null && Long.parseLong(String.valueOf(billId)) != 0) {
                    idList.add(billId);
                }
            }
        }
        // 有分录数据的项目预算项
        QFilter idFilter = new QFilter("id", "in", idList);
        // 支出
        QFilter sourcetypeFilter =
            new QFilter("sourcetype", "=", BudgetSourceTypeEnum.OUT.getValue());
        // 有父级数据
        QFilter parentFilter = new QFilter("parent", "!=", 0);
        // 成本金额有值
        QFilter procostamtFilter = new QFilter("procostamt", "!=", 0);

        // Starting rows: out-type budget items that have entry rows, a parent, and a non-zero cost
        // amount.
        DynamicObject[] leafBudgets =
            BusinessDataServiceHelper.load("pmas_projectbudgetperform",
                String.join(",", "id", "parent", "procostamt"),
                new QFilter[] {idFilter, sourcetypeFilter, parentFilter, procostamtFilter});

        // 获取所有要处理的数据
        Set<Long> leafBudgetIdSet = Arrays.stream(leafBudgets).map(o -> o.getLong("id"))
            .collect(Collectors.toSet());
        // Parent ids of those starting rows, the first level of ancestors to walk up from.
        Set<Long> parentIdSet = Arrays.stream(leafBudgets).filter(o -> o.getLong("parent") != 0)
            .map(o -> o.getLong("parent")).collect(Collectors.toSet());
        // Loads the first ancestor level so that the loop below can climb from it.
        DynamicObject[] parentBudgets =
            BusinessDataServiceHelper.load("pmas_projectbudgetperform",
                String.join(",", "id", "parent", "procostamt"),
                new QFilter[] {new QFilter("id", "in", parentIdSet)});
        // 获取所有涉及到的数据
        Set<Long> totalBudgetIdSet = new HashSet<>(leafBudgets.length);
        // The id set starts with the starting rows and their direct parents, and the loop adds
        // each higher level.
        totalBudgetIdSet.addAll(leafBudgetIdSet);
        totalBudgetIdSet.addAll(parentIdSet);
        // Each pass swaps in the parents of the previous level. For a chain L to P to R where R
        // has parent 0, the first load yields P, the loop adds R's id and loads R, then R gives an
        // empty parent set and the loop stops once that load returns no rows.
        while (parentBudgets.length != 0) {
            parentIdSet =
                Arrays.stream(parentBudgets).filter(o -> o.getLong("parent") != 0)
                    .map(o -> o.getLong("parent")).collect(Collectors.toSet());
            parentBudgets =
                BusinessDataServiceHelper.load("pmas_projectbudgetperform",
                    String.join(",", "id", "parent", "procostamt"),
                    new QFilter[] {new QFilter("id", "in", parentIdSet)});
            totalBudgetIdSet.addAll(parentIdSet);
        }

        // The set holds the filtered leaves plus every ancestor up to the roots. The load adds
        // every child of those rows, so a child left out by the first filters, such as one without
        // entry rows, still adds its own cost to its parent's new amount.
        DynamicObject[] totalBudgets =
            BusinessDataServiceHelper.load("pmas_projectbudgetperform",
                String.join(",", "id", "parent", "procostamt"),
                new QFilter[] {new QFilter("id", "in", totalBudgetIdSet).or("parent", "in", totalBudgetIdSet)});

        // 最顶层项目预算项数据
        Map<Object, DynamicObject> topParentBudgetMap =
            Arrays.stream(totalBudgets).filter(o -> o.getLong("parent") == 0)
                .collect(Collectors.toMap(o -> o.getPkValue(), o -> o));

        // 子级项目预算项数据
        Map<Long, List<DynamicObject>> sonBudgetMap =
            Arrays.stream(totalBudgets).filter(o -> o.getLong("parent") != 0)
                .collect(Collectors.groupingBy(obj -> obj.getLong("parent")));

        // 更新父级项目预算项数据
        List<DynamicObject> updateParentBudgetList = new ArrayList<>();
        // The recursion starts only from loaded rows whose parent is 0; because the climb adds
        // every ancestor id, the root of each starting row is among them.
        for (DynamicObject topParentBudget : topParentBudgetMap.values()) {
            // Each root walks its whole subtree, and any node whose stored cost differs from its
            // children's sum is added to the list.
            repairsSonBudgetCostAmt(topParentBudget, sonBudgetMap, updateParentBudgetList);
        }

        // 保存修复数据
        SaveServiceHelper.update(
            updateParentBudgetList.toArray(new DynamicObject[updateParentBudgetList.size()]));

        // The notice is shown whether or not any parent needed a change.
        view.showSuccessNotification(ResManager.loadKDString("项目预算项父级数据成本金额数据修复完成。", "DataUpdateHelper_13",
            "pmgt-pmbs-business", new Object[0]));
    }

    /**
     * 数据升级，更新所有年度支出预算的项目立项年度金额
     *
     * @param view 操作视图
     */
    public static void updateOutbudgetproyearamtupdate(IFormView view) {
        // 只处理预算来源为支出且项目立项年度金额为0或为空的数据
        QFilter qFilter = new QFilter("sourcetype", "=", BudgetSourceTypeEnum.OUT.getValue());
        // Only out-type budgets whose project year amount is zero or empty are touched, so budgets
        // that already carry an amount keep it.
        qFilter.and(new QFilter("totalyearamt", "=", BigDecimal.ZERO)
            .or("totalyearamt", "is null", null));

        // 查询所有年度支出预算单
        DynamicObject[] outBudgetBills = BusinessDataServiceHelper.load("pmas_budget",
            String.join(",", "project", "year", "totalyearamt"),
            new QFilter[] {qFilter});
        // With no matching budgets, nothing is saved but the notice is still shown.
        if (outBudgetBills.length > 0) {
            List<DynamicObject> updateBudgetList = new ArrayList<>();
            for (DynamicObject outBudgetBill : outBudgetBills){
                DynamicObject project = outBudgetBill.getDynamicObject("project");
                Date budgetYear = outBudgetBill.getDate("year");
                // Budgets missing a project or a year are left out of the update entirely.
                if (project != null && budgetYear != null){
                    // The amount comes from the latest checked annual invest plan for that year,
                    // or else from the project approval; it may come back as zero.
                    outBudgetBill.set("totalyearamt", getProYearAmt(budgetYear, Long.parseLong(project.getPkValue().toString())));
                    // 保存修复数据
                    updateBudgetList.add(outBudgetBill);
                }
            }
            // All recomputed budgets are written in one update call.
            SaveServiceHelper.update(updateBudgetList.toArray(new DynamicObject[updateBudgetList.size()]));
        }
        view.showSuccessNotification(ResManager.loadKDString("年度支出预算单项目立项年度金额升级完成。", "DataUpdateHelper_14",
                "pmgt-pmbs-business", new Object[0]));
    }

    /**
     * 核算组织数据升级
     *
     * @param view
     */
    public static void updateAccountorgupdate(IFormView view) {
        // Thin entry point; the work and the notice are in the account-org routine.
        doAccountOrgUpdate(view);
    }

    /**
     * 创建组织数据升级
     *
     * @param view
     */
    public static void updateCreateorgupdate(IFormView view) {
        // Thin entry point; the per-form creator-org backfill and its message are in the
        // create-org routine.
        doCreateOrgUpdate(view);
    }

    /**
     * 处理发票影像文件转化
     *
     * @param view
     */
    public static void updateRepairinvoiceimage(IFormView view) {
        // Thin entry point; the invoice image repair and its notice are in the private routine.
        doRepairInvoiceImage(view);
    }

    private static void showChooseTimeView(String type, String caption, IFormView view) {
        // The show parameter is built from a map naming the picker form id.
        Map<String, Object> map = new HashMap<>();
        map.put("formId", "pmbs_choosetime");
        FormShowParameter parameter = FormShowParameter.createFormShowParameter(map);
        // Modal display keeps the picker in front of the calling form until it is closed.
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // This "type" value is the only thing that tells updateData which upgrade to run after a
        // date is picked.
        parameter.setCustomParam("type", type);
        parameter.setCaption(caption);
        view.showForm(parameter);
    }

    private static void updateProjectApproval(Date date) {
        // Picks approvals in control-and-adjust mode that were created before the cutoff date and
        // have a non-empty budget project name.
        QFilter typeFilter = new QFilter("budgetcontrolmode", "=", BudgetCtlModeEnum.CONTROLANDADJUST.getValue());
        QFilter timeFilter = new QFilter("createtime", "<", date);
        QFilter budgetFilter = new QFilter("budgetproname", "!=", "");
        MainEntityType dt = EntityMetadataCache.getDataEntityType("pmas_pro_approval");
        // This first load only supplies primary keys; each approval is reloaded in full by id
        // inside the loop.
        DynamicObject[] approvals =
            BusinessDataServiceHelper.load("pmas_pro_approval", "", new QFilter[] {typeFilter, timeFilter, budgetFilter});
        for (DynamicObject approval : approvals) {
            approval = BusinessDataServiceHelper.loadSingle(approval.getPkValue(), dt);
            // Every matched approval is switched to the total-amount split type.
            approval.set("splittype", SplitTypeEnum.TOTALAMTSPLIT.getValue());
            DynamicObjectCollection controlInfoEntryCol = approval.getDynamicObjectCollection("controlinfoentry");
            // Old control-info rows are dropped and replaced by a single row built from the
            // approval's own org, budget period, budget project and out amount.
            controlInfoEntryCol.clear();
            // 管控信息
            DynamicObjectType controlinfoentryDt = new DynamicObject(dt).getDynamicObjectCollection("controlinfoentry").getDynamicObjectType();
            DynamicObject controlinfoEntry = new DynamicObject(controlinfoentryDt);
            controlinfoEntry.set("undertakeorg", approval.getDynamicObject("org"));// 承担组织
            controlinfoEntry.set("undertakeperiod", approval.getDate("budgetperiod")); // 承担年月
            controlinfoEntry.set("entryproname", approval.getString("budgetproname"));// 预算项目名称
            controlinfoEntry.set("entrypronumber", approval.getString("budgetpronumber"));// 预算项目编码
            controlinfoEntry.set("entryproid", approval.getLong("budgetpro"));// 预算项目id
            controlinfoEntry.set("undertakeamt", approval.getBigDecimal("outamount"));// 承担金额
            // A ratio of 100 means the single control row bears the full amount.
            controlinfoEntry.set("undertakeratio", new BigDecimal(100)); // 承担比例
            controlInfoEntryCol.add(controlinfoEntry);

            DynamicObjectCollection budgetEntryCol = approval.getDynamicObjectCollection("budgetout");// 分录
            DynamicObjectCollection realbudgetentryCol = approval.getDynamicObjectCollection("realbudgetentry");
            // The real budget rows are cleared and rebuilt from scratch, so a rerun does not stack
            // rows on top of old ones.
            realbudgetentryCol.clear();

            List<DynamicObject> parentBudgetEntryList = new ArrayList<>(10);
            // Only top-level budget rows, those with pid 0, are split; child rows are not read.
            for (DynamicObject budgetEntry : budgetEntryCol) {
                long pid = budgetEntry.getLong("pid");
                if (pid == 0) {
                    parentBudgetEntryList.add(budgetEntry);
                }
            }

            int parentBudgetEntrySize = parentBudgetEntryList.size();
            int controlInfoSize = controlInfoEntryCol.size();
            // With one control row this equals the number of top-level budget rows; when it is
            // zero the approval is neither saved nor passed on to its out budgets.
            int totalRowSize = parentBudgetEntrySize * controlInfoSize;
            if (totalRowSize > 0) {
                DynamicObject currency = approval.getDynamicObject("currencyfield");
                // Without a currency the split amounts keep ten decimal places; otherwise they use
                // the currency's amount precision.
                int amtPrecision = currency == null ? 10 : currency.getInt("amtprecision");

                for (DynamicObject parentBudgetEntry : parentBudgetEntryList) {
                    BigDecimal bdOutAmount = parentBudgetEntry.getBigDecimal("bdoutamount");
                   
                    // Each top-level budget row is split across every control row; here there is
                    // one control row, so one real row per distinct key.
                    for (DynamicObject controlInfo : controlInfoEntryCol) {
                        // 实际预算项目
                        DynamicObject budgetitem = parentBudgetEntry.getDynamicObject("outitem");
                        // 实际承担组织
                        DynamicObject undertakeOrg = controlInfo.getDynamicObject("undertakeorg");
                        // 实际承担年月
                        Date undertakePeriod = controlInfo.getDate("undertakeperiod");
                        // Example: out amount 1234.565 and ratio 100 at precision 2 give 1234.565
                        // × 100 / 100 rounded half-up to 1234.57.
                        long entryproid = controlInfo.getLong("entryproid");

                        // 实际本次变更金额 = 变更金额 * 比例
                        BigDecimal realUndertakeAmt = bdOutAmount.multiply(controlInfo.getBigDecimal("undertakeratio"))
                            .divide(new BigDecimal(100), amtPrecision, RoundingMode.HALF_UP);
                        // 校验分录中是否重复
                        if (checkIsRepeat(realbudgetentryCol, controlInfo, budgetitem, // 不重复则添加
                            realUndertakeAmt)) {
                            // When a real row with the same item, org, month and project already
                            // exists, the amount has been added to it and no new row is made.
                            continue;
                        }
                        // The real budget entry type is resolved again from a fresh approval
                        // object on each new row.
                        DynamicObjectType realbudgetentryDt =
                            new DynamicObject(dt).getDynamicObjectCollection("realbudgetentry").getDynamicObjectType();
                        DynamicObject realbudgetentry = new DynamicObject(realbudgetentryDt);
                        realbudgetentry.set("realbudgetitem", budgetitem);
                        realbudgetentry.set("realundertakeorg", undertakeOrg);
                        realbudgetentry.set("realundertakeperiod", undertakePeriod);
                        realbudgetentry.set("realproname", controlInfo.getString("entryproname"));// 预算项目名称
                        realbudgetentry.set("realpronumber", controlInfo.getString("entrypronumber"));// 预算项目编码
                        realbudgetentry.set("realproid", entryproid);// 预算项目id
                        realbudgetentry.set("realundertakeAmt", realUndertakeAmt);
                        // After the loops the approval is saved, and its project's out budgets are
                        // then rebuilt the same way.
                        realbudgetentryCol.add(realbudgetentry);
                    }
                }
                // 保存结果
                SaveServiceHelper.save(new DynamicObject[] {approval});
                // 更新调剂的支出明细
                updateOutBudget(approval);
            }
        }
    }
    
    /**
     * Rebuilds control and real budget rows on every out budget of the approval's project, with
     * before, current and difference amounts.
     */
    private static void  updateOutBudget(DynamicObject approval) {
    	DynamicObject pro = approval.getDynamicObject("pro");
    	// An approval without a project has no out budgets to update, so the method returns early.
    	if(pro == null) {
    		return;
    	}
    	 // Empty field list: this load only supplies ids, and each out budget is reloaded in full
    	 // below.
    	 DynamicObject[] outBudgets =
    	            BusinessDataServiceHelper.load("pmas_outbudget", "",
    	                new QFilter[] {new QFilter("project", "=", pro.getPkValue())});
    	        MainEntityType dt = EntityMetadataCache.getDataEntityType("pmas_outbudget");
    	        for (DynamicObject outBudget : outBudgets) {
    	            outBudget = BusinessDataServiceHelper.loadSingle(outBudget.getPkValue(), dt);
    	            DynamicObjectCollection controlInfoEntryCol = outBudget.getDynamicObjectCollection("controlinfoentry");
    	            // As for the approval, the control rows are replaced by one row built from the
    	            // out budget's own org, period and budget project.
    	            controlInfoEntryCol.clear();
    	            // 管控信息
    	            DynamicObjectType controlinfoentryDt =
    	                new DynamicObject(dt).getDynamicObjectCollection("controlinfoentry").getDynamicObjectType();
    	            DynamicObject controlinfoEntry = new DynamicObject(controlinfoentryDt);
    	            controlinfoEntry.set("undertakeorg", outBudget.getDynamicObject("org"));
    	            controlinfoEntry.set("undertakeperiod", outBudget.getDate("budgetperiod"));
    	            controlinfoEntry.set("entryproname", outBudget.getString("budgetproname"));// 预算项目名称
    	            controlinfoEntry.set("entrypronumber", outBudget.getString("budgetpronumber"));// 预算项目编码
    	            controlinfoEntry.set("entryproid", outBudget.getLong("budgetpro"));// 预算项目id
    	            controlinfoEntry.set("beforeamt", outBudget.getBigDecimal("prevamount"));// 变更前金额
    	            // The before ratio is set to 100 only when a previous amount exists; with a
    	            // zero previous amount it keeps the entry's default value.
    	            if (outBudget.getBigDecimal("prevamount").compareTo(BigDecimal.ZERO) != 0) {
    	                controlinfoEntry.set("beforeratio", new BigDecimal(100));// 承担比例
    	            }
    	            // Current ratio is always 100, and the difference is copied as stored rather
    	            // than computed here.
    	            controlinfoEntry.set("currentamt", outBudget.getBigDecimal("totalamount"));// 变更后金额
    	            controlinfoEntry.set("currentratio", new BigDecimal(100));// 承担比例
    	            controlinfoEntry.set("differenceamt", outBudget.getBigDecimal("vchangeamount"));// 差异
    	            controlInfoEntryCol.add(controlinfoEntry);

    	            DynamicObjectCollection budgetEntryCol = outBudget.getDynamicObjectCollection("treeentryentity");
    	            DynamicObjectCollection realbudgetentryCol = outBudget.getDynamicObjectCollection("realbudgetentry");
    	            // Real rows are cleared so that the loop below rebuilds them completely.
    	            realbudgetentryCol.clear();

    	            List<DynamicObject> parentBudgetEntryList = new ArrayList<>(10);
    	            for (DynamicObject budgetEntry : budgetEntryCol) {
    	                long pid = budgetEntry.getLong("pid");
    	                // Only top-level tree rows, those with pid 0, feed the split, as in the
    	                // approval path.
    	                if (pid == 0) {
    	                    parentBudgetEntryList.add(budgetEntry);
    	                }
    	            }

    	            int parentBudgetEntrySize = parentBudgetEntryList.size();
    	            int controlInfoSize = controlInfoEntryCol.size();
    	            int totalRowSize = parentBudgetEntrySize * controlInfoSize;
    	            // Zero top-level rows means the out budget is not saved and keeps its old rows
    	            // cleared only in memory.
    	            if (totalRowSize > 0) {
    	                DynamicObject currency = outBudget.getDynamicObject("currency");// 币别
    	                // Uses the out budget's own currency precision, or ten decimal places when
    	                // no currency is set.
    	                int amtPrecision = currency == null ? 10 : currency.getInt("amtprecision");
    	                for (DynamicObject parentBudgetEntry : parentBudgetEntryList) {
    	                    // viamount is the row's prior amount and budgetamount its current
    	                    // amount; both are scaled by the control row's ratios.
    	                    BigDecimal viamount = parentBudgetEntry.getBigDecimal("viamount");
    	                    BigDecimal bdOutAmount = parentBudgetEntry.getBigDecimal("budgetamount");
    	                    for (DynamicObject controlInfo : controlInfoEntryCol) {
    	                        // 实际预算项目
    	                        DynamicObject budgetitem = parentBudgetEntry.getDynamicObject("budgetitem");
    	                        // 实际承担组织
    	                        DynamicObject undertakeOrg = controlInfo.getDynamicObject("undertakeorg");
    	                        // 实际承担年月
    	                        Date undertakePeriod = controlInfo.getDate("undertakeperiod");
    	                        long entryproid = controlInfo.getLong("entryproid");

    	                        BigDecimal realbeforeamt = viamount.multiply(controlInfo.getBigDecimal("beforeratio"))
    	                            .divide(new BigDecimal(100), amtPrecision, RoundingMode.HALF_UP);
    	                        // 实际本次变更金额 = 变更金额 * 比例
    	                        BigDecimal realUndertakeAmt = bdOutAmount.multiply(controlInfo.getBigDecimal("currentratio"))
    	                            .divide(new BigDecimal(100), amtPrecision, RoundingMode.HALF_UP);
    	                        // Example at precision 2 with both ratios 100: prior 200 and
    	                        // current 350 give before 200.00, current 350.00 and difference
    	                        // 150.00.
    	                        BigDecimal realdifferenceamt = realUndertakeAmt.subtract(realbeforeamt);
    	                        // 校验分录中是否重复
    	                        if (checkIsRepeat(realbudgetentryCol, controlInfo, budgetitem, // 不重复则添加
    	                            realbeforeamt, realUndertakeAmt, realdifferenceamt)) {
    	                            // A row matching an existing real row by item, org, month and
    	                            // project is merged into it by adding all three amounts.
    	                            continue;
    	                        }
    	                        DynamicObjectType realbudgetentryDt = new DynamicObject(dt)
    	                            .getDynamicObjectCollection("realbudgetentry").getDynamicObjectType();
    	                        DynamicObject realbudgetentry = new DynamicObject(realbudgetentryDt);
    	                        realbudgetentry.set("realbudgetitem", budgetitem);
    	                        realbudgetentry.set("realundertakeorg", undertakeOrg);
    	                        realbudgetentry.set("realundertakeperiod", undertakePeriod);
    	                        realbudgetentry.set("realproname", controlInfo.getString("entryproname"));// 预算项目名称
    	                        realbudgetentry.set("realpronumber", controlInfo.getString("entrypronumber"));// 预算项目编码
    	                        realbudgetentry.set("realproid", entryproid);// 预算项目id
    	                        realbudgetentry.set("realbeforeamt", realbeforeamt);
    	                        realbudgetentry.set("realundertakeAmt", realUndertakeAmt);
    	                        realbudgetentry.set("realdifferenceamt", realdifferenceamt);
    	                        // Each out budget with at least one top-level row is saved on its
    	                        // own after its rows are built.
    	                        realbudgetentryCol.add(realbudgetentry);
    	                    }
    	                }
    	                // 保存结果
    	                SaveServiceHelper.save(new DynamicObject[] {outBudget});
    	            }
    	        }
    }

    /**
     * 根据相同的条件.如果存在则直接在之前存在的数据上做叠加
     *
     * @param realbudgetentry 当前已有数据
     * @param controlInfo 当前需要添加数据
     * @param budgetitem 预算项
     * @param realUndertakeAmt // 实际本次变更金额
     * @return 是否已存在并已叠加
     */
    private static boolean checkIsRepeat(DynamicObjectCollection realbudgetentry, DynamicObject controlInfo,
        DynamicObject budgetitem, BigDecimal realUndertakeAmt) {
        // Starts false and only flips to true; the caller skips making a new row when this comes
        // back true.
        boolean isContinue = false;

        for (DynamicObject obj : realbudgetentry) {
            // The control-side keys do not depend on the loop row, so they give the same values on
            // every pass.
            Object budgetitemPK = budgetitem == null ? 0 : budgetitem.getPkValue();
            Object undertakeOrgPK =
                controlInfo.getDynamicObject("undertakeorg") == null ? 0 : controlInfo.getDynamicObject("undertakeorg")
                    .getPkValue();
            Date ndertakePeriod = controlInfo.getDate("undertakeperiod");
            long entryproid = controlInfo.getLong("entryproid");

            Object realbudgetitemPK = obj.getDynamicObject("realbudgetitem") == null ? 0 : obj.getDynamicObject(
                "realbudgetitem").getPkValue();
            Object realundertakeorgPK = obj.getDynamicObject("realundertakeorg") == null ? 0 : obj.getDynamicObject(
                "realundertakeorg").getPkValue();

            // A row is a repeat when the item and org keys are equal, the periods fall
            // in the same month, and the project ids are equal. A null item or org is keyed as 0
            // on both sides. The loop does not stop at the first match: every matching row gets
            // the amount added, and true is returned if any matched.
            if (budgetitemPK.equals(realbudgetitemPK) && undertakeOrgPK.equals(realundertakeorgPK)
                && TimeUtils.isSameMonth(ndertakePeriod, obj.getDate("realundertakeperiod")) // 判断是否是同一个月的同一年的其实就行了
                && entryproid == obj.getLong("realproid")) {// 预算项目
                // Adds onto the row's stored amount; for example an existing 100.00 plus 50.00
                // leaves 150.00. The stored amount is read as a BigDecimal and must not be null.
                obj.set("realundertakeamt", ((BigDecimal)obj.get("realundertakeamt")).add(realUndertakeAmt));
                isContinue = true;
            }
        }
        return isContinue;
    }

    /**
     * Same matching rule as the four-argument overload, but a match adds the before, current and
     * difference amounts all at once.
     */
    private static boolean checkIsRepeat(DynamicObjectCollection realbudgetentry, DynamicObject controlInfo,
        DynamicObject budgetitem, BigDecimal realbeforeamt, BigDecimal realundertakeamt, BigDecimal realdifferenceamt) {
        boolean isContinue = false;

        for (DynamicObject obj : realbudgetentry) {
            Object budgetitemPK = budgetitem == null ? 0 : budgetitem.getPkValue();
            Object undertakeOrgPK =
                controlInfo.getDynamicObject("undertakeorg") == null ? 0 : controlInfo.getDynamicObject("undertakeorg")
                    .getPkValue();
            Date ndertakePeriod = controlInfo.getDate("undertakeperiod");
            long entryproid = controlInfo.getLong("entryproid");

            Object realbudgetitemPK = obj.getDynamicObject("realbudgetitem") == null ? 0 : obj.getDynamicObject(
                "realbudgetitem").getPkValue();
            Object realundertakeorgPK = obj.getDynamicObject("realundertakeorg") == null ? 0 : obj.getDynamicObject(
                "realundertakeorg").getPkValue();

            if (budgetitemPK.equals(realbudgetitemPK) && undertakeOrgPK.equals(realundertakeorgPK)
                && TimeUtils.isSameMonth(ndertakePeriod, obj.getDate("realundertakeperiod")) // 判断是否是同一个月的同一年的其实就行了
                && entryproid == obj.getLong("realproid")) {// 预算项目
                // Example: a row holding 200.00, 350.00 and 150.00 that meets another split of
                // 100.00, 120.00 and 20.00 becomes 300.00, 470.00 and 170.00.
                obj.set("realbeforeamt", ((BigDecimal)obj.get("realbeforeamt")).add(realbeforeamt));
                obj.set("realundertakeamt", ((BigDecimal)obj.get("realundertakeamt")).add(realundertakeamt));
                obj.set("realdifferenceamt", ((BigDecimal)obj.get("realdifferenceamt")).add(realdifferenceamt));
                isContinue = true;
            }
        }
        return isContinue;
    }

    private static void doRepairInvoiceImage(IFormView view) {
        // The same key string names the algo query here, as in the other direct-SQL routines.
        String algoKey = "DataUpdateFormPlugin.doRepairInvoiceImage";
        // Reads every invoice picture row: column 0 is the invoice id, 1 the entry id used as the
        // update key, 2 the stored image url.
        String selectSql = "select fid,fentryid,fimageurl from t_pmct_invoicepicture";
        List<Object[]> paramList = new ArrayList<Object[]>(10);
        try (DataSet dataSet = DB.queryDataSet(algoKey, DBRoute.of("cr"), selectSql)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                // Slot 0 holds the new url and slot 1 the entry id, matching the order of the
                // placeholders in the update statement.
                Object[] param = new Object[2];
                String imageUrl = row.getString(2);
                // 影像地址为空时从发票服务获取
                if (StringUtils.isBlank(imageUrl)) {
                    // With no stored url, the invoice id in column 0 is used to find the invoice
                    // and its serial number.
                    Long invoiceId = row.getLong(0);
                    // If the invoice does not exist, slot 0 stays null and the row is still added,
                    // so its url is written as null.
                    if (QueryServiceHelper.exists("pmct_ininvoice", invoiceId)) {
                        DynamicObject invoice = BusinessDataServiceHelper.loadSingle(invoiceId, "pmct_ininvoice");
                        // 流水号
                        String serialNo = invoice.getString("serialno");
                        // A row whose invoice has no serial number is skipped entirely and keeps
                        // its current value.
                        if (StringUtils.isBlank(serialNo)) {
                            continue;
                        } else {
                            List<Object> invoices = new ArrayList<Object>(1);
                            invoices.add(serialNo);
                            // Calls the invoice query business service with a one-element list
                            // holding the serial number; the reply map carries the results under
                            // "data".
                            Map<String, Object> invoiceMap = (Map<String, Object>)DispatchServiceHelper.invokeBizService(
                                "imc", "rim", "FpzsService", "query", new Object[] {invoices});
                            if (invoiceMap != null) {
                                JSONArray invoiceData = (JSONArray)invoiceMap.get("data");
                                // Only the first element of the returned array is read, and its
                                // snapshot url becomes the new image url.
                                JSONObject invoiceInfo = invoiceData.getJSONObject(0);
                                param[0] = invoiceInfo.getString("snapshotUrl");
                            }
                        }
                    }
                } else {
                    // A stored url is swapped for the real path that the attachment file service
                    // resolves for it.
                    param[0] = FileServiceExtFactory.getAttachFileServiceExt().getRealPath(imageUrl);
                }
                param[1] = row.getLong(1);
                paramList.add(param);
            }
        }
        if (paramList.size() > 0) {
            // One batch statement per collected row, keyed by entry id, on the same "cr" route as
            // the read.
            String sql = "update t_pmct_invoicepicture set fimageurl  = ? where fentryid = ?;";
            DB.executeBatch(DBRoute.of("cr"), sql, paramList);
        }
        view.showSuccessNotification(ResManager.loadKDString("发票影像文件修复成功。", "DataUpdateHelper_15", "pmgt-pmbs-business",
            new Object[0]));
    }

    private static void doAccountOrgUpdate(IFormView view) {
        String algoKey = "DataUpdateFormPlugin.doAccountOrgUpdate";
        // Only invoices that have no row in the extension table yet are read, so a rerun inserts
        // nothing twice for the same invoice.
        String selectSql =
            "select fid,fprojectid,forgid from t_pmct_in_invoice where fid not in (select fid from t_pmct_in_invoice_a)";
        List<Object[]> paramList = new ArrayList<Object[]>(10);
        try (DataSet dataSet = DB.queryDataSet(algoKey, DBRoute.of("cr"), selectSql)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Long fid = row.getLong(0);
                Long projectId = row.getLong(1);
                Long orgId = row.getLong(2);
                // The parameters go in fid then account org order, which is the positional order
                // of the insert's two placeholders.
                SqlParameter[] param = new SqlParameter[] {new SqlParameter(":fid", java.sql.Types.BIGINT, fid),
                    new SqlParameter(":faccountorg", java.sql.Types.BIGINT, getAccountOrg(projectId, orgId))};
                paramList.add(param);
            }
        }

        if (paramList.size() > 0) {
            // Inserts the missing extension rows in one batch.
            String insertSql = "insert into t_pmct_in_invoice_a (fid,faccountorg) values (?,?);";
            DB.executeBatch(DBRoute.of("cr"), insertSql, paramList);
        }

        List<DynamicObject> paymentApplies = new ArrayList<DynamicObject>(16);
        MainEntityType dt = EntityMetadataCache.getDataEntityType("pmct_paymentapply");
        // Payment applies with account org 0 are the only ones recomputed.
        QFilter qFilter = new QFilter("accountorg", "=", 0L);
        DynamicObjectCollection paymentApplyCol = QueryServiceHelper.query(
            "pmct_paymentapply",
            String.join(",", "id", "org", "project",
                "accountorg"), new QFilter[] {qFilter});
        for (DynamicObject paymentApplyRow : paymentApplyCol) {
            // Each update object is built from just the id and the computed org rather than being
            // loaded in full.
            DynamicObject paymentApply = new DynamicObject(dt);
            paymentApply.set("id", paymentApplyRow.getLong("id"));
            long accountOrg = 0L;
            if (paymentApplyRow.getLong("project") != 0L) {
                // The project's checked approval is tried first; with no project, or no approval
                // org, the org's company is used.
                accountOrg = getAccountOrgByProject(paymentApplyRow.getLong("project"));
            }
            if (accountOrg == 0L) {
                accountOrg = getAccountOrgByOrg(paymentApplyRow.getLong("org"));
            }
            // Unlike the invoice path, no fall back to the org itself happens here, so the value
            // can stay 0.
            paymentApply.set("accountorg", accountOrg);
            paymentApplies.add(paymentApply);
        }
        if (paymentApplies.size() > 0) {
            SaveServiceHelper.update(paymentApplies.toArray(new DynamicObject[0]));
        }

        List<DynamicObject> incomeApplies = new ArrayList<DynamicObject>(16);
        MainEntityType dtIncome = EntityMetadataCache.getDataEntityType("pmct_incomeapply");
        // Income applies are matched when the account org is null or 0, a wider filter than the
        // payment side uses.
        QFilter orgNullQFilter =
            new QFilter("accountorg", "=", null).or("accountorg",
                "=", 0L);
        DynamicObjectCollection incomeApplyCol = QueryServiceHelper.query(
            "pmct_incomeapply",
            String.join(",", "id", "org", "project",
                "accountorg"), new QFilter[] {orgNullQFilter});
        for (DynamicObject incomeApplyRow : incomeApplyCol) {
            DynamicObject incomeApply = new DynamicObject(dtIncome);
            incomeApply.set("id", incomeApplyRow.getLong("id"));
            long accountOrg = 0L;
            if (incomeApplyRow.getLong("project") != 0L) {
                // Same lookup order as payment applies: project approval first, then the org's
                // company.
                accountOrg = getAccountOrgByProject(incomeApplyRow.getLong("project"));
            }
            if (accountOrg == 0L) {
                accountOrg = getAccountOrgByOrg(incomeApplyRow.getLong("org"));
            }
            incomeApply.set("accountorg", accountOrg);
            incomeApplies.add(incomeApply);
        }
        if (incomeApplies.size() > 0) {
            SaveServiceHelper.update(incomeApplies.toArray(new DynamicObject[0]));
        }
        view.showSuccessNotification(ResManager.loadKDString("核算组织升级成功。", "DataUpdateHelper_16", "pmgt-pmbs-business",
            new Object[0]));
    }

    private static long getAccountOrg(Long pro, Long org) {
        long accountOrg = 0L;
        // Example: project 0 skips the approval lookup; if the org's company id resolves it is
        // used, otherwise the org id itself is returned.
        if (pro != 0L) {
            accountOrg = getAccountOrgByProject(pro);
        }
        if (accountOrg == 0L) {
            accountOrg = getAccountOrgByOrg(org);
        }
        if (accountOrg == 0L) {
            accountOrg = org;
        }
        return accountOrg;
    }

    private static long getAccountOrgByOrg(long orgId) {
        long accountOrg = 0L;
        // Reads the company of the org through the org service; only a map with a non-null "id"
        // yields a value, anything else gives 0.
        Map<String, Object> mapOrg =
            OrgUnitServiceHelper.getCompanyByOrg(orgId, Boolean.FALSE, Boolean.TRUE);
        if (mapOrg != null && !mapOrg.isEmpty() && mapOrg.get("id") != null) {
            accountOrg = Long.parseLong(mapOrg.get("id").toString());
        }
        return accountOrg;
    }

    private static long getAccountOrgByProject(long projectId) {
        // Only checked approvals of the project are considered.
        QFilter approvalFilter = new QFilter("pro", "=", projectId);
        approvalFilter.and(new QFilter("billstatus", "=", StatusEnum.CHECKED
            .getValue()));
        DynamicObject[] projectApprovals = BusinessDataServiceHelper.load("pmas_pro_approval",
            "accountorg", new QFilter[] {approvalFilter});
        // With several checked approvals, the first one returned by the load decides the account
        // org.
        if (projectApprovals != null && projectApprovals.length > 0) {
            // @formatter:off
            DynamicObject accountOrg = projectApprovals[0].getDynamicObject("accountorg");
            // An approval without an account org gives 0, which lets callers fall back to the
            // org's company.
            return accountOrg == null ? 0L : accountOrg.getLong("id");
            // @formatter:on
        }
        return 0L;
    }

    /**
     * Forms whose creator org is backfilled by the create-org routine, grouped by module prefix;
     * the pmco group also lists "pmas_budget".
     */
    protected static final String[] pmfsFormIds = {"pmfs_projectinitialize", "pmfs_progressreport",// 进度报告
        "pmfs_supplierident", "pmfs_investregister", "pmfs_projectprocessdoc", "pmfs_risktrack",
        "pmfs_supervisionfinish", "pmfs_exprojectaccept", "pmfs_projectaccept",
        "pmfs_projectreport", "pmfs_selfresearch"};

    /**
     * Further form ids joined into the same backfill list.
     */
    protected static final String[] pmasFormIds = {"pmas_approval_apply", "pmas_pro_app_audit", "pmas_team",
        "pmas_addtmemberbill", "pmas_projfundsource", "pmas_projectobjective", "pmas_projectprogramme",
        "pmas_proj_audit", "pmas_pro_approvaladjust", "pmas_projectsupervision" };

    /**
     * Holds the pmco forms plus "pmas_budget".
     */
    protected static final String[] pmcoFormIds = {"pmco_contractcost", "pmco_outbudgetadjust", "pmco_procostsplit", "pmas_budget"};
    
    /**
     * Further form ids joined into the same backfill list.
     */
    protected static final String[] pmscFormIds = {"pmsc_projectexecstatus",
        "pmsc_accounts_audit", "pmsc_pro_comp_acc",
        "pmsc_projectevaluation", "pmsc_projecthandover"};

    /**
     * Further form ids joined into the same backfill list.
     */
    protected static final String[] pmctFormIds = {"pmct_incontract_settle",// 收入合同结算单
        "pmct_inclarificbill", "pmct_incontractrevision", "pmct_outclaimbill",
        "pmct_monthlyfundplan", "pmct_paymentapply", "pmct_incomeregister", "pmct_paymentregister",
        "pmct_outinvoice", "pmct_ininvoice", "pmct_inperformrecords", "pmct_infinalsettle",
        "pmct_incontract", "pmct_inaddagreement", "pmct_strategicagreement", "pmct_incomeapply",
        "pmct_applymentpay", "pmct_contractrevision", "pmct_statuschange"};

    /**
     * Further form ids joined into the same backfill list.
     */
    protected static final String[] pmimFormIds =
        {"pmim_projectproposal", "pmim_investplanclaim", "pmim_specialapproval", "pmim_tacticinvestplan",
            "pmim_budgetbase", "pmim_aunualinvestplan"};

    /**
     * Further form ids joined into the same backfill list.
     */
    protected static final String[] pmptFormIds =
        {"pmpt_masterplan", "pmpt_deptplan", "pmpt_personplan", "pmpt_assigntask", "pmpt_prooperationreport"};

    // 需要更新扩展表的表单
    protected static final String[] extTableFormIds =
        {"pmct_incontract_settle", // 收入合同结算单
    	"pmct_ininvoice",
    	"pmct_incontract",
    	"pmim_projectproposal",
        "pmpt_assigntask"
    };

    /**
     * 更新创建组织。
     * 
     * @param view
     */
    protected static void doCreateOrgUpdate(IFormView view) {
        // All group lists are joined in this order, which is also the order of the lines in the
        // final message.
        List<String> allFromIds = new ArrayList<String>();
        allFromIds.addAll(Arrays.asList(pmfsFormIds));
        allFromIds.addAll(Arrays.asList(pmasFormIds));
        allFromIds.addAll(Arrays.asList(pmcoFormIds));
        allFromIds.addAll(Arrays.asList(pmscFormIds));
        allFromIds.addAll(Arrays.asList(pmctFormIds));
        allFromIds.addAll(Arrays.asList(pmimFormIds));
        allFromIds.addAll(Arrays.asList(pmptFormIds));
        StringBuilder message = new StringBuilder();
        for (String formId : allFromIds) {
            // @formatter:off
        	QFilter qFilter = new QFilter("createorg", "=", 0).or("createorg", "is null", 0);
        	DynamicObjectCollection objects = QueryServiceHelper.query(formId, "id,creator", new QFilter[]{qFilter});
        	
            // @formatter:on
            if (objects.size() == 0) {
                continue;
            }

            // One creator per row, so the list repeats a creator once for each of their rows.
            List<Long> creators =
                objects.stream().map(obj -> obj.getLong("creator")).collect(Collectors.toList());

            // Returns a list of maps from user id to main org id for the given creators.
            List<Map<Long, Long>> userMainOrgId = UserServiceHelper.getUserMainOrgId(creators);

            Map<Long, Long> allMap = new HashMap<>();
            List<Object[]> paramsList = new ArrayList<>();

            // The maps are merged into one, and a later map overwrites an earlier entry for the
            // same user.
            for (Map<Long, Long> map : userMainOrgId) {
                allMap.putAll(map);
            }

            for (Map.Entry<Long, Long> entry : allMap.entrySet()) {
                // Creators without a main org are dropped; each remaining pair becomes org first
                // and creator second, matching the placeholder order of both statements.
                if (entry.getValue() != null) {
                    Object[] param = new Object[2];
                    param[0] = entry.getValue();
                    param[1] = entry.getKey();
                    paramsList.add(param);
                }
            }

            MainEntityType mainType = EntityMetadataCache.getDataEntityType(formId);
            // Forms in the extension list get their creator org written in the extension table
            // instead of the main table.
            List<String> extTableFormSet = Arrays.asList(extTableFormIds); // @formatter:off
            boolean isError = false;
            try {
                if (paramsList.size() > 0) {
                    String sql;
                    // Like the main-table statement, the extension statement sets only the rows of
                    // that creator whose createorg is 0 or null.
                    if (extTableFormSet.contains(formId)) {
                        sql = extTableSql(formId);
                    } else {
                        sql = String.format("update %s set fcreateorgid  = ? where fcreatorid = ? and "
                            + "( fcreateorgid = 0 or fcreateorgid is null )", mainType.getAlias());
                    }

                    // result.length counts batch statements, one per creator, not rows changed;
                    // three creators report 3 however many rows were touched.
                    int[] result = DB.executeBatch(DBRoute.of("cr"), sql, paramsList); // @formatter:on
                    if (result.length > 0) {
                        message.append(String.format(
                            ResManager.loadKDString("‘%1$s’的创建组织升级成功条数：%2$s。", "DataUpdateHelper_17",
                                "pmgt-pmbs-business", new Object[0]), mainType.getDisplayName().getLocaleValue(),
                            result.length));
                        message.append("\n");
                    }
                } else {
                    // When no creator has a main org, the form is reported with the failure
                    // message.
                    isError = true;
                }
            } catch (Exception e) {
                isError = true;
                // A failure on one form shows an error dialog and the loop goes on with the next
                // form.
                view.showErrMessage(String.format("%s:error", mainType.getDisplayName().getLocaleValue()),
                    e.getMessage());
            }
            if (isError) {
                message.append(String.format(
                    ResManager.loadKDString("‘%s’的创建组织升级失败，请查看是否有数据需要更新。", "DataUpdateHelper_18",
                        "pmgt-pmbs-business", new Object[0]), mainType.getDisplayName().getLocaleValue()));
                message.append("\n");
            }
        }
        // One message lists a success or failure line for each form that had rows to fix.
        view.showMessage(message.toString());
    }

    private static String extTableSql(String formId) {
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(formId);
        // The extension table name is the main alias plus the table group of the createorg field,
        // for example alias t_x and group a giving t_x_a.
        String extTableName = String.join("_", mainType.getAlias(),
            mainType.getAllFields().get("createorg").getTableGroup());
        // The sub-select ties the extension row to the main row by fid and matches the creator
        // there, because the creator is read from the main table.
        return String.format("update %s set fcreateorgid = ? where ( fcreateorgid = 0 or fcreateorgid is null ) "
                + "and fid in (select t.fid from %s t where t.fcreatorid = ? ) ",
                extTableName, mainType.getAlias());
    }

    /**
     * 更新项目预算项父级数据成本金额信息
     * */
    private static BigDecimal repairsSonBudgetCostAmt(DynamicObject parentBudget, Map<Long, List<DynamicObject>> sonBudgetMap, List<DynamicObject> updateParentBudgetList) {
        // Post-order walk: children are summed before their parent, so a parent is compared with
        // already-fixed child totals.
        Object pkValue = parentBudget.getPkValue();
        // A node without children is a leaf and returns its stored cost unchanged.
        if (sonBudgetMap.containsKey(pkValue)) {
            List<DynamicObject> sonBudgetList = sonBudgetMap.get(pkValue);
            BigDecimal sonTotalCostAmt = BigDecimal.ZERO;
            for (DynamicObject sonBudget : sonBudgetList) {
                // Example: P stores 100 with children A of 30 and B of 50, and B has child C of
                // 60. B becomes 60 and is queued, then P becomes 30 plus 60, which is 90, and is
                // queued too.
                BigDecimal costAmt = repairsSonBudgetCostAmt(sonBudget, sonBudgetMap, updateParentBudgetList);
                sonTotalCostAmt = sonTotalCostAmt.add(costAmt);
            }
            // A parent whose stored cost already equals its children's sum is not added to the
            // update list.
            if (sonTotalCostAmt.compareTo(parentBudget.getBigDecimal("procostamt")) != 0){
                parentBudget.set("procostamt", sonTotalCostAmt);
                updateParentBudgetList.add(parentBudget);
            }
            return sonTotalCostAmt;
        }
        // Returns the leaf's stored cost, which then feeds its parent's sum.
        return parentBudget.getBigDecimal("procostamt");
    }

    /**
     * 根据预算年度，查询对应最近的年度投资计划审批单的项目立项年度金额。无则从项目审批上找符合年份的年度立项金额
     * 
     * @param budgetYear 预算单的年度
     * @param projectId 项目
     * @return 满足条件的对应最近的年度投资计划审批单的项目立项年度金额
     */
    private static BigDecimal getProYearAmt(Date budgetYear, Long projectId) {
        // Stays zero when neither the invest plan nor the approval gives a value, and the budget
        // is then written with zero.
        BigDecimal proYearAmt = BigDecimal.ZERO;
        // 预算单年度
        int budgetBillYear = budgetYear.toInstant().atZone(ZoneId.systemDefault()).toLocalDate().getYear();
        // 同年度已审核且该项目审批通过的年度投资计划
        QFilter qFilter =
            new QFilter("YEAR(year)", "=", budgetBillYear);
        // Matching plans must be checked, for the same year, with an entry for this project whose
        // approval result is "pass".
        qFilter.and("billstatus", "=", StatusEnum.CHECKED.getValue());
        qFilter.and("inventry.projectno", "=", projectId);
        qFilter.and("inventry.inventry_approvalcon", "=", "pass");

        // Sorted by audit date descending with a limit of one, so only the latest audited plan is
        // read.
        DynamicObject[] bills = BusinessDataServiceHelper.load( "pmim_aunualinvestplan",
                String.join(",", "docuimenttype", "inventry",
                    "projectno", "inventry_approveamt"), new QFilter[] {qFilter},
            // 按审核时间倒序，填充的是最新通过的对应预算单的项目立项年度金额
            " auditdate desc", 1);
        if (bills.length > 0) {
            DynamicObject bill = bills[0];
            DynamicObjectCollection invEntry = bill.getDynamicObjectCollection("inventry");
            // The loaded entries are not narrowed by the entry filters, so the loop searches them
            // for this project's row.
            if (invEntry.size() > 0) {
                DynamicObject rowEntry = null;
                for (DynamicObject entry : invEntry){
                    // Entry rows without a project are passed over.
                    if (entry.getDynamicObject("projectno") == null){
                        continue;
                    }
                    String projectNoPk = entry.getDynamicObject("projectno").getPkValue().toString();
                    // The first entry for the project wins and the search stops there.
                    if (Long.parseLong(projectNoPk) == projectId){
                        rowEntry = entry;
                        break;
                    }
                }
                if (rowEntry != null) {
                    // The approved amount of that entry becomes the year amount; a zero value
                    // still drops through to the approval fallback below.
                    proYearAmt = rowEntry.getBigDecimal("inventry_approveamt");
                }
            } 
        }
        // 如果年度投资计划审批单查询无金额，则从对应的立项单里面查询
        if (proYearAmt.compareTo(BigDecimal.ZERO) == 0){
            // Falls back to the project's approval when the plan gives no amount or gives zero.
            qFilter =new QFilter("pro","=",projectId);
            DynamicObject approval = BusinessDataServiceHelper.loadSingle( "pmas_pro_approval",
                    String.join(",","proyearbudgetamt","projectapplydate", "createtime"), new QFilter[]{qFilter});
            if (approval != null){
                Date applyDate = approval.getDate("projectapplydate");
                // Without an apply date the approval's create time stands in for it.
                if (applyDate == null){
                    applyDate = approval.getDate("createtime");
                }
                int applyYear = applyDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate().getYear();
                // 预算单年度和立项单填写的立项申请日期的年份保持一致才填充
                if (applyYear == budgetBillYear){
                    proYearAmt = approval.getBigDecimal("proyearbudgetamt");
                }
            }
        }
        // Returns the plan amount, the approval amount, or zero.
        return proYearAmt;
    }

    public static void repairInContractReceivedAmt(IFormView view) {
        // Per register only the pushed flag and entry fields are needed to total receipts per
        // contract.
        String select = String.join(",", "pushed", "entryentity",
                "entrycontract", "receiptoftaxamount",
                "receiptamount");
        // Only checked income registers count toward the totals.
        QFilter qFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
        DynamicObject[] registers = BusinessDataServiceHelper.load("pmct_incomeregister", select,
                new QFilter[]{qFilter});
        Set<Long> contractIdSet = new HashSet<>();
        // 合同条目金额（含税）
        Map<Long, BigDecimal> registerReceiveOfTaxAmtMap = new HashMap<>(16);
        // 合同条目金额（无税）
        Map<Long, BigDecimal> registerReceiveAmtMap = new HashMap<>(16);
        for (DynamicObject register : registers) {
            boolean isPush = register.getBoolean("pushed");
            // A pushed register counts only if the tracker finds a source income apply for it; a
            // register that was not pushed always counts.
            if (isPush) {
                Map<String, HashSet<Long>> sourceBills =
                        BFTrackerServiceHelper.findSourceBills("pmct_incomeregister",
                                new Long[]{(Long) register.getPkValue()});
                HashSet<Long> sourcePks = sourceBills.getOrDefault("pmct_incomeapply",
                        new HashSet<>());
                if (sourcePks.isEmpty()) {
                    continue;
                }
            }
            DynamicObjectCollection entryEntity = register.getDynamicObjectCollection("entryentity");
            // Entries without a contract are skipped; the rest add their tax-inclusive and
            // tax-exclusive receipts to that contract's two sums.
            for (DynamicObject entry : entryEntity) {
                DynamicObject contract = entry.getDynamicObject("entrycontract");
                if (contract == null) {
                    continue;
                }
                // 合同条目金额（含税）
                BigDecimal receiveOfTaxAmt = entry.getBigDecimal("receiptoftaxamount");
                // 合同条目金额（无税）
                BigDecimal receiveAmt = entry.getBigDecimal("receiptamount");
                long contractId = Long.parseLong(contract.getPkValue().toString());
                // Example: two entries for contract 7 with 100 and 50 leave 150 in the
                // tax-inclusive map for key 7.
                BigDecimal sumReceiveOfTaxAmt = registerReceiveOfTaxAmtMap.get(contractId);
                if (sumReceiveOfTaxAmt == null) {
                    sumReceiveOfTaxAmt = BigDecimal.ZERO;
                }
                sumReceiveOfTaxAmt = sumReceiveOfTaxAmt.add(receiveOfTaxAmt);
                registerReceiveOfTaxAmtMap.put(contractId, sumReceiveOfTaxAmt);
                BigDecimal sumReceiveAmt = registerReceiveAmtMap.get(contractId);
                if (sumReceiveAmt == null) {
                    sumReceiveAmt = BigDecimal.ZERO;
                }
                sumReceiveAmt = sumReceiveAmt.add(receiveAmt);
                registerReceiveAmtMap.put(contractId, sumReceiveAmt);
                contractIdSet.add(contractId);
            }
        }
        // With nothing to total, the method returns without any notice.
        if (contractIdSet.size() == 0) {
            return;
        }
        List<DynamicObject> repairContracts = new ArrayList<>();
        // The contracts are loaded in full so that they can be compared and updated as whole
        // objects.
        DynamicObject[] contracts = BusinessDataServiceHelper.load(contractIdSet.toArray(),
                EntityMetadataCache.getDataEntityType("pmct_incontract"));
        for (DynamicObject contract : contracts) {
            long contractId = Long.parseLong(contract.getPkValue().toString());
            BigDecimal sumReceiveOfTaxAmt = registerReceiveOfTaxAmtMap.get(contractId);
            if (sumReceiveOfTaxAmt == null) {
                continue;
            }
            // 累计实收总金额（含税）
            BigDecimal totalRealOfTaxAmount = NumberHelper.toBigDecimal(
                    contract.getBigDecimal("totalrealoftaxamount"));
            // Only the tax-inclusive total is compared; a contract whose tax-inclusive total
            // already matches is skipped even if its tax-exclusive total differs.
            if (sumReceiveOfTaxAmt.compareTo(totalRealOfTaxAmount) == 0) {
                // 累计实收总金额相同
                continue;
            }
            repairContracts.add(contract);
        }
        // No differing contract means no backup table and no notice.
        if (repairContracts.size() == 0) {
            return;
        }
        // Ids are joined into a comma list for the backup statement.
        String ids = repairContracts.stream().map(o -> o.getPkValue().toString()).collect(Collectors.joining(","));
        DBRoute dbRoute = new DBRoute("cr");
        Calendar calendar = Calendar.getInstance();
        // Fields are concatenated without padding; month 3, day 5, 9:07:02 gives the year digits
        // followed by 35972.
        String time = String.valueOf(calendar.get(Calendar.YEAR)) + (calendar.get(Calendar.MONTH) + 1)
                + calendar.get(Calendar.DAY_OF_MONTH) + calendar.get(Calendar.HOUR_OF_DAY)
                + calendar.get(Calendar.MINUTE) + calendar.get(Calendar.SECOND);
        // The current rows of the differing contracts are copied into a new table named with that
        // stamp before any value is overwritten.
        String sql = "/*dialect*/create table t_con_inregister_back_" + time + " as select * from t_pmct_contract_s "
                + "where fid in (" + ids + ")";
        DB.execute(dbRoute, sql, null);
        // Both sums are written onto each differing contract.
        for (DynamicObject contract : repairContracts) {
            long contractId = Long.parseLong(contract.getPkValue().toString());
            BigDecimal sumReceiveOfTaxAmt = registerReceiveOfTaxAmtMap.get(contractId);
            if (sumReceiveOfTaxAmt != null) {
                contract.set("totalrealoftaxamount", sumReceiveOfTaxAmt);
            }
            BigDecimal sumReceiveAmt = registerReceiveAmtMap.get(contractId);
            if (sumReceiveAmt != null) {
                contract.set("totalrealamount", sumReceiveAmt);
            }
        }
        // All differing contracts are written in one update, followed by the success notice.
        SaveServiceHelper.update(repairContracts.toArray(new DynamicObject[0]));
        view.showSuccessNotification(ResManager.loadKDString("收入合同累计实收金额修复成功。",
                "DataUpdateHelper_19", "pmgt-pmbs-business", new Object[0]));
    }

    public static void repairOutContractPayAmt(IFormView view) {
        // Same flow as the income repair, built on payment registers and their this-payment
        // amounts.
        String select = String.join(",", "pushed", "entryentity",
                "entrycontract", "thispaymentoftaxamount",
                "thispaymentamount");
        // Only checked payment registers count.
        QFilter qFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
        DynamicObject[] registers = BusinessDataServiceHelper.load("pmct_paymentregister", select,
                new QFilter[]{qFilter});
        Set<Long> contractIdSet = new HashSet<>();
        // 合同条目金额（含税）
        Map<Long, BigDecimal> paymentOfTaxAmtMap = new HashMap<>(16);
        // 合同条目金额（无税）
        Map<Long, BigDecimal> paymentAmtMap = new HashMap<>(16);
        for (DynamicObject register : registers) {
            boolean isPush = register.getBoolean("pushed");
            // A pushed register counts only when the tracker finds a source payment apply for it.
            if (isPush) {
                Map<String, HashSet<Long>> sourceBills =
                        BFTrackerServiceHelper.findSourceBills("pmct_paymentregister",
                                new Long[]{(Long) register.getPkValue()});
                HashSet<Long> sourcePks = sourceBills.getOrDefault("pmct_paymentapply",
                        new HashSet<>());
                if (sourcePks.isEmpty()) {
                    continue;
                }
            }
            DynamicObjectCollection entryEntity = register.getDynamicObjectCollection("entryentity");
            // Entries without a contract are skipped; the rest add their tax-inclusive and
            // tax-exclusive payments to that contract's two sums.
            for (DynamicObject entry : entryEntity) {
                DynamicObject contract = entry.getDynamicObject("entrycontract");
                if (contract == null) {
                    continue;
                }
                // 合同条目金额（含税）
                BigDecimal paymentOfTaxAmt = entry.getBigDecimal("thispaymentoftaxamount");
                // 合同条目金额（无税）
                BigDecimal paymentAmt = entry.getBigDecimal("thispaymentamount");
                long contractId = Long.parseLong(contract.getPkValue().toString());
                BigDecimal sumPaymentOfTaxAmt = paymentOfTaxAmtMap.get(contractId);
                if (sumPaymentOfTaxAmt == null) {
                    sumPaymentOfTaxAmt = BigDecimal.ZERO;
                }
                sumPaymentOfTaxAmt = sumPaymentOfTaxAmt.add(paymentOfTaxAmt);
                paymentOfTaxAmtMap.put(contractId, sumPaymentOfTaxAmt);
                BigDecimal sumPaymentAmt = paymentAmtMap.get(contractId);
                if (sumPaymentAmt == null) {
                    sumPaymentAmt = BigDecimal.ZERO;
                }
                sumPaymentAmt = sumPaymentAmt.add(paymentAmt);
                paymentAmtMap.put(contractId, sumPaymentAmt);
                contractIdSet.add(contractId);
            }
        }
        // With nothing to total, the method returns without any notice.
        if (contractIdSet.size() == 0) {
            return;
        }
        // 补数据
        List<DynamicObject> repairContracts = new ArrayList<>();
        // Contracts are loaded as the out-contract type.
        DynamicObject[] contracts = BusinessDataServiceHelper.load(contractIdSet.toArray(),
                EntityMetadataCache.getDataEntityType("pmct_outcontract"));
        for (DynamicObject contract : contracts) {
            long contractId = Long.parseLong(contract.getPkValue().toString());
            BigDecimal sumPaymentOfTaxAmt = paymentOfTaxAmtMap.get(contractId);
            if (sumPaymentOfTaxAmt == null) {
                continue;
            }
            // 累计实付总金额（含税）
            BigDecimal totalRealOfTaxAmount = NumberHelper.toBigDecimal(
                    contract.getBigDecimal("totalrealoftaxamount"));
            // Only the tax-inclusive paid total is compared to pick contracts for repair.
            if (sumPaymentOfTaxAmt.compareTo(totalRealOfTaxAmount) == 0) {
                // 累计实付总金额相同
                continue;
            }
            repairContracts.add(contract);
        }
        // No differing contract means no backup table and no notice.
        if (repairContracts.size() == 0) {
            return;
        }
        String ids = repairContracts.stream().map(o -> o.getPkValue().toString()).collect(Collectors.joining(","));
        DBRoute dbRoute = new DBRoute("cr");
        Calendar calendar = Calendar.getInstance();
        // Same unpadded time stamp as the income repair.
        String time = String.valueOf(calendar.get(Calendar.YEAR)) + (calendar.get(Calendar.MONTH) + 1)
                + calendar.get(Calendar.DAY_OF_MONTH) + calendar.get(Calendar.HOUR_OF_DAY)
                + calendar.get(Calendar.MINUTE) + calendar.get(Calendar.SECOND);
        // The backup uses its own name prefix but copies from the same contract table.
        String sql = "/*dialect*/create table t_con_payregister_back_" + time + " as select * from t_pmct_contract_s "
                + "where fid in (" + ids + ")";
        DB.execute(dbRoute, sql, null);
        // Both payment sums replace the contract's paid totals.
        for (DynamicObject contract : repairContracts) {
            long contractId = Long.parseLong(contract.getPkValue().toString());
            BigDecimal sumPaymentOfTaxAmt = paymentOfTaxAmtMap.get(contractId);
            if (sumPaymentOfTaxAmt != null) {
                contract.set("totalrealoftaxamount", sumPaymentOfTaxAmt);
            }
            BigDecimal sumPaymentAmt = paymentAmtMap.get(contractId);
            if (sumPaymentAmt != null) {
                contract.set("totalrealamount", sumPaymentAmt);
            }
        }
        // All differing contracts are written in one update, followed by the success notice.
        SaveServiceHelper.update(repairContracts.toArray(new DynamicObject[0]));
        view.showSuccessNotification(ResManager.loadKDString("支出合同累计实付金额修复成功。",
                "DataUpdateHelper_20", "pmgt-pmbs-business", new Object[0]));
    }

    public static void repairInContractSettleAmt(IFormView view) {
        // Settlement totals are read from each settlement's header, not from entry rows.
        String select = String.join(",", "contract",
                "settleamount", "settleoftaxamount");
        QFilter qFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
        // Only checked settlements in the income pay direction count.
        qFilter.and("paydirection", "=", PayDirectionEnum.IN.getValue());
        DynamicObject[] settlements = BusinessDataServiceHelper.load("pmct_incontract_settle",
                select, new QFilter[]{qFilter});
        Set<Long> contractIdSet = new HashSet<>();
        // 合同条目结算金额（含税）
        Map<Long, BigDecimal> settleOfTaxAmtMap = new HashMap<>(16);
        // 合同条目结算金额（无税）
        Map<Long, BigDecimal> settleAmtMap = new HashMap<>(16);
        // Settlements without a contract are skipped; the rest add both settle amounts to that
        // contract's sums.
        for (DynamicObject settlement : settlements) {
            DynamicObject contract = settlement.getDynamicObject("contract");
            if (contract == null) {
                continue;
            }
            long contractId = Long.parseLong(contract.getPkValue().toString());
            // 合同条目结算金额（无税）
            BigDecimal settleAmt = settlement.getBigDecimal("settleamount");
            // 合同条目结算金额（含税）
            BigDecimal settleOfTaxAmt = settlement.getBigDecimal("settleoftaxamount");
            BigDecimal sumSettleOfTaxAmt = settleOfTaxAmtMap.get(contractId);
            if (sumSettleOfTaxAmt == null) {
                sumSettleOfTaxAmt = BigDecimal.ZERO;
            }
            sumSettleOfTaxAmt = sumSettleOfTaxAmt.add(settleOfTaxAmt);
            settleOfTaxAmtMap.put(contractId, sumSettleOfTaxAmt);
            BigDecimal sumSettleAmt = settleAmtMap.get(contractId);
            if (sumSettleAmt == null) {
                sumSettleAmt = BigDecimal.ZERO;
            }
            sumSettleAmt = sumSettleAmt.add(settleAmt);
            settleAmtMap.put(contractId, sumSettleAmt);
            contractIdSet.add(contractId);
        }
        // With nothing to total, the method returns without any notice.
        if (contractIdSet.size() == 0) {
            return;
        }
        List<DynamicObject> repairContracts = new ArrayList<>();
        // Settled contracts are loaded as the income-contract type.
        DynamicObject[] contracts = BusinessDataServiceHelper.load(contractIdSet.toArray(),
                EntityMetadataCache.getDataEntityType("pmct_incontract"));
        for (DynamicObject contract : contracts) {
            long contractId = Long.parseLong(contract.getPkValue().toString());
            BigDecimal sumSettleOfTaxAmt = settleOfTaxAmtMap.get(contractId);
            if (sumSettleOfTaxAmt == null) {
                continue;
            }
            // 累计结算总金额（含税）
            BigDecimal totalSetOfTaxAmt = contract.getBigDecimal("totalsettleoftaxamount");
            // The stored tax-inclusive total is compared as read, without the number conversion
            // that the receipt and payment repairs apply.
            if (sumSettleOfTaxAmt.compareTo(totalSetOfTaxAmt) == 0) {
                // 累计结算总金额相同
                continue;
            }
            repairContracts.add(contract);
        }
        // No differing contract means no backup table and no notice.
        if (repairContracts.size() == 0) {
            return;
        }
        String ids = repairContracts.stream().map(o -> o.getPkValue().toString()).collect(Collectors.joining(","));
        DBRoute dbRoute = new DBRoute("cr");
        Calendar calendar = Calendar.getInstance();
        // Same unpadded time stamp as the other repairs.
        String time = String.valueOf(calendar.get(Calendar.YEAR)) + (calendar.get(Calendar.MONTH) + 1)
                + calendar.get(Calendar.DAY_OF_MONTH) + calendar.get(Calendar.HOUR_OF_DAY)
                + calendar.get(Calendar.MINUTE) + calendar.get(Calendar.SECOND);
        // Backs up the differing contracts under the income-settlement prefix before they are
        // overwritten.
        String sql = "/*dialect*/create table t_con_insettle_back_" + time + " as select * from t_pmct_contract_s "
                + "where fid in (" + ids + ")";
        DB.execute(dbRoute, sql, null);
        // Both settle sums replace the contract's settled totals.
        for (DynamicObject contract : repairContracts) {
            long contractId = Long.parseLong(contract.getPkValue().toString());
            BigDecimal sumSettleOfTaxAmt = settleOfTaxAmtMap.get(contractId);
            if (sumSettleOfTaxAmt != null) {
                contract.set("totalsettleoftaxamount", sumSettleOfTaxAmt);
            }
            BigDecimal sumSettleAmt = settleAmtMap.get(contractId);
            if (sumSettleAmt != null) {
                contract.set("totalsettleamount", sumSettleAmt);
            }
        }
        // All differing contracts are written in one update, followed by the success notice.
        SaveServiceHelper.update(repairContracts.toArray(new DynamicObject[0]));
        view.showSuccessNotification(ResManager.loadKDString("收入合同累计结算金额修复成功。",
                "DataUpdateHelper_21", "pmgt-pmbs-business", new Object[0]));
    }

    public static void repairOutContractSettleAmt(IFormView view) {
        // Mirrors the income settlement repair for out-contract settlements.
        String select = String.join(",", "contract",
                "settleamount", "settleoftaxamount");
        QFilter qFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
        // Only checked settlements in the out pay direction count.
        qFilter.and("paydirection", "=", PayDirectionEnum.OUT.getValue());
        DynamicObject[] settlements = BusinessDataServiceHelper.load("pmct_outcontract_settle",
                select, new QFilter[]{qFilter});
        Set<Long> contractIdSet = new HashSet<>();
        // 合同条目结算金额（含税）
        Map<Long, BigDecimal> settleOfTaxAmtMap = new HashMap<>(16);
        // 合同条目结算金额（无税）
        Map<Long, BigDecimal> settleAmtMap = new HashMap<>(16);
        // Settlements without a contract are skipped; the rest add both settle amounts to that
        // contract's sums.
        for (DynamicObject settlement : settlements) {
            DynamicObject contract = settlement.getDynamicObject("contract");
            if (contract == null) {
                continue;
            }
            long contractId = Long.parseLong(contract.getPkValue().toString());
            // 合同条目结算金额（无税）
            BigDecimal settleAmt = settlement.getBigDecimal("settleamount");
            // 合同条目结算金额（含税）
            BigDecimal settleOfTaxAmt = settlement.getBigDecimal("settleoftaxamount");
            BigDecimal sumSettleOfTaxAmt = settleOfTaxAmtMap.get(contractId);
            if (sumSettleOfTaxAmt == null) {
                sumSettleOfTaxAmt = BigDecimal.ZERO;
            }
            sumSettleOfTaxAmt = sumSettleOfTaxAmt.add(settleOfTaxAmt);
            settleOfTaxAmtMap.put(contractId, sumSettleOfTaxAmt);
            BigDecimal sumSettleAmt = settleAmtMap.get(contractId);
            if (sumSettleAmt == null) {
                sumSettleAmt = BigDecimal.ZERO;
            }
            sumSettleAmt = sumSettleAmt.add(settleAmt);
            settleAmtMap.put(contractId, sumSettleAmt);
            contractIdSet.add(contractId);
        }
        // With nothing to total, the method returns without any notice.
        if (contractIdSet.size() == 0) {
            return;
        }
        List<DynamicObject> repairContracts = new ArrayList<>();
        // Contracts are loaded as the out-contract type.
        DynamicObject[] contracts = BusinessDataServiceHelper.load(contractIdSet.toArray(),
                EntityMetadataCache.getDataEntityType("pmct_outcontract"));
        for (DynamicObject contract : contracts) {
            long contractId = Long.parseLong(contract.getPkValue().toString());
            BigDecimal sumSettleOfTaxAmt = settleOfTaxAmtMap.get(contractId);
            if (sumSettleOfTaxAmt == null) {
                continue;
            }
            // 累计结算总金额（含税）
            BigDecimal totalSetOfTaxAmt = contract.getBigDecimal("totalsettleoftaxamount");
            // Compared as read, like the income settlement repair.
            if (sumSettleOfTaxAmt.compareTo(totalSetOfTaxAmt) == 0) {
                // 累计结算总金额相同
                continue;
            }
            repairContracts.add(contract);
        }
        // No differing contract means no backup table and no notice.
        if (repairContracts.size() == 0) {
            return;
        }
        String ids = repairContracts.stream().map(o -> o.getPkValue().toString()).collect(Collectors.joining(","));
        DBRoute dbRoute = new DBRoute("cr");
        Calendar calendar = Calendar.getInstance();
        // Same unpadded time stamp as the other repairs.
        String time = String.valueOf(calendar.get(Calendar.YEAR)) + (calendar.get(Calendar.MONTH) + 1)
                + calendar.get(Calendar.DAY_OF_MONTH) + calendar.get(Calendar.HOUR_OF_DAY)
                + calendar.get(Calendar.MINUTE) + calendar.get(Calendar.SECOND);
        // Backs up the differing contracts under the out-settlement prefix before they are
        // overwritten.
        String sql = "/*dialect*/create table t_con_outsettle_back_" + time + " as select * from t_pmct_contract_s "
                + "where fid in (" + ids + ")";
        DB.execute(dbRoute, sql, null);
        // Both settle sums replace the contract's settled totals.
        for (DynamicObject contract : repairContracts) {
            long contractId = Long.parseLong(contract.getPkValue().toString());
            BigDecimal sumSettleOfTaxAmt = settleOfTaxAmtMap.get(contractId);
            if (sumSettleOfTaxAmt != null) {
                contract.set("totalsettleoftaxamount", sumSettleOfTaxAmt);
            }
            BigDecimal sumSettleAmt = settleAmtMap.get(contractId);
            if (sumSettleAmt != null) {
                contract.set("totalsettleamount", sumSettleAmt);
            }
        }
        // All differing contracts are written in one update, followed by the success notice.
        SaveServiceHelper.update(repairContracts.toArray(new DynamicObject[0]));
        view.showSuccessNotification(ResManager.loadKDString("支出合同累计结算金额修复成功。",
                "DataUpdateHelper_22", "pmgt-pmbs-business", new Object[0]));
    }
}
