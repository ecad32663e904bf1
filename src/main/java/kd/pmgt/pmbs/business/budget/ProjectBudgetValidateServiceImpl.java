/*
 * Checks a bill's budget registration lines against project budget control records and reports,
 * per line, whether the accumulated amount passes the reminder or the control threshold.
 * checkBalance first runs checkBudgetInfo, which throws if a controlled project lacks a required
 * control record. It then reads the controltarget field of the registration bill info and runs the
 * occupy check, the usage check, or both. Each check makes two passes over the lines: the first
 * sums this bill's amounts per project and per budget item; the second loads the stored control
 * record, adds its stored amounts once per key and compares the total with thresholds derived from
 * rates. All state lives in method-local maps, and control records are read through
 * BusinessDataServiceHelper for every line.
 */
package kd.pmgt.pmbs.business.budget;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmbs.business.helper.ProBudgetControlHelper;
import kd.pmgt.pmbs.common.budget.BudgetParam;
import kd.pmgt.pmbs.common.budget.BudgetRegValue;
import kd.pmgt.pmbs.common.enums.BudgetControlTargetEnum;
import kd.pmgt.pmbs.common.enums.BudgetControlTypeEnum;
import kd.pmgt.pmbs.common.enums.BudgetSourceTypeEnum;
import kd.pmgt.pmbs.common.enums.ProBudgetCtrlEnums;
import kd.pmgt.pmbs.common.enums.budgetreg.BillFieldTypeEnum;
import kd.pmgt.pmbs.common.utils.budget.BudgetValidateBean;

/**
 * Has no fields, so results depend only on the parameter passed in and on the control records
 * loaded during the call.
 */
public class ProjectBudgetValidateServiceImpl implements ProjectBudgetValidateService {

    /**
     * Entry for the occupy check. It runs the same dispatch as checkAvailableBalance, so the
     * registration bill's controltarget decides whether occupy, usage or both are checked, not
     * which entry point was called.
     */
    @Override
    public List<BudgetValidateBean> checkOccupyBalance(BudgetParam budgetParam) {
        return checkBalance(budgetParam);
    }

    @Override
    public List<BudgetValidateBean> checkAvailableBalance(BudgetParam budgetParam) {
        return checkBalance(budgetParam);
    }

    /**
     * Returns one bean per checked line. A line produces no bean when it has no project, is not
     * under cost control, has new budget control off or has no control record.
     */
    private List<BudgetValidateBean> checkBalance(BudgetParam budgetParam)  {

        // Must run first. It throws KDBizException listing projects without control records, so no
        // partial result is returned when data is missing.
        this.checkBudgetInfo(budgetParam);

        List<BudgetValidateBean> validateBeanList = new ArrayList<>(10);

        String controlTarget = budgetParam.regBillInfo.getString("controltarget");
        BudgetControlTargetEnum controlTargetEnum = BudgetControlTargetEnum.getEnumByValue(controlTarget);

        // controltarget is compared case-insensitively. A value that matches neither occupy nor
        // use falls to the else branch, which runs both checks.
        if (BudgetControlTargetEnum.BUDGETOCCUPY.getValue().equalsIgnoreCase(controlTargetEnum.getValue())) {
            validateBeanList = this.checkBudgetOccupyBalance(budgetParam);
        } else if (BudgetControlTargetEnum.BUDGETUSE.getValue().equalsIgnoreCase(controlTargetEnum.getValue())) {
            validateBeanList = this.checkBudgetUsageBalance(budgetParam);
        } else {
            // Occupy beans are appended before usage beans. Each check keeps its own maps, so
            // occupy totals and usage totals never mix.
            List<BudgetValidateBean> budgetValidateBeans = this.checkBudgetOccupyBalance(budgetParam);
            validateBeanList.addAll(budgetValidateBeans);
            budgetValidateBeans = this.checkBudgetUsageBalance(budgetParam);
            validateBeanList.addAll(budgetValidateBeans);
        }

        return validateBeanList;
    }

