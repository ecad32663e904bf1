package kd.pmgt.pmbs.business.helper;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.common.enums.BudgetSourceTypeEnum;
import kd.pmgt.pmbs.common.enums.ControlStrategyEnum;
import kd.pmgt.pmbs.common.enums.ControlTypeEnum;
import kd.pmgt.pmbs.common.enums.DefaultEnum;
import kd.pmgt.pmbs.common.enums.ProBudgetCtrlEnums;
import kd.pmgt.pmbs.common.utils.BudgetControlHelper;
import kd.pmgt.pmbs.common.utils.OrgTreeUtils;

/**
 * 项目总预算、年度预算控制跟踪单的工具类
 */
public class ProBudgetControlHelper {

    /**
     * Used only to log a failed year-date parse in updateYearBudgetCtrlByTotalBudget.
     */
    private static final Log logger = LogFactory.getLog(ProBudgetControlHelper.class);

    //按总预算控制的更新项目总预算控制跟踪单
    public static void updateTotalBudgetCtrlData(DynamicObject totalBudgetBill) {
        // Writes a total-budget bill onto the project's total control record. Header amounts come
        // from proapprovalamt and totalamount. The accumulated amounts come from the existing year
        // control records when there are any. Each tree entry that names a project budget item
        // becomes one detail. Original and local currency fields both receive the bill's single
        // currency and the same amounts.
        DynamicObject project = totalBudgetBill.getDynamicObject("project");
        // A bill without a project returns at once, so nothing is loaded or saved.
        if (project != null) {
            //项目
            QFilter qFilter = new QFilter("tproject", "=", Long.parseLong(project.getPkValue().toString()));
            //预算类型
            String sourceType = StringUtils.equals("IN", totalBudgetBill.getString("sourcetype")) ? "IN" : "OUT";
            // sourceType is "IN" only for an exact match; any other sourcetype value, null
            // included, becomes "OUT", so the lookup picks either the IN or the OUT record of this
            // project.
            qFilter.and("tbudgettype", "=", sourceType);
            // loadSingle yields null when no record matches; the branch below then builds a new,
            // unsaved record of the same entity type, which the final save inserts.
            DynamicObject totalBudgetCtrl = BusinessDataServiceHelper.loadSingle("pmas_totalbudgetctrl", new QFilter[]{qFilter});
            if (totalBudgetCtrl == null) {
                MainEntityType dt = EntityMetadataCache.getDataEntityType("pmas_totalbudgetctrl");
                totalBudgetCtrl = new DynamicObject(dt);
            }
            // Project and type are written even on a loaded record, so a newly built record gets
            // its key fields before it is saved.
            totalBudgetCtrl.set("tproject", project);
            totalBudgetCtrl.set("tbudgettype", sourceType);
            //币别
            totalBudgetCtrl.set("tcurrency", totalBudgetBill.getDynamicObject("currency"));
            totalBudgetCtrl.set("proappamt", totalBudgetBill.getBigDecimal("proapprovalamt"));
            totalBudgetCtrl.set("tbudgetamt", totalBudgetBill.getBigDecimal("totalamount"));
            totalBudgetCtrl.set("toricurrency", totalBudgetBill.getDynamicObject("currency"));
            totalBudgetCtrl.set("proapporiamt", totalBudgetBill.getBigDecimal("proapprovalamt"));
            totalBudgetCtrl.set("tbudgetoriamt", totalBudgetBill.getBigDecimal("totalamount"));
            // countYearAddUpAmt sums this project's year control records of the same type. Its map
            // holds per-item sums keyed by project budget item id and the grand sum keyed by the
            // project id. It is empty when no year record exists.
            Map<Long, BigDecimal> countMap = countYearAddUpAmt(project, sourceType);
            // With no year records yet, the accumulated amount equals the bill's total; for
            // example, totalamount 500 gives tsumbudamt and tsumbudoriamt 500.
            if (countMap.isEmpty()) {
                totalBudgetCtrl.set("tsumbudamt", totalBudgetBill.getBigDecimal("totalamount"));
                totalBudgetCtrl.set("tsumbudoriamt", totalBudgetBill.getBigDecimal("totalamount"));
            } else {
                // When year records exist, the project-id entry carries the sum of their
                // ybudgetamt; for example, year records of 300 and 200 set tsumbudamt to 500. If
                // that entry is absent, the stored accumulated values are left as they were.
                if (countMap.get(Long.parseLong(project.getPkValue().toString())) != null) {
                    totalBudgetCtrl.set("tsumbudamt", countMap.get(Long.parseLong(project.getPkValue().toString())));
                    totalBudgetCtrl.set("tsumbudoriamt", countMap.get(Long.parseLong(project.getPkValue().toString())));
                }
            }
            //收入预算不存在预警、控制比率
            if (!StringUtils.equals("IN", sourceType)) {
                // For OUT budgets the header rates come from getBudgetControlRatio's
                // totalremindrate and totalcontrolrate, or 100 and 100 when no setting matches; an
                // IN record keeps whatever header rates it already had.
                Map<String, BigDecimal> budgetParamMap = getProjectBudgetControlRate(null, null, true, project);
                BigDecimal totalRemindRate = budgetParamMap.get("remindrate");
                BigDecimal totalControlRate = budgetParamMap.get("controlrate");
                totalBudgetCtrl.set("tremindrate", totalRemindRate);
                totalBudgetCtrl.set("tcontrolrate", totalControlRate);
            }

            // Details are rebuilt only when the bill has tree entries; an empty tree leaves the
            // stored details exactly as they were.
            DynamicObjectCollection treeEntryEntity = totalBudgetBill.getDynamicObjectCollection("treeentryentity");
            if (!treeEntryEntity.isEmpty()) {
                // The rate map is fetched once per call and shared by every detail's rate lookup
                // in the loop.
                Map<String, Map<String, DynamicObject>> controlRateMap = BudgetControlHelper.getControlRateMap(project.getLong("id"));
                DynamicObjectCollection budgetCtrlDetails = totalBudgetCtrl.getDynamicObjectCollection("tbudgetctrldetail");
                // The clone keeps the old details after the clear below, so an earlier detail for
                // the same budget item can be reused and keep every field not overwritten here.
                // Items that are no longer on the bill drop out of the record.
                DynamicObjectCollection budgetCtrlDetailClones = (DynamicObjectCollection) budgetCtrlDetails.clone();
                DynamicObjectType dt = budgetCtrlDetails.getDynamicObjectType();
                // After clearing, the collection holds only what the loop adds, so the detail
                // order follows the bill's tree entries.
                budgetCtrlDetails.clear();
                for (DynamicObject budgetEntryObj : treeEntryEntity) {
                    // Entries without a project budget item are skipped and produce no detail.
                    Object proBudgetItemObj = budgetEntryObj.get("projectbudgetitem");
                    if (proBudgetItemObj == null)
                        continue;
                    DynamicObject projectBudgetItem;
                    // The field may hold a loaded object or only a key; a bare key is resolved by
                    // loading the pmas_projectbudget record.
                    if (proBudgetItemObj instanceof DynamicObject) {
                        //项目预算项目
                        projectBudgetItem = budgetEntryObj.getDynamicObject("projectbudgetitem");
                    } else {
                        projectBudgetItem = BusinessDataServiceHelper.loadSingle(proBudgetItemObj, "pmas_projectbudget");
                    }
                    // Keys are compared as parsed longs, so a detail matches on the numeric id
                    // whatever object type holds the stored key.
                    long projectBudgetItemId = Long.parseLong(projectBudgetItem.getPkValue().toString());
                    DynamicObject budgetCtrlDetail;
                    if (budgetCtrlDetailClones.isEmpty()) {
                        budgetCtrlDetail = new DynamicObject(dt);
                    } else {
                        // Only the first earlier detail with the same budget item id is reused;
                        // with no match a fresh detail of the entry type is created.
                        Optional<DynamicObject> first = budgetCtrlDetailClones.stream()
                                .filter(o -> (o.getDynamicObject("budget") != null))
                                .filter(o -> Long.parseLong(o.getDynamicObject("budget").getPkValue().toString()) == projectBudgetItemId)
                                .findFirst();
                        budgetCtrlDetail = first.orElseGet(() -> new DynamicObject(dt));
                    }
                    budgetCtrlDetail.set("budget", projectBudgetItem);
                    budgetCtrlDetail.set("budgettype", sourceType);
                    budgetCtrlDetail.set("project", project);
                    //标准预算项目
                    budgetCtrlDetail.set("budgetitem", budgetEntryObj.getDynamicObject("budgetitem"));
                    budgetCtrlDetail.set("oricurrency", totalBudgetBill.getDynamicObject("currency"));
                    budgetCtrlDetail.set("budgetoriamt", budgetEntryObj.getBigDecimal("budgetamount"));
                    budgetCtrlDetail.set("currency", totalBudgetBill.getDynamicObject("currency"));
                    budgetCtrlDetail.set("budgetamt", budgetEntryObj.getBigDecimal("budgetamount"));
                    // The per-item accumulated amount follows the header rule. With no year
                    // records it is the entry's budgetamount. Otherwise it is the summed year
                    // amount for this item id, and it is left unchanged if the item never appeared
                    // in a year record.
                    if (countMap.isEmpty()) {
                        budgetCtrlDetail.set("sumbudamt", budgetEntryObj.getBigDecimal("budgetamount"));
                        budgetCtrlDetail.set("sumbudoriamt", budgetEntryObj.getBigDecimal("budgetamount"));
                    } else {
                        if (countMap.get(projectBudgetItemId) != null) {
                            budgetCtrlDetail.set("sumbudamt", countMap.get(projectBudgetItemId));
                            budgetCtrlDetail.set("sumbudoriamt", countMap.get(projectBudgetItemId));
                        }
                    }
                    if (!StringUtils.equals("IN", sourceType)) {
                        // With proCtrl false the item's own rate setting is tried first, then its
                        // standard item's setting, and 100 otherwise.
                        Map<String, BigDecimal> budgetParamMap = getProjectBudgetControlRate(controlRateMap, projectBudgetItem, false, project);
                        BigDecimal remindRate = budgetParamMap.get("remindrate");
                        budgetCtrlDetail.set("remindrate", remindRate);
                        BigDecimal controlRate = budgetParamMap.get("controlrate");
                        budgetCtrlDetail.set("controlrate", controlRate);
                    }
                    budgetCtrlDetails.add(budgetCtrlDetail);
                }
            }
            // A single save writes the header together with the rebuilt detail collection.
            SaveServiceHelper.save(new DynamicObject[]{totalBudgetCtrl});
        }
    }

