/*
 * Builds the rows of an outward budget report for one project and turns them into exportable JSON
 * sheets. Amount helpers load the project's checked bills: payment applications, payment
 * registers, and contract, payment-application and project cost splits. They sum split amounts
 * into maps keyed by budget item pk, with a project total stored under the project pk.
 * buildNewBudgetEntry and fillFirstEntryByNoBudget copy those maps and the budget control details
 * onto report rows, and the row with id "1" gets project-level rates. buildParentBudgetEntry rolls
 * child amounts up into parent rows, and mergeBudgetEntryDataToRow then sums top-level rows into
 * the first row, so the rollup must run first for parents to carry their children's totals. The
 * fill methods add drill-down rows for the bills behind one amount, and exportProBudgetExcelData
 * writes parallel header, column-key and data lists.
 */
package kd.pmgt.pmbs.business.report;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmbs.business.helper.ProBudgetControlHelper;
import kd.pmgt.pmbs.common.enums.BudgetControlTypeEnum;
import kd.pmgt.pmbs.common.enums.BudgetSourceTypeEnum;
import kd.pmgt.pmbs.common.enums.PerformAmountTypeEnum;
import kd.pmgt.pmbs.common.enums.ProBudgetCtrlEnums;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.enums.budgetreg.BillFieldTypeEnum;
import kd.pmgt.pmbs.common.tree.Tree;
import kd.pmgt.pmbs.common.tree.TreeNode;
import kd.pmgt.pmbs.common.utils.CurrencyHelper;

/**
 * @description 对外预算报表构建
 */
public class OutBudgetReportHelper {
    /**
     * Column keys of the item summary sheet, paired by index with proBudgetHeaders. Both arrays
     * must keep the same length (16) and the same order, because exportProBudgetExcelData drops
     * columns from both by fixed index and then reads the shortened arrays by position. Adding or
     * moving a key shifts every index used there.
     */
    protected static String[] proBudgetColumnKeys = new String[]{
            "name", "number", "budgetsumamount", "sumbudamt", "budgetamount", "remindamt"
            , "controlamt", "remindrate", "controlrate", "occupyamt", "performamt", "actualpayamount", "budgetusedamt"
            , "costamt", "remainamt", "remainrate"};
    /**
     * Localized headers for proBudgetColumnKeys, one per key in the same order. The two rate
     * headers and the remaining-ratio header are percentages: rows store these values as
     * fractions, and the export multiplies them by 100 before rounding to two places.
     */
    protected static String[] proBudgetHeaders = new String[]{
            ResManager.loadKDString("预算项名称", "OutBudgetReportHelper_1", "pmgt-pmbs-business"),
            ResManager.loadKDString("预算项编码", "OutBudgetReportHelper_2", "pmgt-pmbs-business"),

            ResManager.loadKDString("总体预算金额", "OutBudgetReportHelper_3", "pmgt-pmbs-business"),
            ResManager.loadKDString("年度累计预算金额", "OutBudgetReportHelper_4", "pmgt-pmbs-business"),
            ResManager.loadKDString("年度预算金额", "OutBudgetReportHelper_5", "pmgt-pmbs-business"),
            ResManager.loadKDString("提醒限额", "OutBudgetReportHelper_6", "pmgt-pmbs-business"),
            ResManager.loadKDString("强控限额", "OutBudgetReportHelper_7", "pmgt-pmbs-business"),
            ResManager.loadKDString("提醒占比（%）", "OutBudgetReportHelper_33", "pmgt-pmbs-business"),
            ResManager.loadKDString("强控占比（%）", "OutBudgetReportHelper_34", "pmgt-pmbs-business"),
            ResManager.loadKDString("已占用金额", "OutBudgetReportHelper_8", "pmgt-pmbs-business"),
            ResManager.loadKDString("已付款申请金额", "OutBudgetReportHelper_9", "pmgt-pmbs-business"),
            ResManager.loadKDString("实付金额", "OutBudgetReportHelper_10", "pmgt-pmbs-business"),
            ResManager.loadKDString("预算使用金额", "OutBudgetReportHelper_11", "pmgt-pmbs-business"),
            ResManager.loadKDString("成本确认金额", "OutBudgetReportHelper_12", "pmgt-pmbs-business"),

            ResManager.loadKDString("剩余金额", "OutBudgetReportHelper_13", "pmgt-pmbs-business"),
            ResManager.loadKDString("剩余比例（%）", "OutBudgetReportHelper_14", "pmgt-pmbs-business")};
    /**
     * Column keys of the contract budget sheet. Index 0 is the item name, 1 to 3 describe the bill
     * and 4 to 9 are amounts. Rows built from perform entries of other bills fill only indexes 0
     * to 4.
     */
    protected static String[] contBudgetColumnKeys = new String[]{"name", "contbillno", "contbillname",
            "contbillstatus", "occupyamount", "contractsubmitamt", "settlesubmitamt", "applysubmitamt", "paysubmitamt", "contcostsplitamt"};
    /**
     * Headers for contBudgetColumnKeys in the same order, ten entries. They are appended to the
     * export unchanged, so they must stay aligned with the keys by index.
     */
    protected static String[] contBudgetHeaders = new String[]{
            ResManager.loadKDString("预算项名称", "OutBudgetReportHelper_1", "pmgt-pmbs-business"),
            ResManager.loadKDString("单据编码", "OutBudgetReportHelper_15", "pmgt-pmbs-business"),
            ResManager.loadKDString("单据名称", "OutBudgetReportHelper_16", "pmgt-pmbs-business"),
            ResManager.loadKDString("单据状态", "OutBudgetReportHelper_17", "pmgt-pmbs-business"),
            ResManager.loadKDString("本合同已占用预算金额", "OutBudgetReportHelper_18", "pmgt-pmbs-business"),
            ResManager.loadKDString("合同累计预算占用金额（含在途）①", "OutBudgetReportHelper_19", "pmgt-pmbs-business"),
            ResManager.loadKDString("结算累计预算占用金额（含在途）②", "OutBudgetReportHelper_20", "pmgt-pmbs-business"),
            ResManager.loadKDString("付款申请累计预算占用金额（含在途）③", "OutBudgetReportHelper_21", "pmgt-pmbs-business"),
            ResManager.loadKDString("实付累计预算占用金额（含在途）④", "OutBudgetReportHelper_22", "pmgt-pmbs-business"),
            ResManager.loadKDString("累计合同成本分摊金额", "OutBudgetReportHelper_23", "pmgt-pmbs-business")};
    /**
     * Column keys of the execution record sheet, which has one line per perform entry of a leaf
     * item. Paired by index with budgetRecordHeaders; both have twelve entries.
     */
    protected static String[] budgetRecordColumnKeys = new String[]{"name", "contbillno",
            "contbillname", "billtype", "billno", "billname", "billamt", "billstatus", "billcreator",
            "billcreatedate", "billauditor", "billauditdate"};
    /**
     * Headers for budgetRecordColumnKeys, with the same order and length. They are appended
     * unchanged as the third sheet's header row.
     */
    protected static String[] budgetRecordHeaders = new String[]{
            ResManager.loadKDString("预算项名称", "OutBudgetReportHelper_1", "pmgt-pmbs-business"),
            ResManager.loadKDString("合同编码", "OutBudgetReportHelper_24", "pmgt-pmbs-business"),
            ResManager.loadKDString("合同名称", "OutBudgetReportHelper_25", "pmgt-pmbs-business"),
            ResManager.loadKDString("业务单据类型", "OutBudgetReportHelper_26", "pmgt-pmbs-business"),
            ResManager.loadKDString("单据编码", "OutBudgetReportHelper_15", "pmgt-pmbs-business"),
            ResManager.loadKDString("单据名称", "OutBudgetReportHelper_16", "pmgt-pmbs-business"),
            ResManager.loadKDString("含税金额（项目币）", "OutBudgetReportHelper_27", "pmgt-pmbs-business"),
            ResManager.loadKDString("单据状态", "OutBudgetReportHelper_17", "pmgt-pmbs-business"),
            ResManager.loadKDString("创建人", "OutBudgetReportHelper_28", "pmgt-pmbs-business"),
            ResManager.loadKDString("创建日期", "OutBudgetReportHelper_29", "pmgt-pmbs-business"),
            ResManager.loadKDString("审核人", "OutBudgetReportHelper_30", "pmgt-pmbs-business"),
            ResManager.loadKDString("审核日期", "OutBudgetReportHelper_31", "pmgt-pmbs-business")};

    /**
     * 构建预算明细分录
     *
     * @param budget           预算项
     * @param dt               动态对象类型
     * @param parentIdSet      父级ID集合
     * @param budgetToCostAmtMap 预算成本金额MAP
     * @return 动态对象
     */
    public static DynamicObject buildBudgetEntry(DynamicObject budget, DynamicObjectType dt, Set<Long> parentIdSet,
                                                 Map<Object, BigDecimal> budgetToCostAmtMap) {
        // Creates a report row of type dt from one budget item. The row id is the item pk, and
        // later steps depend on that: the parentIdSet check, the budgetToCostAmtMap lookup and the
        // export's load of perform records by row pk.
        DynamicObject budgetEntry = new DynamicObject(dt);
        budgetEntry.set("id", budget.getPkValue());
        if (budget.get("parent") != null) {
            // pid is written only when the item has a parent, so top-level items keep the default
            // pid of the row type. mergeBudgetEntryDataToRow treats pid "0" as top level.
            budgetEntry.set("pid", budget.getLong("parent"));
        }
        budgetEntry.set("name", budget.get("name"));
        budgetEntry.set("number", budget.get("number"));

        // budgetamount is read once because it feeds remainamt and remainrate. It must not be
        // null, since it is the receiver of the subtract below.
        BigDecimal budgetAmount = budget.getBigDecimal("budgetamount");
        budgetEntry.set("budgetamount", budgetAmount);
        budgetEntry.set("remindamt", budget.get("remindamt"));
        budgetEntry.set("controlamt", budget.get("controlamt"));
        budgetEntry.set("preoccupyamt", budget.get("preoccupyamt"));
        budgetEntry.set("occupyamt", budget.get("occupyamt"));
        budgetEntry.set("performamt", budget.get("performamt"));
        budgetEntry.set("actualpayamount", budget.getBigDecimal("actualamt"));
        //剩余金额 = 预算金额 - 已占用金额
        BigDecimal remainAmt = budgetAmount.subtract(budget.getBigDecimal("occupyamt"));
        budgetEntry.set("remainamt", remainAmt);
        // remainrate is a fraction with ten decimals. It is left unset when the budget is zero,
        // which avoids dividing by zero. Example: budget 1000 with 250 occupied gives remain 750
        // and rate 0.7500000000, which the export shows as 75.00.
        if(budgetAmount.compareTo(BigDecimal.ZERO)!=0)
            budgetEntry.set("remainrate", remainAmt.divide(budgetAmount, 10, RoundingMode.HALF_UP));

        //预算使用金额 = 实付、付款申请、结算 三个中最大的金额 + 项目成本金额
        BigDecimal maxUsedAmt = getMaxUsedAmt(budget);
        // Example: settled 300, performamt 500 and actualamt 400 give a maximum of 500. With
        // procostamt 100 the used amount becomes 600.
        budgetEntry.set("budgetusedamt", maxUsedAmt.add(budget.getBigDecimal("procostamt")));
        // budgetToCostAmtMap comes from getBudgetCostAmtByPro and holds converted contract and
        // payment application cost splits per item pk. A missing key means no checked bill of
        // either kind split cost to this item.
        BigDecimal costAmt = budgetToCostAmtMap.get(budget.getPkValue());
        if (costAmt != null) {
            // Project cost is added on top of the split cost. Example: splits totalling 800 and
            // procostamt 100 give costamt 900; with no splits the row shows just 100.
            budgetEntry.set("costamt", costAmt.add(budget.getBigDecimal("procostamt")));
        } else {
            //无合同成本分摊时成本确认金额为对外预算项的金额
            budgetEntry.set("costamt", budget.getBigDecimal("procostamt"));
        }
        // budgetcurrency sets the amount precision the export uses for this row. Rows without a
        // currency are rounded to ten places.
        budgetEntry.set("budgetcurrency", budget.get("currency"));
        // An item whose id is not in parentIdSet is a leaf. Only leaves get the isleaf flag and
        // the checkbill link text. The export uses a non-empty checkbill to pick the rows that get
        // contract and execution detail sheets.
        if (!parentIdSet.contains(budget.getLong("id"))) {
            budgetEntry.set("isleaf", true);
            budgetEntry.set("checkbill", ResManager.loadKDString("查看单据", "OutBudgetReportHelper_0", "pmgt-pmbs-business"));
        }
        return budgetEntry;
    }

    /**
     * 获取项目下所有预算项的成本分摊
     *
     * @param project 项目
     * @return map
     */
    public static Map<Object, BigDecimal> getBudgetCostAmtByPro(DynamicObject project) {
        // The map mixes two kinds of key. The project pk holds the total of the cost bill headers,
        // and each budget item pk holds the converted split amounts for that item. Callers read
        // the key they need.
        Map<Object, BigDecimal> budgetCostAmtMap = new HashMap<>(16);
        if (project != null) {
            //合同成本分摊
            String selectProperties = String.join(",", "costamount", "entryentity", "subentryentity",
                    "budgetitem", "amount", "currency");
            // Only checked bills of this project count. The same two filters are rebuilt before
            // the payment application cost query below.
            QFilter statusFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
            QFilter proFilter = new QFilter("project", "=", Long.parseLong(project.getPkValue().toString()));
            DynamicObject[] contractCostBills = BusinessDataServiceHelper.load("pmco_contractcost", selectProperties,
                    new QFilter[]{statusFilter, proFilter});
            // With no contract cost bills the project key is not created here; the payment
            // application step below then starts the total by itself.
            if (contractCostBills.length != 0) {
                //根据项目id找到该项目下所有合同成本分摊单据
                BigDecimal costAmt = Arrays.stream(contractCostBills).map(o -> o.getBigDecimal("costamount"))
                        .reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                // The project total sums header costamount as stored, without the exchange rate
                // that getBudgetCostAmtByConCost applies to each item's splits.
                budgetCostAmtMap.put(project.getPkValue(), costAmt);
                // Adds per-item splits into the same map. Each bill's amounts are converted from
                // the bill currency to the currency of the project approval.
                getBudgetCostAmtByConCost(contractCostBills, budgetCostAmtMap, project.getPkValue().toString());
            }

            //付款申请成本分摊
            selectProperties = String.join(",", "costamount", "costdetails", "costsplitdetails",
                    "probudget", "splitamount", "curreney");
            statusFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
            proFilter = new QFilter("project", "=", Long.parseLong(project.getPkValue().toString()));
            DynamicObject[] payApplyCostBills = BusinessDataServiceHelper.load("pmco_payapplycostsplit", selectProperties,
                    new QFilter[]{statusFilter, proFilter});
            // The early return keeps the contract cost results already in the map; it returns the
            // same map the final return would.
            if (payApplyCostBills.length == 0) {
                return budgetCostAmtMap;
            }
            //根据项目id找到该项目下所有付款申请成本分摊单据
            BigDecimal costAmt = Arrays.stream(payApplyCostBills).map(o -> o.getBigDecimal("costamount"))
                    .reduce(BigDecimal::add).orElse(BigDecimal.ZERO);

            // Merges with any contract cost total. Example: contract costs 500 plus payment
            // application costs 300 leave 800 under the project pk.
            BigDecimal totalCostAmt = budgetCostAmtMap.get(project.getPkValue());
            if (totalCostAmt != null) {
                totalCostAmt = totalCostAmt.add(costAmt);
            } else {
                totalCostAmt = costAmt;
            }
            budgetCostAmtMap.put(project.getPkValue(), totalCostAmt);
            // These splits add to the amounts the contract step already stored for the same item,
            // so an item split by both bill kinds shows their sum.
            getBudgetCostAmtByPayApplyCost(payApplyCostBills, budgetCostAmtMap, project.getPkValue().toString());
        }
        return budgetCostAmtMap;
    }