    /**
     * Confirms that each controlled line has the records the later checks read: the project total
     * record, or the budget item's total detail, plus the record for the business date's year
     * under year-budget control. Missing records are collected and reported together in one
     * exception.
     */
    public void  checkBudgetInfo(BudgetParam budgetParam){
        List<BudgetRegValue> budgetRegValues = budgetParam.getBudgetRegValues();

        // The same project can be added more than once, once per missing record per line, and each
        // entry becomes its own message line.
        List<DynamicObject> notBudgetProject = new ArrayList<>(10);

        for (BudgetRegValue budgetRegValue : budgetRegValues) {
            BudgetValidateBean budgetValidateBean = new BudgetValidateBean();
            budgetValidateBean.setOperation(budgetParam.getOp());
            BudgetSourceTypeEnum budgetType = budgetRegValue.getBudgetTypeValue();
            DynamicObject project = budgetRegValue.getProjectValue();
            // Lines without a project, not under project cost control, or without new budget
            // control are not validated.
            if (project == null) {
                continue;
            }
            // 是否为项目成本管控
            boolean isProCostControl = ProBudgetControlHelper.checkIsProCostControl(project);
            if (!isProCostControl) {
                continue;
            }
            DynamicObject budget = budgetRegValue.getBudgetValue();
            Date bizDate = budgetRegValue.getBizDateValue();
            // 是否启用新版预算
            boolean budgetCtrl = ProBudgetControlHelper.checkIsNewProBudgetCtrl(Long.valueOf(project.getPkValue().toString()));
            budgetValidateBean.setBudgetCtrl(budgetCtrl);
            if (!budgetCtrl) {
                continue;
            }
            // The control type decides whether a year record is also required below.
            ProBudgetCtrlEnums proBudgetCtrl = ProBudgetControlHelper.getProjectBudgetControlType(project);

            // A line without a budget item is validated at project level, against
            // pmas_totalbudgetctrl filtered by project and budget type.
            if (budget == null){

                QFilter filter = new QFilter("tproject", QCP.equals, project.getPkValue())
                        .and("tbudgettype", QCP.equals, budgetType.getValue());
                DynamicObject totalBudgetCtrl = BusinessDataServiceHelper.loadSingle("pmas_totalbudgetctrl", new QFilter[]{filter});
                // A missing total record is reported even when the year record exists, and the
                // reverse also holds.
                if (totalBudgetCtrl == null) {
                    notBudgetProject.add(project);
                }
                if (proBudgetCtrl.getValue().equalsIgnoreCase(ProBudgetCtrlEnums.CTRL_YEARBUDGET.getValue())) {
                    // The year comes from the line's business date formatted in the JVM default
                    // time zone, so a date in year Y filters on YEAR(yyear) = Y. A null business
                    // date cannot be formatted and throws.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy");
                    int year = Integer.parseInt(sdf.format(bizDate));
                    filter = new QFilter("yproject", QCP.equals, project.getPkValue())
                            .and("ybudgettype", QCP.equals, budgetType.getValue()).and("YEAR(yyear)", QCP.equals, year);
                    DynamicObject yearBudgetCtrl = BusinessDataServiceHelper.loadSingle("pmas_ybudgetctrl", new QFilter[]{filter});
                    if (yearBudgetCtrl == null) {
                        notBudgetProject.add(project);
                    }
                }
                // Skips the budget-item lookups below, which need a non-null budget.
                continue;
            }
            // 查找预算项的总预算控制明细
            QFilter filter = new QFilter("project", QCP.equals, project.getPkValue()).and("budget", QCP.equals, budget.getPkValue()).and("budgettype", QCP.equals, budgetType.getValue());
            DynamicObject totalBudgetCtrlDetail = BusinessDataServiceHelper.loadSingle("pmas_tbudgetctrldetail", new QFilter[]{filter});
            // A missing detail reports the project even if its project total record exists,
            // because item-level checks read only the detail.
            if (totalBudgetCtrlDetail == null) {
                notBudgetProject.add(project);
            }
            if (proBudgetCtrl.getValue().equalsIgnoreCase(ProBudgetCtrlEnums.CTRL_YEARBUDGET.getValue())) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy");
                int year = Integer.parseInt(sdf.format(bizDate));
                filter = new QFilter("project", QCP.equals, project.getPkValue())
                        .and("budget", QCP.equals, budget.getPkValue()).and("YEAR(year)", QCP.equals, year).and("budgettype", QCP.equals, budgetType.getValue());
                DynamicObject yearBudgetCtrlDetail = BusinessDataServiceHelper.loadSingle("pmas_ybudgetctrldetail", new QFilter[]{filter});
                if (yearBudgetCtrlDetail == null) {
                    notBudgetProject.add(project);
                }
            }
        }
        // All collected messages go into one exception, joined by newlines and built from each
        // project's localized name.
        if (!notBudgetProject.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (DynamicObject pro : notBudgetProject) {
                sb.append(String.format(ResManager.loadKDString(
                    "未找到项目“%1$s”的预算控制信息，请确认已正确立项或已编制预算。",
                    "ProjectBudgetValidateServiceImpl_0", "pmgt-pmbs-business", new Object[0]),
                    pro.getLocaleString("name").getLocaleValue())).append("\n");
            }
            // Thrown before any balance check, so checkBalance returns nothing for the bill when
            // any required record is missing.
            throw new KDBizException(sb.toString());
        }
    }
    /**
     * Usage check. For each line it adds this bill's amount to the stored pre-occupied usage and
     * usage amounts, then compares the result with the control and reminder thresholds of the
     * budget that applies: overall, year or cumulative. It marks beans with the balance type
     * USAGE.
     */
    public List<BudgetValidateBean> checkBudgetUsageBalance(BudgetParam budgetParam) {

        List<BudgetValidateBean> validateBeanList = new ArrayList<>(10);

        List<BudgetRegValue> budgetRegValues = budgetParam.getBudgetRegValues();

        // The first pass fills these maps with this bill's own amounts. Per project it adds every
        // line's amount, including lines that also name a budget item; per budget item it adds
        // only lines that name one. Keys are primary keys as strings, and a budget item is keyed
        // by its own id alone.
        Map<String, BigDecimal> projectTotalAmtMap = new HashMap<>(16);
        Map<String, BigDecimal> budgetTotalAmtMap = new HashMap<>(16);
        // getLastOpAmount uses this to find this bill's earlier effective execution records.
        String billId = budgetParam.bill.getPkValue().toString();

        for (BudgetRegValue budgetRegValue : budgetRegValues) {
            DynamicObject project = budgetRegValue.getProjectValue();
            if (project == null) {
                continue;
            }
            // 是否为项目成本管控
            boolean isProCostControl = ProBudgetControlHelper.checkIsProCostControl(project);
            if (!isProCostControl) {
                continue;
            }
            BigDecimal amount = budgetRegValue.getAmountValue();
            BigDecimal proTotalAmt = projectTotalAmtMap.get(project.getPkValue().toString());
            if (proTotalAmt == null) {
                proTotalAmt = BigDecimal.ZERO;
            }
            // Example: two lines of project P with amounts 30 and 20 leave P at 50, whether or not
            // they name a budget item.
            projectTotalAmtMap.put(project.getPkValue().toString(), proTotalAmt.add(amount));

            DynamicObject budget = budgetRegValue.getBudgetValue();
            if (budget == null) {
                continue;
            }
            BigDecimal budgetAmt = budgetTotalAmtMap.get(budget.getPkValue().toString());
            if (budgetAmt == null) {
                budgetAmt = BigDecimal.ZERO;
            }
            budgetTotalAmtMap.put(budget.getPkValue().toString(), budgetAmt.add(amount));
        }

        // These maps record which project or budget item has already had its stored amounts added.
        // A key that appears on several lines therefore adds them once, on the first line that
        // reaches that point.
        Map<String, BigDecimal> proPreUseAmtMap = new HashMap<>(16);
        Map<String, BigDecimal> proUseAmtMap = new HashMap<>(16);
        Map<String, BigDecimal> budPreUseAmtMap = new HashMap<>(16);
        Map<String, BigDecimal> budUseAmtMap = new HashMap<>(16);

        // The second pass repeats the first pass's skips. It also drops lines with new control off
        // or without a control record, so those lines produce no bean.
        for (BudgetRegValue budgetRegValue : budgetRegValues) {
            BudgetValidateBean budgetValidateBean = new BudgetValidateBean();
            budgetValidateBean.setOperation(budgetParam.getOp());

            BudgetSourceTypeEnum budgetType = budgetRegValue.getBudgetTypeValue();
            DynamicObject project = budgetRegValue.getProjectValue();
            if (project == null) {
                continue;
            }
            // 是否为项目成本管控
            boolean isProCostControl = ProBudgetControlHelper.checkIsProCostControl(project);
            if (!isProCostControl) {
                continue;
            }
            DynamicObject budget = budgetRegValue.getBudgetValue();
            BigDecimal amount = budgetRegValue.getAmountValue();
            DynamicObject currency = budgetRegValue.getCurrencyValue();
            Date bizDate = budgetRegValue.getBizDateValue();
            // 是否启用新版预算
            boolean budgetCtrl = ProBudgetControlHelper.checkIsNewProBudgetCtrl(Long.valueOf(project.getPkValue().toString()));
            // The flag is set on the bean, but a line with new control off is skipped and its bean
            // is not returned.
            budgetValidateBean.setBudgetCtrl(budgetCtrl);
            if (!budgetCtrl) {
                continue;
            }

            budgetValidateBean.setProject(project);
            budgetValidateBean.setBudget(budget);
            budgetValidateBean.setBizDate(bizDate);
            budgetValidateBean.setCurrency(currency);
            budgetValidateBean.setAmount(amount);
            budgetValidateBean.setCheckBalanceType("USAGE");
            String controlTarget = budgetParam.regBillInfo.getString("controltarget");
            BudgetControlTargetEnum controlTargetEnum = BudgetControlTargetEnum.getEnumByValue(controlTarget);
            budgetValidateBean.setBudgetControlTargetEnum(controlTargetEnum);

            BigDecimal budgetAmt;
            BigDecimal remindRate;
            BigDecimal controlRate;
            BigDecimal remindAmt;
            BigDecimal controlAmt;
            ProBudgetCtrlEnums proBudgetCtrl = ProBudgetControlHelper.getProjectBudgetControlType(project);
            // Thresholds are rounded HALF_UP to the currency's amount precision, or to 10 places
            // when the line has no currency.
            int amtPrecision = 10;
            if (currency != null) {
                amtPrecision = currency.getInt("amtprecision");
            }
            // For a project-level line, thresholds and stored amounts come from the project total
            // record, or from the year record under year-budget control.
            if (budget == null) {

                QFilter filter = new QFilter("tproject", QCP.equals, project.getPkValue())
                        .and("tbudgettype", QCP.equals, budgetType.getValue());
                DynamicObject totalBudgetCtrl = BusinessDataServiceHelper.loadSingle("pmas_totalbudgetctrl", new QFilter[]{filter});
                if (totalBudgetCtrl == null) {
                    continue;
                }
                remindRate = totalBudgetCtrl.getBigDecimal("tremindrate");
                controlRate = totalBudgetCtrl.getBigDecimal("tcontrolrate");

                budgetAmt = totalBudgetCtrl.getBigDecimal("tbudgetamt");
                BigDecimal sumBudgetAmt = totalBudgetCtrl.getBigDecimal("tsumbudamt");
                BigDecimal preOccupyUsageAmt;
                BigDecimal usageAmt;

                // Overall control bases the thresholds on tbudgetamt, year control on the year's
                // ybudgetamt, and any other type on the cumulative tsumbudamt.
                if (proBudgetCtrl.getValue().equalsIgnoreCase(ProBudgetCtrlEnums.CTRL_OVERALLBUDGET.getValue())) {

                    // Dividing a rate by 100 always terminates, so the exact divide cannot throw.
                    // Example: tbudgetamt 600, reminder rate 80 and precision 2 give 600 × 0.80 =
                    // 480.00. A rate of zero or less gives a zero threshold, which any positive
                    // total exceeds.
                    remindAmt = remindRate.compareTo(BigDecimal.ZERO) > 0 ? budgetAmt.multiply(remindRate.divide(BigDecimal.valueOf(100))).setScale(amtPrecision, RoundingMode.HALF_UP) : BigDecimal.ZERO;
                    controlAmt = controlRate.compareTo(BigDecimal.ZERO) > 0 ? budgetAmt.multiply(controlRate.divide(BigDecimal.valueOf(100))).setScale(amtPrecision, RoundingMode.HALF_UP) : BigDecimal.ZERO;

                    preOccupyUsageAmt = totalBudgetCtrl.getBigDecimal("tpreoccupyusageamt");
                    usageAmt = totalBudgetCtrl.getBigDecimal("tusageamt");
                } else if (proBudgetCtrl.getValue().equalsIgnoreCase(ProBudgetCtrlEnums.CTRL_YEARBUDGET.getValue())) {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy");
                    int year = Integer.parseInt(sdf.format(bizDate));
                    filter = new QFilter("yproject", QCP.equals, project.getPkValue())
                            .and("ybudgettype", QCP.equals, budgetType.getValue()).and("YEAR(yyear)", QCP.equals, year);
                    DynamicObject yearBudgetCtrl = BusinessDataServiceHelper.loadSingle("pmas_ybudgetctrl", new QFilter[]{filter});
                    if (yearBudgetCtrl == null) {
                        continue;
                    }
                    BigDecimal yearBudgetAmt = yearBudgetCtrl.getBigDecimal("ybudgetamt");
                    remindRate = yearBudgetCtrl.getBigDecimal("yremindrate");
                    controlRate = yearBudgetCtrl.getBigDecimal("ycontrolrate");
                    remindAmt = remindRate.compareTo(BigDecimal.ZERO) > 0 ? yearBudgetAmt.multiply(remindRate.divide(BigDecimal.valueOf(100))).setScale(amtPrecision, RoundingMode.HALF_UP) : BigDecimal.ZERO;
                    controlAmt = controlRate.compareTo(BigDecimal.ZERO) > 0 ? yearBudgetAmt.multiply(controlRate.divide(BigDecimal.valueOf(100))).setScale(amtPrecision, RoundingMode.HALF_UP) : BigDecimal.ZERO;

                    preOccupyUsageAmt = yearBudgetCtrl.getBigDecimal("ypreoccupyusageamt");
                    usageAmt = yearBudgetCtrl.getBigDecimal("yusageamt");
                } else {
                    remindAmt = remindRate.compareTo(BigDecimal.ZERO) > 0 ? sumBudgetAmt.multiply(remindRate.divide(BigDecimal.valueOf(100))).setScale(amtPrecision, RoundingMode.HALF_UP) : BigDecimal.ZERO;
                    controlAmt = controlRate.compareTo(BigDecimal.ZERO) > 0 ? sumBudgetAmt.multiply(controlRate.divide(BigDecimal.valueOf(100))).setScale(amtPrecision, RoundingMode.HALF_UP) : BigDecimal.ZERO;

                    preOccupyUsageAmt = totalBudgetCtrl.getBigDecimal("tpreoccupyusageamt");
                    usageAmt = totalBudgetCtrl.getBigDecimal("tusageamt");
                }

                // 项目执行入口单独考虑，减去本单据已生效的执行金额
                if (budgetParam.budgetAction.equals("execProjectBudget")){
                    // With a null budget the lookup is not filtered by budget item, so it sums all
                    // of this bill's effective execution amounts for the project. Subtracting them
                    // keeps the bill's earlier execution from counting again next to its current
                    // line amounts.
                    BigDecimal lastOpAmount = this.getLastOpAmount(billId,null,project,controlTargetEnum.getValue()) ;
                    preOccupyUsageAmt = preOccupyUsageAmt.subtract(lastOpAmount) ;
                }

                // Starts from this bill's amounts for the project, summed in the first pass.
                BigDecimal proTotalAmt = projectTotalAmtMap.get(project.getPkValue().toString());

                BigDecimal proPreUseAmt = proPreUseAmtMap.get(project.getPkValue().toString());
                if (proPreUseAmt == null) {
                    proTotalAmt = proTotalAmt.add(preOccupyUsageAmt);
                    proPreUseAmtMap.put(project.getPkValue().toString(), preOccupyUsageAmt);
                }

                BigDecimal proUseAmt = proUseAmtMap.get(project.getPkValue().toString());
                if (proUseAmt == null) {
                    proTotalAmt = proTotalAmt.add(usageAmt);
                    proUseAmtMap.put(project.getPkValue().toString(), usageAmt);
                }

                // Written back so that later lines of the same project, and the comparison below,
                // see the full total.
                projectTotalAmtMap.put(project.getPkValue().toString(), proTotalAmt);
            } else {
                // 查找预算项的总预算控制明细
                QFilter filter = new QFilter("project", QCP.equals, project.getPkValue()).and("budget", QCP.equals, budget.getPkValue()).and("budgettype", QCP.equals, budgetType.getValue());
                DynamicObject totalBudgetCtrlDetail = BusinessDataServiceHelper.loadSingle("pmas_tbudgetctrldetail", new QFilter[]{filter});
                if (totalBudgetCtrlDetail == null) {
                    continue;
                }
                BigDecimal budgetItemAmt = totalBudgetCtrlDetail.getBigDecimal("budgetamt");

                // 累计总金额
                BigDecimal budgetItemSumAmt = totalBudgetCtrlDetail.getBigDecimal("sumbudamt");
                remindRate = totalBudgetCtrlDetail.getBigDecimal("remindrate");
                controlRate = totalBudgetCtrlDetail.getBigDecimal("controlrate");
                BigDecimal preOccupyUsageAmt;
                BigDecimal usageAmt;

                // Item thresholds follow the same choice as at project level: budgetamt under
                // overall control, the year detail under year control, and sumbudamt otherwise.
                if (proBudgetCtrl.getValue().equalsIgnoreCase(ProBudgetCtrlEnums.CTRL_OVERALLBUDGET.getValue())) {
                    remindAmt = remindRate.compareTo(BigDecimal.ZERO) > 0 ? budgetItemAmt.multiply(remindRate.divide(BigDecimal.valueOf(100))).setScale(amtPrecision, RoundingMode.HALF_UP) : BigDecimal.ZERO;
                    controlAmt = controlRate.compareTo(BigDecimal.ZERO) > 0 ? budgetItemAmt.multiply(controlRate.divide(BigDecimal.valueOf(100))).setScale(amtPrecision, RoundingMode.HALF_UP) : BigDecimal.ZERO;

                    preOccupyUsageAmt = totalBudgetCtrlDetail.getBigDecimal("preoccupyusageamt");
                    usageAmt = totalBudgetCtrlDetail.getBigDecimal("usageamt");
                } else if (proBudgetCtrl.getValue().equalsIgnoreCase(ProBudgetCtrlEnums.CTRL_YEARBUDGET.getValue())) {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy");
                    int year = Integer.parseInt(sdf.format(bizDate));
                    filter = new QFilter("project", QCP.equals, project.getPkValue())
                            .and("budget", QCP.equals, budget.getPkValue()).and("YEAR(year)", QCP.equals, year).and("budgettype", QCP.equals, budgetType.getValue());
                    DynamicObject yearBudgetCtrlDetail = BusinessDataServiceHelper.loadSingle("pmas_ybudgetctrldetail", new QFilter[]{filter});
                    if (yearBudgetCtrlDetail == null) {
                        continue;
                    }

                    // 年度预算
                    budgetAmt = yearBudgetCtrlDetail.getBigDecimal("budgetamt");
                    remindRate = yearBudgetCtrlDetail.getBigDecimal("remindrate");
                    controlRate = yearBudgetCtrlDetail.getBigDecimal("controlrate");
                    remindAmt = remindRate.compareTo(BigDecimal.ZERO) > 0 ? budgetAmt.multiply(remindRate.divide(BigDecimal.valueOf(100))).setScale(amtPrecision, RoundingMode.HALF_UP) : BigDecimal.ZERO;
                    controlAmt = controlRate.compareTo(BigDecimal.ZERO) > 0 ? budgetAmt.multiply(controlRate.divide(BigDecimal.valueOf(100))).setScale(amtPrecision, RoundingMode.HALF_UP) : BigDecimal.ZERO;

                    preOccupyUsageAmt = yearBudgetCtrlDetail.getBigDecimal("preoccupyusageamt");
                    usageAmt = yearBudgetCtrlDetail.getBigDecimal("usageamt");
                } else {
                    remindAmt = remindRate.compareTo(BigDecimal.ZERO) > 0 ? budgetItemSumAmt.multiply(remindRate.divide(BigDecimal.valueOf(100))).setScale(amtPrecision, RoundingMode.HALF_UP) : BigDecimal.ZERO;
                    controlAmt = controlRate.compareTo(BigDecimal.ZERO) > 0 ? budgetItemSumAmt.multiply(controlRate.divide(BigDecimal.valueOf(100))).setScale(amtPrecision, RoundingMode.HALF_UP) : BigDecimal.ZERO;

                    preOccupyUsageAmt = totalBudgetCtrlDetail.getBigDecimal("preoccupyusageamt");
                    usageAmt = totalBudgetCtrlDetail.getBigDecimal("usageamt");
                }

                // 项目执行入口单独考虑，减去本单据已生效的执行金额
                if (budgetParam.budgetAction.equals("execProjectBudget")){
                    // Also filtered by budget item, so only this item's earlier effective
                    // execution amounts are removed.
                    BigDecimal lastOpAmount = this.getLastOpAmount(billId,budget,project,controlTargetEnum.getValue()) ;
                    preOccupyUsageAmt = preOccupyUsageAmt.subtract(lastOpAmount) ;
                }
                // The first pass created an entry for every budget item on a controlled line, so
                // this lookup finds this bill's amount for the item.
                BigDecimal budTotalAmt = budgetTotalAmtMap.get(budget.getPkValue().toString());
                // As at project level, the item's stored amounts are added once per budget item
                // key.
                BigDecimal budPreUseAmt = budPreUseAmtMap.get(budget.getPkValue().toString());
                if (budPreUseAmt == null) {
                    budTotalAmt = budTotalAmt.add(preOccupyUsageAmt);
                    budPreUseAmtMap.put(budget.getPkValue().toString(), preOccupyUsageAmt);
                }

                BigDecimal budUseAmt = budUseAmtMap.get(budget.getPkValue().toString());
                if (budUseAmt == null) {
                    budTotalAmt = budTotalAmt.add(usageAmt);
                    budUseAmtMap.put(budget.getPkValue().toString(), usageAmt);
                }
                budgetTotalAmtMap.put(budget.getPkValue().toString(), budTotalAmt);
            }

            // Rates are passed on as percentages, which is why the thresholds divide them by 100.
            budgetValidateBean.setStrongControlRate(controlRate);
            budgetValidateBean.setWeakControlRate(remindRate);
            // Item lines compare the item's total. Project-level lines compare the project's
            // total, which covers every line of the project in this bill.
            if (budget != null) {
                BigDecimal budgetTotalAmt = budgetTotalAmtMap.get(budget.getPkValue().toString());
                budgetValidateBean.setSumAmount(budgetTotalAmt);
                // A total above the control amount sets strong control, with the overrun as the
                // balance. Otherwise, a total above the reminder amount sets weak control.
                // Example: 550 against control 540 gives strong control and balance 10; against
                // control 600 and reminder 480 it gives weak control and balance 70. At or below
                // both thresholds, the flags and balance stay unset.
                if (budgetTotalAmt.compareTo(controlAmt) > 0) {
                    budgetValidateBean.setStrongControl(true);
                    budgetValidateBean.setBalanceAmount(budgetTotalAmt.subtract(controlAmt));
                    budgetValidateBean.setWeakControl(false);
                } else if (budgetTotalAmt.compareTo(remindAmt) > 0) {
                    budgetValidateBean.setStrongControl(false);
                    budgetValidateBean.setBalanceAmount(budgetTotalAmt.subtract(remindAmt));
                    budgetValidateBean.setWeakControl(true);
                }
                // The bean is added even when no threshold is crossed, so callers see every
                // checked line.
                validateBeanList.add(budgetValidateBean);
            } else {
                // 按项目汇总金额判断是否超支
                BigDecimal projectTotalAmt = projectTotalAmtMap.get(project.getPkValue().toString());
                budgetValidateBean.setSumAmount(projectTotalAmt);
                if (projectTotalAmt.compareTo(controlAmt) > 0) {
                    budgetValidateBean.setStrongControl(true);
                    budgetValidateBean.setBalanceAmount(projectTotalAmt.subtract(controlAmt));
                    budgetValidateBean.setWeakControl(false);
                } else if (projectTotalAmt.compareTo(remindAmt) > 0) {
                    budgetValidateBean.setStrongControl(false);
                    budgetValidateBean.setBalanceAmount(projectTotalAmt.subtract(remindAmt));
                    budgetValidateBean.setWeakControl(true);
                }
                validateBeanList.add(budgetValidateBean);
            }
        }
        return validateBeanList;
    }

    /**
     * Occupy check. It has the same two-pass structure as the usage check but uses pre-occupied
     * and occupied amounts, and it marks beans with the balance type OCCUPY. It reads no year
     * records, so thresholds always come from the total record or the total detail.
     */
    public List<BudgetValidateBean> checkBudgetOccupyBalance(BudgetParam budgetParam){

        List<BudgetValidateBean> validateBeanList = new ArrayList<>(10);

        List<BudgetRegValue> budgetRegValues = budgetParam.getBudgetRegValues();

        Map<String, BigDecimal> projectTotalAmtMap = new HashMap<>(16);
        Map<String, BigDecimal> budgetTotalAmtMap = new HashMap<>(16);
        String billId = budgetParam.bill.getPkValue().toString();

        // First pass: this bill's amounts per project, over every controlled line, and per budget
        // item, over lines that name one.
        for (BudgetRegValue budgetRegValue : budgetRegValues) {
            DynamicObject project = budgetRegValue.getProjectValue();
            if (project == null) {
                continue;
            }
            // 是否为项目成本管控
            boolean isProCostControl = ProBudgetControlHelper.checkIsProCostControl(project);
            if (!isProCostControl) {
                continue;
            }
            BigDecimal amount = budgetRegValue.getAmountValue();
            BigDecimal proTotalAmt = projectTotalAmtMap.get(project.getPkValue().toString());
            if (proTotalAmt == null) {
                proTotalAmt = BigDecimal.ZERO;
            }
            projectTotalAmtMap.put(project.getPkValue().toString(), proTotalAmt.add(amount));

            DynamicObject budget = budgetRegValue.getBudgetValue();
            if (budget == null) {
                continue;
            }
            BigDecimal budgetAmt = budgetTotalAmtMap.get(budget.getPkValue().toString());
            if (budgetAmt == null) {
                budgetAmt = BigDecimal.ZERO;
            }
            budgetTotalAmtMap.put(budget.getPkValue().toString(), budgetAmt.add(amount));
        }

        // Once-per-key markers for the stored pre-occupied and occupied amounts, kept separate
        // from the usage check's markers.
        Map<String, BigDecimal> proPreOccupyAmtMap = new HashMap<>(16);
        Map<String, BigDecimal> proOccupyAmtMap = new HashMap<>(16);
        Map<String, BigDecimal> budPreOccupyAmtMap = new HashMap<>(16);
        Map<String, BigDecimal> budOccupyAmtMap = new HashMap<>(16);

        for (BudgetRegValue budgetRegValue : budgetRegValues) {
            BudgetValidateBean budgetValidateBean = new BudgetValidateBean();
            budgetValidateBean.setOperation(budgetParam.getOp());
            BudgetSourceTypeEnum budgetType = budgetRegValue.getBudgetTypeValue();
            DynamicObject project = budgetRegValue.getProjectValue();
            if (project == null) {
                continue;
            }
            // 是否为项目成本管控
            boolean isProCostControl = ProBudgetControlHelper.checkIsProCostControl(project);
            if (!isProCostControl) {
                continue;
            }
            DynamicObject budget = budgetRegValue.getBudgetValue();
            BigDecimal amount = budgetRegValue.getAmountValue();
            DynamicObject currency = budgetRegValue.getCurrencyValue();
            Date bizDate = budgetRegValue.getBizDateValue();
            // 是否启用新版预算
            boolean budgetCtrl = ProBudgetControlHelper.checkIsNewProBudgetCtrl(Long.valueOf(project.getPkValue().toString()));
            budgetValidateBean.setBudgetCtrl(budgetCtrl);
            if (!budgetCtrl) {
                continue;
            }

            budgetValidateBean.setProject(project);
            budgetValidateBean.setBudget(budget);
            budgetValidateBean.setBizDate(bizDate);
            budgetValidateBean.setCurrency(currency);
            budgetValidateBean.setAmount(amount);
            budgetValidateBean.setCheckBalanceType("OCCUPY");
            String controlTarget = budgetParam.regBillInfo.getString("controltarget");
            BudgetControlTargetEnum controlTargetEnum = BudgetControlTargetEnum.getEnumByValue(controlTarget);
            budgetValidateBean.setBudgetControlTargetEnum(controlTargetEnum);

            BigDecimal budgetAmt;
            BigDecimal remindRate;
            BigDecimal controlRate;
            BigDecimal remindAmt;
            BigDecimal controlAmt;
            ProBudgetCtrlEnums proBudgetCtrl = ProBudgetControlHelper.getProjectBudgetControlType(project);
            int amtPrecision = 10;
            if (currency != null) {
                amtPrecision = currency.getInt("amtprecision");
            }
            if (budget == null) {

                QFilter filter = new QFilter("tproject", QCP.equals, project.getPkValue())
                        .and("tbudgettype", QCP.equals, budgetType.getValue());
                DynamicObject totalBudgetCtrl = BusinessDataServiceHelper.loadSingle("pmas_totalbudgetctrl", new QFilter[]{filter});
                if (totalBudgetCtrl == null) {
                    continue;
                }
                remindRate = totalBudgetCtrl.getBigDecimal("tremindrate");
                controlRate = totalBudgetCtrl.getBigDecimal("tcontrolrate");
                budgetAmt = totalBudgetCtrl.getBigDecimal("tbudgetamt");
                // Only cumulative-year control switches the base to tsumbudamt. Every other type,
                // year control included, uses tbudgetamt.
                if (proBudgetCtrl.getValue().equalsIgnoreCase(ProBudgetCtrlEnums.CTRL_SUMYEARBUDGET.getValue())) {
                    budgetAmt = totalBudgetCtrl.getBigDecimal("tsumbudamt");
                }
                remindAmt = remindRate.compareTo(BigDecimal.ZERO) > 0 ? budgetAmt.multiply(remindRate.divide(BigDecimal.valueOf(100))).setScale(amtPrecision, RoundingMode.HALF_UP) : BigDecimal.ZERO;
                controlAmt = controlRate.compareTo(BigDecimal.ZERO) > 0 ? budgetAmt.multiply(controlRate.divide(BigDecimal.valueOf(100))).setScale(amtPrecision, RoundingMode.HALF_UP) : BigDecimal.ZERO;

                // Stored project-level amounts. Together with this bill's amounts they form the
                // occupied total compared below.
                BigDecimal preOccupyAmt = totalBudgetCtrl.getBigDecimal("tpreoccupyamt");
                BigDecimal occupyAmt = totalBudgetCtrl.getBigDecimal("toccupyamt");
                // 项目执行入口单独考虑，减去本单据已生效的执行金额
                if (budgetParam.budgetAction.equals("execProjectBudget")){
                    // The same correction as in the usage check, covering all budget items of the
                    // project.
                    BigDecimal lastOpAmount = this.getLastOpAmount(billId,null,project,controlTargetEnum.getValue()) ;
                    preOccupyAmt = preOccupyAmt.subtract(lastOpAmount) ;
                }

                // Example: bill lines totalling 100, pre-occupied 200 and occupied 300 give 600 on
                // the project's first line. A later line of the project leaves 600 unchanged.
                BigDecimal proTotalAmt = projectTotalAmtMap.get(project.getPkValue().toString());

                BigDecimal proPreOccupyAmt = proPreOccupyAmtMap.get(project.getPkValue().toString());
                if (proPreOccupyAmt == null) {
                    proTotalAmt = proTotalAmt.add(preOccupyAmt);
                    proPreOccupyAmtMap.put(project.getPkValue().toString(), preOccupyAmt);
                }

                BigDecimal proOccupyAmt = proOccupyAmtMap.get(project.getPkValue().toString());
                if (proOccupyAmt == null) {
                    proTotalAmt = proTotalAmt.add(occupyAmt);
                    proOccupyAmtMap.put(project.getPkValue().toString(), occupyAmt);
                }

                projectTotalAmtMap.put(project.getPkValue().toString(), proTotalAmt);
            } else {
                // A budget-item line needs its total detail; without it the line yields no bean.
                QFilter filter = new QFilter("project", QCP.equals, project.getPkValue()).and("budget", QCP.equals, budget.getPkValue()).and("budgettype", QCP.equals, budgetType.getValue());
                DynamicObject totalBudgetCtrlDetail = BusinessDataServiceHelper.loadSingle("pmas_tbudgetctrldetail", new QFilter[]{filter});
                if (totalBudgetCtrlDetail == null) {
                    continue;
                }
                BigDecimal budgetItemAmt = totalBudgetCtrlDetail.getBigDecimal("budgetamt");
                // sumbudamt replaces budgetamt only under cumulative-year control.
                if (proBudgetCtrl.getValue().equalsIgnoreCase(ProBudgetCtrlEnums.CTRL_SUMYEARBUDGET.getValue())) {
                    budgetItemAmt = totalBudgetCtrlDetail.getBigDecimal("sumbudamt");
                }
                remindRate = totalBudgetCtrlDetail.getBigDecimal("remindrate");
                controlRate = totalBudgetCtrlDetail.getBigDecimal("controlrate");
                // Example: budgetamt 1000, control rate 90 and precision 2 give 900.00, while a
                // reminder rate of 0 gives 0.
                remindAmt = remindRate.compareTo(BigDecimal.ZERO) > 0 ? budgetItemAmt.multiply(remindRate.divide(BigDecimal.valueOf(100))).setScale(amtPrecision, RoundingMode.HALF_UP) : BigDecimal.ZERO;
                controlAmt = controlRate.compareTo(BigDecimal.ZERO) > 0 ? budgetItemAmt.multiply(controlRate.divide(BigDecimal.valueOf(100))).setScale(amtPrecision, RoundingMode.HALF_UP) : BigDecimal.ZERO;

                BigDecimal preOccupyAmt = totalBudgetCtrlDetail.getBigDecimal("preoccupyamt");
                BigDecimal occupyAmt = totalBudgetCtrlDetail.getBigDecimal("occupyamt");
                // 项目执行入口单独考虑，减去本单据已生效的执行金额
                if (budgetParam.budgetAction.equals("execProjectBudget")){
                    BigDecimal lastOpAmount = this.getLastOpAmount(billId,budget,project,controlTargetEnum.getValue()) ;
                    preOccupyAmt = preOccupyAmt.subtract(lastOpAmount) ;
                }

                // Starts from this bill's amounts for the item, then adds the stored amounts once
                // per item key.
                BigDecimal budgetTotalAmt = budgetTotalAmtMap.get(budget.getPkValue().toString());
                BigDecimal budPreOccupyAmt = budPreOccupyAmtMap.get(budget.getPkValue().toString());
                if (budPreOccupyAmt == null) {
                    budgetTotalAmt = budgetTotalAmt.add(preOccupyAmt);
                    budPreOccupyAmtMap.put(budget.getPkValue().toString(), preOccupyAmt);
                }

                BigDecimal budOccupyAmt = budOccupyAmtMap.get(budget.getPkValue().toString());
                if (budOccupyAmt == null) {
                    budgetTotalAmt = budgetTotalAmt.add(occupyAmt);
                    budOccupyAmtMap.put(budget.getPkValue().toString(), occupyAmt);
                }
                budgetTotalAmtMap.put(budget.getPkValue().toString(), budgetTotalAmt);
            }

            // The comparison below matches the usage check: strong control above the control
            // amount, otherwise weak control above the reminder amount.
            budgetValidateBean.setStrongControlRate(controlRate);
            budgetValidateBean.setWeakControlRate(remindRate);
            if (budget != null) {
                BigDecimal budgetTotalAmt = budgetTotalAmtMap.get(budget.getPkValue().toString());
                budgetValidateBean.setSumAmount(budgetTotalAmt);
                if (budgetTotalAmt.compareTo(controlAmt) > 0) {
                    budgetValidateBean.setStrongControl(true);
                    budgetValidateBean.setBalanceAmount(budgetTotalAmt.subtract(controlAmt));
                    budgetValidateBean.setWeakControl(false);
                } else if (budgetTotalAmt.compareTo(remindAmt) > 0) {
                    budgetValidateBean.setStrongControl(false);
                    budgetValidateBean.setBalanceAmount(budgetTotalAmt.subtract(remindAmt));
                    budgetValidateBean.setWeakControl(true);
                }
                validateBeanList.add(budgetValidateBean);
            } else {
                // 按项目汇总金额判断是否超支
                BigDecimal projectTotalAmt = projectTotalAmtMap.get(project.getPkValue().toString());
                budgetValidateBean.setSumAmount(projectTotalAmt);
                if (projectTotalAmt.compareTo(controlAmt) > 0) {
                    budgetValidateBean.setStrongControl(true);
                    budgetValidateBean.setBalanceAmount(projectTotalAmt.subtract(controlAmt));
                    budgetValidateBean.setWeakControl(false);
                } else if (projectTotalAmt.compareTo(remindAmt) > 0) {
                    budgetValidateBean.setStrongControl(false);
                    budgetValidateBean.setBalanceAmount(projectTotalAmt.subtract(remindAmt));
                    budgetValidateBean.setWeakControl(true);
                }
                validateBeanList.add(budgetValidateBean);
            }
        }
        return validateBeanList;
    }

    /**
     *  获取本单据已生效的执行操作金额合计
     *
     * @param billId String
     * @param budget DynamicObject
     * @param project DynamicObject
     * @param controlTarget String
     * @return BigDecimal
     */
    private BigDecimal getLastOpAmount(String billId, DynamicObject budget, DynamicObject project , String controlTarget){
        // Sums the amount of this bill's effective take-operation execution records, narrowed by
        // budget item and project when they are given. Returns zero when nothing matches.
        BigDecimal amount = BigDecimal.ZERO;

        // Records must belong to this bill, be effective and carry the take-operation action.
        QFilter filter = new QFilter("billid", QCP.equals, billId ).and("iseffect", QCP.equals, true)
                .and("opaction",QCP.equals,BillFieldTypeEnum.TAKE_OPERATION.getNumber());
        // Primary keys are parsed as longs, so a key that is not numeric throws
        // NumberFormatException.
        if (budget != null){
            filter.and("probudget",QCP.equals, Long.parseLong(budget.getPkValue().toString()));
        }
        if (project != null){
            filter.and("project", QCP.equals, Long.parseLong(project.getPkValue().toString()));
        }
        // The control type is narrowed to take operation only when the target is occupy-and-use;
        // for any other target, records of every control type count.
        if (BudgetControlTargetEnum.BUDGETOCCUPYANDUSE.getValue().equalsIgnoreCase(controlTarget)){
            filter.and("controltype",QCP.equals, BudgetControlTypeEnum.TAKEOPERATION.getValue());
        }

        // Loads only the amount field of the matching records.
        DynamicObject[] records = BusinessDataServiceHelper.load("pmas_budgetexerecord","amount", new QFilter[]{filter});
        if (records.length > 0){
            // Adds all the amounts; for example, records of 30 and 20 give 50.
            amount = Arrays.stream(records).map(o->o.getBigDecimal("amount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
        }
        return amount;
    }
}