    //更新项目年度预算控制跟踪单（按年度预算控制提交）
    public static void updateYearBudgetCtrlData(DynamicObject yearBudgetBill) {
        // Writes a year-budget bill onto the year control record with the same project, type and
        // year date, creating the record if it is absent. Unlike the total update, no accumulated
        // amounts are touched here.
        DynamicObject project = yearBudgetBill.getDynamicObject("project");
        // A bill without a project leaves every record untouched.
        if (project != null) {
            //项目
            QFilter qFilter = new QFilter("yproject", "=", Long.parseLong(project.getPkValue().toString()));
            //预算类型
            String sourceType = StringUtils.equals("IN", yearBudgetBill.getString("sourcetype")) ? "IN" : "OUT";
            // Same IN/OUT rule as the total update: any sourcetype other than exactly "IN" is
            // stored and matched as "OUT".
            qFilter.and("ybudgettype", "=", sourceType);
            // The year is matched by equality on the stored date value, so two bills share a
            // record only when their year dates are identical.
            qFilter.and("yyear", "=", yearBudgetBill.getDate("year"));
            DynamicObject yearBudgetCtrl = BusinessDataServiceHelper.loadSingle("pmas_ybudgetctrl", new QFilter[]{qFilter});
            if (yearBudgetCtrl == null) {
                MainEntityType dt = EntityMetadataCache.getDataEntityType("pmas_ybudgetctrl");
                yearBudgetCtrl = new DynamicObject(dt);
            }
            yearBudgetCtrl.set("ybudgettype", sourceType);
            yearBudgetCtrl.set("yproject", project);
            yearBudgetCtrl.set("yyear", yearBudgetBill.getDate("year"));
            // 0	年度预算原币
            yearBudgetCtrl.set("yoricurrency", yearBudgetBill.getDynamicObject("currency"));
            // totalyearamt feeds the year project amounts and totalamount feeds the year budget
            // amounts, each in both the original and the local currency field.
            yearBudgetCtrl.set("yearprooriamt", yearBudgetBill.getBigDecimal("totalyearamt"));
            yearBudgetCtrl.set("ybudgetoriamt", yearBudgetBill.getBigDecimal("totalamount"));
//        1，本位币字段
            yearBudgetCtrl.set("ycurrency", yearBudgetBill.getDynamicObject("currency"));
            yearBudgetCtrl.set("yearproamt", yearBudgetBill.getBigDecimal("totalyearamt"));
            yearBudgetCtrl.set("ybudgetamt", yearBudgetBill.getBigDecimal("totalamount"));
            // IN records keep their header rates; OUT records take the project-level setting, or
            // 100 and 100.
            if (!StringUtils.equals("IN", sourceType)) {
                Map<String, BigDecimal> budgetParamMap = getProjectBudgetControlRate(null, null, true, project);
                BigDecimal remindRate = budgetParamMap.get("remindrate");
                BigDecimal controlRate = budgetParamMap.get("controlrate");
                yearBudgetCtrl.set("yremindrate", remindRate);
                yearBudgetCtrl.set("ycontrolrate", controlRate);
            }

            DynamicObjectCollection treeEntryEntity = yearBudgetBill.getDynamicObjectCollection("treeentryentity");
            // An empty tree leaves the stored year details unchanged rather than clearing them.
            if (!treeEntryEntity.isEmpty()) {
                //编制年度预算时，获取预算控制比率设置，算出相应的预警、控制数据
                Map<String, Map<String, DynamicObject>> controlRateMap = BudgetControlHelper.getControlRateMap(project.getLong("id"));

                DynamicObjectCollection budgetCtrlDetails = yearBudgetCtrl.getDynamicObjectCollection("ybudgetctrldetail");
                // Old details are cloned before clearing so that a detail for the same budget item
                // id is reused with its untouched fields kept.
                DynamicObjectCollection budgetCtrlDetailClones = (DynamicObjectCollection) budgetCtrlDetails.clone();
                DynamicObjectType dt = budgetCtrlDetails.getDynamicObjectType();
                budgetCtrlDetails.clear();
                for (DynamicObject budgetEntryObj : treeEntryEntity) {
                    Object proBudgetItemObj = budgetEntryObj.get("projectbudgetitem");
                    if (proBudgetItemObj == null)
                        continue;
                    // A key-only value is loaded from pmas_projectbudget; a loaded object is used
                    // directly.
                    DynamicObject projectBudgetItem;
                    if (proBudgetItemObj instanceof DynamicObject) {
                        //项目预算项目
                        projectBudgetItem = budgetEntryObj.getDynamicObject("projectbudgetitem");
                    } else {
                        projectBudgetItem = BusinessDataServiceHelper.loadSingle(proBudgetItemObj, "pmas_projectbudget");
                    }
                    long projectBudgetItemId = Long.parseLong(projectBudgetItem.getPkValue().toString());
                    DynamicObject budgetCtrlDetail;
                    if (budgetCtrlDetailClones.isEmpty()) {
                        budgetCtrlDetail = new DynamicObject(dt);
                    } else {
                        Optional<DynamicObject> first = budgetCtrlDetailClones.stream()
                                .filter(o -> (o.getDynamicObject("budget") != null))
                                .filter(o -> Long.parseLong(o.getDynamicObject("budget").getPkValue().toString()) == projectBudgetItemId)
                                .findFirst();
                        // If no earlier detail has this budget item, a new detail of the entry
                        // type is created.
                        budgetCtrlDetail = first.orElseGet(() -> new DynamicObject(dt));
                    }
                    budgetCtrlDetail.set("budget", projectBudgetItem);
                    budgetCtrlDetail.set("budgettype", sourceType);
                    budgetCtrlDetail.set("project", project);
                    budgetCtrlDetail.set("budgetitem", budgetEntryObj.getDynamicObject("budgetitem"));
                    // Each detail repeats the bill's year date alongside the header's yyear.
                    budgetCtrlDetail.set("year", yearBudgetBill.getDate("year"));
                    // 0	预算金额原币
                    budgetCtrlDetail.set("oricurrency", yearBudgetBill.getDynamicObject("currency"));
                    budgetCtrlDetail.set("budgetoriamt", budgetEntryObj.getBigDecimal("budgetamount"));
                    // 1,本位币
                    budgetCtrlDetail.set("currency", yearBudgetBill.getDynamicObject("currency"));
                    budgetCtrlDetail.set("budgetamt", budgetEntryObj.getBigDecimal("budgetamount"));

                    // OUT details take item-level rates through the shared rate map; IN details
                    // keep what they had.
                    if (!StringUtils.equals("IN", sourceType)) {
                        Map<String, BigDecimal> budgetParamMap = getProjectBudgetControlRate(controlRateMap, projectBudgetItem, false, project);
                        BigDecimal remindRate = budgetParamMap.get("remindrate");
                        budgetCtrlDetail.set("remindrate", remindRate);
                        BigDecimal controlRate = budgetParamMap.get("controlrate");
                        budgetCtrlDetail.set("controlrate", controlRate);
                    }
                    budgetCtrlDetails.add(budgetCtrlDetail);
                }
            }

            // Header and rebuilt details are saved in one call.
            SaveServiceHelper.save(new DynamicObject[]{yearBudgetCtrl});
        }
    }