    /**
     * 单据类型为 合同时，获取项目下所有预算项的成本分摊
     *
     * @param contractCostBills 合同成本集合
     * @param budgetCostAmtMap  预算成本金额MAP
     * @param projectId         项目ID
     */
    protected static void getBudgetCostAmtByConCost(DynamicObject[] contractCostBills, Map<Object, BigDecimal> budgetCostAmtMap, String projectId) {
        // projectId must be a numeric string. The project and its approval are loaded once for all
        // bills, to find the target currency for conversion.
        QFilter filter = new QFilter("id", "=", Long.parseLong(projectId));
        DynamicObject project = BusinessDataServiceHelper.loadSingle("bd_project", "id,name",
                new QFilter[]{filter});
        // proCurrency stays null when the project or its approval is missing, or the approval has
        // no currency. getExchangeRate then returns 1, so splits are summed unconverted.
        DynamicObject proCurrency = null;
        if (project != null) {
            DynamicObject proApp = BusinessDataServiceHelper.loadSingle("pmas_pro_approval",
                    "currencyfield", new QFilter[]{new QFilter("pro", "=", project.getPkValue())});
            if (proApp != null) {
                proCurrency = proApp.getDynamicObject("currencyfield");
            }
        }
        for (DynamicObject contractCostObj : contractCostBills) {
            DynamicObject stdCurrency = contractCostObj.getDynamicObject("currency");
            // The rate is looked up once per bill. Each lookup loads the project again and reads
            // the rate table for the current instant.
            BigDecimal exchangeRate = getExchangeRate(stdCurrency, proCurrency, Long.parseLong(projectId));

            DynamicObjectCollection contCostEntryEntity = contractCostObj.getDynamicObjectCollection("entryentity");
            // Walks bill, then entry, then sub-entry. Only sub-entries that name a budget item add
            // to the map; the others are skipped.
            for (DynamicObject contCostEntryRow : contCostEntryEntity) {
                DynamicObjectCollection contCostSubEntryEntity = contCostEntryRow.getDynamicObjectCollection("subentryentity");
                for (DynamicObject contCostSubEntryRow : contCostSubEntryEntity) {
                    DynamicObject budgetItem = contCostSubEntryRow.getDynamicObject("budgetitem");
                    if (budgetItem != null) {
                        // Accumulates, so several sub-entries or bills on one item add up.
                        // Example: amounts 100 and 50 at rate 2 give 300 for that item.
                        BigDecimal costAmt = budgetCostAmtMap.get(budgetItem.getPkValue());
                        if (costAmt != null) {
                            costAmt = costAmt.add(contCostSubEntryRow.getBigDecimal("amount").multiply(exchangeRate));
                        } else {
                            costAmt = contCostSubEntryRow
                                    .getBigDecimal("amount").multiply(exchangeRate);
                        }
                        budgetCostAmtMap.put(budgetItem.getPkValue(), costAmt);
                    }
                }
            }
        }
    }

    /**
     * 单据类型为 付款申请时，获取项目下所有预算项的成本分摊
     *
     * @param payApplyCostBills 付款申请成本单据集合
     * @param budgetCostAmtMap  预算成本金额MAP
     * @param projectId         项目ID
     */
    public static void getBudgetCostAmtByPayApplyCost(DynamicObject[] payApplyCostBills, Map<Object, BigDecimal> budgetCostAmtMap, String projectId) {
        // Same flow as getBudgetCostAmtByConCost, but for payment application cost split bills.
        // Their currency field is curreney, and their splits live in costdetails and then
        // costsplitdetails, keyed by probudget.
        QFilter filter = new QFilter("id", "=", Long.parseLong(projectId));
        DynamicObject project = BusinessDataServiceHelper.loadSingle("bd_project", "id,name",
                new QFilter[]{filter});
        DynamicObject proCurrency = null;
        if (project != null) {
            DynamicObject proApp = BusinessDataServiceHelper.loadSingle("pmas_pro_approval",
                    "currencyfield", new QFilter[]{new QFilter("pro", "=", project.getPkValue())});
            if (proApp != null) {
                proCurrency = proApp.getDynamicObject("currencyfield");
            }
        }
        for (DynamicObject payApplyCostBill : payApplyCostBills) {
            DynamicObject stdCurrency = payApplyCostBill.getDynamicObject("curreney");
            BigDecimal exchangeRate = getExchangeRate(stdCurrency, proCurrency, Long.parseLong(projectId));

            DynamicObjectCollection costEntryEntity = payApplyCostBill.getDynamicObjectCollection("costdetails");
            for (DynamicObject costEntryRow : costEntryEntity) {
                DynamicObjectCollection costSubEntryEntity = costEntryRow.getDynamicObjectCollection("costsplitdetails");
                for (DynamicObject costSubEntry : costSubEntryEntity) {
                    DynamicObject proBudget = costSubEntry.getDynamicObject("probudget");
                    if (proBudget != null) {
                        // Adds splitamount times the bill's rate to whatever the map already holds
                        // for this item, including amounts the contract cost step stored.
                        BigDecimal costAmt = budgetCostAmtMap.get(proBudget.getPkValue());
                        if (costAmt != null) {
                            costAmt = costAmt.add(costSubEntry.getBigDecimal("splitamount").multiply(exchangeRate));
                        } else {
                            costAmt = costSubEntry.getBigDecimal("splitamount").multiply(exchangeRate);
                        }
                        budgetCostAmtMap.put(proBudget.getPkValue(), costAmt);
                    }
                }
            }
        }
    }

    /**
     * 获取预算使用金额（实付、付款申请、结算 三个中最大的金额）
     *
     * @param budget 预算项
     * @return BigDecimal
     */
    private static BigDecimal getMaxUsedAmt(DynamicObject budget) {
        // Sums only perform rows that are settlements and are checked; rows of other types or
        // statuses are ignored. Each counted billamt must be non-null for the add.
        DynamicObjectCollection performEntry = budget.getDynamicObjectCollection("performentry");
        BigDecimal settledAmt = BigDecimal.ZERO;
        for (DynamicObject performEntryRow : performEntry) {
            String performAmtType = performEntryRow.getString("performamttype");
            String billStatus = performEntryRow.getString("billstatus");
            if (StringUtils.equals(performAmtType, PerformAmountTypeEnum.SETTLE.getValue()) &&
            		StringUtils.equals(billStatus, StatusEnum.CHECKED.getValue())){
                BigDecimal billamt = performEntryRow.getBigDecimal("billamt");
                settledAmt = settledAmt.add(billamt);
            }
        }
        // performamt and actualamt must be non-null for the comparisons below.
        BigDecimal performAmt = budget.getBigDecimal("performamt");
        BigDecimal actualAmt = budget.getBigDecimal("actualamt");
        // Keeps the larger value at each step. Example: settled 300 and performamt 500 pick 500;
        // against actualamt 400 the result stays 500.
        BigDecimal maxUsedAmt = settledAmt.compareTo(performAmt) > 0 ? settledAmt : performAmt;
        maxUsedAmt = maxUsedAmt.compareTo(actualAmt) > 0 ? maxUsedAmt : actualAmt;
        return maxUsedAmt;
    }

    /**
     * 填充明细
     *
     * @param proBudgetId
     * @param billId
     * @param entryEntity
     * @param columnName
     */
    public static void fillPerformBillEntry(Long proBudgetId, String billId, DynamicObjectCollection entryEntity, String columnName) {
        // Maps the clicked column to a perform amount type. "occupyamount" maps to the empty
        // string, which buildPerformBillEntry reads as every type for this contract. Any other
        // column, including contcostsplitamt, leaves the type null, so the empty-string match is
        // not taken.
        String performAmtType = null;
        if (StringUtils.equals(columnName, "contractsubmitamt")) {
            //累计合同预算占用金额
            performAmtType = PerformAmountTypeEnum.CONTRACT.getValue();
        } else if (StringUtils.equals(columnName, "settlesubmitamt")) {
            //累计结算预算占用金额
            performAmtType = PerformAmountTypeEnum.SETTLE.getValue();
        } else if (StringUtils.equals(columnName, "applysubmitamt")) {
            //累计付款申请预算占用金额
            performAmtType = PerformAmountTypeEnum.PAY.getValue();
        } else if (StringUtils.equals(columnName, "paysubmitamt")) {
            //累计实付预算占用金额
            performAmtType = PerformAmountTypeEnum.ACTUAL_PAY.getValue();
        } else if (StringUtils.equals(columnName, "occupyamount")) {
            //本合同已占用预算金额
            performAmtType = "";
        }

        // proBudgetId is loaded as pmas_projectbudgetperform, so the budget item pk is also the
        // perform record pk. Nothing is added when no such record exists.
        DynamicObject budgetPerform = BusinessDataServiceHelper.loadSingle(proBudgetId, "pmas_projectbudgetperform");
        if (budgetPerform != null) {
            DynamicObject proCurrency = budgetPerform.getDynamicObject("currency");
            DynamicObject pro = budgetPerform.getDynamicObject("project");
            DynamicObjectType dt = entryEntity.getDynamicObjectType();
            DynamicObjectCollection performEntry = budgetPerform.getDynamicObjectCollection("performentry");
            // Each perform entry is tested against the contract id and the amount type. Entries
            // that do not match come back null and are skipped.
            for (DynamicObject performEntryObj : performEntry) {
                DynamicObject performEntryObject = buildPerformBillEntry(performEntryObj, dt, proCurrency, performAmtType, billId);
                if (performEntryObject != null) {
                    entryEntity.add(performEntryObject);
                }
            }
            // Contract cost split rows come after the perform rows, and only for this column. They
            // use the project of the perform record, and billId is read as the contract id.
            if (StringUtils.equals(columnName, "contcostsplitamt")) {
                //累计合同成本分摊金额
                buildContCostSplitEntry(proBudgetId, billId, pro.getPkValue(), proCurrency, entryEntity);
            }
        }
    }

    /**
     * Returns a drill-down row for one perform entry, or null. An entry tied to a contract matches
     * when the contract id equals billId and performAmtType is either "" or the entry's own type.
     * An entry without a contract matches when its billid equals billId and its type is OTHER,
     * ignoring case.
     */
    public static DynamicObject buildPerformBillEntry(DynamicObject performEntryObj, DynamicObjectType dt, DynamicObject proCurrency, String performAmtType, String billId) {
        DynamicObject budgetEntry = null;
        //本合同已占用预算金额
        DynamicObject contract = performEntryObj.getDynamicObject("contract");
        String curPerformAmtType = performEntryObj.getString("performamttype");
        if (contract != null) {
            if (StringUtils.equals(contract.getString("id"), billId)) {
                if (StringUtils.equals("", performAmtType)
                        || StringUtils.equals(curPerformAmtType, performAmtType)) {
                    budgetEntry = buildBudgetEntry(performEntryObj, dt, proCurrency);
                }
            }
        } else {
            Long relateBillId = performEntryObj.getLong("billid");
            // billId is checked for non-empty before it is parsed, and it must be numeric. The
            // comparison is between Long values.
            if (StringUtils.isNotEmpty(billId) && relateBillId.equals(Long.parseLong(billId))
                    && StringUtils.equalsIgnoreCase(performEntryObj.getString("performamttype"),
                    PerformAmountTypeEnum.OTHER.getValue())) {
                budgetEntry = buildBudgetEntry(performEntryObj, dt, proCurrency);
            }
        }
        return budgetEntry;
    }

    /**
     * Copies the bill fields of one perform entry into a row of type dt. The row id is the perform
     * entry pk. billcurrency is set only when a project currency is known; otherwise the type's
     * default stays.
     */
    public static DynamicObject buildBudgetEntry(DynamicObject performEntryObj, DynamicObjectType dt, DynamicObject proCurrency) {
        DynamicObject budgetEntry = new DynamicObject(dt);
        budgetEntry.set("id", performEntryObj.getPkValue());
        budgetEntry.set("performtype", performEntryObj.get("performtype"));
        budgetEntry.set("billtype", performEntryObj.getDynamicObject("billtype"));
        budgetEntry.set("billno", performEntryObj.getString("billno"));
        budgetEntry.set("billname", performEntryObj.getString("billname"));
        budgetEntry.set("billamt", performEntryObj.getBigDecimal("billamt"));
        budgetEntry.set("billstatus", performEntryObj.getString("billstatus"));
        budgetEntry.set("billcreator", performEntryObj.getDynamicObject("billcreator"));
        budgetEntry.set("billcreatedate", performEntryObj.getDate("billcreatedate"));
        budgetEntry.set("billauditor", performEntryObj.getDynamicObject("billauditor"));
        budgetEntry.set("billauditdate", performEntryObj.getDate("billauditdate"));
        budgetEntry.set("billid", performEntryObj.getLong("billid"));
        if (proCurrency != null) {
            budgetEntry.set("billcurrency", proCurrency);
        }
        return budgetEntry;
    }