    //更新项目年度预算控制单（按总预算跟踪）
    public static void updateYearBudgetCtrlByTotalBudget(DynamicObject totalBudgetBill) {
        // Builds the project's year control record from a total-budget bill, but only while no
        // valid year-budget bill exists for the project and type. The year date is derived from
        // the bill's apply date. The year project amount comes from the approval or else the
        // bill's total.
        DynamicObject project = totalBudgetBill.getDynamicObject("project");
        // Without a project nothing is checked or saved.
        if (project != null) {
            String sourceType = StringUtils.equals("IN", totalBudgetBill.getString("sourcetype")) ? "IN" : "OUT";
            // Passing null as the bill to exclude means any valid pmas_outbudget bill of this
            // project and type stops the update.
            DynamicObject lastYearBudgetBill = checkExistValidYearBudget(Long.parseLong(project.getPkValue().toString()), sourceType, null);
            if (lastYearBudgetBill != null) {
                // 如果有关联有效的年度预算，则不按总预算更新，还是以年度预算为准
                return;
            }
            // 如果没有关联有效的年度预算，则直接按总预算跟踪单更新

            //项目
            QFilter qFilter = new QFilter("yproject", "=", Long.parseLong(project.getPkValue().toString()));
            //预算类型
            qFilter.and("ybudgettype", "=", sourceType);
            // Unlike updateYearBudgetCtrlData, the filter has no year term, so the year date takes
            // no part in finding the record here.
            DynamicObject yearBudgetCtrl = BusinessDataServiceHelper.loadSingle("pmas_ybudgetctrl", new QFilter[]{qFilter});
            if (yearBudgetCtrl == null) {
                MainEntityType dt = EntityMetadataCache.getDataEntityType("pmas_ybudgetctrl");
                yearBudgetCtrl = new DynamicObject(dt);
            }
            yearBudgetCtrl.set("yproject", project);
            yearBudgetCtrl.set("ybudgettype", sourceType);
            // 提交日期所在年度第一天
            Date applyDate = totalBudgetBill.getDate("projectapplydate");
            // With no apply date, yyear keeps its loaded value, or stays unset on a newly built
            // record.
            if (applyDate != null) {
                // The date is converted in the server's default time zone, then rebuilt as the
                // first day of that year at local midnight, so any apply date in a year maps to
                // the same yyear.
                LocalDate localDate = applyDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                try {
                    // A ParseException is only logged, which leaves yyear as it was before this
                    // call.
                    yearBudgetCtrl.set("yyear", sdf.parse(localDate.getYear() + "-01-01"));
                } catch (ParseException e) {
                    logger.info("日期转换错误：{}", e.getMessage());
                }
            }
            // 0	年度预算原币
            DynamicObject currency = totalBudgetBill.getDynamicObject("currency");
            yearBudgetCtrl.set("yoricurrency", currency);
            //            1，本位币字段
            yearBudgetCtrl.set("ycurrency", currency);
            // 从核准获取年度预算金额，为0时，取提交单的总预算
            qFilter = new QFilter("pro", "=", Long.parseLong(project.getPkValue().toString()));
            // The approval is looked up by the project's id in its pro field.
            DynamicObject proApproval = BusinessDataServiceHelper.loadSingle("pmas_pro_approval", new QFilter[]{qFilter});
            BigDecimal proAppYearAmt = proApproval == null ? BigDecimal.ZERO : proApproval.getBigDecimal("proyearbudgetamt");
            // A zero or missing approved year amount falls back to the bill's totalamount.
            if (proAppYearAmt.compareTo(BigDecimal.ZERO) == 0) {
                proAppYearAmt = totalBudgetBill.getBigDecimal("totalamount");
            }
            // For example, a proyearbudgetamt of 0 with a totalamount of 800 stores 800 as
            // yearproamt and yearprooriamt.
            yearBudgetCtrl.set("yearproamt", proAppYearAmt);
            yearBudgetCtrl.set("yearprooriamt", proAppYearAmt);

            // The year budget amount is the bill's total, whatever the approval says.
            yearBudgetCtrl.set("ybudgetamt", totalBudgetBill.getBigDecimal("totalamount"));
            yearBudgetCtrl.set("ybudgetoriamt", totalBudgetBill.getBigDecimal("totalamount"));

            // Only OUT records get the project-level header rates.
            if (!StringUtils.equals("IN", sourceType)) {
                Map<String, BigDecimal> budgetParamMap = getProjectBudgetControlRate(null, null, true, project);
                BigDecimal yearRemindRate = budgetParamMap.get("remindrate");
                BigDecimal yearControlRate = budgetParamMap.get("controlrate");
                yearBudgetCtrl.set("yremindrate", yearRemindRate);
                yearBudgetCtrl.set("ycontrolrate", yearControlRate);
            }
            // Unlike the other updates, the tree is not checked for emptiness: the details are
            // cleared and rebuilt even when the bill has no tree entries, which leaves the record
            // with none.
            DynamicObjectCollection treeEntryEntity = totalBudgetBill.getDynamicObjectCollection("treeentryentity");
            Map<String, Map<String, DynamicObject>> controlRateMap = BudgetControlHelper.getControlRateMap(project.getLong("id"));

            DynamicObjectCollection budgetCtrlDetails = yearBudgetCtrl.getDynamicObjectCollection("ybudgetctrldetail");
            // The clone lets a detail with the same budget item id be reused after the clear
            // below.
            DynamicObjectCollection budgetCtrlDetailClones = (DynamicObjectCollection) budgetCtrlDetails.clone();
            DynamicObjectType entryDt = budgetCtrlDetails.getDynamicObjectType();
            budgetCtrlDetails.clear();

            for (DynamicObject entry : treeEntryEntity) {
                Object proBudgetItemObj = entry.get("projectbudgetitem");
                if (proBudgetItemObj == null)
                    continue;
                DynamicObject projectBudgetItem;
                if (proBudgetItemObj instanceof DynamicObject) {
                    //项目预算项目
                    projectBudgetItem = entry.getDynamicObject("projectbudgetitem");
                } else {
                    projectBudgetItem = BusinessDataServiceHelper.loadSingle(proBudgetItemObj, "pmas_projectbudget");
                }
                DynamicObject budgetCtrlDetail;
                if (budgetCtrlDetailClones.isEmpty()) {
                    budgetCtrlDetail = new DynamicObject(entryDt);
                } else {
                    // The item id is parsed only when there are earlier details to search.
                    long proBudgetItemId = Long.parseLong(projectBudgetItem.getPkValue().toString());
                    Optional<DynamicObject> first = budgetCtrlDetailClones.stream()
                            .filter(o -> (o.getDynamicObject("budget") != null))
                            .filter(o -> Long.parseLong(o.getDynamicObject("budget").getPkValue().toString()) == proBudgetItemId)
                            .findFirst();
                    budgetCtrlDetail = first.orElseGet(() -> new DynamicObject(entryDt));
                }
                budgetCtrlDetail.set("budget", projectBudgetItem);
                budgetCtrlDetail.set("project", project);
                budgetCtrlDetail.set("budgettype", sourceType);
                budgetCtrlDetail.set("budgetitem", entry.getDynamicObject("budgetitem"));
                // Details take the header's year date, which is either the one just set or the
                // value kept from the loaded record.
                budgetCtrlDetail.set("year", yearBudgetCtrl.getDate("yyear"));
                // 本位币
                budgetCtrlDetail.set("currency", currency);
                budgetCtrlDetail.set("oricurrency", currency);
                budgetCtrlDetail.set("budgetamt", entry.getBigDecimal("budgetamount"));

                budgetCtrlDetail.set("budgetoriamt", entry.getBigDecimal("budgetamount"));
                if (!StringUtils.equals("IN", sourceType)) {
                    Map<String, BigDecimal> budgetParamMap = getProjectBudgetControlRate(controlRateMap, projectBudgetItem, false, project);
                    BigDecimal remindRate = budgetParamMap.get("remindrate");
                    budgetCtrlDetail.set("remindrate", remindRate);
                    BigDecimal controlRate = budgetParamMap.get("controlrate");
                    budgetCtrlDetail.set("controlrate", controlRate);
                }
                budgetCtrlDetails.add(budgetCtrlDetail);
            }
            // The whole rebuilt record is saved in one call.
            SaveServiceHelper.save(new DynamicObject[]{yearBudgetCtrl});
        }
    }

    //更新项目总预算控制跟踪单（按年度跟踪）
    public static void updateTotalBudgetCtrlByYearBudget(DynamicObject yearBudgetBill) {
        // Folds a year-budget bill into the project's total control record. Accumulated amounts
        // grow by the bill's change amounts once an earlier valid year bill exists. Approved and
        // budget amounts are filled only while they are still zero.
        DynamicObject project = yearBudgetBill.getDynamicObject("project");
        if (project != null) {
            String sourceType = StringUtils.equals("IN", yearBudgetBill.getString("sourcetype")) ? "IN" : "OUT";
            // Passing this bill's own id excludes it, so a non-null result means another valid
            // year bill already exists for the project and type.
            DynamicObject lastYearBudgetBill = checkExistValidYearBudget(Long.parseLong(project.getPkValue().toString()), sourceType, yearBudgetBill.getPkValue());

            //项目
            QFilter qFilter = new QFilter("tproject", "=", Long.parseLong(project.getPkValue().toString()));
            //预算类型
            qFilter.and("tbudgettype", "=", sourceType);
            DynamicObject totalBudgetCtrl = BusinessDataServiceHelper.loadSingle("pmas_totalbudgetctrl", new QFilter[]{qFilter});
            BigDecimal sumBudgetAmt;
            if (totalBudgetCtrl == null) {
                MainEntityType dt = EntityMetadataCache.getDataEntityType("pmas_totalbudgetctrl");
                totalBudgetCtrl = new DynamicObject(dt);
                // A newly built record starts its accumulated amount at the bill's totalamount.
                sumBudgetAmt = yearBudgetBill.getBigDecimal("totalamount");
            } else {
                // 已经存在总预算控制单，分情况更新
                sumBudgetAmt = totalBudgetCtrl.getBigDecimal("tsumbudamt");
                if (sumBudgetAmt.compareTo(BigDecimal.ZERO) == 0) {
                    // 如果没有累计总预算金额，取年度预算总金额
                    sumBudgetAmt = yearBudgetBill.getBigDecimal("totalamount");
                } else {
                    // With an earlier valid bill the change amount is added: type NEW uses
                    // schangeamount, any other type uses vchangeamount. For example, 1000
                    // accumulated plus a schangeamount of 200 gives 1200.
                    if (lastYearBudgetBill != null) {
                        // 如果存在有效的年度预算单，说明是转正式或者正式预算单变更
                        // 根据类型累加
                        String type = yearBudgetBill.getString("type");
                        if ("NEW".equals(type)) {
                            sumBudgetAmt = sumBudgetAmt.add(yearBudgetBill.getBigDecimal("schangeamount"));
                        } else {
                            sumBudgetAmt = sumBudgetAmt.add(yearBudgetBill.getBigDecimal("vchangeamount"));
                        }
                    } else {
                        // 如果不存在有效的年度预算单（第一次新增），取年度预算金额
                        sumBudgetAmt = yearBudgetBill.getBigDecimal("totalamount");
                    }
                }
            }
            // Original and local accumulated fields get the same value, because the bill carries a
            // single currency.
            totalBudgetCtrl.set("tsumbudamt", sumBudgetAmt);
            totalBudgetCtrl.set("tsumbudoriamt", sumBudgetAmt);
            // 0	总预算原币
            DynamicObject currency = yearBudgetBill.getDynamicObject("currency");
            totalBudgetCtrl.set("toricurrency", currency);
            // 1	总预算本位币
            totalBudgetCtrl.set("tcurrency", currency);

            // 0	核准总预算金额（原币）
            // 1	核准总预算金额（本位币）
            BigDecimal proAppAmt = totalBudgetCtrl.getBigDecimal("proappamt");
            // A stored nonzero approved amount is kept as is; only zero triggers the approval
            // lookup and the floor below.
            if (proAppAmt.compareTo(BigDecimal.ZERO) == 0) {
                // 如果没有核准预算，取项目批复
                qFilter = new QFilter("pro", "=", Long.parseLong(project.getPkValue().toString()));
                DynamicObject proApproval = BusinessDataServiceHelper.loadSingle("pmas_pro_approval", new QFilter[]{qFilter});
                // The approval's projcetbugamt is read, and zero is used when there is no
                // approval.
                proAppAmt = proApproval == null ? BigDecimal.ZERO : proApproval.getBigDecimal("projcetbugamt");

                // 如果核准预算金额<累计年度预算金额，则核准预算=累计年度预算
                if (proAppAmt.compareTo(sumBudgetAmt) < 0) {
                    // For example, an approval of 900 with 1200 accumulated stores 1200, while an
                    // approval of 1500 stays 1500.
                    proAppAmt = sumBudgetAmt;
                }
            }
            totalBudgetCtrl.set("proappamt", proAppAmt);
            totalBudgetCtrl.set("proapporiamt", proAppAmt);

            totalBudgetCtrl.set("tproject", project);
            totalBudgetCtrl.set("tbudgettype", sourceType);

            DynamicObjectCollection treeEntryEntity = yearBudgetBill.getDynamicObjectCollection("treeentryentity");
            // itemTotalAmt sums itemtotalamount over root tree entries only (pid 0); child entries
            // are left out of this sum.
            BigDecimal itemTotalAmt = BigDecimal.ZERO;
            // An empty tree leaves the stored details unchanged and uses the accumulated amount as
            // the item total.
            if (!treeEntryEntity.isEmpty()) {
                //获取预算控制比率设置，算出相应的预警、控制数据
                Map<String, Map<String, DynamicObject>> controlRateMap = BudgetControlHelper.getControlRateMap(project.getLong("id"));
                //总预算项目分别设置
                DynamicObjectCollection budgetCtrlDetails = totalBudgetCtrl.getDynamicObjectCollection("tbudgetctrldetail");
                // 总预算控制单上的总预算预算项目明细
                DynamicObjectCollection budgetCtrlDetailClones = (DynamicObjectCollection) budgetCtrlDetails.clone();
                // Old details are cloned and the collection is cleared, so details for items no
                // longer on the bill drop out of the record.
                DynamicObjectType dt = budgetCtrlDetails.getDynamicObjectType();
                budgetCtrlDetails.clear();
                for (DynamicObject budgetEntryObj : treeEntryEntity) {
                    Object proBudgetItemObj = budgetEntryObj.get("projectbudgetitem");
                    if (proBudgetItemObj == null)
                        continue;
                    DynamicObject projectBudgetItem;
                    if (proBudgetItemObj instanceof DynamicObject) {
                        //项目预算项目
                        projectBudgetItem = budgetEntryObj.getDynamicObject("projectbudgetitem");
                    } else {
                        projectBudgetItem = BusinessDataServiceHelper.loadSingle(proBudgetItemObj, "pmas_projectbudget");
                    }
                    // The item id is compared as a parsed long against each earlier detail's
                    // budget key.
                    long projectBudgetItemId = Long.parseLong(projectBudgetItem.getPkValue().toString());
                    DynamicObject budgetCtrlDetail;
                    BigDecimal sumYearBudAmt;
                    if (budgetCtrlDetailClones.isEmpty()) {
                        budgetCtrlDetail = new DynamicObject(dt);
                        // 取年度预算项目
                        sumYearBudAmt = budgetEntryObj.getBigDecimal("budgetamount");
                    } else {
                        // 尝试根据预算项目找到总预算控制单的项目预算项目
                        Optional<DynamicObject> first = budgetCtrlDetailClones.stream()
                                .filter(o -> (o.getDynamicObject("budget") != null))
                                .filter(o -> Long.parseLong(o.getDynamicObject("budget").getPkValue().toString()) == projectBudgetItemId)
                                .findFirst();
                        budgetCtrlDetail = first.orElseGet(() -> new DynamicObject(dt));
                        // 累计年度预算金额=累计年度预算金额+本次年度预算金额
                        sumYearBudAmt = budgetCtrlDetail.getBigDecimal("sumbudamt");
                        if (sumYearBudAmt.compareTo(BigDecimal.ZERO) == 0) {
                            // 如果找不到总预算条目（第一次构建），则取年度预算项目
                            sumYearBudAmt = budgetEntryObj.getBigDecimal("budgetamount");
                        } else {
                            // 累计
                            if (lastYearBudgetBill != null) {
                                // 根据类型累加
                                String type = yearBudgetBill.getString("type");
                                if ("NEW".equals(type)) {
                                    sumYearBudAmt = sumYearBudAmt.add(budgetEntryObj.getBigDecimal("sichangeamount"));
                                } else {
                                    sumYearBudAmt = sumYearBudAmt.add(budgetEntryObj.getBigDecimal("vichangeamount"));
                                }
                            } else {
                                // 如果不存在有效的年度预算单（第一次新增），取年度预算金额
                                sumYearBudAmt = budgetEntryObj.getBigDecimal("budgetamount");
                            }
                        }
                    }
                    // Both accumulated fields get the same figure, matching the single currency
                    // set below.
                    budgetCtrlDetail.set("sumbudamt", sumYearBudAmt);
                    budgetCtrlDetail.set("sumbudoriamt", sumYearBudAmt);
                    budgetCtrlDetail.set("budget", projectBudgetItem);
                    budgetCtrlDetail.set("budgettype", sourceType);
                    budgetCtrlDetail.set("project", project);
                    budgetCtrlDetail.set("budgetitem", budgetEntryObj.getDynamicObject("budgetitem"));
                    // 总预算原币
                    budgetCtrlDetail.set("oricurrency", yearBudgetBill.getDynamicObject("currency"));
                    // 总预算本位币
                    budgetCtrlDetail.set("currency", yearBudgetBill.getDynamicObject("currency"));
                    // 预算项目（如果总预算项目设置有预算，保留原预算值）
                    BigDecimal budgetItemAmt = budgetCtrlDetail.getBigDecimal("budgetamt");
                    // 取总金额
                    BigDecimal totalAmount = budgetEntryObj.getBigDecimal("itemtotalamount");

                    if (budgetItemAmt.compareTo(BigDecimal.ZERO) == 0) {
                        budgetCtrlDetail.set("budgetoriamt", totalAmount);
                        budgetCtrlDetail.set("budgetamt", totalAmount);
                    }

                    // Only root entries add to itemTotalAmt, which later fills tbudgetamt when
                    // that is zero.
                    long pid = budgetEntryObj.getLong("pid");
                    if (pid == 0) {
                        itemTotalAmt = itemTotalAmt.add(totalAmount);
                    }

                    // OUT details take item-level rates; IN details keep what they had.
                    if (!StringUtils.equals("IN", sourceType)) {
                        Map<String, BigDecimal> budgetParamMap = getProjectBudgetControlRate(controlRateMap, projectBudgetItem, false, project);
                        BigDecimal remindRate = budgetParamMap.get("remindrate");
                        budgetCtrlDetail.set("remindrate", remindRate);
                        BigDecimal controlRate = budgetParamMap.get("controlrate");
                        budgetCtrlDetail.set("controlrate", controlRate);
                    }
                    budgetCtrlDetails.add(budgetCtrlDetail);
                }
            } else {
                // With no tree entries, the item total falls back to the accumulated amount
                // computed above.
                itemTotalAmt = sumBudgetAmt;
            }

            // tbudgetamt is written only while it is zero, so a total budget set earlier is never
            // overwritten from a year bill.
            BigDecimal budgetAmt = totalBudgetCtrl.getBigDecimal("tbudgetamt");
            if (budgetAmt.compareTo(BigDecimal.ZERO) == 0) {
                // 如果没有总预算控制金额，直接取年度预算的项目总金额
                totalBudgetCtrl.set("tbudgetamt", itemTotalAmt);
                totalBudgetCtrl.set("tbudgetoriamt", itemTotalAmt);
            }
            //收入预算不存在预警、控制比率
            if (!StringUtils.equals("IN", sourceType)) {
                Map<String, BigDecimal> budgetParamMap = getProjectBudgetControlRate(null, null, true, project);
                BigDecimal totalRemindRate = budgetParamMap.get("remindrate");
                BigDecimal totalControlRate = budgetParamMap.get("controlrate");
                totalBudgetCtrl.set("tremindrate", totalRemindRate);
                totalBudgetCtrl.set("tcontrolrate", totalControlRate);
            }
            // Header amounts, currencies, rates and rebuilt details are saved together.
            SaveServiceHelper.save(new DynamicObject[]{totalBudgetCtrl});
        }
    }