    /**
     * Adds one row per checked contract cost bill of the project that splits cost of this contract
     * to proBudgetId. Each row's billamt is the converted sum of just those splits, not the whole
     * bill.
     */
    private static void buildContCostSplitEntry(Long proBudgetId, String contractId, Object proPk, DynamicObject proCurrency, DynamicObjectCollection entryEntity) {
        DynamicObjectType dt = entryEntity.getDynamicObjectType();
        QFilter proFilter = new QFilter("project", "=", Long.parseLong(proPk.toString()));
        QFilter statusFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
        // The query keeps bills that have at least one entry for the contract. Such a bill can
        // also hold entries for other contracts, so the loop checks each entry's contract again.
        QFilter entryContFilter = new QFilter("entryentity.contract", "=", Long.parseLong(contractId));
        DynamicObject[] costObjs = BusinessDataServiceHelper.load("pmco_contractcost",
                "billno,billname,billstatus,creator,createtime,auditor,auditdate,entryentity,contract,subentryentity,budgetitem,amount,currency",
                new QFilter[]{proFilter, statusFilter, entryContFilter});
        Map<Object, BigDecimal> contToCostAmtMap = new HashMap<>(costObjs.length);
        Set<DynamicObject> contCostSet = new HashSet<>(costObjs.length);
        for (DynamicObject costObj : costObjs) {
            DynamicObject stdCurrency = costObj.getDynamicObject("currency");
            // Converts to proCurrency once per bill. With a null proCurrency the rate is 1.
            BigDecimal exchangeRate = getExchangeRate(stdCurrency, proCurrency, Long.parseLong(proPk.toString()));

            DynamicObjectCollection contSettleEntry = costObj.getDynamicObjectCollection("entryentity");
            for (DynamicObject contSettleEntryRow : contSettleEntry) {
                long entryContId = contSettleEntryRow.getLong("contract.id");
                if (entryContId == Long.parseLong(contractId)) {
                    DynamicObjectCollection costSplitSubEntry = contSettleEntryRow.getDynamicObjectCollection("subentryentity");
                    for (DynamicObject costSplitSubEntryRow : costSplitSubEntry) {
                        DynamicObject budgetItem = costSplitSubEntryRow.getDynamicObject("budgetitem");
                        // A bill joins contCostSet only if some sub-entry of a matching entry
                        // names this item. Example: sub-entries of 120 and 30 for the item at rate
                        // 1 give billamt 150.
                        if (budgetItem != null && budgetItem.getLong("id") == proBudgetId) {
                            contCostSet.add(costObj);
                            BigDecimal costAmt = contToCostAmtMap.get(costObj.getPkValue());
                            if (costAmt != null) {
                                costAmt = costAmt.add(costSplitSubEntryRow.getBigDecimal("amount").multiply(exchangeRate));
                            } else {
                                costAmt = costSplitSubEntryRow.getBigDecimal("amount").multiply(exchangeRate);
                            }
                            contToCostAmtMap.put(costObj.getPkValue(), costAmt);
                        }
                    }
                }
            }
        }
        // The object type of contract cost bills is loaded once and set as billtype on every row
        // built below.
        QFilter filter = new QFilter("number", "=", "pmco_contractcost");
        DynamicObject objectType = BusinessDataServiceHelper.loadSingle("bos_objecttype", "", new QFilter[]{filter});
        if (!contCostSet.isEmpty()) {
            for (DynamicObject contCostObj : contCostSet) {
                //构建动态对象
                DynamicObject budgetEntry = new DynamicObject(dt);
                // id and billid are both the cost bill pk. billamt comes from the per-bill sum
                // gathered above.
                budgetEntry.set("id", contCostObj.getPkValue());
                budgetEntry.set("billtype", objectType);
                budgetEntry.set("billno", contCostObj.getString("billno"));
                budgetEntry.set("billname", contCostObj.getString("billname"));
                budgetEntry.set("billamt", contToCostAmtMap.get(contCostObj.getPkValue()));
                budgetEntry.set("billstatus", contCostObj.getString("billstatus"));
                budgetEntry.set("billcreator", contCostObj.getDynamicObject("creator"));
                budgetEntry.set("billcreatedate", contCostObj.getDate("createtime"));
                budgetEntry.set("billauditor", contCostObj.getDynamicObject("auditor"));
                budgetEntry.set("billauditdate", contCostObj.getDate("auditdate"));
                budgetEntry.set("billid", contCostObj.getPkValue());
                if (proCurrency != null) {
                    budgetEntry.set("billcurrency", proCurrency);
                }

                entryEntity.add(budgetEntry);
            }
        }
    }

    /**
     * Returns a rate to multiply amounts from stdCurrency into targetCurrency. It returns 1 when
     * either currency is missing, the project is not found, the project has no creating org, that
     * org has no rate table, or the table has no rate for the pair. In those cases amounts pass
     * through unconverted.
     */
    public static BigDecimal getExchangeRate(DynamicObject stdCurrency, DynamicObject targetCurrency, Long projectId) {
        BigDecimal exchangeRate = BigDecimal.ONE;
        if (stdCurrency != null && targetCurrency != null) {
            QFilter idFilter = new QFilter("id", "=", projectId);
            DynamicObject project =
                    BusinessDataServiceHelper.loadSingle("bd_project", "pmascreateorg", new QFilter[]{idFilter});
            if (project != null) {
                DynamicObject pmasCreateOrg = project.getDynamicObject("pmascreateorg");
                if (pmasCreateOrg != null) {
                    DynamicObject exRateTable = CurrencyHelper.getExRateTable(pmasCreateOrg.getLong("id"));
                    if (exRateTable != null) {
                        // The rate is read for the current time, not for the bill date, so each
                        // call uses the rate valid at that moment.
                        exchangeRate = CurrencyHelper.getExChangeRate(stdCurrency.getLong("id"),
                                targetCurrency.getLong("id"),
                                exRateTable.getLong("id"), Date.from(Instant.now()));
                    }
                }
            }
        }
        return exchangeRate;
    }

    /**
     * 填充预算明细
     *
     * @param budgetEntryEntity
     * @param project
     * @param budgets
     * @param budgetControlType
     */
    public static void buildNewBudgetEntry(DynamicObjectCollection budgetEntryEntity,
                                           DynamicObject project,
                                           DynamicObject[] budgets, String budgetControlType) {
        // Nothing is filled without budgets or a project. For a project with no budgets,
        // fillFirstEntryByNoBudget fills the first row instead.
        if (budgets.length == 0 || project == null) {
            return;
        }
        //预算项ID
        Set<Long> budgetIds = Arrays.stream(budgets).map(o -> Long.parseLong(o.getPkValue().toString()))
                .collect(Collectors.toSet());
        //根据预算项ID查找到所有总体预算控制明细
        Map<Object, DynamicObject> totalBudgetCtrlMap = getTotalBudgetCtrlInfo(budgetIds, project);
        //根据预算项ID查找到所有年度预算控制明细
        Map<Object, DynamicObject> yearBudgetCtrlMap = getYearBudgetCtrlInfo(budgetIds, project);
        //根据项目ID查找到该项目下所有付款申请单据
        Map<Object, BigDecimal> paidApplicationAmtByPro = getPaidApplicationAmtByPro(project);
        //根据项目ID查找到该项目下所有实付单据
        Map<Object, BigDecimal> actualPaidAmtByPro = getActualPaidAmtByPro(project);
        // Control rates are stored as percentages and written to rows as fractions with scale 10,
        // half up. Example: 80 becomes 0.8000000000.
        final BigDecimal oneHundred = new BigDecimal("100");
        // Each row is matched to the maps by its id. The maps hold item pks and also the project
        // pk, so the project key only applies where a row id equals it.
        for (DynamicObject budgetEntry : budgetEntryEntity) {
            Object budgetId = budgetEntry.get("id");
            // The row with id "1" gets the rates of the project-level total control. The item rate
            // writes below skip this row, so these values stay.
            if (StringUtils.equals("1", budgetId.toString())) {
                DynamicObject tBudgetControl = totalBudgetCtrlMap.get(project.getPkValue());
                if (tBudgetControl != null) {
                    BigDecimal remindRate = tBudgetControl.getBigDecimal("tremindrate")
                            .divide(oneHundred, 10, RoundingMode.HALF_UP);
                    budgetEntry.set("remindrate", remindRate);
                    BigDecimal controlRate = tBudgetControl.getBigDecimal("tcontrolrate")
                            .divide(oneHundred, 10, RoundingMode.HALF_UP);
                    budgetEntry.set("controlrate", controlRate);
                }
            }
            // Zero defaults apply when a row has no total control detail: its amounts become 0 and
            // remainamt is 0.
            BigDecimal totalBudgetItemAmt = BigDecimal.ZERO, sumBudAmt = BigDecimal.ZERO
                    , preOccupyAmt = BigDecimal.ZERO, budgetOccupyAmt = BigDecimal.ZERO
                    , budgetUsedAmt = BigDecimal.ZERO;
            BigDecimal remindRate = BigDecimal.ZERO, controlRate = BigDecimal.ZERO;
            // The total control detail supplies the total budget, the accumulated annual budget,
            // and the pre-occupied, occupied and used amounts, plus the currency.
            if (!totalBudgetCtrlMap.isEmpty() && (totalBudgetCtrlMap.get(budgetId) != null)) {
                DynamicObject tBudgetControl = totalBudgetCtrlMap.get(budgetId);
                totalBudgetItemAmt = tBudgetControl.getBigDecimal("budgetamt");
                //累计年度预算
                sumBudAmt = tBudgetControl.getBigDecimal("sumbudamt");
                preOccupyAmt = tBudgetControl.getBigDecimal("preoccupyamt");
                budgetOccupyAmt = tBudgetControl.getBigDecimal("occupyamt");
                budgetUsedAmt = tBudgetControl.getBigDecimal("usageamt");
                budgetEntry.set("budgetcurrency", tBudgetControl.getDynamicObject("currency"));
                // Rates come from the total detail unless control is by annual budget. In that
                // case the annual detail supplies them further down.
                if (!ProBudgetCtrlEnums.CTRL_YEARBUDGET.getValue().equals(budgetControlType)) {
                    remindRate = tBudgetControl.getBigDecimal("remindrate");
                    controlRate = tBudgetControl.getBigDecimal("controlrate");
                }
            }
            budgetEntry.set("budgetsumamount", totalBudgetItemAmt);
            budgetEntry.set("sumbudamt", sumBudAmt);
            budgetEntry.set("preoccupyamt", preOccupyAmt);
            budgetEntry.set("occupyamt", budgetOccupyAmt);
            budgetEntry.set("budgetusedamt", budgetUsedAmt);
            if (!ProBudgetCtrlEnums.CTRL_YEARBUDGET.getValue().equals(budgetControlType) && !StringUtils.equals("1", budgetId.toString())) {
                //对外预算项预算明细取总体预算的数据
                budgetEntry.set("remindrate", remindRate.divide(oneHundred, 10, RoundingMode.HALF_UP));
                budgetEntry.set("controlrate", controlRate.divide(oneHundred, 10, RoundingMode.HALF_UP));
            }
            // remainamt is the total budget minus the occupied amount. Example: total 2000 and
            // occupied 500 give 1500 and remainrate 0.7500000000. With a zero total the rate is
            // not written and keeps its previous value.
            budgetEntry.set("remainamt", totalBudgetItemAmt.subtract(budgetOccupyAmt));
            BigDecimal remainAmt = totalBudgetItemAmt.subtract(budgetOccupyAmt);
            if(totalBudgetItemAmt.compareTo(BigDecimal.ZERO)!=0){
                budgetEntry.set("remainrate", remainAmt.divide(totalBudgetItemAmt, 10, RoundingMode.HALF_UP));
            }

            // The annual amount is for the current calendar year only, because
            // getYearBudgetCtrlInfo filters by that year. With no annual detail it is 0.
            BigDecimal budgetAmount = BigDecimal.ZERO;
            if (!yearBudgetCtrlMap.isEmpty() && (yearBudgetCtrlMap.get(budgetId) != null)) {
                DynamicObject yBudgetControl = yearBudgetCtrlMap.get(budgetId);
                budgetAmount = yBudgetControl.getBigDecimal("budgetamt");
                // Under annual control the rates come from the annual detail. Without an annual
                // detail they remain the zeros set above, so the row shows 0.
                if (ProBudgetCtrlEnums.CTRL_YEARBUDGET.getValue().equals(budgetControlType)) {
                    remindRate = yBudgetControl.getBigDecimal("remindrate");
                    controlRate = yBudgetControl.getBigDecimal("controlrate");
                }
            }
            //年度预算金额取年度预算控制明细的预算金额
            budgetEntry.set("budgetamount", budgetAmount);
            // Written for every item row; the project row keeps the project's rates. Under
            // non-annual control this repeats the value set above from the total detail.
            if (!StringUtils.equals("1", budgetId.toString())) {
                budgetEntry.set("remindrate", remindRate.divide(oneHundred, 10, RoundingMode.HALF_UP));
                budgetEntry.set("controlrate", controlRate.divide(oneHundred, 10, RoundingMode.HALF_UP));
            }

            // performamt takes the item's payment application splits plus its project cost splits;
            // getPaidApplicationAmtByPro merges both into one map.
            BigDecimal paidApplicationAmt = BigDecimal.ZERO;
            if (!paidApplicationAmtByPro.isEmpty() && (paidApplicationAmtByPro.get(budgetId) != null)) {
                paidApplicationAmt = paidApplicationAmtByPro.get(budgetId);
            }
            budgetEntry.set("performamt", paidApplicationAmt);

            // actualpayamount likewise combines payment register splits and project cost splits
            // for the item, or 0 when neither exists.
            BigDecimal actualPaidAmt = BigDecimal.ZERO;
            if (!actualPaidAmtByPro.isEmpty() && (actualPaidAmtByPro.get(budgetId) != null)) {
                actualPaidAmt = actualPaidAmtByPro.get(budgetId);
            }
            budgetEntry.set("actualpayamount", actualPaidAmt);
        }
    }

    /**
     * 根据项目id查找总体预算控制明细
     *
     * @param budgetIds
     * @param project
     */
    private static Map<Object, DynamicObject> getTotalBudgetCtrlInfo(Set<Long> budgetIds, DynamicObject project) {
        // Returns total control details keyed by budget pk, plus the project-level record keyed by
        // the project pk. Only outward budget types are read.
        Map<Object, DynamicObject> totalBudgetCtrlMap = new HashMap<>();
        // A null or empty id set skips the item query. fillFirstEntryByNoBudget relies on this to
        // fetch only the project record.
        if (budgetIds != null && budgetIds.size() > 0) {
            String selectProperties = String.join(",", "budget", "budgetamt", "sumbudamt", "occupyamt",
                    "preoccupyamt", "usageamt", "remindamt", "controlamt", "remindrate", "controlrate", "currency");
            QFilter qFilter = new QFilter("budget", "in", budgetIds);
            qFilter.and("budgettype", "=", BudgetSourceTypeEnum.OUT.getValue());
            DynamicObject[] tBudgetControls = BusinessDataServiceHelper.load("pmas_tbudgetctrldetail", selectProperties,
                    new QFilter[]{qFilter});
            for (DynamicObject tBudgetControl : tBudgetControls) {
                DynamicObject budget = tBudgetControl.getDynamicObject("budget");
                if (budget != null) {
                    // If several details name the same budget, the one loaded last wins.
                    totalBudgetCtrlMap.put(budget.getPkValue(), tBudgetControl);
                }
            }
        }
        //获取项目级的总体预算控制信息
        QFilter qFilter = new QFilter("tproject", "=", Long.parseLong(project.getPkValue().toString()));
        qFilter.and("tbudgettype", "=", BudgetSourceTypeEnum.OUT.getValue());
        // Fields of the project-level record carry a t prefix (tbudgetamt, tremindrate and so on),
        // unlike the item details, so readers must pick field names by key type.
        DynamicObject tBudgetControl = BusinessDataServiceHelper.loadSingle("pmas_totalbudgetctrl", new QFilter[]{qFilter});
        if (tBudgetControl != null) {
            totalBudgetCtrlMap.put(project.getPkValue(), tBudgetControl);
        }
        return totalBudgetCtrlMap;
    }

    /**
     * 根据预算项ID年度预算控制信息
     *
     * @param budgetIds
     * @param project
     */
    private static Map<Object, DynamicObject> getYearBudgetCtrlInfo(Set<Long> budgetIds, DynamicObject project) {
        Map<Object, DynamicObject> yearBudgetCtrlMap = new HashMap<>();
        // The year comes from the default calendar at call time. Both queries match it with YEAR()
        // on the stored date.
        final Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        if (budgetIds != null && budgetIds.size() > 0) {
            String selectProperties = String.join(",", "budget", "budgetamt", "remindamt", "controlamt", "remindrate", "controlrate", "currency");
            QFilter qFilter = new QFilter("budget", "in", budgetIds);
            qFilter.and("YEAR(year)", "=", year);
            qFilter.and("budgettype", "=", BudgetSourceTypeEnum.OUT.getValue());
            DynamicObject[] yBudgetControls = BusinessDataServiceHelper.load("pmas_ybudgetctrldetail", selectProperties,
                    new QFilter[]{qFilter});
            for (DynamicObject yBudgetControl : yBudgetControls) {
                DynamicObject budget = yBudgetControl.getDynamicObject("budget");
                if (budget != null) {
                    // As with total control, the detail loaded last wins for a repeated budget.
                    yearBudgetCtrlMap.put(budget.getPkValue(), yBudgetControl);
                }
            }
        }
        //获取项目级的当年年度预算控制信息
        QFilter qFilter = new QFilter("yproject", "=", Long.parseLong(project.getPkValue().toString()));
        qFilter.and("YEAR(yyear)", "=", year);
        qFilter.and("ybudgettype", "=", BudgetSourceTypeEnum.OUT.getValue());
        // Fields of the project-level annual record use a y prefix, such as ybudgetamt and
        // yremindrate.
        DynamicObject yBudgetControl = BusinessDataServiceHelper.loadSingle("pmas_ybudgetctrl", new QFilter[]{qFilter});
        if (yBudgetControl != null) {
            yearBudgetCtrlMap.put(project.getPkValue(), yBudgetControl);
        }
        return yearBudgetCtrlMap;
    }


    /**
     * 获取项目下所有预算项的已付款申请金额
     *
     * @param project 项目
     * @return map
     */
    private static Map<Object, BigDecimal> getPaidApplicationAmtByPro(DynamicObject project) {
        // Sums checked payment applications per budget item pk, with the project total under the
        // project pk. It then adds project cost splits through getProCostSplit.
        Map<Object, BigDecimal> paidApplicationAmtMap = new HashMap<>(16);
        if (project != null) {
            //合同付款
            String selectProperties = String.join(",", "sumamount", "entryentity",
                    "payapplysplitentry", "bugdetitem", "cursplitamt", "prepaysplit");
            QFilter statusFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
            QFilter proFilter = new QFilter("project", "=", Long.parseLong(project.getPkValue().toString()));
            DynamicObject[] paymentApplyBills = BusinessDataServiceHelper.load("pmct_paymentapply", selectProperties,
                    new QFilter[]{statusFilter, proFilter});
            // The project total here is the sum of header sumamount, while item sums skip
            // prepayment splits, so item sums need not add up to the project total.
            if (paymentApplyBills.length != 0) {
                //根据项目id找到该项目下所有付款申请单据
                BigDecimal totalApplyAmt = Arrays.stream(paymentApplyBills).map(o -> o.getBigDecimal("sumamount"))
                        .reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                paidApplicationAmtMap.put(project.getPkValue(), totalApplyAmt);
                for (DynamicObject paymentApplyBill : paymentApplyBills) {
                    DynamicObjectCollection conPayEntry = paymentApplyBill.getDynamicObjectCollection("entryentity");
                    if (!conPayEntry.isEmpty()) {
                        for (DynamicObject conPay : conPayEntry) {
                            DynamicObjectCollection splitEntry = conPay.getDynamicObjectCollection("payapplysplitentry");
                            if (splitEntry.isEmpty()) {
                                continue;
                            }
                            for (DynamicObject split : splitEntry) {
                                DynamicObject budget = split.getDynamicObject("bugdetitem");
                                if (budget == null) {
                                    continue;
                                }
                                //已付款申请金额剔除掉包含预付的金额
                                boolean prePaySplit = split.getBoolean("prepaysplit");
                                if (prePaySplit) {
                                    continue;
                                }
                                // Example: two non-prepayment splits of 200 and 100 on one item
                                // give 300 for that item.
                                BigDecimal splitAmt = split.getBigDecimal("cursplitamt");
                                Object budgetId = budget.getPkValue();
                                BigDecimal sumSplitAmt = paidApplicationAmtMap.get(budgetId);
                                if (sumSplitAmt == null) {
                                    sumSplitAmt = splitAmt;
                                } else {
                                    sumSplitAmt = sumSplitAmt.add(splitAmt);
                                }
                                paidApplicationAmtMap.put(budgetId, sumSplitAmt);
                            }
                        }
                    }
                }
            }

            //无合同付款
            selectProperties = String.join(",", "curpaytotal", "splitentry", "bugdetitem", "cursplitamt");
            statusFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
            proFilter = new QFilter("project", "=", Long.parseLong(project.getPkValue().toString()));
            paymentApplyBills = BusinessDataServiceHelper.load("pmct_applymentpay", selectProperties,
                    new QFilter[]{statusFilter, proFilter});
            // No-contract payment applications use curpaytotal as their header total. They have no
            // prepayment flag, so all their splits count.
            if (paymentApplyBills.length != 0) {
                //根据项目id找到该项目下所有付款申请单据
                BigDecimal totalApplyAmt = Arrays.stream(paymentApplyBills).map(o -> o.getBigDecimal("curpaytotal"))
                        .reduce(BigDecimal::add).orElse(BigDecimal.ZERO);

                //合同和无合同付款单合并金额处理
                BigDecimal proApplyAmt = paidApplicationAmtMap.get(project.getPkValue());
                // Adds to the contract total when one exists. Example: 1000 from contract
                // applications and 400 from no-contract applications store 1400.
                if (proApplyAmt == null) {
                    proApplyAmt = totalApplyAmt;
                } else {
                    proApplyAmt = proApplyAmt.add(totalApplyAmt);
                }
                paidApplicationAmtMap.put(project.getPkValue(), proApplyAmt);

                for (DynamicObject paymentApplyBill : paymentApplyBills) {
                    DynamicObjectCollection splitEntry = paymentApplyBill.getDynamicObjectCollection("splitentry");
                    if (!splitEntry.isEmpty()) {
                        for (DynamicObject split : splitEntry) {
                            DynamicObject budget = split.getDynamicObject("bugdetitem");
                            if (budget == null) {
                                continue;
                            }
                            BigDecimal splitAmt = split.getBigDecimal("cursplitamt");
                            Object budgetId = budget.getPkValue();
                            BigDecimal sumSplitAmt = paidApplicationAmtMap.get(budgetId);
                            if (sumSplitAmt == null) {
                                sumSplitAmt = splitAmt;
                            } else {
                                sumSplitAmt = sumSplitAmt.add(splitAmt);
                            }
                            paidApplicationAmtMap.put(budgetId, sumSplitAmt);
                        }
                    }
                }
            }
            // Project cost splits are folded into the same map, so performamt on rows includes
            // cost split amounts.
            getProCostSplit(project, paidApplicationAmtMap);
        }
        return paidApplicationAmtMap;
    }

    /**
     * 获取项目下所有预算项的实付金额
     *
     * @param project
     * @return map
     */
    private static Map<Object, BigDecimal> getActualPaidAmtByPro(DynamicObject project) {
        // Sums checked payment registers. Each entry row's thispaymentoftaxamount goes toward the
        // project total, and each sub-entry's curactualpaysplitamt goes toward its item.
        Map<Object, BigDecimal> actualPaidAmtMap = new HashMap<>(16);
        if (project != null) {
            String selectProperties;
            QFilter statusFilter;
            QFilter proFilter;
            DynamicObject[] paymentRegisterBills;
            //实付记录
            selectProperties = String.join(",", "entryentity", "thispaymentoftaxamount",
                    "subentryentity", "budgetitem", "curactualpaysplitamt");
            statusFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
            proFilter = new QFilter("project", "=", Long.parseLong(project.getPkValue().toString()));
            paymentRegisterBills = BusinessDataServiceHelper.load("pmct_paymentregister", selectProperties,
                    new QFilter[]{statusFilter, proFilter});
            if (paymentRegisterBills.length != 0) {
                BigDecimal sumRegisterAmt = BigDecimal.ZERO;
                for (DynamicObject paymentRegisterBill : paymentRegisterBills) {
                    DynamicObjectCollection payInfoColl = paymentRegisterBill.getDynamicObjectCollection("entryentity");
                    if (!payInfoColl.isEmpty()) {
                        // The project total counts every entry row of the register, including rows
                        // with no split to any item.
                        BigDecimal curPayInfoAmt = payInfoColl.stream().map(o -> o.getBigDecimal("thispaymentoftaxamount"))
                                .reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                        sumRegisterAmt = sumRegisterAmt.add(curPayInfoAmt);
                        for (DynamicObject payInfo : payInfoColl) {
                            DynamicObjectCollection paySplit = payInfo.getDynamicObjectCollection("subentryentity");
                            if (paySplit.isEmpty()) {
                                continue;
                            }
                            for (DynamicObject split : paySplit) {
                                DynamicObject budget = split.getDynamicObject("budgetitem");
                                if (budget == null) {
                                    continue;
                                }
                                BigDecimal splitAmt = split.getBigDecimal("curactualpaysplitamt");
                                Object budgetId = budget.getPkValue();
                                BigDecimal sumSplitAmt = actualPaidAmtMap.get(budgetId);
                                if (sumSplitAmt == null) {
                                    sumSplitAmt = splitAmt;
                                } else {
                                    sumSplitAmt = sumSplitAmt.add(splitAmt);
                                }
                                actualPaidAmtMap.put(budgetId, sumSplitAmt);
                            }
                        }
                    }
                }
                // Written after the loop, so the project key holds the register total before
                // getProCostSplit adds to it.
                actualPaidAmtMap.put(project.getPkValue(), sumRegisterAmt);
            }
            // Called even when no registers exist, so the map can end up holding only cost split
            // amounts.
            getProCostSplit(project, actualPaidAmtMap);
        }
        return actualPaidAmtMap;
    }

    /**
     * Adds checked project cost split bills into amtMap in place. Header totalcostamt goes to the
     * project key, and each entry's costamt goes to its budget item key. Both amount maps use this
     * step.
     */
    private static void getProCostSplit(DynamicObject project, Map<Object, BigDecimal> amtMap) {
        if (project != null) {
            //项目成本分摊
            String selectProperties = String.join(",", "totalcostamt", "procostsplitentry",
                    "budgetitem", "costamt");
            QFilter statusFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
            QFilter proFilter = new QFilter("project", "=", Long.parseLong(project.getPkValue().toString()));
            DynamicObject[] proCostSplitBills = BusinessDataServiceHelper.load("pmco_procostsplit", selectProperties,
                    new QFilter[]{statusFilter, proFilter});
            if (proCostSplitBills.length != 0) {
                //项目Id找到该项目下所有成本分摊单据
                BigDecimal totalProCostSplitAmt = Arrays.stream(proCostSplitBills)
                        .map(o -> o.getBigDecimal("totalcostamt"))
                        .reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                BigDecimal totalAmt = amtMap.get(project.getPkValue());
                // Example: an existing project total of 1400 plus cost splits of 600 gives 2000.
                if (totalAmt == null) {
                    totalAmt = totalProCostSplitAmt;
                } else {
                    totalAmt = totalAmt.add(totalProCostSplitAmt);
                }
                amtMap.put(project.getPkValue(), totalAmt);

                for (DynamicObject proCostSplitBill : proCostSplitBills) {
                    DynamicObjectCollection splitEntry = proCostSplitBill.getDynamicObjectCollection("procostsplitentry");
                    if (!splitEntry.isEmpty()) {
                        for (DynamicObject split : splitEntry) {
                            DynamicObject budget = split.getDynamicObject("budgetitem");
                            if (budget == null) {
                                continue;
                            }
                            BigDecimal splitAmt = split.getBigDecimal("costamt");
                            Object budgetId = budget.getPkValue();
                            BigDecimal sumSplitAmt = amtMap.get(budgetId);
                            if (sumSplitAmt == null) {
                                sumSplitAmt = splitAmt;
                            } else {
                                sumSplitAmt = sumSplitAmt.add(splitAmt);
                            }
                            amtMap.put(budgetId, sumSplitAmt);
                        }
                    }
                }
            }
        }
    }