    //获取预算预警、控制比率
    //如果项目预算项目没有维护预算控制比率，则取其标准预算项目的预算控制比率设置
    public static Map<String, BigDecimal> getProjectBudgetControlRate(Map<String, Map<String, DynamicObject>> controlRateMap,
                                                                      DynamicObject projectBudget,
                                                                      boolean proCtrl,
                                                                      DynamicObject project) {
        // Returns a map with the keys remindrate and controlrate, both starting at 100. With
        // proCtrl true only project is used, and the values come from getBudgetControlRatio. With
        // proCtrl false the project budget item's entry in proBudgetItemMap is tried first, then
        // its standard item's entry in budgetItemMap.
        Map<String, BigDecimal> budgetParamMap = new HashMap<>();
        BigDecimal remindRate = BigDecimal.valueOf(100);
        BigDecimal controlRate = BigDecimal.valueOf(100);
        // In project mode controlRateMap and projectBudget are ignored, and 100 stays when no
        // setting matches.
        if (proCtrl) {
            //项目控制比率
            DynamicObject budgetControlRatio = getBudgetControlRatio(project);
            if (budgetControlRatio != null) {
                remindRate = budgetControlRatio.getBigDecimal("totalremindrate");
                controlRate = budgetControlRatio.getBigDecimal("totalcontrolrate");
            }
        } else {
            // A null map or a null item leaves both values at 100.
            if (controlRateMap != null) {

                if (projectBudget != null) {
                    Map<String, DynamicObject> projectBudgetMap = controlRateMap.get("proBudgetItemMap");
                    Map<String, DynamicObject> standardBudgetMap = controlRateMap.get("budgetItemMap");
                    DynamicObject standardBudget = projectBudget.getDynamicObject("budgetitem");
                    // Item settings are keyed by the item id as a string and standard settings by
                    // the standard item's key as a string.
                    DynamicObject budgetParam = projectBudgetMap == null ? null : projectBudgetMap.get(projectBudget.getString("id"));
                    if (budgetParam == null && standardBudget != null) {
                        if (standardBudgetMap != null && standardBudgetMap.get(standardBudget.getPkValue().toString()) != null) {
                            budgetParam = standardBudgetMap.get(standardBudget.getPkValue().toString());
                        }
                    }
                    // IN budget items keep 100 even when a matching setting exists.
                    if (budgetParam != null &&
                            !StringUtils.equals(projectBudget.getString("sourcetype"), BudgetSourceTypeEnum.IN.getValue())) {
                        remindRate = budgetParam.getBigDecimal("remindrate");
                        controlRate = budgetParam.getBigDecimal("controlrate");
                    }
                }
            }
        }
        // The caller reads the two values back by these exact keys.
        budgetParamMap.put("remindrate", remindRate);
        budgetParamMap.put("controlrate", controlRate);
        return budgetParamMap;
    }

    //获取项目总预算与预算项目预警、控制比率
    public static DynamicObject getBudgetControlRatio(DynamicObject project) {
        //获取预算控制比率设置，算出相应的预警、控制数据
        QFilter statusFilter = new QFilter("enable", "=", Boolean.TRUE);
        // Finds an enabled pmco_budgetcontrol setting in three steps. It first tries a
        // project-type setting for this project. Next it tries an organisation-type setting on the
        // project's useorg organisation with strategy SELF or SELFANDSUB. Last it takes the
        // nearest parent organisation's setting with strategy SELFANDSUB. It returns null when
        // none matches.
        QFilter controlTypeFilter = new QFilter("controltype", "=", ControlTypeEnum.PROJECT.getValue());
        QFilter projectFilter = new QFilter("project", "=", Long.parseLong(project.getPkValue().toString()));
        DynamicObject budgetControlRatio = BusinessDataServiceHelper.loadSingle("pmco_budgetcontrol",
                new QFilter[]{statusFilter, controlTypeFilter, projectFilter});
        if (budgetControlRatio == null) {
            // The project is reloaded from bd_project to read useorg; the reassignment only
            // changes the local variable.
            project = BusinessDataServiceHelper.loadSingle(project.getPkValue(), "bd_project");
            //从组织设置获取
            QFilter orgFilter = new QFilter("org", "=", Long.parseLong(project.getDynamicObject("useorg").getPkValue().toString()));
            controlTypeFilter = new QFilter("controltype", "=", ControlTypeEnum.ORG.getValue());
            // The project's own organisation accepts either strategy, so a setting for that
            // organisation alone still applies.
            QFilter controlStrategyFilter = new QFilter("controlstrategy", "in", new String[]{ControlStrategyEnum.SELF.getValue(), ControlStrategyEnum.SELFANDSUB.getValue()});
            budgetControlRatio = BusinessDataServiceHelper.loadSingle("pmco_budgetcontrol",
                    new QFilter[]{statusFilter, controlTypeFilter, orgFilter, controlStrategyFilter});
            if (budgetControlRatio == null) {
                //从上级组织设置获取，按上级组织顺序取第一个匹配的
                List<Long> parentOrgList = OrgTreeUtils.getParentByOrgId(Long.parseLong(project.getDynamicObject("useorg").getPkValue().toString()), "15");
                // Parent organisations qualify only with SELFANDSUB, since only that strategy
                // extends a setting to lower organisations.
                orgFilter = new QFilter("org", "in", parentOrgList);
                controlStrategyFilter = new QFilter("controlstrategy", "=", ControlStrategyEnum.SELFANDSUB.getValue());
                // Only org and the two total rate fields are loaded, so a setting found in this
                // step carries just those fields.
                DynamicObject[] budgetCtlList = BusinessDataServiceHelper.load("pmco_budgetcontrol", "org,totalremindrate,totalcontrolrate", new QFilter[]{statusFilter, controlTypeFilter, orgFilter, controlStrategyFilter});
                if (budgetCtlList.length > 0) {
                    // Walking parentOrgList instead of the query result lets the list order choose
                    // the winner when several parent organisations have settings.
                    for (Long org : parentOrgList) {
                        Optional<DynamicObject> optional = Arrays.stream(budgetCtlList)
                                .filter(dyn -> dyn.getDynamicObject("org").getLong("id") == org).findFirst();
                        if (optional.isPresent()) {
                            budgetControlRatio = optional.get();
                            break;
                        }
                    }
                }
            }
        }
        return budgetControlRatio;
    }

    // 统计所有年度预算的累计预算金额
    public static Map<Long, BigDecimal> countYearAddUpAmt(DynamicObject project, String sourceType) {
        // Sums this project's year control records of one budget type. Each detail's budgetamt is
        // added into the entry for its project budget item id, and each header's ybudgetamt into a
        // grand total. For example, headers of 300 and 200 with item details of 100 and 50 give
        // 150 for that item and 500 for the project. A null project or no records gives an empty
        // map.
        Map<Long, BigDecimal> countMap = new HashMap<>();
        if (project != null) {
            //项目
            QFilter qFilter = new QFilter("yproject", "=", Long.parseLong(project.getPkValue().toString()));
            //预算类型
            qFilter.and("ybudgettype", "=", sourceType);
            // Only the header amount and the detail fields budgetamt and budget are loaded.
            DynamicObject[] yearBudgetControls = BusinessDataServiceHelper.load("pmas_ybudgetctrl", String.join(",", "ybudgetamt", "budgetamt", "budget"), new QFilter[]{qFilter});
            BigDecimal sumBudgetAmt = BigDecimal.ZERO;
            if (yearBudgetControls.length > 0) {
                for (DynamicObject yearBudgetControl : yearBudgetControls) {
                    sumBudgetAmt = sumBudgetAmt.add(yearBudgetControl.getBigDecimal("ybudgetamt"));
                    DynamicObjectCollection details = yearBudgetControl.getDynamicObjectCollection("ybudgetctrldetail");
                    for (DynamicObject detail : details) {
                        DynamicObject proBudget = detail.getDynamicObject("budget");
                        if (proBudget != null) {
                            long proBudgetId = Long.parseLong(proBudget.getPkValue().toString());
                            BigDecimal budgetAmt = detail.getBigDecimal("budgetamt");
                            // The first detail of an item starts its sum from zero; later ones add
                            // to it.
                            BigDecimal sumBudgetItemAmt = countMap.get(proBudgetId) == null ? BigDecimal.ZERO : countMap.get(proBudgetId);
                            countMap.put(proBudgetId, sumBudgetItemAmt.add(budgetAmt));
                        }
                    }
                }
                // The grand total goes into the same map as the item sums, under the project's own
                // id.
                countMap.put(Long.parseLong(project.getPkValue().toString()), sumBudgetAmt);
            }

        }
        return countMap;
    }

    // 根据参数条件查询是否存在有效的年度预算单据
    public static DynamicObject checkExistValidYearBudget(Long projectId, String sourceType, Object curBillId) {
        // Loads one valid (isvalid YES) pmas_outbudget bill for the project and source type,
        // excluding curBillId when it is given, and returns null when none matches.
        QFilter qFilter = new QFilter("project", "=", projectId);
        qFilter.and("sourcetype", "=", sourceType);
        qFilter.and("isvalid", "=", DefaultEnum.YES.getValue());
        if (curBillId != null) {
            qFilter.and("id", "!=", Long.parseLong(curBillId.toString()));
        }
        return BusinessDataServiceHelper.loadSingle("pmas_outbudget", new QFilter[]{qFilter});
    }

    // 判断项目是否存在总预算或年度预算控制跟踪单
    public static boolean checkIsNewProBudgetCtrl(Long projectId) {
        // True when a total or a year control record exists for the project in any budget type;
        // false only when neither exists. Both queries always run.
        boolean isNew = false;
        QFilter totalQFilter = new QFilter("tproject", "=", projectId);
        QFilter yearQFilter = new QFilter("yproject", "=", projectId);
        boolean isTotal = QueryServiceHelper.exists("pmas_totalbudgetctrl", new QFilter[]{totalQFilter});
        boolean isYear = QueryServiceHelper.exists("pmas_ybudgetctrl", new QFilter[]{yearQFilter});
        if (isTotal || isYear) {
            isNew = true;
        }
        return isNew;
    }

    // 检查项目预算项目是否被使用过
    public static boolean checkBudgetItemIsUsage(DynamicObject proBudget) {
        // Loads one total control detail for the project budget item and compares budgetamt with
        // its balance, where the balance is budgetamt minus preoccupyamt minus occupyamt. For
        // example, 1000 − 0 − 200 = 800, which differs from 1000, so the item counts as used. A
        // null item or no detail gives false.
        if (proBudget != null) {
            QFilter qFilter = new QFilter("budget", "=", Long.parseLong(proBudget.getPkValue().toString()));
            DynamicObject tBudgetCtrlDetail = BusinessDataServiceHelper.loadSingle("pmas_tbudgetctrldetail", new QFilter[]{qFilter});
            if (tBudgetCtrlDetail != null) {
                BigDecimal budgetAmt = tBudgetCtrlDetail.getBigDecimal("budgetamt");
                BigDecimal preOccupyAmt = tBudgetCtrlDetail.getBigDecimal("preoccupyamt");
                BigDecimal occupyAmt = tBudgetCtrlDetail.getBigDecimal("occupyamt");
                BigDecimal balanceAmt = budgetAmt.subtract(preOccupyAmt).subtract(occupyAmt);
                return budgetAmt.compareTo(balanceAmt) != 0;
            }
        }
        return false;
    }

    // 按照项目控制单上的明细同步到当前单据的树形页签上
    public static void dealCtrlDetailToTree(DynamicObjectCollection budgetDetails, Long projectId, String sourceType) {
        // 同步
        QFilter qFilter = new QFilter("tproject", "=", projectId);
        // Appends to budgetDetails one tree entry for every detail with a budget item on the
        // project's total control record of the given type. Each entry copies the item's name,
        // number, the item itself and its standard item, and the detail's budgetamt as
        // itemtotalamount, marked istotal. Nothing is added when there is no record or no detail.
        // Existing entries are kept.
        qFilter.and("tbudgettype", "=", sourceType);
        DynamicObject totalCtrl = BusinessDataServiceHelper.loadSingle("pmas_totalbudgetctrl", new QFilter[]{qFilter});
        if (totalCtrl == null) {
            return;
        } else {
            DynamicObjectCollection budgetCtrlDetails = totalCtrl.getDynamicObjectCollection("tbudgetctrldetail");
            if (budgetCtrlDetails.isEmpty()) {
                return;
            }
            // New entries take the target collection's entry type.
            DynamicObjectType dt = budgetDetails.getDynamicObjectType();
            Map<Object, Long> detailNewPk = new HashMap<>(16);
            Map<Object, DynamicObject> proBudgetMap = new HashMap<>(16);
            // A set of distinct item keys, so each item gets one new id even if several details
            // name it.
            Set<Object> proBudgetIds = budgetCtrlDetails.stream().filter(o -> o.getDynamicObject("budget") != null).map(o -> o.getDynamicObject("budget").getPkValue()).collect(Collectors.toSet());
            if (proBudgetIds.size() > 0) {
                ORM orm = ORM.create();
                // 预先生成新的主键，以便按上级项目预算项目确定pid
                long[] newIds = orm.genLongIds(dt, proBudgetIds.size());
                int index = 0;
                // Items are loaded in full from pmas_projectbudget so name, number, parent and
                // budgetitem can be read.
                DynamicObject[] projectBudgets = BusinessDataServiceHelper.load(proBudgetIds.toArray(), EntityMetadataCache.getDataEntityType("pmas_projectbudget"));
                for (DynamicObject projectBudget : projectBudgets) {
                    proBudgetMap.put(projectBudget.getPkValue(), projectBudget);
                    detailNewPk.put(projectBudget.getPkValue(), newIds[index++]);
                }
            }
            for (DynamicObject budgetCtrlDetail : budgetCtrlDetails) {
                DynamicObject proBudget = budgetCtrlDetail.getDynamicObject("budget");
                if (proBudget == null) {
                    continue;
                }
                DynamicObject detail = new DynamicObject(dt);
                // The detail's reference is swapped for the fully loaded item from the map.
                proBudget = proBudgetMap.get(proBudget.getPkValue());
                detail.set("budgetitemname", proBudget.getString("name"));
                detail.set("budgetitemnum", proBudget.getString("number"));
                detail.set("projectbudgetitem", proBudget);
                // 标准预算项目
                detail.set("budgetitem", proBudget.getDynamicObject("budgetitem"));
                // 预算总额
                detail.set("itemtotalamount", budgetCtrlDetail.getBigDecimal("budgetamt"));
                detail.set("istotal", true);
                // The parent's key goes through detailNewPk, so a child's pid points at the new id
                // of its parent's entry rather than at the item id; root items (parent 0) get pid
                // 0.
                Long pid = proBudget.getLong("parent");
                Long newPid = 0L;
                if (!pid.equals(0L)) {
                    // 上级获取新的id
                    newPid = detailNewPk.get(pid);
                }
                detail.set("pid", newPid);
                // 主键
                detail.set("id", detailNewPk.get(proBudget.getPkValue()));
                budgetDetails.add(detail);
            }
        }
    }