    /**
     * 当前项目所有无预算时需要把第一行属于项目的数据填充进去
     *
     * @param budgetEntryEntity
     * @param project
     */
    public static void fillFirstEntryByNoBudget(DynamicObjectCollection budgetEntryEntity, DynamicObject project) {
        // Fills the first row from project-level data only. budgetEntryEntity must already hold
        // that row.
        if (project == null) {
            return;
        }
        // Passing null ids makes both control lookups read only the project-level records.
        Map<Object, DynamicObject> totalBudgetCtrlMap = getTotalBudgetCtrlInfo(null, project);
        Map<Object, DynamicObject> yearBudgetCtrlMap = getYearBudgetCtrlInfo(null, project);
        Map<Object, BigDecimal> paidApplicationAmtByPro = getPaidApplicationAmtByPro(project);
        Map<Object, BigDecimal> actualPaidAmtByPro = getActualPaidAmtByPro(project);
        Map<Object, BigDecimal> budgetCostAmtMap = getBudgetCostAmtByPro(project);
        // The project's control type decides whether the rates come from the total (t) record or
        // from the annual (y) record.
        ProBudgetCtrlEnums budgetControlType = ProBudgetControlHelper.getProjectBudgetControlType(project);
        DynamicObject budgetEntry = budgetEntryEntity.get(0);
        DynamicObject tBudgetControl = totalBudgetCtrlMap.get(project.getPkValue());
        if (tBudgetControl != null) {
            // Example: tbudgetamt 5000 and toccupyamt 1200 give remainamt 3800 and remainrate
            // 0.7600000000. Both values must be non-null.
            BigDecimal tBudgetAmt = tBudgetControl.getBigDecimal("tbudgetamt");
            budgetEntry.set("budgetsumamount", tBudgetAmt);
            budgetEntry.set("sumbudamt", tBudgetControl.getBigDecimal("tsumbudamt"));
            budgetEntry.set("preoccupyamt", tBudgetControl.getBigDecimal("tpreoccupyamt"));
            BigDecimal tOccupyAmt = tBudgetControl.getBigDecimal("toccupyamt");
            budgetEntry.set("occupyamt", tOccupyAmt);
            budgetEntry.set("budgetusedamt", tBudgetControl.getBigDecimal("tusageamt"));
            budgetEntry.set("budgetcurrency", tBudgetControl.getDynamicObject("tcurrency"));
            if (!ProBudgetCtrlEnums.CTRL_YEARBUDGET.getValue().equals(budgetControlType.getValue())) {
                //对外预算项预算明细取总体预算的数据
                budgetEntry.set("remindrate", tBudgetControl.getBigDecimal("tremindrate").divide(new BigDecimal("100"), 10, RoundingMode.HALF_UP));
                budgetEntry.set("controlrate", tBudgetControl.getBigDecimal("tcontrolrate").divide(new BigDecimal("100"), 10, RoundingMode.HALF_UP));
            }
            budgetEntry.set("remainamt", tBudgetAmt.subtract(tOccupyAmt));
            BigDecimal remainAmt = tBudgetAmt.subtract(tOccupyAmt);
            if (tBudgetAmt.compareTo(BigDecimal.ZERO) != 0) {
                budgetEntry.set("remainrate", remainAmt.divide(tBudgetAmt, 10, RoundingMode.HALF_UP));
            }
        }
        DynamicObject yearBudgetCtrl = yearBudgetCtrlMap.get(project.getPkValue());
        if (yearBudgetCtrl != null) {
            budgetEntry.set("budgetamount", yearBudgetCtrl.getBigDecimal("ybudgetamt"));
            if (ProBudgetCtrlEnums.CTRL_YEARBUDGET.getValue().equals(budgetControlType.getValue())) {
                //对外预算项预算明细取年度预算的数据
                budgetEntry.set("remindrate", yearBudgetCtrl.getBigDecimal("yremindrate").divide(new BigDecimal("100"), 10, RoundingMode.HALF_UP));
                budgetEntry.set("controlrate", yearBudgetCtrl.getBigDecimal("ycontrolrate").divide(new BigDecimal("100"), 10, RoundingMode.HALF_UP));
            }
        }
        // Each amount is written only when the project key exists; otherwise the row keeps its
        // current value.
        BigDecimal paidApplicationAmt = paidApplicationAmtByPro.get(project.getPkValue());
        if (paidApplicationAmt != null) {
            budgetEntry.set("performamt", paidApplicationAmt);
        }

        BigDecimal actualPaidAmt = actualPaidAmtByPro.get(project.getPkValue());
        if (actualPaidAmt != null) {
            budgetEntry.set("actualpayamount", actualPaidAmt);
        }

        // costamt here is the project total of contract and payment application cost headers from
        // getBudgetCostAmtByPro.
        BigDecimal budgetCostAmt = budgetCostAmtMap.get(project.getPkValue());
        if (budgetCostAmt != null) {
            budgetEntry.set("costamt", budgetCostAmt);
        }
    }

    /**
     * 填充父级数据
     *
     * @param parentIdSet
     * @param budgetEntryEntity
     */
    public static void buildParentBudgetEntry(Set<Long> parentIdSet, DynamicObjectCollection budgetEntryEntity) {
        // Each map holds running child sums per parent id, one map per amount column.
        Map<Long, BigDecimal> occupyAmtMap = new HashMap<>();
        Map<Long, BigDecimal> performAmtMap = new HashMap<>();
        Map<Long, BigDecimal> actualPaidAmtMap = new HashMap<>();
        Map<Long, BigDecimal> budgetUseAmtMap = new HashMap<>();
        Map<Long, BigDecimal> costAmtMap = new HashMap<>();
        int size = budgetEntryEntity.size();
        // Walks rows from last to first, so every child is summed before its parent is reached.
        // This needs each parent row to come before its children. A parent's rolled-up value is
        // then passed to its own parent, so sums climb several levels in one pass.
        for (int i = size - 1; i >= 0; i--) {
            DynamicObject entry = budgetEntryEntity.get(i);
            long id = entry.getLong("id");
            long parentId = entry.getLong("pid");

            BigDecimal occupyAmt = entry.getBigDecimal("occupyamt");
            BigDecimal performAmt = entry.getBigDecimal("performamt");
            BigDecimal actualPaidAmt = entry.getBigDecimal("actualpayamount");
            BigDecimal budgetUseAmt = entry.getBigDecimal("budgetusedamt");
            BigDecimal costAmt = entry.getBigDecimal("costamt");
            BigDecimal parentOccupyAmt = occupyAmtMap.get(id);
            BigDecimal parentPerformAmt = performAmtMap.get(id);
            BigDecimal parentActualPaidAmt = actualPaidAmtMap.get(id);
            BigDecimal parentBudgetUseAmt = budgetUseAmtMap.get(id);
            BigDecimal parentCostAmt = costAmtMap.get(id);

            // 如果当前节点是非叶子节点
            if (parentIdSet.contains(id)) {
                // 用子级汇总的金额覆盖当前节点
                if (parentOccupyAmt != null) {
                    // A parent with an occupied sum from its children takes that sum, and
                    // remainamt and remainrate are recomputed against its own budgetsumamount.
                    // Example: children occupying 100 and 50 under a total of 1000 give 150, 850
                    // and 0.8500000000.
                    entry.set("occupyamt", parentOccupyAmt);
                    BigDecimal totalBudgetAmt = entry.getBigDecimal("budgetsumamount");
                    entry.set("remainamt", totalBudgetAmt.subtract(parentOccupyAmt));
                    BigDecimal remainAmt = totalBudgetAmt.subtract(parentOccupyAmt);
                    if (totalBudgetAmt.compareTo(BigDecimal.ZERO) != 0) {
                        entry.set("remainrate", remainAmt.divide(totalBudgetAmt, 10, RoundingMode.HALF_UP));
                    }
                    // The local value is replaced, so the rolled-up sum rather than the parent's
                    // own figure is passed upward.
                    occupyAmt = parentOccupyAmt;
                }
                if (parentPerformAmt != null) {
                    entry.set("performamt", parentPerformAmt);
                    performAmt = parentPerformAmt;
                }
                if (parentActualPaidAmt != null) {
                    entry.set("actualpayamount", parentActualPaidAmt);
                    actualPaidAmt = parentActualPaidAmt;
                }
                if (parentBudgetUseAmt != null) {
                    entry.set("budgetusedamt", parentBudgetUseAmt);
                    budgetUseAmt = parentBudgetUseAmt;
                }
                if (parentCostAmt != null) {
                    entry.set("costamt", parentCostAmt);
                    costAmt = parentCostAmt;
                }
            }

            //如果当前节点的父级是非叶子节点
            if (parentIdSet.contains(parentId)) {
                // 将当前节点的金额累加到父级节点
                if (occupyAmtMap.get(parentId) == null) {
                    // The first child seen starts the sum and later children add to it. Example: A
                    // (id 11, pid 10, 100) then B (id 12, pid 10, 50): B is read first and stores
                    // 50, then A makes it 150. Rows whose parent is not in parentIdSet pass
                    // nothing up.
                    occupyAmtMap.put(parentId, occupyAmt);
                } else {
                    parentOccupyAmt = occupyAmt.add(occupyAmtMap.get(parentId));
                    occupyAmtMap.put(parentId, parentOccupyAmt);
                }
                if (performAmtMap.get(parentId) == null) {
                    performAmtMap.put(parentId, performAmt);
                } else {
                    parentPerformAmt = performAmt.add(performAmtMap.get(parentId));
                    performAmtMap.put(parentId, parentPerformAmt);
                }
                if (actualPaidAmtMap.get(parentId) == null) {
                    actualPaidAmtMap.put(parentId, actualPaidAmt);
                } else {
                    parentActualPaidAmt = actualPaidAmt.add(actualPaidAmtMap.get(parentId));
                    actualPaidAmtMap.put(parentId, parentActualPaidAmt);
                }
                if (budgetUseAmtMap.get(parentId) == null) {
                    budgetUseAmtMap.put(parentId, budgetUseAmt);
                } else {
                    parentBudgetUseAmt = budgetUseAmt.add(budgetUseAmtMap.get(parentId));
                    budgetUseAmtMap.put(parentId, parentBudgetUseAmt);
                }
                if (costAmtMap.get(parentId) == null) {
                    costAmtMap.put(parentId, costAmt);
                } else {
                    parentCostAmt = costAmt.add(costAmtMap.get(parentId));
                    costAmtMap.put(parentId, parentCostAmt);
                }
            }
        }
    }

    /**
     * 最终项目明细
     *
     * @param budgetEntryEntity
     */
    public static void mergeBudgetEntryDataToRow(DynamicObjectCollection budgetEntryEntity) {
        // Totals the top-level rows into the first row, overwriting its amounts and both rates.
        BigDecimal sumBudgetAmt = BigDecimal.ZERO;
        BigDecimal totalOccupyAmt = BigDecimal.ZERO;
        BigDecimal totalPerformAmt = BigDecimal.ZERO;
        BigDecimal totalRemainAmt = BigDecimal.ZERO;
        BigDecimal totalActualPayAmt = BigDecimal.ZERO;
        BigDecimal totalActualIncomeAmt = BigDecimal.ZERO;
        BigDecimal totalRemainActualIncomeAmt = BigDecimal.ZERO;
        //预算使用金额
        BigDecimal totalBudgetUsedAmt = BigDecimal.ZERO;
        //成本金额
        BigDecimal totalCostAmt = BigDecimal.ZERO;
        //总体预算总体预算金额
        BigDecimal totalBudgetSumAmt = BigDecimal.ZERO;
        //年度累计预算金额
        BigDecimal totalSumBudAmt = BigDecimal.ZERO;

        // Rows with pid "0" are summed, except the row with id "1". Every summed field must be
        // non-null on those rows, because add does not accept null.
        for (DynamicObject rowEntity : budgetEntryEntity) {
            if (StringUtils.equals(rowEntity.getString("pid"), "0")
                    && !StringUtils.equals(rowEntity.getString("id"), "1")) {
                //预算金额
                sumBudgetAmt = sumBudgetAmt.add(rowEntity.getBigDecimal("budgetamount"));

                //已占用金额
                totalOccupyAmt = totalOccupyAmt.add(rowEntity.getBigDecimal("occupyamt"));
                //已付款申请金额
                totalPerformAmt = totalPerformAmt.add(rowEntity.getBigDecimal("performamt"));
                //剩余金额
                totalRemainAmt = totalRemainAmt.add(rowEntity.getBigDecimal("remainamt"));
                //实际付款
                totalActualPayAmt = totalActualPayAmt.add(rowEntity.getBigDecimal("actualpayamount"));
                //收入金额
                totalActualIncomeAmt = totalActualIncomeAmt.add(rowEntity.getBigDecimal("incomeamount"));
                //剩余实时收益金额
                totalRemainActualIncomeAmt = totalRemainActualIncomeAmt.add(rowEntity.getBigDecimal("remainincomeamt"));
                //预算使用金额
                totalBudgetUsedAmt = totalBudgetUsedAmt.add(rowEntity.getBigDecimal("budgetusedamt"));
                //成本金额
                totalCostAmt = totalCostAmt.add(rowEntity.getBigDecimal("costamt"));
                //总体预算总体预算金额
                totalBudgetSumAmt = totalBudgetSumAmt.add(rowEntity.getBigDecimal("budgetsumamount"));
                //年度累计预算金额
                totalSumBudAmt = totalSumBudAmt.add(rowEntity.getBigDecimal("sumbudamt"));
            }
        }
        // The first row must exist; it receives every sum.
        DynamicObject firstEntry = budgetEntryEntity.get(0);
        firstEntry.set("budgetamount", sumBudgetAmt);
        firstEntry.set("occupyamt", totalOccupyAmt);
        firstEntry.set("performamt", totalPerformAmt);
        firstEntry.set("remainamt", totalRemainAmt);
        firstEntry.set("actualpayamount", totalActualPayAmt);
        firstEntry.set("incomeamount", totalActualIncomeAmt);
        firstEntry.set("remainincomeamt", totalRemainActualIncomeAmt);
        firstEntry.set("budgetusedamt", totalBudgetUsedAmt);
        firstEntry.set("costamt", totalCostAmt);
        //总体预算总体预算金额
        firstEntry.set("budgetsumamount", totalBudgetSumAmt);
        //年度累计预算金额
        firstEntry.set("sumbudamt", totalSumBudAmt);
        // Both rates stay zero when the summed total budget is zero. Example: remain 750 out of a
        // total of 1500 gives remainrate 0.5000000000.
        BigDecimal remainRate = BigDecimal.ZERO;
        BigDecimal actualInRate = BigDecimal.ZERO;
        if(totalBudgetSumAmt.compareTo(BigDecimal.ZERO)!=0){
            remainRate = totalRemainAmt.divide(totalBudgetSumAmt, 10, RoundingMode.HALF_UP);
            //实时收益率
            actualInRate = totalActualIncomeAmt.divide(totalBudgetSumAmt, 10, RoundingMode.HALF_UP);
        }

        firstEntry.set("remainrate", remainRate);
        //实时收益率
        firstEntry.set("actualinrate", actualInRate);
    }