    //同步上一版本单据上的预算数据到新的单据
    public static void synCtrlDetailToBill(DynamicObjectCollection budgetDetails, DynamicObjectCollection lastBudgetDetails, boolean isAdjust) {
        // Copies amounts from the previous bill's tree entries onto the new bill's entries,
        // matched by project budget item id. The first previous entry for an item wins, and
        // entries with no item or no match keep their values. An empty previous collection returns
        // at once.
        if (lastBudgetDetails.isEmpty()) {
            return;
        }
        for (DynamicObject budgetDetail : budgetDetails) {
            DynamicObject proBudget = budgetDetail.getDynamicObject("projectbudgetitem");
            if (proBudget == null) {
                continue;
            }
            long proBudgetId = Long.parseLong(proBudget.getPkValue().toString());
            Optional<DynamicObject> first = lastBudgetDetails.stream().filter(o -> o.getDynamicObject("projectbudgetitem") != null).filter(o -> Long.parseLong(o.getDynamicObject("projectbudgetitem").getPkValue().toString()) == proBudgetId).findFirst();
            if (!first.isPresent()) {
                continue;
            }
            DynamicObject lastDetail = first.get(); // 调整前的
            // In adjust mode, viamount and budgetamount take the previous budgetamount and isprev
            // is set. siamount and ispres are copied only when the previous siamount is nonzero.
            // For example, previous 500 and 0 give viamount 500 and budgetamount 500 with siamount
            // left as it was.
            if (isAdjust) {
                // 调整前
                budgetDetail.set("viamount", lastDetail.getBigDecimal("budgetamount"));
                // 是否调整前
                budgetDetail.set("isprev", true);
                budgetDetail.set("budgetamount", lastDetail.getBigDecimal("budgetamount"));
                // 当前调整后预算金额
                BigDecimal siAmount = lastDetail.getBigDecimal("siamount");
                if (BigDecimal.ZERO.compareTo(siAmount) != 0) {
                    // 取调整后
                    budgetDetail.set("siamount", siAmount);
                    // 是否调整后
                    budgetDetail.set("ispres", true);
                }
            } else {
                // Otherwise siamount and budgetamount both take the previous budgetamount, and
                // ispres is true only when that amount is nonzero; for example, 0 gives false and
                // 300 gives true.
                BigDecimal budgetAmt = lastDetail.getBigDecimal("budgetamount");
                budgetDetail.set("siamount", budgetAmt);
                budgetDetail.set("budgetamount", budgetAmt);
                budgetDetail.set("ispres", BigDecimal.ZERO.compareTo(budgetAmt) != 0 ? true : false);
            }
        }
    }

    //获取项目预算控制方式
    //1、如果项目已经存在批复， 则取批复的预算控制方式
    //2、如果项目不存在批复， 则取项目类对应的项目预算控制方式 (默认为年度预算累计更新模式)
    public static ProBudgetCtrlEnums getProjectBudgetControlType(DynamicObject project) {
        // An approval, when present, decides the mode even if its value maps to no enum. In that
        // case the default is used and the project-kind setting is not consulted.
        ProBudgetCtrlEnums proBudgetCtrl = ProBudgetCtrlEnums.CTRL_SUMYEARBUDGET;
        QFilter projectFilter = new QFilter("pro", "=", project.getPkValue());
        DynamicObject approval = BusinessDataServiceHelper.loadSingle("pmas_pro_approval", "probudgetctrl", new QFilter[]{projectFilter});
        if (approval != null) {
            proBudgetCtrl = ProBudgetCtrlEnums.getEnumByValue(approval.getString("probudgetctrl"));
        } else {
            // The project is reloaded from bd_project to read its group, which keys the
            // pmbs_prokindctrlsetting lookup.
            project = BusinessDataServiceHelper.loadSingle(project.getPkValue(), "bd_project");
            if (project != null && project.getDynamicObject("group") != null) {
                Object group = project.getDynamicObject("group").getPkValue();
                if (group != null && StringUtils.isNotEmpty(group.toString())) {
                    QFilter proKindQFilter = new QFilter("projectkind", "=", Long.parseLong(group.toString()));
                    DynamicObject projectKindSetting = BusinessDataServiceHelper.loadSingle("pmbs_prokindctrlsetting", new QFilter[]{proKindQFilter});
                    if (projectKindSetting != null) {
                        proBudgetCtrl = ProBudgetCtrlEnums.getEnumByValue(projectKindSetting.getString("probudgetctrl"));
                    }
                }
            }
        }
        // Any lookup result that maps to no enum falls back to CTRL_SUMYEARBUDGET, so this method
        // never returns null.
        if (proBudgetCtrl == null) {
            proBudgetCtrl = ProBudgetCtrlEnums.CTRL_SUMYEARBUDGET;
        }
        return proBudgetCtrl;
    }

    // 获取项目是否启用项目成本控制
    public static boolean checkIsProCostControl(DynamicObject project) {
        // A null project gives false. Otherwise the approval's projectcostcontrol flag is used, or
        // else the project-kind setting's flag, or false when neither exists.
        boolean projectCostControlFlag = false;
        if (project != null) {
            DynamicObject[] proApp = BusinessDataServiceHelper.load("pmas_pro_approval", "projectcostcontrol",
                    new QFilter[]{new QFilter("pro", "=", project.getPkValue())});
            // When several approvals match, only the first loaded one is read.
            if (proApp != null && proApp.length > 0) {
                projectCostControlFlag = proApp[0].getBoolean("projectcostcontrol");
            } else {
                // Reloading from bd_project gives access to the group used to find the
                // project-kind setting.
                project = BusinessDataServiceHelper.loadSingle(project.getPkValue(), "bd_project");
                if (project != null && project.getDynamicObject("group") != null) {
                    Object group = project.getDynamicObject("group").getPkValue();
                    if (group != null && StringUtils.isNotEmpty(group.toString())) {
                        QFilter qFilter = new QFilter("projectkind", "=", Long.parseLong(group.toString()));
                        DynamicObject projectKindSetting = BusinessDataServiceHelper.loadSingle("pmbs_prokindctrlsetting", new QFilter[]{qFilter});
                        if (projectKindSetting != null) {
                            projectCostControlFlag = projectKindSetting.getBoolean("projectcostcontrol");
                        }
                    }
                }
            }
        }
        return projectCostControlFlag;
    }

    // 调整项目总预算控制单上的预警与控制比率--根据项目控制参数与预算控制比率设置来调整
    public static void updateTotalCtrlRate(DynamicObject project) {
        // 定位总预算控制单
        ProBudgetCtrlEnums budgetControlType = getProjectBudgetControlType(project);
        // Recomputes the rates on the project's OUT total control record. Everything is first
        // reset to 100. The header then takes the rates from getBudgetControlRatio. Each detail
        // takes the rates from the project's setting entry for its item, or else from the
        // organisation setting for its standard item. Without an OUT record it returns without
        // saving.
        QFilter qFilter = new QFilter("tproject", "=", Long.parseLong(project.getPkValue().toString()));
        qFilter.and("tbudgettype", "=", BudgetSourceTypeEnum.OUT.getValue());
        DynamicObject totalBudgetCtrl = BusinessDataServiceHelper.loadSingle("pmas_totalbudgetctrl", new QFilter[]{qFilter});
        // getProjectBudgetControlType never returns null, so the reset to 100 always runs once the
        // record exists.
        if (totalBudgetCtrl == null) {
            return;
        }
        // 重置预警率、控制率
        resetTotalBudgetCtrlRatio(budgetControlType, totalBudgetCtrl);
        // 获取预算控制比率--项目的预算
        DynamicObject controlRatio = getBudgetControlRatio(project);
        DynamicObject currency = totalBudgetCtrl.getDynamicObject("tcurrency");
        int amtPrecision = 10;
        if (currency != null) {
            amtPrecision = currency.getInt("amtprecision");
        }
        // 更新总预算控制单上的预警与控制比率--从预算控制比率设置取
        if (controlRatio != null) {
            BigDecimal totalRemindRate = controlRatio.getBigDecimal("totalremindrate");
            BigDecimal totalControlRate = controlRatio.getBigDecimal("totalcontrolrate");
            // Non-positive setting values become 100; for example, totalremindrate 0 stores 100
            // while 80 stores 80. With no setting the header keeps the reset 100.
            totalBudgetCtrl.set("tremindrate", totalRemindRate.compareTo(BigDecimal.ZERO) > 0 ? totalRemindRate : new BigDecimal("100"));
            totalBudgetCtrl.set("tcontrolrate", totalControlRate.compareTo(BigDecimal.ZERO) > 0 ? totalControlRate : new BigDecimal("100"));
        }
        // 更新控制明细上的预警、控制比率
        DynamicObjectCollection details = totalBudgetCtrl.getDynamicObjectCollection("tbudgetctrldetail");
        // 获取预算控制比率--项目的预算
        QFilter statusFilter = new QFilter("enable", "=", Boolean.TRUE);
        QFilter controlTypeFilter = new QFilter("controltype", "=", ControlTypeEnum.PROJECT.getValue());
        QFilter projectFilter = new QFilter("project", "=", Long.parseLong(project.getPkValue().toString()));
        DynamicObject ctrlRatioByProject = BusinessDataServiceHelper.loadSingle("pmco_budgetcontrol",
                new QFilter[]{statusFilter, controlTypeFilter, projectFilter});
        // Every detail needs a budget item here; the map keeps the last detail for each item id.
        Map<Long, DynamicObject> detailsMap = new HashMap<>(16);
        for (DynamicObject detail : details) {
            Long key = detail.getDynamicObject("budget").getLong("id");
            detailsMap.put(key, detail);
        }
        // Project-level entries take priority: a matched detail is removed from the map, so only
        // unmatched details fall through to the standard-item lookup.
        if (ctrlRatioByProject != null) {
            // 从项目控制设置上取预警、控制比率
            DynamicObjectCollection budgetRatioEntry = ctrlRatioByProject.getDynamicObjectCollection("budgetcontrolentry");
            for (DynamicObject ratio : budgetRatioEntry) {
                DynamicObject proBudget = ratio.getDynamicObject("probudgetitem");
                // Each setting entry needs a project budget item, since its id is read directly.
                Long proBudgetId = proBudget.getLong("id");
                if (detailsMap.containsKey(proBudgetId)) {
                    DynamicObject detail = detailsMap.get(proBudgetId);
                    detail.set("remindrate", ratio.get("remindrate"));
                    detail.set("controlrate", ratio.get("controlrate"));
                    detailsMap.remove(proBudgetId);
                }
            }
        }
        long org = Long.parseLong(project.getDynamicObject("useorg").getPkValue().toString());
        // Results are cached per standard budget item, so each item is queried once per call when
        // a ratio is found.
        Map<Long, Map<String, BigDecimal>> queriedBudgetItemMap = new HashMap<>(16);
        // 从标准预算设置上取预警、控制比率
        for (Map.Entry<Long, DynamicObject> entry : detailsMap.entrySet()) {
            DynamicObject detail = entry.getValue();
            DynamicObject budgetItem = detail.getDynamicObject("budgetitem");
            if (budgetItem == null) {
                continue;
            }
            long budgetItemId = budgetItem.getLong("id");
            if (queriedBudgetItemMap.containsKey(budgetItemId)) {
                Map<String, BigDecimal> ratio = queriedBudgetItemMap.get(budgetItemId);
                detail.set("remindrate", ratio.get("remindrate"));
                detail.set("controlrate", ratio.get("controlrate"));
            } else {
                // A null ratio leaves the detail at the reset 100 and is not cached, so another
                // detail with the same standard item queries again.
                Map<String, BigDecimal> ratio = BudgetControlHelper.getControlByOrgAndBudgetItem(org, budgetItemId);
                // 取预警、控制比率
                if (ratio == null) {
                    continue;
                }
                detail.set("remindrate", ratio.get("remindrate"));
                detail.set("controlrate", ratio.get("controlrate"));
                queriedBudgetItemMap.put(budgetItemId, ratio);
            }
        }
        // Header and detail rates are saved in one call, including the 100s from the reset.
        SaveServiceHelper.save(new DynamicObject[]{totalBudgetCtrl});
    }

    // 重置项目总预算控制单及其明细上的预警与控制比率为100
    public static void resetTotalBudgetCtrlRatio(ProBudgetCtrlEnums budgetControlType, DynamicObject ctrl) {
        // A null control type leaves the record untouched; otherwise the header and every detail
        // are set to 100.
        if (budgetControlType == null) {
            return;
        }
        ctrl.set("tremindrate", new BigDecimal(100));
        ctrl.set("tcontrolrate", new BigDecimal(100));
        DynamicObjectCollection details = ctrl.getDynamicObjectCollection("tbudgetctrldetail");
        for (DynamicObject detail : details) {
            detail.set("remindrate", new BigDecimal(100));
            detail.set("controlrate", new BigDecimal(100));
        }
    }

    // 调整项目年度预算控制单上的预警与控制比率--根据项目控制参数与预算控制比率设置来调整
    public static void updateYearCtrlRate(DynamicObject project) {
        // 定位年度预算控制单
        QFilter qFilter = new QFilter("yproject", "=", Long.parseLong(project.getPkValue().toString()));
        // Recomputes the rates on every OUT year control record of the project, using the same
        // order as updateTotalCtrlRate: reset to 100, then header rates, then project-entry rates
        // per detail, then standard-item rates. This reset has no control-type gate.
        qFilter.and("ybudgettype", "=", BudgetSourceTypeEnum.OUT.getValue());
        DynamicObject[] yearBudgetCtrls = BusinessDataServiceHelper.load("pmas_ybudgetctrl",
                "id", new QFilter[]{qFilter});
        // The first load reads only ids, which then drive a full load of each record with its
        // details.
        Object[] idArrays = Arrays.stream(yearBudgetCtrls).map(dyn -> dyn.getLong("id"))
                .toArray();

        // With no OUT year record, nothing more is loaded or saved.
        if (idArrays.length == 0) {
            return;
        }
        yearBudgetCtrls = BusinessDataServiceHelper.load(idArrays, EntityMetadataCache.getDataEntityType("pmas_ybudgetctrl"));
        for (DynamicObject yearBudgetCtrl : yearBudgetCtrls) {
            // 重置预警与控制比率
            resetYearBudgetCtrlRatio(yearBudgetCtrl);
            // 更新年度预算控制单上的预警与控制比率为--从预算控制比率设置取
            DynamicObject controlRatio = getBudgetControlRatio(project);
            // The setting is looked up again for each year record, giving the same result for the
            // same project each time.
            if (controlRatio != null) {
                BigDecimal yearRemindRate = controlRatio.getBigDecimal("totalremindrate");
                BigDecimal yearControlRate = controlRatio.getBigDecimal("totalcontrolrate");
                // 控制比率不设置的默认100%
                yearBudgetCtrl.set("yremindrate", yearRemindRate.compareTo(BigDecimal.ZERO) > 0 ? yearRemindRate : new BigDecimal("100"));
                yearBudgetCtrl.set("ycontrolrate", yearControlRate.compareTo(BigDecimal.ZERO) > 0 ? yearControlRate : new BigDecimal("100"));
            }
            // 更新控制明细上的预警、控制比率
            DynamicObjectCollection details = yearBudgetCtrl.getDynamicObjectCollection("ybudgetctrldetail");
            // 获取预算控制比率--项目的预算
            QFilter statusFilter = new QFilter("enable", "=", Boolean.TRUE);
            QFilter controlTypeFilter = new QFilter("controltype", "=", ControlTypeEnum.PROJECT.getValue());
            QFilter projectFilter = new QFilter("project", "=", Long.parseLong(project.getPkValue().toString()));
            DynamicObject ctrlRatioByProject = BusinessDataServiceHelper.loadSingle("pmco_budgetcontrol",
                    new QFilter[]{statusFilter, controlTypeFilter, projectFilter});
            Map<Long, DynamicObject> detailsMap = new HashMap<>(16);
            for (DynamicObject detail : details) {
                // Every year detail needs a budget item; the map keeps the last detail per item
                // id.
                Long key = detail.getDynamicObject("budget").getLong("id");
                detailsMap.put(key, detail);
            }
            // Details matched by the project setting are removed, so only the rest fall through to
            // the standard-item lookup.
            if (ctrlRatioByProject != null) {
                // 从项目控制设置上取预警、控制比率
                DynamicObjectCollection budgetRatioEntry = ctrlRatioByProject.getDynamicObjectCollection("budgetcontrolentry");
                for (DynamicObject ratio : budgetRatioEntry) {
                    DynamicObject proBudget = ratio.getDynamicObject("probudgetitem");
                    Long proBudgetId = proBudget.getLong("id");
                    if (detailsMap.containsKey(proBudgetId)) {
                        DynamicObject detail = detailsMap.get(proBudgetId);
                        detail.set("remindrate", ratio.get("remindrate"));
                        detail.set("controlrate", ratio.get("controlrate"));
                        detailsMap.remove(proBudgetId);
                    }
                }
            }
            long org = Long.parseLong(project.getDynamicObject("useorg").getPkValue().toString());
            // The cache is rebuilt for each year record, so the same standard item may be queried
            // once per record.
            Map<Long, Map<String, BigDecimal>> queriedBudgetItemMap = new HashMap<>(16);
            // 从标准预算设置上取预警、控制比率
            for (Map.Entry<Long, DynamicObject> entry : detailsMap.entrySet()) {
                DynamicObject detail = entry.getValue();
                DynamicObject budgetItem = detail.getDynamicObject("budgetitem");
                if (budgetItem == null) {
                    continue;
                }
                long budgetItemId = budgetItem.getLong("id");
                if (queriedBudgetItemMap.containsKey(budgetItemId)) {
                    Map<String, BigDecimal> ratio = queriedBudgetItemMap.get(budgetItemId);
                    detail.set("remindrate", ratio.get("remindrate"));
                    detail.set("controlrate", ratio.get("controlrate"));
                } else {
                    Map<String, BigDecimal> ratio = BudgetControlHelper.getControlByOrgAndBudgetItem(org, budgetItemId);
                    // 取预警、控制比率
                    if (ratio == null) {
                        continue;
                    }
                    detail.set("remindrate", ratio.get("remindrate"));
                    detail.set("controlrate", ratio.get("controlrate"));
                    queriedBudgetItemMap.put(budgetItemId, ratio);
                }
            }
        }
        // All year records are saved together after the loop.
        SaveServiceHelper.save(yearBudgetCtrls);
    }

    // 重置项目年度预算控制单及其明细上的预警与控制比率为100
    public static void resetYearBudgetCtrlRatio(DynamicObject ctrl) {
        // Resets unconditionally: the header and every year detail get 100.
        ctrl.set("yremindrate", new BigDecimal(100));
        ctrl.set("ycontrolrate", new BigDecimal(100));
        DynamicObjectCollection details = ctrl.getDynamicObjectCollection("ybudgetctrldetail");
        for (DynamicObject detail : details) {
            detail.set("remindrate", new BigDecimal(100));
            detail.set("controlrate", new BigDecimal(100));
        }
    }

    // 获取项目核准
    public static DynamicObject getApproval(Long projectId) {
        // Returns one approval whose pro field equals the project id, or null when none exists.
        QFilter projectFilter = new QFilter("pro", "=", projectId);
        return BusinessDataServiceHelper.loadSingle("pmas_pro_approval", new QFilter[]{projectFilter});
    }

}