    /**
     * 项目所有预算已占用和已使用单据
     *
     * @param budgetPk            预算ID
     * @param projectId           项目ID
     * @param fieldName           字段名称
     * @param performBillEntry    执行单据分录
     */
    public static void fillOccupyOrUseBill(Long budgetPk, Long projectId, String fieldName,
                                           DynamicObjectCollection performBillEntry) {
        // Builds one drill-down row per effective execution record of the project.
        QFilter qFilter = new QFilter("project", "=", projectId);
        //根据预算项ID查询
        if (budgetPk != 1L) {
            // With budgetPk 1 no item filter is added, so records of every item of the project are
            // returned.
            qFilter.and("probudget", "=", budgetPk);
        }
        qFilter.and("iseffect", "=", true);
        // occupyamt reads take-operation records and budgetusedamt reads exec-operation records.
        // Any other field name adds no control type filter.
        if (StringUtils.equals(fieldName, "occupyamt")) {
            qFilter.and("controltype", "=", BudgetControlTypeEnum.TAKEOPERATION.getValue());
        } else if (StringUtils.equals(fieldName, "budgetusedamt")) {
            qFilter.and("controltype", "=", BudgetControlTypeEnum.EXECOPERATION.getValue());
        }
        // In every case only records whose operation action is the exec-operation value are read.
        qFilter.and("opaction", "=", BillFieldTypeEnum.EXEC_OPERATION.getNumber());

        String fields = String.join(",", "bizbillmark", "bizbillname", "billno",
                "billname", "billid", "currency", "oricurrency", "oriamount", "amount", "bizuser", "optime");
        DynamicObject[] exeRecords = BusinessDataServiceHelper.load("pmas_budgetexerecord", fields,
                new QFilter[]{qFilter});
        if (exeRecords.length == 0) {
            return;
        }
        DynamicObjectType dt = performBillEntry.getDynamicObjectType();
        for (DynamicObject exeRecord : exeRecords) {
            DynamicObject entryObj = new DynamicObject(dt);
            // bizbillid holds the record's billid as a string.
            entryObj.set("bizbillid", exeRecord.getString("billid"));
            entryObj.set("bizbillmark", exeRecord.getString("bizbillmark"));
            entryObj.set("bizbilltype", exeRecord.getString("bizbillname"));
            entryObj.set("bizbillno", exeRecord.getString("billno"));
            entryObj.set("bizbillname", exeRecord.getString("billname"));
            entryObj.set("oricurrency", exeRecord.getDynamicObject("oricurrency"));
            entryObj.set("oriamount", exeRecord.getBigDecimal("oriamount"));
            entryObj.set("currency", exeRecord.getDynamicObject("currency"));
            entryObj.set("amount", exeRecord.getBigDecimal("amount"));
            entryObj.set("bizuser", exeRecord.getDynamicObject("bizuser"));
            entryObj.set("optime", exeRecord.getDate("optime"));
            performBillEntry.add(entryObj);
        }
    }

    /**
     * 合同付款申请和无合同付款申请
     *
     * @param projectId
     * @param budgetPk
     * @param performBillEntry
     */
    public static void fillPaymentApply(Long projectId, String budgetPk,
                                        DynamicObjectCollection performBillEntry) {
        // Adds one row per checked payment application of the project that has at least one
        // matching split. Contract applications come first, then no-contract ones.
        DynamicObjectType dt = performBillEntry.getDynamicObjectType();
        String selectProperties = String.join(",", "id",
                "billname", "billno", "currency", "creator", "auditdate",
                "entryentity", "payapplysplitentry", "bugdetitem", "cursplitamt", "prepaysplit");
        QFilter statusFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
        QFilter proFilter = new QFilter("project", "=", projectId);
        DynamicObject[] paymentApplyBills = BusinessDataServiceHelper.load("pmct_paymentapply", selectProperties,
                new QFilter[]{statusFilter, proFilter});
        for (DynamicObject paymentApplyBill : paymentApplyBills) {
            DynamicObjectCollection entryEntity = paymentApplyBill.getDynamicObjectCollection("entryentity");
            if (entryEntity.size() == 0) {
                continue;
            }
            List<DynamicObject> splitObjList = new ArrayList<>();
            for (DynamicObject conPaidEntry : entryEntity) {
                DynamicObjectCollection splitEntry = conPaidEntry.getDynamicObjectCollection("payapplysplitentry");
                if (splitEntry.size() == 0) {
                    continue;
                }
                List<DynamicObject> splits;
                // budgetPk must be numeric. With 1, every split counts; otherwise only splits of
                // that item count. Zero splits and prepayment splits are always left out.
                if (Long.parseLong(budgetPk) != 1L) {
                    splits = splitEntry.stream().filter(o -> o.getDynamicObject("bugdetitem") != null
                            && StringUtils.equals(o.getDynamicObject("bugdetitem").getPkValue().toString(), budgetPk))
                            .filter(o -> o.getBigDecimal("cursplitamt").compareTo(BigDecimal.ZERO) != 0)
                            .filter(o -> !o.getBoolean("prepaysplit"))
                            .collect(Collectors.toList());
                } else {
                    splits = splitEntry.stream()
                            .filter(o -> o.getBigDecimal("cursplitamt").compareTo(BigDecimal.ZERO) != 0)
                            .filter(o -> !o.getBoolean("prepaysplit"))
                            .collect(Collectors.toList());
                }
                if (splits.size() > 0) {
                    splitObjList.addAll(splits);
                }
            }
            if (splitObjList.size() == 0) {
                continue;
            }
            DynamicObject entryObj = new DynamicObject(dt);
            entryObj.set("bizbillid", paymentApplyBill.getPkValue().toString());
            entryObj.set("bizbillmark", paymentApplyBill.getDataEntityType().getName());
            entryObj.set("bizbilltype", paymentApplyBill.getDataEntityType().getDisplayName().getLocaleValue());
            entryObj.set("bizbillno", paymentApplyBill.getString("billno"));
            entryObj.set("bizbillname", paymentApplyBill.getString("billname"));
            entryObj.set("oricurrency", paymentApplyBill.getDynamicObject("currency"));
            entryObj.set("currency", paymentApplyBill.getDynamicObject("currency"));
            entryObj.set("bizuser", paymentApplyBill.getDynamicObject("creator"));
            entryObj.set("optime", paymentApplyBill.getDate("auditdate"));
            // Example: matching splits of 100 and 60 on two entries of one bill give one row with
            // amount 160. oriamount and amount get the same value.
            BigDecimal splitAmt = splitObjList.stream().map(o -> o.getBigDecimal("cursplitamt"))
                    .reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
            entryObj.set("oriamount", splitAmt);
            entryObj.set("amount", splitAmt);
            performBillEntry.add(entryObj);
        }
        //无合同付款
        selectProperties = String.join(",", "id", "billname", "billno", "currency", "creator",
                "auditdate", "splitentry", "bugdetitem", "cursplitamt");
        statusFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
        proFilter = new QFilter("project", "=", projectId);
        paymentApplyBills = BusinessDataServiceHelper.load("pmct_applymentpay", selectProperties,
                new QFilter[]{statusFilter, proFilter});
        for (DynamicObject paymentApplyBill : paymentApplyBills) {
            DynamicObjectCollection splitEntry = paymentApplyBill.getDynamicObjectCollection("splitentry");
            if (splitEntry.size() == 0) {
                continue;
            }
            Optional<DynamicObject> first;
            // For no-contract applications, only the first matching non-zero split of a bill
            // supplies the amount, and prepayment is not checked.
            if (Long.parseLong(budgetPk) != 1L) {
                first = splitEntry.stream().filter(o -> o.getDynamicObject("bugdetitem") != null
                        && StringUtils.equals(o.getDynamicObject("bugdetitem").getPkValue().toString(), budgetPk))
                        .filter(o -> o.getBigDecimal("cursplitamt").compareTo(BigDecimal.ZERO) != 0)
                        .findFirst();
            } else {
                first = splitEntry.stream()
                        .filter(o -> o.getBigDecimal("cursplitamt").compareTo(BigDecimal.ZERO) != 0)
                        .findFirst();
            }
            if (!first.isPresent()) {
                continue;
            }
            DynamicObject split = first.get();
            DynamicObject entryObj = new DynamicObject(dt);
            entryObj.set("bizbillid", paymentApplyBill.getPkValue().toString());
            entryObj.set("bizbillmark", paymentApplyBill.getDataEntityType().getName());
            entryObj.set("bizbilltype", paymentApplyBill.getDataEntityType().getDisplayName().getLocaleValue());
            entryObj.set("bizbillno", paymentApplyBill.getString("billno"));
            entryObj.set("bizbillname", paymentApplyBill.getString("billname"));
            entryObj.set("oricurrency", paymentApplyBill.getDynamicObject("currency"));
            entryObj.set("currency", paymentApplyBill.getDynamicObject("currency"));
            entryObj.set("bizuser", paymentApplyBill.getDynamicObject("creator"));
            entryObj.set("optime", paymentApplyBill.getDate("auditdate"));
            entryObj.set("oriamount", split.getBigDecimal("cursplitamt"));
            entryObj.set("amount", split.getBigDecimal("cursplitamt"));
            performBillEntry.add(entryObj);
        }
    }

    /**
     * 项目成本分摊
     *
     * @param projectId
     * @param budgetPk
     * @param performBillEntry
     */
    public static void fillProCostSplit(Long projectId, String budgetPk,
                                        DynamicObjectCollection performBillEntry) {
        // Collects project cost split bills from two queries, then adds one row per bill with the
        // sum of its matching non-zero entries.
        List<DynamicObject> proCostSplitBillList = new ArrayList<>(16);
        DynamicObjectType dt = performBillEntry.getDynamicObjectType();
        String selectProperties = String.join(",", "id",
                "billname", "billno", "enablemultipro", "currency", "creator", "auditdate",
                "procostsplitentry", "entryproject", "budgetitem", "costamt");
        QFilter statusFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
        QFilter proFilter = new QFilter("project", "=", projectId);
        DynamicObject[] proCostSplitBills = BusinessDataServiceHelper.load("pmco_procostsplit", selectProperties,
                new QFilter[]{statusFilter, proFilter});
        if (proCostSplitBills.length != 0) {
            proCostSplitBillList.addAll(Arrays.stream(proCostSplitBills).collect(Collectors.toList()));
        }

        //启用多项目成本单据
        QFilter multiProQFilter = new QFilter("enablemultipro", "=", true);
        // A second query adds checked multi-project bills of another header project that list
        // this project on an entry; the first query has those of this header project.
        proFilter = new QFilter("procostsplitentry.entryproject", "=", projectId);
        proCostSplitBills = BusinessDataServiceHelper.load("pmco_procostsplit", selectProperties,
                new QFilter[]{statusFilter, multiProQFilter, proFilter, new QFilter("project", "!=", projectId)});
        if (proCostSplitBills.length != 0) {
            proCostSplitBillList.addAll(Arrays.stream(proCostSplitBills).collect(Collectors.toList()));
        }

        for (DynamicObject proCostSplitBill : proCostSplitBillList) {
            DynamicObjectCollection costSplitEntry = proCostSplitBill.getDynamicObjectCollection("procostsplitentry");
            if (costSplitEntry.size() == 0) {
                continue;
            }
            Optional<DynamicObject> first;
            BigDecimal totalCostAmt = BigDecimal.ZERO;
            // With a specific item, entries match by budget item alone, even on multi-project
            // bills.
            if (Long.parseLong(budgetPk) != 1L) {
                first = costSplitEntry.stream().filter(o -> o.getDynamicObject("budgetitem") != null
                        && StringUtils.equals(o.getDynamicObject("budgetitem").getPkValue().toString(), budgetPk))
                        .filter(o -> o.getBigDecimal("costamt").compareTo(BigDecimal.ZERO) != 0)
                        .findFirst();
                totalCostAmt = costSplitEntry.stream().filter(o -> o.getDynamicObject("budgetitem") != null
                        && StringUtils.equals(o.getDynamicObject("budgetitem").getPkValue().toString(), budgetPk))
                        .filter(o -> o.getBigDecimal("costamt").compareTo(BigDecimal.ZERO) != 0)
                        .map(o -> o.getBigDecimal("costamt"))
                        .reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
            } else {
                // For budgetPk 1, a multi-project bill counts only entries whose entry project is
                // this project, while a single-project bill counts every non-zero entry. Example:
                // entries of 300 for this project and 200 for another give 300.
                if (proCostSplitBill.getBoolean("enablemultipro")) {
                    first = costSplitEntry.stream().filter(o -> o.getDynamicObject("entryproject") != null)
                            .filter(o -> Long.parseLong(o.getDynamicObject("entryproject").getPkValue().toString())
                                    == projectId)
                            .filter(o -> o.getBigDecimal("costamt").compareTo(BigDecimal.ZERO) != 0)
                            .findFirst();
                    totalCostAmt = costSplitEntry.stream().filter(o -> o.getDynamicObject("entryproject") != null)
                            .filter(o -> Long.parseLong(o.getDynamicObject("entryproject").getPkValue().toString())
                                    == projectId)
                            .filter(o -> o.getBigDecimal("costamt").compareTo(BigDecimal.ZERO) != 0)
                            .map(o -> o.getBigDecimal("costamt"))
                            .reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                } else {
                    first = costSplitEntry.stream()
                            .filter(o -> o.getBigDecimal("costamt").compareTo(BigDecimal.ZERO) != 0)
                            .findFirst();
                    totalCostAmt = costSplitEntry.stream()
                            .filter(o -> o.getBigDecimal("costamt").compareTo(BigDecimal.ZERO) != 0)
                            .map(o -> o.getBigDecimal("costamt"))
                            .reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                }
            }
            // first only shows whether anything matched; the amount written is totalCostAmt.
            if (!first.isPresent()) {
                continue;
            }
            DynamicObject entryObj = new DynamicObject(dt);
            entryObj.set("bizbillid", proCostSplitBill.getPkValue().toString());
            entryObj.set("bizbillmark", proCostSplitBill.getDataEntityType().getName());
            entryObj.set("bizbilltype", proCostSplitBill.getDataEntityType().getDisplayName().getLocaleValue());
            entryObj.set("bizbillno", proCostSplitBill.getString("billno"));
            entryObj.set("bizbillname", proCostSplitBill.getString("billname"));
            entryObj.set("oricurrency", proCostSplitBill.getDynamicObject("currency"));
            entryObj.set("currency", proCostSplitBill.getDynamicObject("currency"));
            entryObj.set("bizuser", proCostSplitBill.getDynamicObject("creator"));
            entryObj.set("optime", proCostSplitBill.getDate("auditdate"));
            entryObj.set("oriamount", totalCostAmt);
            entryObj.set("amount", totalCostAmt);
            performBillEntry.add(entryObj);
        }
    }

    /**
     * 项目所有实付登记
     *
     * @param projectId
     * @param budgetPk
     * @param performBillEntry
     */
    public static void fillPayRegistration(Long projectId, String budgetPk,
                                           DynamicObjectCollection performBillEntry) {
        // Adds one row per checked payment register that has at least one matching split.
        DynamicObjectType dt = performBillEntry.getDynamicObjectType();
        String selectProperties = String.join(",", "id",
                "billname", "billno", "currency", "creator", "auditdate",
                "entryentity", "subentryentity", "budgetitem", "curactualpaysplitamt");
        QFilter statusFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
        QFilter proFilter = new QFilter("project", "=", projectId);
        DynamicObject[] paymentRegisters = BusinessDataServiceHelper.load("pmct_paymentregister", selectProperties,
                new QFilter[]{statusFilter, proFilter});
        for (DynamicObject paymentRegister : paymentRegisters) {

            DynamicObjectCollection entryEntity = paymentRegister.getDynamicObjectCollection("entryentity");
            if (entryEntity.size() == 0) {
                continue;
            }
            List<DynamicObject> splitObjList = new ArrayList<>();
            for (DynamicObject paidInfoEntry : entryEntity) {
                DynamicObjectCollection splitEntry = paidInfoEntry.getDynamicObjectCollection("subentryentity");
                if (splitEntry.size() == 0) {
                    continue;
                }
                // Each entry row gives only its first matching non-zero split, and the row amount
                // sums these across entry rows. Example: first matches of 80 and 20 give 100.
                Optional<DynamicObject> first;
                if (Long.parseLong(budgetPk) != 1L) {
                    first = splitEntry.stream().filter(o -> o.getDynamicObject("budgetitem") != null
                            && StringUtils.equals(o.getDynamicObject("budgetitem").getPkValue().toString(), budgetPk))
                            .filter(o -> o.getBigDecimal("curactualpaysplitamt").compareTo(BigDecimal.ZERO) != 0)
                            .findFirst();
                } else {
                    first = splitEntry.stream()
                            .filter(o -> o.getBigDecimal("curactualpaysplitamt").compareTo(BigDecimal.ZERO) != 0)
                            .findFirst();
                }

                if (!first.isPresent()) {
                    continue;
                }
                splitObjList.add(first.get());
            }
            if (splitObjList.size() == 0) {
                continue;
            }
            DynamicObject entryObj = new DynamicObject(dt);
            entryObj.set("bizbillid", paymentRegister.getPkValue().toString());
            entryObj.set("bizbillmark", paymentRegister.getDataEntityType().getName());
            entryObj.set("bizbilltype", paymentRegister.getDataEntityType().getDisplayName().getLocaleValue());
            entryObj.set("bizbillno", paymentRegister.getString("billno"));
            entryObj.set("bizbillname", paymentRegister.getString("billname"));
            entryObj.set("oricurrency", paymentRegister.getDynamicObject("currency"));
            entryObj.set("currency", paymentRegister.getDynamicObject("currency"));
            entryObj.set("bizuser", paymentRegister.getDynamicObject("creator"));
            entryObj.set("optime", paymentRegister.getDate("auditdate"));
            BigDecimal splitAmt = splitObjList.stream().map(o -> o.getBigDecimal("curactualpaysplitamt"))
                    .reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
            entryObj.set("oriamount", splitAmt);
            entryObj.set("amount", splitAmt);
            performBillEntry.add(entryObj);
        }
    }

    /**
     * 项目所有付款分摊
     *
     * @param projectId
     * @param budgetPk
     * @param performBillEntry
     */
    public static void fillPayApplyCostSplit(Long projectId, String budgetPk,
                                             DynamicObjectCollection performBillEntry) {
        // Same shape as fillPayRegistration, for payment application cost split bills. The
        // currency field is curreney, and amounts come from splitamount in costsplitdetails.
        DynamicObjectType dt = performBillEntry.getDynamicObjectType();
        String selectProperties = String.join(",", "id",
                "billname", "billno", "curreney", "creator", "auditdate",
                "costdetails", "costsplitdetails", "probudget", "splitamount");
        QFilter statusFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
        QFilter proFilter = new QFilter("project", "=", projectId);
        DynamicObject[] payApplyCostSplits = BusinessDataServiceHelper.load("pmco_payapplycostsplit", selectProperties,
                new QFilter[]{statusFilter, proFilter});
        for (DynamicObject payApplyCostSplit : payApplyCostSplits) {

            DynamicObjectCollection entryEntity = payApplyCostSplit.getDynamicObjectCollection("costdetails");
            if (entryEntity.size() == 0) {
                continue;
            }
            List<DynamicObject> splitObjList = new ArrayList<>();
            for (DynamicObject costDetail : entryEntity) {
                DynamicObjectCollection splitEntry = costDetail.getDynamicObjectCollection("costsplitdetails");
                if (splitEntry.size() == 0) {
                    continue;
                }
                // One split per cost detail: the first non-zero split of the item, or of any item
                // when budgetPk is 1.
                Optional<DynamicObject> first;
                if (Long.parseLong(budgetPk) != 1L) {
                    first = splitEntry.stream().filter(o -> o.getDynamicObject("probudget") != null
                            && StringUtils.equals(o.getDynamicObject("probudget").getPkValue().toString(), budgetPk))
                            .filter(o -> o.getBigDecimal("splitamount").compareTo(BigDecimal.ZERO) != 0)
                            .findFirst();
                } else {
                    first = splitEntry.stream()
                            .filter(o -> o.getBigDecimal("splitamount").compareTo(BigDecimal.ZERO) != 0)
                            .findFirst();
                }
                if (!first.isPresent()) {
                    continue;
                }
                splitObjList.add(first.get());
            }
            if (splitObjList.size() == 0) {
                continue;
            }
            DynamicObject entryObj = new DynamicObject(dt);
            entryObj.set("bizbillid", payApplyCostSplit.getPkValue().toString());
            entryObj.set("bizbillmark", payApplyCostSplit.getDataEntityType().getName());
            entryObj.set("bizbilltype", payApplyCostSplit.getDataEntityType().getDisplayName().getLocaleValue());
            entryObj.set("bizbillno", payApplyCostSplit.getString("billno"));
            entryObj.set("bizbillname", payApplyCostSplit.getString("billname"));
            entryObj.set("oricurrency", payApplyCostSplit.getDynamicObject("curreney"));
            entryObj.set("currency", payApplyCostSplit.getDynamicObject("curreney"));
            entryObj.set("bizuser", payApplyCostSplit.getDynamicObject("creator"));
            entryObj.set("optime", payApplyCostSplit.getDate("auditdate"));
            BigDecimal splitAmt = splitObjList.stream().map(o -> o.getBigDecimal("splitamount"))
                    .reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
            entryObj.set("oriamount", splitAmt);
            entryObj.set("amount", splitAmt);
            performBillEntry.add(entryObj);
        }
    }

    /**
     * 项目所有合同成本分摊
     *
     * @param projectId
     * @param budgetPk
     * @param performBillEntry
     */
    public static void fillContractCostSplit(Long projectId, String budgetPk,
                                             DynamicObjectCollection performBillEntry) {
        // Same shape again for checked contract cost bills. The first matching non-zero amount of
        // each entry's sub-entries is taken, and these are summed per bill.
        DynamicObjectType dt = performBillEntry.getDynamicObjectType();
        String selectProperties = String.join(",", "id",
                "billname", "billno", "currency", "creator", "auditdate",
                "entryentity", "subentryentity", "budgetitem", "amount");
        QFilter statusFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
        QFilter proFilter = new QFilter("project", "=", projectId);
        DynamicObject[] contractCostSplits = BusinessDataServiceHelper.load("pmco_contractcost", selectProperties,
                new QFilter[]{statusFilter, proFilter});
        for (DynamicObject contractCostSplit : contractCostSplits) {

            DynamicObjectCollection entryEntity = contractCostSplit.getDynamicObjectCollection("entryentity");
            if (entryEntity.size() == 0) {
                continue;
            }
            List<DynamicObject> splitObjList = new ArrayList<>();
            for (DynamicObject costEntry : entryEntity) {
                DynamicObjectCollection splitEntry = costEntry.getDynamicObjectCollection("subentryentity");
                if (splitEntry.size() == 0) {
                    continue;
                }
                Optional<DynamicObject> first;
                if (Long.parseLong(budgetPk) != 1L) {
                    first = splitEntry.stream().filter(o -> o.getDynamicObject("budgetitem") != null
                            && StringUtils.equals(o.getDynamicObject("budgetitem").getPkValue().toString(), budgetPk))
                            .filter(o -> o.getBigDecimal("amount").compareTo(BigDecimal.ZERO) != 0)
                            .findFirst();
                } else {
                    first = splitEntry.stream()
                            .filter(o -> o.getBigDecimal("amount").compareTo(BigDecimal.ZERO) != 0)
                            .findFirst();
                }
                if (!first.isPresent()) {
                    continue;
                }
                splitObjList.add(first.get());
            }
            if (splitObjList.size() == 0) {
                continue;
            }
            DynamicObject entryObj = new DynamicObject(dt);
            entryObj.set("bizbillid", contractCostSplit.getPkValue().toString());
            entryObj.set("bizbillmark", contractCostSplit.getDataEntityType().getName());
            entryObj.set("bizbilltype", contractCostSplit.getDataEntityType().getDisplayName().getLocaleValue());
            entryObj.set("bizbillno", contractCostSplit.getString("billno"));
            entryObj.set("bizbillname", contractCostSplit.getString("billname"));
            entryObj.set("oricurrency", contractCostSplit.getDynamicObject("currency"));
            entryObj.set("currency", contractCostSplit.getDynamicObject("currency"));
            entryObj.set("bizuser", contractCostSplit.getDynamicObject("creator"));
            entryObj.set("optime", contractCostSplit.getDate("auditdate"));
            // Amounts are the bill's own values; unlike the cost maps, no exchange rate is
            // applied, and the currency written is the bill's.
            BigDecimal splitAmt = splitObjList.stream().map(o -> o.getBigDecimal("amount"))
                    .reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
            entryObj.set("oriamount", splitAmt);
            entryObj.set("amount", splitAmt);
            performBillEntry.add(entryObj);
        }
    }

    /**
     * 导出Excel
     *
     * @param budgetEntryEntity 预算项集合
     * @param headerList        表头
     * @param columnList        字段
     * @param jsonDataList      表体
     * @param isNew             新版
     * @param cache             缓存
     */
    public static void exportProBudgetExcelData(DynamicObjectCollection budgetEntryEntity, List<String[]> headerList,
                                                List<String[]> columnList, List<JSONArray> jsonDataList, String isNew, String cache) {
        // Appends sheets to headerList, columnList and jsonDataList in step, so index i of each
        // list describes the same sheet. isNew true gives one sheet; otherwise there are three:
        // item summary, contract budgets and execution records.
        JSONArray jsonArray = new JSONArray();
        Set<DynamicObject> detailBudgetRowSet = new HashSet<>(budgetEntryEntity.size());
        // The tree is built from every row after the first, so the first row is not exported.
        Tree tree = buildTree(budgetEntryEntity);
        List<TreeNode> treeNodeList = tree.getList();
        final BigDecimal oneHundred = new BigDecimal("100");
        String[] oldProBudgetColumnKeys = null;
        String[] newProBudgetColumnKeys = null;
        if (StringUtils.isNotEmpty(isNew) && Boolean.parseBoolean(isNew)) {
            //去掉提醒限额和强控限额
            String[] newProBudgetHeaders = (String[]) ArrayUtils.remove(OutBudgetReportHelper.proBudgetHeaders, 5);
            // Each remove returns a shorter array, so every later index refers to the already
            // shortened one. Removing 5 twice drops remindamt and then controlamt, leaving 14
            // columns.
            newProBudgetHeaders = (String[]) ArrayUtils.remove(newProBudgetHeaders, 5);
            headerList.add(newProBudgetHeaders);
            newProBudgetColumnKeys = (String[]) ArrayUtils.remove(OutBudgetReportHelper.proBudgetColumnKeys, 5);
            newProBudgetColumnKeys = (String[]) ArrayUtils.remove(newProBudgetColumnKeys, 5);
            columnList.add(newProBudgetColumnKeys);
        } else {
            // Removing 1 three times drops number, budgetsumamount and sumbudamt; removing 4 twice
            // drops remindrate and controlrate; removing 6 drops actualpayamount. Ten remain:
            // name, budgetamount, remindamt, controlamt, occupyamt, performamt, budgetusedamt,
            // costamt, remainamt, remainrate.
            String[] oldProBudgetHeaders = (String[]) ArrayUtils.remove(OutBudgetReportHelper.proBudgetHeaders, 1);
            oldProBudgetHeaders = (String[]) ArrayUtils.remove(oldProBudgetHeaders, 1);
            oldProBudgetHeaders = (String[]) ArrayUtils.remove(oldProBudgetHeaders, 1);
            oldProBudgetHeaders = (String[]) ArrayUtils.remove(oldProBudgetHeaders, 4);
            oldProBudgetHeaders = (String[]) ArrayUtils.remove(oldProBudgetHeaders, 4);
            oldProBudgetHeaders = (String[]) ArrayUtils.remove(oldProBudgetHeaders, 6);
            // Index 1 now sits over budgetamount, so that header is relabeled.
            oldProBudgetHeaders[1] = ResManager.loadKDString("预算金额", "OutBudgetReportHelper_32", "pmgt-pmbs-business");
            headerList.add(oldProBudgetHeaders);
            // The key removals mirror the header removals, so headers and keys stay aligned by
            // index.
            oldProBudgetColumnKeys = (String[]) ArrayUtils.remove(OutBudgetReportHelper.proBudgetColumnKeys, 1);
            oldProBudgetColumnKeys = (String[]) ArrayUtils.remove(oldProBudgetColumnKeys, 1);
            oldProBudgetColumnKeys = (String[]) ArrayUtils.remove(oldProBudgetColumnKeys, 1);
            oldProBudgetColumnKeys = (String[]) ArrayUtils.remove(oldProBudgetColumnKeys, 4);
            oldProBudgetColumnKeys = (String[]) ArrayUtils.remove(oldProBudgetColumnKeys, 4);
            oldProBudgetColumnKeys = (String[]) ArrayUtils.remove(oldProBudgetColumnKeys, 6);
            columnList.add(oldProBudgetColumnKeys);
        }
        // Rows are written in the order tree.getList returns them.
        for (TreeNode node : treeNodeList) {
            StringBuilder blank = new StringBuilder();
            // Indents the name by four spaces per level below the first. Level 1 gets none and
            // level 3 gets eight spaces.
            for (int level = node.getLevel(); --level > 0; ) {
                blank.append("    ");
            }
            DynamicObject budgetEntryRow = node.getData();
            JSONObject jsonObject = new JSONObject();
            // Amounts are rounded half up to the currency's amtprecision, or to 10 places when the
            // row has no currency.
            DynamicObject currency = budgetEntryRow.getDynamicObject("budgetcurrency");
            //币别视图金额精度
            int precision = currency == null ? 10 : currency.getInt("amtprecision");
            String checkBill = budgetEntryRow.getString("checkbill");
            // Leaf rows, which carry checkbill, are kept for the detail sheets.
            if (StringUtils.isNotEmpty(checkBill)) {
                detailBudgetRowSet.add(budgetEntryRow);
            }
            if (StringUtils.isNotEmpty(isNew) && Boolean.parseBoolean(isNew)) {
                // Indexes 0 to 13 match the 14 keys left after the two removals above. Every
                // amount read here must be non-null for setScale.
                if (newProBudgetColumnKeys != null) {
                    jsonObject.put(newProBudgetColumnKeys[0],
                            String.format("%s%s", blank, budgetEntryRow.getString("name")));
                    jsonObject.put(newProBudgetColumnKeys[1], budgetEntryRow.getString("number"));
                    jsonObject.put(newProBudgetColumnKeys[2],
                            budgetEntryRow.getBigDecimal("budgetsumamount").setScale(precision, RoundingMode.HALF_UP));
                    jsonObject.put(newProBudgetColumnKeys[3],
                            budgetEntryRow.getBigDecimal("sumbudamt").setScale(precision, RoundingMode.HALF_UP));
                    jsonObject.put(newProBudgetColumnKeys[4],
                            budgetEntryRow.getBigDecimal("budgetamount").setScale(precision, RoundingMode.HALF_UP));
                    // Rates are stored as fractions, so they are multiplied by 100 and rounded to
                    // two places. Example: 0.8000000000 becomes 80.00.
                    BigDecimal remindRate = budgetEntryRow.getBigDecimal("remindrate").multiply(oneHundred);
                    jsonObject.put(newProBudgetColumnKeys[5], remindRate.setScale(2, RoundingMode.HALF_UP));
                    BigDecimal controlRate = budgetEntryRow.getBigDecimal("controlrate").multiply(oneHundred);
                    jsonObject.put(newProBudgetColumnKeys[6], controlRate.setScale(2, RoundingMode.HALF_UP));
                    jsonObject.put(newProBudgetColumnKeys[7],
                            budgetEntryRow.getBigDecimal("occupyamt").setScale(precision, RoundingMode.HALF_UP));
                    jsonObject.put(newProBudgetColumnKeys[8],
                            budgetEntryRow.getBigDecimal("performamt").setScale(precision, RoundingMode.HALF_UP));
                    jsonObject.put(newProBudgetColumnKeys[9],
                            budgetEntryRow.getBigDecimal("actualpayamount").setScale(precision, RoundingMode.HALF_UP));
                    jsonObject.put(newProBudgetColumnKeys[10],
                            budgetEntryRow.getBigDecimal("budgetusedamt").setScale(precision, RoundingMode.HALF_UP));
                    jsonObject.put(newProBudgetColumnKeys[11],
                            budgetEntryRow.getBigDecimal("costamt").setScale(precision, RoundingMode.HALF_UP));
                    jsonObject.put(newProBudgetColumnKeys[12],
                            budgetEntryRow.getBigDecimal("remainamt").setScale(precision, RoundingMode.HALF_UP));
                    BigDecimal remainRate = budgetEntryRow.getBigDecimal("remainrate").multiply(oneHundred);
                    jsonObject.put(newProBudgetColumnKeys[13], remainRate.setScale(2, RoundingMode.HALF_UP));
                    jsonArray.add(jsonObject);
                }
            } else {
                // Indexes 0 to 9 match the ten keys of the old layout. remindamt and controlamt
                // must be non-null on every row here.
                if (oldProBudgetColumnKeys != null) {
                    jsonObject.put(oldProBudgetColumnKeys[0], String.format("%s%s", blank, budgetEntryRow.getString("name")));
                    jsonObject.put(oldProBudgetColumnKeys[1],
                            budgetEntryRow.getBigDecimal("budgetamount").setScale(precision, RoundingMode.HALF_UP));
                    jsonObject.put(oldProBudgetColumnKeys[2],
                            budgetEntryRow.getBigDecimal("remindamt").setScale(precision, RoundingMode.HALF_UP));
                    jsonObject.put(oldProBudgetColumnKeys[3],
                            budgetEntryRow.getBigDecimal("controlamt").setScale(precision, RoundingMode.HALF_UP));
                    jsonObject.put(oldProBudgetColumnKeys[4],
                            budgetEntryRow.getBigDecimal("occupyamt").setScale(precision, RoundingMode.HALF_UP));
                    jsonObject.put(oldProBudgetColumnKeys[5],
                            budgetEntryRow.getBigDecimal("performamt").setScale(precision, RoundingMode.HALF_UP));
                    jsonObject.put(oldProBudgetColumnKeys[6],
                            budgetEntryRow.getBigDecimal("budgetusedamt").setScale(precision, RoundingMode.HALF_UP));
                    jsonObject.put(oldProBudgetColumnKeys[7],
                            budgetEntryRow.getBigDecimal("costamt").setScale(precision, RoundingMode.HALF_UP));
                    jsonObject.put(oldProBudgetColumnKeys[8],
                            budgetEntryRow.getBigDecimal("remainamt").setScale(precision, RoundingMode.HALF_UP));
                    BigDecimal remainRate = budgetEntryRow.getBigDecimal("remainrate").multiply(oneHundred);
                    jsonObject.put(oldProBudgetColumnKeys[9], remainRate.setScale(2, RoundingMode.HALF_UP));
                    jsonArray.add(jsonObject);
                }
            }
        }
        jsonDataList.add(jsonArray);
        // The new layout ends after the summary sheet.
        if (StringUtils.isNotEmpty(isNew) && Boolean.parseBoolean(isNew)) {
            return;
        }
        jsonArray = new JSONArray();
        // For each leaf row, adds one line per contract budget of that item, then one line per
        // perform entry of type OTHER.
        for (DynamicObject detailBudgetRow : detailBudgetRowSet) {
            DynamicObject currency = detailBudgetRow.getDynamicObject("budgetcurrency");
            //币别视图金额精度
            int precision = currency == null ? 10 : currency.getInt("amtprecision");
            // The row pk is the budget item pk, as set by buildBudgetEntry.
            QFilter budgetItemFilter = new QFilter("budgetitem", "=", detailBudgetRow.getPkValue());
            DynamicObject[] contBudgets = BusinessDataServiceHelper.load("pmbs_contractbudget",
                    "contract,occupyamt,contractsubmitamt,contractauditamt,settlesubmitamt,settleauditamt,payapplysubmitamt,payapplyauditamt,"
                            + "actualsubmitamt,actualauditamt,projectcurrency",
                    new QFilter[]{budgetItemFilter});
            Set<Object> contractIdSet = new HashSet<>(contBudgets.length);
            for (DynamicObject contBudget : contBudgets) {
                DynamicObject contract = contBudget.getDynamicObject("contract");
                if (contract != null) {
                    contractIdSet.add(contract.getPkValue());
                }
            }
            // Contracts are loaded in one call by pk as pmct_contracttpl and looked up by pk
            // below.
            DynamicObject[] contracts = BusinessDataServiceHelper.load(contractIdSet.toArray(),
                    EntityMetadataCache.getDataEntityType("pmct_contracttpl"));
            Map<Object, DynamicObject> contractMap = new HashMap<>(contracts.length);
            for (DynamicObject contract : contracts) {
                contractMap.put(contract.getPkValue(), contract);
            }
            for (DynamicObject contBudget : contBudgets) {
                DynamicObject contract = contBudget.getDynamicObject("contract");
                if (contract != null) {
                    JSONObject jsonObject = new JSONObject();
                    contract = contractMap.get(contract.getPkValue());
                    jsonObject.put(OutBudgetReportHelper.contBudgetColumnKeys[0], detailBudgetRow.getString("name"));
                    jsonObject.put(OutBudgetReportHelper.contBudgetColumnKeys[1], contract.get("billno"));
                    jsonObject.put(OutBudgetReportHelper.contBudgetColumnKeys[2], contract.get("billname"));
                    StatusEnum statusEnum = StatusEnum.getEnumByValue(contract.get("billstatus"));
                    if (statusEnum != null) {
                        jsonObject.put(OutBudgetReportHelper.contBudgetColumnKeys[3], statusEnum.getName());
                    }
                    jsonObject.put(OutBudgetReportHelper.contBudgetColumnKeys[4],
                            contBudget.getBigDecimal("occupyamt").setScale(precision, RoundingMode.HALF_UP));
                    jsonObject.put(OutBudgetReportHelper.contBudgetColumnKeys[5],
                            contBudget.getBigDecimal("contractsubmitamt").setScale(precision, RoundingMode.HALF_UP));
                    jsonObject.put(OutBudgetReportHelper.contBudgetColumnKeys[6],
                            contBudget.getBigDecimal("settlesubmitamt").setScale(precision, RoundingMode.HALF_UP));
                    jsonObject.put(OutBudgetReportHelper.contBudgetColumnKeys[7],
                            contBudget.getBigDecimal("payapplysubmitamt").setScale(precision, RoundingMode.HALF_UP));
                    jsonObject.put(OutBudgetReportHelper.contBudgetColumnKeys[8],
                            contBudget.getBigDecimal("actualsubmitamt").setScale(precision, RoundingMode.HALF_UP));
                    // cache is a JSON object keyed by contract pk string, and the value fills the
                    // cost split column. With an empty cache the column is zero.
                    BigDecimal value = BigDecimal.ZERO;
                    if (StringUtils.isNotEmpty(cache)) {
                        JSONObject json = JSON.parseObject(cache);
                        value = json.getBigDecimal(contBudget.getDynamicObject("contract").getPkValue().toString());
                    }
                    jsonObject.put(OutBudgetReportHelper.contBudgetColumnKeys[9], value);
                    jsonArray.add(jsonObject);
                }
            }
            //其他单据类型的执行记录
            budgetItemFilter = new QFilter("id", "=", detailBudgetRow.getPkValue());
            // Loads the item's perform entries to list executions by other bills. These lines fill
            // only name, bill number, bill name, status and billamtoncont.
            DynamicObject projectBudget = BusinessDataServiceHelper.loadSingle("pmas_projectbudget",
                    "currency, , performentry.billid, performentry.billno, performentry.billname, performentry.billtype, "
                            + "performentry.billstatus, performentry.performamttype, performentry.billamtoncont",
                    new QFilter[]{budgetItemFilter});
            for (DynamicObject otherBillBudget : projectBudget.getDynamicObjectCollection("performentry")) {
                if (!StringUtils.equalsIgnoreCase(otherBillBudget.getString("performamttype"),
                        PerformAmountTypeEnum.OTHER.getValue())) {
                    continue;
                }
                JSONObject jsonObject = new JSONObject();
                jsonObject.put(OutBudgetReportHelper.contBudgetColumnKeys[0], detailBudgetRow.getString("name"));
                jsonObject.put(OutBudgetReportHelper.contBudgetColumnKeys[1], otherBillBudget.get("billno"));
                jsonObject.put(OutBudgetReportHelper.contBudgetColumnKeys[2], otherBillBudget.get("billname"));
                StatusEnum statusEnum = StatusEnum.getEnumByValue(otherBillBudget.get("billstatus"));
                if (statusEnum != null) {
                    jsonObject.put(OutBudgetReportHelper.contBudgetColumnKeys[3], statusEnum.getName());
                }
                jsonObject.put(OutBudgetReportHelper.contBudgetColumnKeys[4],
                        otherBillBudget.getBigDecimal("billamtoncont").setScale(precision, RoundingMode.HALF_UP));
                jsonArray.add(jsonObject);
            }
        }
        // Sheet two is appended even when it has no data rows.
        headerList.add(OutBudgetReportHelper.contBudgetHeaders);
        columnList.add(OutBudgetReportHelper.contBudgetColumnKeys);
        jsonDataList.add(jsonArray);
        jsonArray = new JSONArray();
        // Sheet three loads perform records by the pks of the leaf rows, with distinct removing
        // repeated pks.
        DynamicObject[] budgetPerforms = BusinessDataServiceHelper.load(detailBudgetRowSet.stream()
                .map(DataEntityBase::getPkValue).distinct().toArray(),
                EntityMetadataCache.getDataEntityType("pmas_projectbudgetperform"));
        for (DynamicObject budgetPerform : budgetPerforms) {
            DynamicObject currency = budgetPerform.getDynamicObject("currency");
            //币别视图金额精度
            int precision = currency == null ? 10 : currency.getInt("amtprecision");
            DynamicObjectCollection performEntry = budgetPerform.getDynamicObjectCollection("performentry");
            for (DynamicObject performEntryObj : performEntry) {
                JSONObject jsonObject = new JSONObject();
                // Each perform entry becomes one line named after its perform record. The contract
                // columns stay empty for entries without a contract.
                jsonObject.put(OutBudgetReportHelper.budgetRecordColumnKeys[0], budgetPerform.get("name"));
                DynamicObject contract = performEntryObj.getDynamicObject("contract");
                if (contract != null) {
                    jsonObject.put(OutBudgetReportHelper.budgetRecordColumnKeys[1], contract.get("billno"));
                    jsonObject.put(OutBudgetReportHelper.budgetRecordColumnKeys[2], contract.get("billname"));
                }
                if (performEntryObj.getDynamicObject("billtype") != null) {
                    jsonObject.put(OutBudgetReportHelper.budgetRecordColumnKeys[3],
                            performEntryObj.getDynamicObject("billtype").getLocaleString("name"));
                }
                jsonObject.put(OutBudgetReportHelper.budgetRecordColumnKeys[4], performEntryObj.getString("billno"));
                jsonObject.put(OutBudgetReportHelper.budgetRecordColumnKeys[5], performEntryObj.getString("billname"));
                jsonObject.put(OutBudgetReportHelper.budgetRecordColumnKeys[6],
                        performEntryObj.getBigDecimal("billamt").setScale(precision, RoundingMode.HALF_UP));
                StatusEnum statusEnum = StatusEnum.getEnumByValue(performEntryObj.getString("billstatus"));
                if (statusEnum != null) {
                    jsonObject.put(OutBudgetReportHelper.budgetRecordColumnKeys[7], statusEnum.getName());
                }
                if (performEntryObj.getDynamicObject("billcreator") != null) {
                    jsonObject.put(OutBudgetReportHelper.budgetRecordColumnKeys[8],
                            performEntryObj.getDynamicObject("billcreator").getLocaleString("name"));
                }
                jsonObject.put(OutBudgetReportHelper.budgetRecordColumnKeys[9], performEntryObj.getDate("billcreatedate"));
                if (performEntryObj.getDynamicObject("billauditor") != null) {
                    jsonObject.put(OutBudgetReportHelper.budgetRecordColumnKeys[10],
                            performEntryObj.getDynamicObject("billauditor").getLocaleString("name"));
                }
                jsonObject.put(OutBudgetReportHelper.budgetRecordColumnKeys[11], performEntryObj.getDate("billauditdate"));
                jsonArray.add(jsonObject);
            }
        }
        // Sheet three headers and keys are appended unchanged, completing the three parallel
        // lists.
        headerList.add(OutBudgetReportHelper.budgetRecordHeaders);
        columnList.add(OutBudgetReportHelper.budgetRecordColumnKeys);
        jsonDataList.add(jsonArray);
    }

    /**
     * 构建树形结构
     * @param budgetEntryEntity 预算项集合
     * @return Tree
     */
    public static Tree buildTree(DynamicObjectCollection budgetEntryEntity) {
        // Skips index 0, the row filled with project data, and links the remaining rows by id and
        // pid through Tree.buildTreeByPid. Ids and pids are read as strings.
        List<TreeNode> nodesList = new ArrayList<>(budgetEntryEntity.size());
        for (int i = 1; i < budgetEntryEntity.size(); i++) {
            DynamicObject row = budgetEntryEntity.get(i);
            String id = row.getString("id");
            String pid = row.getString("pid");
            nodesList.add(new TreeNode(id, pid, "", row));
        }
        return Tree.buildTreeByPid(nodesList);
    }
}
