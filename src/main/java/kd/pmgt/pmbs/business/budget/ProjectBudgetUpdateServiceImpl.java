/*
 * Keeps a project's budget counters in step with bill operations and logs each change as a ledger
 * row in pmas_budgetexerecord. The occupy methods move amounts between the pre-occupied and
 * occupied counters of the total control row and its per-budget detail row. The execute methods do
 * the same for pre-occupied usage and usage, and also touch yearly rows; under cumulative-year
 * control they draw on last year's unused balance first. Each counter row is loaded, changed in
 * memory and saved on its own. Each new ledger row clears the effective flag on the bill's rows of
 * the opposite action, and later effect, return and release steps read their amounts back from the
 * rows that are still effective.
 */
package kd.pmgt.pmbs.business.budget;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.business.helper.ProBudgetControlHelper;
import kd.pmgt.pmbs.common.budget.BudgetParam;
import kd.pmgt.pmbs.common.budget.BudgetRegValue;
import kd.pmgt.pmbs.common.enums.BudgetControlTargetEnum;
import kd.pmgt.pmbs.common.enums.BudgetControlTypeEnum;
import kd.pmgt.pmbs.common.enums.BudgetSourceTypeEnum;
import kd.pmgt.pmbs.common.enums.ProBudgetCtrlEnums;
import kd.pmgt.pmbs.common.enums.budgetreg.BillFieldTypeEnum;

/**
 * Holds no state of its own: each method works only on its argument and on rows it loads. The
 * BudgetParam methods loop over budgetParam.budgetRegValues and skip a value unless its project is
 * non-null and passes both the cost-control check and the new budget-control check in
 * ProBudgetControlHelper. The two map-based return methods instead read a single project, budget,
 * amount and period. Total rows are keyed by project plus budget type. Detail rows add a budget
 * key, and yearly rows add a calendar year.
 */
public class ProjectBudgetUpdateServiceImpl implements ProjectBudgetUpdateService {

    /**
     * Pre-occupies budget by adding each value's amount to tpreoccupyamt on the project's total
     * row and to preoccupyamt on the matching detail row. It then logs a take row with control
     * type TAKEOPERATION. A missing total or detail row is passed over without error, and the
     * ledger row is still written for every value that passed the project checks. Example:
     * pre-occupied 200 with a value of 50 becomes 250.
     */
    @Override
    public void occupyOccupy(BudgetParam budgetParam) {
        List<BudgetRegValue> budgetRegValues = budgetParam.budgetRegValues;
        for (BudgetRegValue budgetRegValue : budgetRegValues) {
            DynamicObject project = budgetRegValue.getProjectValue();
            if (project == null) {
                continue;
            }
            boolean isProCostControl = ProBudgetControlHelper.checkIsProCostControl(project);
            if (!isProCostControl) {
                continue;
            }
            // The project key is parsed to a Long from its string form, so a primary key that is
            // not numeric throws NumberFormatException here rather than being skipped.
            boolean budgetCtrl = ProBudgetControlHelper.checkIsNewProBudgetCtrl(Long.valueOf(project.getPkValue().toString()));
            if (!budgetCtrl) {
                continue;
            }
            // The budget type chooses which control rows apply. getBudgetTypeValue() has to be
            // non-null for every value that gets this far, because getValue() is called on it
            // directly.
            String budgetType = budgetRegValue.getBudgetTypeValue().getValue();
            BigDecimal amount = budgetRegValue.getAmountValue();
            //预算管控
            QFilter filter = new QFilter("tproject", QCP.equals, project.getPkValue()).and(new QFilter("tbudgettype", QCP.equals, budgetType));
            // A null result means the project has no total row for this budget type; then only the
            // detail row and the ledger change for this value.
            DynamicObject totalBudgetCtrl = BusinessDataServiceHelper.loadSingle("pmas_totalbudgetctrl", new QFilter[]{filter});
            if (totalBudgetCtrl != null) {
                BigDecimal preOccupyAmt = totalBudgetCtrl.getBigDecimal("tpreoccupyamt");
                BigDecimal newPreOccupyAmt = preOccupyAmt.add(amount);
                totalBudgetCtrl.set("tpreoccupyamt", newPreOccupyAmt);
                // Each row is saved straight after its change rather than batched, so rows handled
                // earlier in the loop are already written when a later value is processed.
                SaveServiceHelper.save(new DynamicObject[]{totalBudgetCtrl});
            }
            //明细预算
            DynamicObject budget = budgetRegValue.getBudgetValue();
            if (budget != null) {
                // Detail rows add the budget key to the project and budget-type filter, so one
                // project can carry several detail rows, one per budget.
                filter = new QFilter("project", QCP.equals, project.getPkValue()).and(new QFilter("budgettype", QCP.equals, budgetType)).and(new QFilter("budget", QCP.equals, budget.getPkValue()));
                DynamicObject totalBudgetCtrlDetail = BusinessDataServiceHelper.loadSingle("pmas_tbudgetctrldetail", new QFilter[]{filter});
                if (totalBudgetCtrlDetail != null) {
                    BigDecimal sumPreOccupyAmt = totalBudgetCtrlDetail.getBigDecimal("preoccupyamt");
                    BigDecimal newSumPreOccupyAmt = sumPreOccupyAmt.add(amount);
                    totalBudgetCtrlDetail.set("preoccupyamt", newSumPreOccupyAmt);
                    SaveServiceHelper.save(new DynamicObject[]{totalBudgetCtrlDetail});
                }
            }
            //登记台账
            logBudgetRecord(budgetParam, budgetRegValue, BillFieldTypeEnum.TAKE_OPERATION, BudgetControlTypeEnum.TAKEOPERATION);
        }
    }

    /**
     * Turns pre-occupied budget into occupied budget when the bill takes effect, working in two
     * passes over the values. The first pass totals this call's amounts per project and per
     * budget. The second loads each control row, takes the old pre-occupation back out, adds the
     * value's own amount to the occupied counter, and logs an EXEC_OPERATION row with control type
     * TAKEOPERATION. How much pre-occupation is removed depends on whether the bill's earlier take
     * rows still add up to the new total.
     */
    @Override
    public void occupyEffect(BudgetParam budgetParam) {
        //当前传入的 信息
        List<BudgetRegValue> budgetRegValues = budgetParam.budgetRegValues;
        String billId = budgetParam.bill.getPkValue().toString();
        String controlTarget = budgetParam.regBillInfo.getString("controltarget");
        BudgetControlTargetEnum controlTargetEnum = BudgetControlTargetEnum.getEnumByValue(controlTarget);
        //归集预算管控维度 同一项目在此操作中的总金额
        Map<String, BigDecimal> proTotalAmtMap = new HashMap<>(16);
        //明细预算管控维度 同一预算在此操作中的总金额
        Map<String, BigDecimal> budgetTotalAmtMap = new HashMap<>(16);
        // The first pass applies the same skip rules as the second, so both passes see the same
        // values. The project key ignores budget type, so values of different budget types on one
        // project share one total. Example: two rows of 60 and 50 on one project and one budget
        // give a project total of 110 and a budget total of 110.
        for (BudgetRegValue budgetRegValue : budgetRegValues) {
            DynamicObject project = budgetRegValue.getProjectValue();
            if (project == null) {
                continue;
            }
            boolean isProCostControl = ProBudgetControlHelper.checkIsProCostControl(project);
            if (!isProCostControl) {
                continue;
            }
            boolean budgetCtrl = ProBudgetControlHelper.checkIsNewProBudgetCtrl(Long.valueOf(project.getPkValue().toString()));
            if (!budgetCtrl) {
                continue;
            }
            BigDecimal amount = budgetRegValue.getAmountValue();
            //----------计算当前操作中，同一项目的 金额总和-----------
            //归集预算管控模式 Map
            BigDecimal proTotalAmt = proTotalAmtMap.get(project.getPkValue().toString());
            if (proTotalAmt == null) {
                proTotalAmt = BigDecimal.ZERO;
            }
            // Accumulates into the map with put after a null-to-zero default, so the first value
            // for a key starts from zero rather than from null.
            proTotalAmtMap.put(project.getPkValue().toString(), proTotalAmt.add(amount));
            DynamicObject budget = budgetRegValue.getBudgetValue();
            if (budget != null) {
                //明细预算管控模式 Map 一个项目下，可能存在多个预算，需要归集每一个预算的金额总和
                BigDecimal budgetTotalAmt = budgetTotalAmtMap.get(budget.getPkValue().toString());
                if (budgetTotalAmt == null) {
                    budgetTotalAmt = BigDecimal.ZERO;
                }
                budgetTotalAmtMap.put(budget.getPkValue().toString(), budgetTotalAmt.add(amount));
            }
        }
        //存放 项目维度 是否已经更新过的状态
        Map<String, BigDecimal> proPreOccupyAmtMap = new HashMap<>(16);
        //存放 预算维度 是否已经更新过的状态
        Map<String, BigDecimal> budgetPreOccupyAmtMap = new HashMap<>(16);
        // Second pass. The two maps below mark which project and which budget have already had
        // their earlier take total removed; only whether a key is present is read, not the amount
        // stored under it.
        for (BudgetRegValue budgetRegValue : budgetRegValues) {
            DynamicObject project = budgetRegValue.getProjectValue();
            if (project == null) {
                continue;
            }
            boolean isProCostControl = ProBudgetControlHelper.checkIsProCostControl(project);
            if (!isProCostControl) {
                continue;
            }
            boolean budgetCtrl = ProBudgetControlHelper.checkIsNewProBudgetCtrl(Long.valueOf(project.getPkValue().toString()));
            if (!budgetCtrl) {
                continue;
            }
            String budgetType = budgetRegValue.getBudgetTypeValue().getValue();
            BigDecimal amount = budgetRegValue.getAmountValue();
            //归集预算管控模式
            QFilter filter = new QFilter("tproject", QCP.equals, project.getPkValue()).and(new QFilter("tbudgettype", QCP.equals, budgetType));
            DynamicObject totalBudgetCtrl = BusinessDataServiceHelper.loadSingle("pmas_totalbudgetctrl", new QFilter[]{filter});
            if (totalBudgetCtrl != null) {
                BigDecimal newPreOccupyAmount = totalBudgetCtrl.getBigDecimal("tpreoccupyamt");
                //获取同一项目 在即将执行操作中的 金额总和
                BigDecimal proTotalAmt = (proTotalAmtMap.get(project.getPkValue().toString()) == null) ? BigDecimal.ZERO : proTotalAmtMap.get(project.getPkValue().toString());
                // With a null budget, getLastOpAmount sums every effective take row this bill has
                // for the project, across all its budgets. It is queried again for each value,
                // after the earlier values have been logged. When budgetAction is
                // execProjectBudget that logging rewrites the amounts of matching effective rows,
                // so the result can change from one value to the next.
                BigDecimal lastOpAmount = getLastOpAmount(billId, null, controlTargetEnum.getValue(), project);
                // When the earlier take total differs from this call's project total, the first
                // value for the project subtracts the whole earlier total and later values
                // subtract nothing. When the totals match, each value subtracts its own amount.
                // Example: earlier 100 and now 60 plus 50 brings pre-occupied from 100 to 0 on the
                // first value, where it stays. Earlier 110 and now 60 plus 50 lowers it by 60,
                // then by 50.
                if (lastOpAmount.compareTo(proTotalAmt) != 0) {
                    //获取该项目状态
                    BigDecimal proPreOccupyAmt = proPreOccupyAmtMap.get(project.getPkValue().toString());
                    //存储过 那么就不进行新的计算
                    if (proPreOccupyAmt == null) {
                        //预占金额减去 上次操作的总金额
                        newPreOccupyAmount = newPreOccupyAmount.subtract(lastOpAmount);
                        //更新 存储的状态
                        proPreOccupyAmtMap.put(project.getPkValue().toString(), newPreOccupyAmount);
                    }
                } else {
                    newPreOccupyAmount = newPreOccupyAmount.subtract(amount);
                }
                totalBudgetCtrl.set("tpreoccupyamt", newPreOccupyAmount);
                // The occupied counter always grows by the value's own amount, whichever branch
                // above ran, so over the loop it rises by the full new total.
                BigDecimal occupyAmt = totalBudgetCtrl.getBigDecimal("toccupyamt");
                BigDecimal newOccupyAmt = occupyAmt.add(amount);
                totalBudgetCtrl.set("toccupyamt", newOccupyAmt);
                SaveServiceHelper.save(new DynamicObject[]{totalBudgetCtrl});
            }


            //明细预算管控模式 预占扣减
            // 一个项目下 可能有多个预算 需要按照预算维度 进行预占扣减
            DynamicObject budget = budgetRegValue.getBudgetValue();
            if (budget != null) {
                filter = new QFilter("project", QCP.equals, project.getPkValue()).and(new QFilter("budgettype", QCP.equals, budgetType)).and(new QFilter("budget", QCP.equals, budget.getPkValue()));
                DynamicObject totalBudgetCtrlDetail = BusinessDataServiceHelper.loadSingle("pmas_tbudgetctrldetail", new QFilter[]{filter});
                if (totalBudgetCtrlDetail != null) {
                    BigDecimal newSumPreOccupyAmt = totalBudgetCtrlDetail.getBigDecimal("preoccupyamt");
                    //获取同一预算 在此次操作中的总金额
                    BigDecimal budgetTotalAmt = (budgetTotalAmtMap.get(budget.getPkValue().toString()) == null) ? BigDecimal.ZERO : budgetTotalAmtMap.get(budget.getPkValue().toString());
                    //获取同一单据 该预算的上次操作金额总和
                    BigDecimal lastOpAmount = getLastOpAmount(billId, budget, controlTargetEnum.getValue(), project);
                    // Applies the same rule as the total row, this time per budget. When this
                    // bill's earlier take total for the project and budget differs from this
                    // call's budget total, the budget's first value subtracts that earlier total
                    // and later values for it subtract nothing.
                    if (lastOpAmount.compareTo(budgetTotalAmt) != 0) {
                        //获取该预算状态
                        BigDecimal budgetPreOccupyAmt = budgetPreOccupyAmtMap.get(budget.getPkValue().toString());
                        //存储过 那么就不进行新的计算
                        if (budgetPreOccupyAmt == null) {
                            newSumPreOccupyAmt = newSumPreOccupyAmt.subtract(lastOpAmount);
                            budgetPreOccupyAmtMap.put(budget.getPkValue().toString(), newSumPreOccupyAmt);
                        }
                    } else {
                        newSumPreOccupyAmt = newSumPreOccupyAmt.subtract(amount);
                    }
                    totalBudgetCtrlDetail.set("preoccupyamt", newSumPreOccupyAmt);
                    BigDecimal sumOccupyAmt = totalBudgetCtrlDetail.getBigDecimal("occupyamt");
                    BigDecimal newSumOccupyAmt = sumOccupyAmt.add(amount);
                    totalBudgetCtrlDetail.set("occupyamt", newSumOccupyAmt);
                    SaveServiceHelper.save(new DynamicObject[]{totalBudgetCtrlDetail});
                }
            }
            //登记台账
            logBudgetRecord(budgetParam, budgetRegValue, BillFieldTypeEnum.EXEC_OPERATION, BudgetControlTypeEnum.TAKEOPERATION);
        }
    }

    /**
     * Reverses an occupation by moving each value's amount from occupied back to pre-occupied on
     * both the total row and the budget's detail row, then logs a RETURN_OPERATION row. Example:
     * pre-occupied 20 and occupied 80 with a value of 30 become 50 and 50. Logging the return
     * clears the effective flag on this bill's EXEC_OPERATION rows for the same control target.
     */
    @Override
    public void occupyReturn(BudgetParam budgetParam) {
        List<BudgetRegValue> budgetRegValues = budgetParam.budgetRegValues;
        for (BudgetRegValue budgetRegValue : budgetRegValues) {
            DynamicObject project = budgetRegValue.getProjectValue();
            if (project == null) {
                continue;
            }
            boolean isProCostControl = ProBudgetControlHelper.checkIsProCostControl(project);
            if (!isProCostControl) {
                continue;
            }
            boolean budgetCtrl = ProBudgetControlHelper.checkIsNewProBudgetCtrl(Long.valueOf(project.getPkValue().toString()));
            if (!budgetCtrl) {
                continue;
            }
            String budgetType = budgetRegValue.getBudgetTypeValue().getValue();
            BigDecimal amount = budgetRegValue.getAmountValue();
            //归集预算管控模式
            QFilter filter = new QFilter("tproject", QCP.equals, project.getPkValue()).and(new QFilter("tbudgettype", QCP.equals, budgetType));
            DynamicObject totalBudgetCtrl = BusinessDataServiceHelper.loadSingle("pmas_totalbudgetctrl", new QFilter[]{filter});
            if (totalBudgetCtrl != null) {
                BigDecimal preOccupyAmt = totalBudgetCtrl.getBigDecimal("tpreoccupyamt");
                BigDecimal newPreOccupyAmount = preOccupyAmt.add(amount);
                totalBudgetCtrl.set("tpreoccupyamt", newPreOccupyAmount);
                BigDecimal occupyAmt = totalBudgetCtrl.getBigDecimal("toccupyamt");
                // No lower bound is applied, so returning more than is occupied leaves the
                // occupied counter negative.
                BigDecimal newOccupyAmt = occupyAmt.subtract(amount);
                totalBudgetCtrl.set("toccupyamt", newOccupyAmt);
                SaveServiceHelper.save(new DynamicObject[]{totalBudgetCtrl});
            }
            DynamicObject budget = budgetRegValue.getBudgetValue();
            if (budget != null) {
                //明细预算管控模式
                filter = new QFilter("project", QCP.equals, project.getPkValue()).and(new QFilter("budgettype", QCP.equals, budgetType)).and(new QFilter("budget", QCP.equals, budget.getPkValue()));
                DynamicObject totalBudgetCtrlDetail = BusinessDataServiceHelper.loadSingle("pmas_tbudgetctrldetail", new QFilter[]{filter});
                if (totalBudgetCtrlDetail != null) {
                    BigDecimal sumPreOccupyAmt = totalBudgetCtrlDetail.getBigDecimal("preoccupyamt");
                    BigDecimal newSumPreOccupyAmt = sumPreOccupyAmt.add(amount);
                    totalBudgetCtrlDetail.set("preoccupyamt", newSumPreOccupyAmt);
                    BigDecimal sumOccupyAmt = totalBudgetCtrlDetail.getBigDecimal("occupyamt");
                    BigDecimal newSumOccupyAmt = sumOccupyAmt.subtract(amount);
                    totalBudgetCtrlDetail.set("occupyamt", newSumOccupyAmt);
                    SaveServiceHelper.save(new DynamicObject[]{totalBudgetCtrlDetail});
                }
            }
            logBudgetRecord(budgetParam, budgetRegValue, BillFieldTypeEnum.RETURN_OPERATION, BudgetControlTypeEnum.TAKEOPERATION);
        }
    }

    /**
     * Releases pre-occupation by subtracting each value's amount from tpreoccupyamt and from the
     * detail row's preoccupyamt, leaving the occupied counters alone. It then logs a
     * CLEAR_OPERATION row, which clears the effective flag on the bill's TAKE_OPERATION rows for
     * this control target.
     */
    @Override
    public void occupyRelease(BudgetParam budgetParam) {
        List<BudgetRegValue> budgetRegValues = budgetParam.budgetRegValues;
        for (BudgetRegValue budgetRegValue : budgetRegValues) {
            DynamicObject project = budgetRegValue.getProjectValue();
            if (project == null) {
                continue;
            }
            boolean isProCostControl = ProBudgetControlHelper.checkIsProCostControl(project);
            if (!isProCostControl) {
                continue;
            }
            boolean budgetCtrl = ProBudgetControlHelper.checkIsNewProBudgetCtrl(Long.valueOf(project.getPkValue().toString()));
            if (!budgetCtrl) {
                continue;
            }
            String budgetType = budgetRegValue.getBudgetTypeValue().getValue();
            BigDecimal amount = budgetRegValue.getAmountValue();
            //归集预算管控模式
            QFilter filter = new QFilter("tproject", QCP.equals, project.getPkValue()).and(new QFilter("tbudgettype", QCP.equals, budgetType));
            DynamicObject totalBudgetCtrl = BusinessDataServiceHelper.loadSingle("pmas_totalbudgetctrl", new QFilter[]{filter});
            if (totalBudgetCtrl != null) {
                BigDecimal preOccupyAmt = totalBudgetCtrl.getBigDecimal("tpreoccupyamt");
                // Example: pre-occupied 50 and a value of 80 give −30; the subtraction is applied
                // as is.
                BigDecimal newPreOccupyAmt = preOccupyAmt.subtract(amount);
                totalBudgetCtrl.set("tpreoccupyamt", newPreOccupyAmt);
                SaveServiceHelper.save(new DynamicObject[]{totalBudgetCtrl});
            }
            DynamicObject budget = budgetRegValue.getBudgetValue();
            if (budget != null) {
                //明细预算管控模式
                filter = new QFilter("project", QCP.equals, project.getPkValue()).and(new QFilter("budgettype", QCP.equals, budgetType)).and(new QFilter("budget", QCP.equals, budget.getPkValue()));
                DynamicObject totalBudgetCtrlDetail = BusinessDataServiceHelper.loadSingle("pmas_tbudgetctrldetail", new QFilter[]{filter});
                if (totalBudgetCtrlDetail != null) {
                    BigDecimal sumPreOccupyAmt = totalBudgetCtrlDetail.getBigDecimal("preoccupyamt");
                    BigDecimal newSumPreOccupyAmt = sumPreOccupyAmt.subtract(amount);
                    totalBudgetCtrlDetail.set("preoccupyamt", newSumPreOccupyAmt);
                    SaveServiceHelper.save(new DynamicObject[]{totalBudgetCtrlDetail});
                }
            }
            logBudgetRecord(budgetParam, budgetRegValue, BillFieldTypeEnum.CLEAR_OPERATION, BudgetControlTypeEnum.TAKEOPERATION);
        }
    }

    /**
     * Pre-occupies usage when a bill is executed. The total row always takes the full amount.
     * Yearly rows depend on the project's control type: cumulative-year control draws on last
     * year's unused balance first and books the rest to the business date's year, year control
     * books everything to that year, and other types leave yearly rows alone. Values without a
     * budget go through the header yearly rows. Values with a budget go through the detail yearly
     * rows and move the header yearly rows by the same shares. Each share is logged as a
     * TAKE_OPERATION row with control type EXECOPERATION.
     */
    @Override
    public void executeOccupy(BudgetParam budgetParam) {
        List<BudgetRegValue> budgetRegValues = budgetParam.budgetRegValues;
        for (BudgetRegValue budgetRegValue : budgetRegValues) {
            DynamicObject project = budgetRegValue.getProjectValue();
            if (project == null) {
                continue;
            }
            boolean isProCostControl = ProBudgetControlHelper.checkIsProCostControl(project);
            if (!isProCostControl) {
                continue;
            }
            boolean budgetCtrl = ProBudgetControlHelper.checkIsNewProBudgetCtrl(Long.valueOf(project.getPkValue().toString()));
            if (!budgetCtrl) {
                continue;
            }
            //如果 是管控的项目和预算 此时 金额 才进行回写
            String budgetType = budgetRegValue.getBudgetTypeValue().getValue();
            // The amount is captured before any split below, so the total rows use the full amount
            // even after the value itself is rewritten to a share.
            BigDecimal amount = budgetRegValue.getAmountValue();
            //执行归集预算管控方案 预占使用
            Date bizDate = budgetRegValue.getBizDateValue();
            //时间为空则跳过
            if (bizDate == null) {
                // A value without a business date is skipped before any counter changes and gets
                // no ledger row, since no yearly row can be chosen for it.
                continue;
            }
            Instant instant = bizDate.toInstant();
            // The year is read in the server's default time zone, so a date close to midnight on
            // 31 December can fall in either year depending on that zone.
            ZonedDateTime zonedDateTime = instant.atZone(ZoneId.systemDefault());
            int year = zonedDateTime.getYear();
            //前一年
            int lastYear = year - 1;
            //预占使用累计预算金额
            QFilter filter = new QFilter("tproject", QCP.equals, project.getPkValue()).and(new QFilter("tbudgettype", QCP.equals, budgetType));
            // The total row is charged the whole amount before the yearly split, so it never sees
            // the last-year and this-year shares separately.
            DynamicObject totalBudgetCtrl = BusinessDataServiceHelper.loadSingle("pmas_totalbudgetctrl", new QFilter[]{filter});
            if (totalBudgetCtrl != null) {
                BigDecimal preOccupyUsageAmt = totalBudgetCtrl.getBigDecimal("tpreoccupyusageamt");
                BigDecimal newPreOccupyUsageAmt = preOccupyUsageAmt.add(amount);
                totalBudgetCtrl.set("tpreoccupyusageamt", newPreOccupyUsageAmt);
                SaveServiceHelper.save(new DynamicObject[]{totalBudgetCtrl});
            }
            // The control type is read once per value and drives both the no-budget and the budget
            // branches. getValue() is called on it in each comparison, so it has to be non-null.
            ProBudgetCtrlEnums proBudgetCtrl = ProBudgetControlHelper.getProjectBudgetControlType(project);
            DynamicObject budget =budgetRegValue.getBudgetValue();
            // Values without a budget work only on pmas_ybudgetctrl header rows. This year's row
            // is loaded before the control type is checked, and it is saved at the end of the
            // branch whenever it exists, even if nothing changed it.
            if (budget == null){
                //归集预算管控模式 或者 不控制
                filter = new QFilter("yproject", QCP.equals, project.getPkValue()).and(new QFilter("ybudgettype", QCP.equals, budgetType)).and(new QFilter("YEAR(yyear)",QCP.equals, year));
                DynamicObject yearBudgetCtrl = BusinessDataServiceHelper.loadSingle("pmas_ybudgetctrl", new QFilter[]{filter});
                //预算控制方式为累计控预算
                if (proBudgetCtrl.getValue().equalsIgnoreCase(ProBudgetCtrlEnums.CTRL_SUMYEARBUDGET.getValue())){
                    // zonedDateTime is moved back one year and is used only as the business date
                    // of the last-year share. lastYear was computed from the original date, so
                    // both refer to the same year.
                    zonedDateTime = zonedDateTime.minusYears(1);
                    filter = new QFilter("yproject", QCP.equals, project.getPkValue()).and(new QFilter("ybudgettype", QCP.equals, budgetType)).and(new QFilter("YEAR(yyear)",QCP.equals, lastYear));
                    DynamicObject lastYearBudgetCtrl = BusinessDataServiceHelper.loadSingle("pmas_ybudgetctrl", new QFilter[]{filter});
                    if (lastYearBudgetCtrl != null){
                        // Last year's free balance is budget minus pre-occupied usage minus usage;
                        // for example 100 − 20 − 30 = 50. The whole amount goes to last year only
                        // when the balance is strictly greater. An amount of 40 fits, while
                        // exactly 50 takes the split path, booking 50 to last year and 0 to this
                        // year.
                        BigDecimal lastYearBudgetAmt = lastYearBudgetCtrl.getBigDecimal("ybudgetamt");
                        BigDecimal lastYearPreUsageAmt = lastYearBudgetCtrl.getBigDecimal("ypreoccupyusageamt");
                        BigDecimal lastYearUsageAmt = lastYearBudgetCtrl.getBigDecimal("yusageamt");
                        //去年剩余可用预算
                        BigDecimal lastYearAvailableBalance = (lastYearBudgetAmt.subtract(lastYearPreUsageAmt)).subtract(lastYearUsageAmt);
                        //如果去年可用预算 足够减少 传进来的金额
                        if (lastYearAvailableBalance.compareTo(amount) > 0){
                            //全部在去年预算中预占使用
                            lastYearBudgetCtrl.set("ypreoccupyusageamt",lastYearPreUsageAmt.add(amount));
                            //归集到去年 账单做一个修改
                            budgetRegValue.setBizDateValue(Date.from(zonedDateTime.toInstant()));
                            // The value now carries last year's date, so this ledger row, and the
                            // later effect, release and return steps that read its date, treat the
                            // share as last year's.
                            logBudgetRecord(budgetParam, budgetRegValue, BillFieldTypeEnum.TAKE_OPERATION, BudgetControlTypeEnum.EXECOPERATION);
                        } else {
                            // Only a positive balance is drawn from last year. With a balance of
                            // zero or less, nothing is logged for last year and the whole amount
                            // is charged to the current-year row.
                            if (lastYearAvailableBalance.compareTo(BigDecimal.ZERO) > 0){
                                //去年可用预算不足 则先占用去年剩余可用预算 日期记为去年
                                lastYearBudgetCtrl.set("ypreoccupyusageamt",lastYearPreUsageAmt.add(lastYearAvailableBalance));
                                // The value is rewritten to last year's date and to the balance
                                // before logging, so this ledger row records only last year's
                                // share.
                                budgetRegValue.setBizDateValue(Date.from(zonedDateTime.toInstant()));
                                budgetRegValue.setAmountValue(lastYearAvailableBalance);
                                logBudgetRecord(budgetParam, budgetRegValue, BillFieldTypeEnum.TAKE_OPERATION, BudgetControlTypeEnum.EXECOPERATION);
                            }
                            // 不足则 需要减去当前年的预算
                            if (yearBudgetCtrl != null){
                                // The remainder is the amount minus the positive part of last
                                // year's balance. An amount of 70 with a balance of 50 leaves 20,
                                // and with a balance of −10 the full 70 stays on this year. The
                                // value is then put back to the original business date and given
                                // the remainder, so a second ledger row records this year's share.
                                BigDecimal yearPreOccupyUsageAmt = yearBudgetCtrl.getBigDecimal("ypreoccupyusageamt");
                                //剩余要扣款的
                                BigDecimal diffAmt = amount.subtract(lastYearAvailableBalance.max(BigDecimal.ZERO));
                                BigDecimal newYearPreOccupyUsageAmt = yearPreOccupyUsageAmt.add(diffAmt);
                                yearBudgetCtrl.set("ypreoccupyusageamt",newYearPreOccupyUsageAmt);
                                budgetRegValue.setAmountValue(diffAmt);
                                budgetRegValue.setBizDateValue(bizDate);
                                logBudgetRecord(budgetParam, budgetRegValue, BillFieldTypeEnum.TAKE_OPERATION, BudgetControlTypeEnum.EXECOPERATION);
                            }
                        }
                        // Last year's row is saved here in every cumulative case in which it
                        // exists, changed or not; this year's row is saved after the control-type
                        // branches.
                        SaveServiceHelper.save(new DynamicObject[]{lastYearBudgetCtrl});
                    } else {
                        //没有去年的 直接扣除现年的
                        if (yearBudgetCtrl != null){
                            // Without a last-year row the whole amount goes to this year. If this
                            // year's row is also missing, no yearly counter changes and no ledger
                            // row is written for the value.
                            BigDecimal yearPreOccupyUsageAmt = yearBudgetCtrl.getBigDecimal("ypreoccupyusageamt");
                            BigDecimal newYearPreOccupyUsageAmt = yearPreOccupyUsageAmt.add(amount);
                            yearBudgetCtrl.set("ypreoccupyusageamt",newYearPreOccupyUsageAmt);
                            logBudgetRecord(budgetParam, budgetRegValue, BillFieldTypeEnum.TAKE_OPERATION, BudgetControlTypeEnum.EXECOPERATION);
                        }
                    }
                } else if (proBudgetCtrl.getValue().equalsIgnoreCase(ProBudgetCtrlEnums.CTRL_YEARBUDGET.getValue())){
                    //按年控预算 直接扣除年
                    if (yearBudgetCtrl != null){
                        // Year control books the whole amount to the business date's year. As in
                        // the cumulative case, a missing year row means no ledger row for this
                        // value either.
                        BigDecimal yearPreOccupyUsageAmt = yearBudgetCtrl.getBigDecimal("ypreoccupyusageamt");
                        BigDecimal newYearPreOccupyUsageAmt = yearPreOccupyUsageAmt.add(amount);
                        yearBudgetCtrl.set("ypreoccupyusageamt",newYearPreOccupyUsageAmt);
                        logBudgetRecord(budgetParam, budgetRegValue, BillFieldTypeEnum.TAKE_OPERATION, BudgetControlTypeEnum.EXECOPERATION);
                    }
                } else {
                    // Any other control type, such as overall-budget control, changes no yearly
                    // row but still logs the full amount.
                    logBudgetRecord(budgetParam, budgetRegValue, BillFieldTypeEnum.TAKE_OPERATION, BudgetControlTypeEnum.EXECOPERATION);
                }
                if (yearBudgetCtrl != null){
                    SaveServiceHelper.save(new DynamicObject[]{yearBudgetCtrl});
                }
            }
            // Values with a budget: the budget's total detail row always takes the full amount,
            // and the yearly split is then decided from the detail rows, with the matching header
            // yearly rows moved by the same shares.
            if (budget != null){
                filter = new QFilter("project", QCP.equals, project.getPkValue()).and(new QFilter("budgettype", QCP.equals, budgetType)).and(new QFilter("budget", QCP.equals, budget.getPkValue()));
                DynamicObject tBudgetCtrlDetail = BusinessDataServiceHelper.loadSingle("pmas_tbudgetctrldetail", new QFilter[]{filter});
                if (tBudgetCtrlDetail != null) {
                    //累计预算明细 无论哪个模式都预占使用
                    BigDecimal tPreOccupyUsageAmt = tBudgetCtrlDetail.getBigDecimal("preoccupyusageamt");
                    // Charged before the control type is looked at, so this happens under every
                    // control type, including overall-budget control.
                    BigDecimal newTPreOccupyUsageAmt = tPreOccupyUsageAmt.add(amount);
                    tBudgetCtrlDetail.set("preoccupyusageamt", newTPreOccupyUsageAmt);
                    SaveServiceHelper.save(new DynamicObject[]{tBudgetCtrlDetail});
                }
                // This year's header and detail rows are loaded up front and saved at the end of
                // the branch when present, so every control-type branch below can change them in
                // memory first.
                filter = new QFilter("yproject", QCP.equals, project.getPkValue()).and(new QFilter("ybudgettype", QCP.equals, budgetType)).and(new QFilter("YEAR(yyear)", QCP.equals, year));
                DynamicObject yBudgetCtrl = BusinessDataServiceHelper.loadSingle("pmas_ybudgetctrl", new QFilter[]{filter});
                filter = new QFilter("project", QCP.equals, project.getPkValue()).and(new QFilter("budgettype", QCP.equals, budgetType)).and(new QFilter("budget", QCP.equals, budget.getPkValue())).and(new QFilter("YEAR(year)",QCP.equals, year));
                DynamicObject yBudgetCtrlDetail = BusinessDataServiceHelper.loadSingle("pmas_ybudgetctrldetail", new QFilter[]{filter});
                //累计控预算
                if (proBudgetCtrl.getValue().equalsIgnoreCase(ProBudgetCtrlEnums.CTRL_SUMYEARBUDGET.getValue())){
                    //获取前一年
                    zonedDateTime = zonedDateTime.minusYears(1);
                    filter = new QFilter("yproject", QCP.equals, project.getPkValue()).and(new QFilter("ybudgettype", QCP.equals, budgetType)).and(new QFilter("YEAR(yyear)",QCP.equals, lastYear));
                    //年预算控制主数据
                    DynamicObject lastYearBudgetCtrl = BusinessDataServiceHelper.loadSingle("pmas_ybudgetctrl", new QFilter[]{filter});
                    //获取前一年 项目预算明细主数据
                    filter = new QFilter("project", QCP.equals, project.getPkValue()).and(new QFilter("budgettype", QCP.equals, budgetType)).and(new QFilter("budget", QCP.equals, budget.getPkValue())).and(new QFilter("YEAR(year)",QCP.equals, lastYear));
                    DynamicObject lastYearBudgetCtrlDetail = BusinessDataServiceHelper.loadSingle("pmas_ybudgetctrldetail", new QFilter[]{filter});
                    // The split here follows last year's detail row for this budget, not the
                    // header row. Its balance is budgetamt minus preoccupyusageamt minus usageamt,
                    // and the header row, when present, just follows each share. Example: budget
                    // 80, pre-usage 10, usage 30 and an amount of 60 give a balance of 40, so 40
                    // is booked to last year and 20 to this year.
                    if (lastYearBudgetCtrlDetail != null){
                        BigDecimal lastYearBudgetAmt = lastYearBudgetCtrlDetail.getBigDecimal("budgetamt");
                        BigDecimal lastYearPreUsageAmt = lastYearBudgetCtrlDetail.getBigDecimal("preoccupyusageamt");
                        BigDecimal lastYearUsageAmt = lastYearBudgetCtrlDetail.getBigDecimal("usageamt");
                        //去年剩余可用预算
                        BigDecimal lastYearAvailableBalance = (lastYearBudgetAmt.subtract(lastYearPreUsageAmt)).subtract(lastYearUsageAmt);
                        //如果去年可用预算 足够减少 传进来的金额 直接做扣减
                        if (lastYearAvailableBalance.compareTo(amount) > 0){
                            //全部在去年预算中预占使用
                            lastYearBudgetCtrlDetail.set("preoccupyusageamt",lastYearPreUsageAmt.add(amount));
                            // Last year's header row is optional here; when it is absent, only the
                            // detail row records the share.
                            if (lastYearBudgetCtrl != null){
                                BigDecimal preOccupyUseAmt = lastYearBudgetCtrl.getBigDecimal("ypreoccupyusageamt").add(amount);
                                lastYearBudgetCtrl.set("ypreoccupyusageamt",preOccupyUseAmt);
                            }
                            // Only the business date changes before logging; the value still
                            // carries the full amount, which is all booked to last year.
                            budgetRegValue.setBizDateValue(Date.from(zonedDateTime.toInstant()));
                            logBudgetRecord(budgetParam, budgetRegValue, BillFieldTypeEnum.TAKE_OPERATION, BudgetControlTypeEnum.EXECOPERATION);
                        } else {
                            if (lastYearAvailableBalance.compareTo(BigDecimal.ZERO) > 0){
                                //去年可用预算不足 则先占用去年剩余可用预算 日期记为去年
                                lastYearBudgetCtrlDetail.set("preoccupyusageamt",lastYearPreUsageAmt.add(lastYearAvailableBalance));
                                if (lastYearBudgetCtrl != null){
                                    BigDecimal preOccupyUseAmt = lastYearBudgetCtrl.getBigDecimal("ypreoccupyusageamt").add(lastYearAvailableBalance);
                                    lastYearBudgetCtrl.set("ypreoccupyusageamt",preOccupyUseAmt);
                                }
                                budgetRegValue.setBizDateValue(Date.from(zonedDateTime.toInstant()));
                                budgetRegValue.setAmountValue(lastYearAvailableBalance);
                                logBudgetRecord(budgetParam, budgetRegValue, BillFieldTypeEnum.TAKE_OPERATION, BudgetControlTypeEnum.EXECOPERATION);
                            }
                            //剩余要扣款的
                            BigDecimal diffAmt = amount.subtract(lastYearAvailableBalance.max(BigDecimal.ZERO));
                            //归集到今年 账单做一个修改
                            if (yBudgetCtrlDetail != null){
                                // Unlike the no-budget path, the remainder is logged even when
                                // this year's rows are missing, and a remainder of zero, when the
                                // balance exactly equals the amount, still produces a ledger row
                                // of 0.
                                BigDecimal newYearBudgetCtrlDetailPreUsageAmt = yBudgetCtrlDetail.getBigDecimal("preoccupyusageamt").add(diffAmt);
                                yBudgetCtrlDetail.set("preoccupyusageamt",newYearBudgetCtrlDetailPreUsageAmt);
                            }
                            if (yBudgetCtrl != null){
                                BigDecimal newYBudgetCtrlPreUsageAmt = yBudgetCtrl.getBigDecimal("ypreoccupyusageamt").add(diffAmt);
                                yBudgetCtrl.set("ypreoccupyusageamt",newYBudgetCtrlPreUsageAmt);
                            }
                            budgetRegValue.setAmountValue(diffAmt);
                            budgetRegValue.setBizDateValue(bizDate);
                            logBudgetRecord(budgetParam, budgetRegValue, BillFieldTypeEnum.TAKE_OPERATION, BudgetControlTypeEnum.EXECOPERATION);
                        }
                        // Last year's detail and header rows are saved whenever last year's detail
                        // row exists, whichever of the inner branches ran.
                        SaveServiceHelper.save(new DynamicObject[]{lastYearBudgetCtrlDetail});
                        SaveServiceHelper.save(new DynamicObject[]{lastYearBudgetCtrl});
                    } else {
                        // Without last year's detail row the whole amount goes to this year's
                        // detail and header rows, even if last year's header row exists and still
                        // has balance left.
                        if (yBudgetCtrlDetail != null){
                            BigDecimal yearBudgetCtrlDetailPreUsageAmt = yBudgetCtrlDetail.getBigDecimal("preoccupyusageamt");
                            BigDecimal newYearBudgetCtrlDetailPreUsageAmt = yearBudgetCtrlDetailPreUsageAmt.add(amount);
                            yBudgetCtrlDetail.set("preoccupyusageamt",newYearBudgetCtrlDetailPreUsageAmt);
                        }
                        if (yBudgetCtrl != null){
                            BigDecimal newYBudgetCtrlPreUsageAmt = yBudgetCtrl.getBigDecimal("ypreoccupyusageamt").add(amount);
                            yBudgetCtrl.set("ypreoccupyusageamt",newYBudgetCtrlPreUsageAmt);
                        }
                        logBudgetRecord(budgetParam, budgetRegValue, BillFieldTypeEnum.TAKE_OPERATION, BudgetControlTypeEnum.EXECOPERATION);
                    }
                } else if(proBudgetCtrl.getValue().equalsIgnoreCase(ProBudgetCtrlEnums.CTRL_YEARBUDGET.getValue())){
                    //按年控预算 扣减本年预算明细
                    if (yBudgetCtrlDetail != null){
                        // Year control books the full amount to this year's detail and header
                        // rows, each only when present, and always logs the value.
                        BigDecimal yearBudgetCtrlDetailPreUsageAmt = yBudgetCtrlDetail.getBigDecimal("preoccupyusageamt");
                        BigDecimal newYearBudgetCtrlDetailPreUsageAmt = yearBudgetCtrlDetailPreUsageAmt.add(amount);
                        yBudgetCtrlDetail.set("preoccupyusageamt",newYearBudgetCtrlDetailPreUsageAmt);
                    }
                    if (yBudgetCtrl != null){
                        BigDecimal newYBudgetCtrlPreUsageAmt = yBudgetCtrl.getBigDecimal("ypreoccupyusageamt").add(amount);
                        yBudgetCtrl.set("ypreoccupyusageamt",newYBudgetCtrlPreUsageAmt);
                    }
                    logBudgetRecord(budgetParam, budgetRegValue, BillFieldTypeEnum.TAKE_OPERATION, BudgetControlTypeEnum.EXECOPERATION);
                } else {
                    // Other control types leave the yearly rows untouched but still log the value
                    // with its full amount and original date.
                    logBudgetRecord(budgetParam, budgetRegValue, BillFieldTypeEnum.TAKE_OPERATION, BudgetControlTypeEnum.EXECOPERATION);
                }
                // Saving after the branches means each of this year's rows is written once per
                // value, whichever branch changed it.
                if (yBudgetCtrlDetail != null) {
                    SaveServiceHelper.save(new DynamicObject[]{yBudgetCtrlDetail});
                }
                if (yBudgetCtrl != null) {
                    SaveServiceHelper.save(new DynamicObject[]{yBudgetCtrl});
                }
            }
        }
    }

    /**
     * Turns pre-occupied usage into usage when an executed bill takes effect. It first totals this
     * call's amounts per project and per budget, then loads the bill's effective take rows logged
     * by executeOccupy and totals those the same way. It then walks the take rows, removing each
     * row's amount from pre-occupied usage on the total and yearly rows it was booked to. Usage is
     * added share by share, or, when the bill's amounts have changed, once per project or budget
     * as the new total. Finally each value is logged as an EXEC_OPERATION row.
     */
    @Override
    public void executeEffect(BudgetParam budgetParam) {
        String ctrlTarget = budgetParam.regBillInfo.getString("controltarget");
        BudgetControlTargetEnum ctrlTargetEnum = BudgetControlTargetEnum.getEnumByValue(ctrlTarget);
        //生效操作的信息
        List<BudgetRegValue> budgetRegValues = budgetParam.budgetRegValues;
        //生效操作中 每一个项目的 金额总和
        Map<String, BigDecimal> curBillTotalAmtMap = new HashMap<>(16);
        //生效操作中 每一个预算的 金额总和
        Map<String, BigDecimal> budgetAmtMap = new HashMap<>(16);
        // The first pass over the values totals amounts per project key and per budget key, using
        // the same skip rules as the final logging loop.
        for (BudgetRegValue budgetRegValue : budgetRegValues) {
            DynamicObject project = budgetRegValue.getProjectValue();
            if (project == null) {
                continue;
            }
            boolean isProCostControl = ProBudgetControlHelper.checkIsProCostControl(project);
            if (!isProCostControl) {
                continue;
            }
            boolean budgetCtrl = ProBudgetControlHelper.checkIsNewProBudgetCtrl(Long.valueOf(project.getPkValue().toString()));
            if (!budgetCtrl) {
                continue;
            }
            BigDecimal amount = budgetRegValue.getAmountValue();
            BigDecimal curBillTotalAmt = curBillTotalAmtMap.get(project.getPkValue().toString());
            if (curBillTotalAmt == null) {
                curBillTotalAmt = BigDecimal.ZERO;
            }
            curBillTotalAmtMap.put(project.getPkValue().toString(), curBillTotalAmt.add(amount));
            DynamicObject budget = budgetRegValue.getBudgetValue();
            if (budget != null) {
                BigDecimal budgetAmt = budgetAmtMap.get(budget.getPkValue().toString());
                if (budgetAmt == null) {
                    budgetAmt = BigDecimal.ZERO;
                }
                budgetAmtMap.put(budget.getPkValue().toString(), budgetAmt.add(amount));
            }
        }
        //查询上次执行预占的有效登记台账
        QFilter filter = new QFilter("billid", QCP.equals, budgetParam.bill.getPkValue().toString()).and(new QFilter("opaction", QCP.equals, BillFieldTypeEnum.TAKE_OPERATION.getNumber())).and(new QFilter("iseffect", QCP.equals, true)).and(new QFilter("optype", QCP.equals, ctrlTarget)).and(new QFilter("controltype", QCP.equals, BudgetControlTypeEnum.EXECOPERATION.getValue()));
        // Finds the rows executeOccupy logged for this bill and control target: take action,
        // control type EXECOPERATION, still effective. When none exist, no counter changes, and
        // only the final logging loop runs, with no shares to split by.
        DynamicObject[] records = BusinessDataServiceHelper.load("pmas_budgetexerecord", "", new QFilter[]{filter});
        DynamicObject[] recordList = new DynamicObject[0];
        if (records.length > 0 ) {
            // The first query is used only for its keys. Reloading by key with the full entity
            // type gives rows whose project, budget, amount and date can be read.
            recordList = BusinessDataServiceHelper.load(Arrays.stream(records).map(DataEntityBase::getPkValue).toArray(), EntityMetadataCache.getDataEntityType("pmas_budgetexerecord"));
            //记录上次操作 单据项目下的总金额
            Map<String, BigDecimal> recordTotalAmtMap = new HashMap<>(16);
            //记录上次操作 单据预算下的总金额
            Map<String, BigDecimal> recordBudgetAmtMap = new HashMap<>(16);
            // Take rows go only through the null-project and cost-control checks, not through the
            // new budget-control check that the values pass. Their totals can therefore include
            // projects that the values loop skipped.
            for (DynamicObject record : recordList) {
                DynamicObject project = record.getDynamicObject("project");
                if (project == null) {
                    continue;
                }
                boolean isProCostControl = ProBudgetControlHelper.checkIsProCostControl(project);
                if (!isProCostControl) {
                    continue;
                }
                BigDecimal amount = record.getBigDecimal("amount");
                BigDecimal recordTotalAmt = recordTotalAmtMap.get(project.getPkValue().toString());
                if (recordTotalAmt == null) {
                    recordTotalAmt = BigDecimal.ZERO;
                }
                recordTotalAmtMap.put(project.getPkValue().toString(), recordTotalAmt.add(amount));
                DynamicObject budget = record.getDynamicObject("probudget");
                if (budget != null) {
                    BigDecimal recordBudgetAmt = recordBudgetAmtMap.get(budget.getPkValue().toString());
                    if (recordBudgetAmt == null) {
                        recordBudgetAmt = BigDecimal.ZERO;
                    }
                    recordBudgetAmtMap.put(budget.getPkValue().toString(), recordBudgetAmt.add(amount));
                }
            }
            //存放 项目维度 是否已经更新过的状态
            Map<String, BigDecimal> proUseAmtMap = new HashMap<>(16);
            //存放 预算维度 是否已经更新过的状态
            Map<String, BigDecimal> budUseAmtMap = new HashMap<>(16);
            //年预算 项目维度 是否已经更新过的状态
            Map<String, BigDecimal> yProUseAmtMap = new HashMap<>(16);
            //年预算 预算维度 是否已经更新过的状态
            Map<String, BigDecimal> yBudUseAmtMap = new HashMap<>(16);
            // Second pass over the take rows. The four maps mark which project or budget has
            // already received its new total on the total rows and on the yearly rows, so that
            // total is added only once; only whether a key is present matters.
            for (DynamicObject record : recordList) {
                String budgetType = record.getString("budgettype");
                DynamicObject project = record.getDynamicObject("project");
                if (project == null) {
                    continue;
                }
                boolean isProCostControl = ProBudgetControlHelper.checkIsProCostControl(project);
                if (!isProCostControl) {
                    continue;
                }
                // The control type decides whether yearly rows change: under overall-budget
                // control only the total and total-detail rows move.
                ProBudgetCtrlEnums proBudgetCtrl = ProBudgetControlHelper.getProjectBudgetControlType(project);
                BigDecimal amount = record.getBigDecimal("amount");
                // A take row without a business date changes no counter and does not trigger the
                // effective-flag update below.
                Date bizDate = record.getDate("bizdate");
                if (bizDate != null) {
                    //获取该执行记录的年信息
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(bizDate);
                    // The year comes from Calendar in the default time zone, matching how
                    // executeOccupy read the year when it booked the share.
                    int year = calendar.get(Calendar.YEAR);
                    //归集预算管控模式
                    filter = new QFilter("tproject",QCP.equals,project.getPkValue()).and(new QFilter("tbudgettype", QCP.equals, budgetType));
                    DynamicObject totalBudgetCtrl = BusinessDataServiceHelper.loadSingle("pmas_totalbudgetctrl", new QFilter[]{filter});
                    //对 项目累计预算合集进行回写
                    if (totalBudgetCtrl != null) {
                        // Each take row's own amount leaves pre-occupied usage on the total row,
                        // so after the loop the bill's whole earlier take has left it, whatever
                        // the new amounts are.
                        BigDecimal tPreOccupyUsageAmt = totalBudgetCtrl.getBigDecimal("tpreoccupyusageamt");
                        BigDecimal newTPreOccupyUsageAmt = tPreOccupyUsageAmt.subtract(amount);
                        totalBudgetCtrl.set("tpreoccupyusageamt", newTPreOccupyUsageAmt);
                        BigDecimal newTUsageAmt = totalBudgetCtrl.getBigDecimal("tusageamt");
                        BigDecimal newTOccupyAmt = totalBudgetCtrl.getBigDecimal("toccupyamt");
                        BigDecimal curBillTotalAmt = curBillTotalAmtMap.get(project.getPkValue().toString());
                        BigDecimal recordTotalAmt = recordTotalAmtMap.get(project.getPkValue().toString());
                        // If both totals exist and differ, the first take row for the project adds
                        // this call's whole project total to usage and, for the occupy-and-use
                        // target, moves occupied by the difference; later rows add nothing.
                        // Otherwise each take row adds its own amount. Example: takes of 40 and 60
                        // with a new total of 90 lower pre-occupied usage by 100, raise usage by
                        // 90 and change occupied by −10.
                        if (curBillTotalAmt != null && recordTotalAmt != null && curBillTotalAmt.compareTo(recordTotalAmt) != 0) {
                            BigDecimal proUseAmt = proUseAmtMap.get(project.getPkValue().toString());
                            if (proUseAmt == null){
                                newTUsageAmt = newTUsageAmt.add(curBillTotalAmt);
                                if  (StringUtils.equals(BudgetControlTargetEnum.BUDGETOCCUPYANDUSE.getValue(), ctrlTargetEnum.getValue())){
                                    newTOccupyAmt = newTOccupyAmt.add(curBillTotalAmt.subtract(recordTotalAmt));
                                }
                                proUseAmtMap.put(project.getPkValue().toString(), curBillTotalAmt);
                            }
                        } else {
                            newTUsageAmt = newTUsageAmt.add(amount);
                        }
                        // Occupied is written back on every pass even when unchanged, because
                        // newTOccupyAmt starts from the stored value.
                        totalBudgetCtrl.set("toccupyamt", newTOccupyAmt);
                        totalBudgetCtrl.set("tusageamt", newTUsageAmt);
                        SaveServiceHelper.save(new DynamicObject[]{totalBudgetCtrl});
                    }
                    //按年 累计 预算
                    if (!proBudgetCtrl.getValue().equalsIgnoreCase(ProBudgetCtrlEnums.CTRL_OVERALLBUDGET.getValue())) {
                        //年项目预算管控主数据
                        filter = new QFilter("yproject",QCP.equals,project.getPkValue()).and(new QFilter("ybudgettype", QCP.equals, budgetType)).and(new QFilter("YEAR(yyear)",QCP.equals,year));
                        DynamicObject yearBudgetCtrl = BusinessDataServiceHelper.loadSingle("pmas_ybudgetctrl", new QFilter[]{filter});
                        //对 项目年累计预算合集进行回写
                        if (yearBudgetCtrl != null) {
                            //先扣减预占使用预算
                            BigDecimal yearPreOccupyUsageAmt = yearBudgetCtrl.getBigDecimal("ypreoccupyusageamt");
                            // Pre-occupied usage drops by the take row's own amount whichever
                            // control type applies, mirroring how executeOccupy charged it.
                            yearBudgetCtrl.set("ypreoccupyusageamt", yearPreOccupyUsageAmt.subtract(amount));
                            BigDecimal newYearUsageAmt = yearBudgetCtrl.getBigDecimal("yusageamt");
                            // Under year control each take row adds its own amount to usage.
                            // Otherwise the once-per-project rule of the total row applies, so
                            // when totals differ the whole new total lands in the year of the
                            // first take row processed for the project. No occupied change is made
                            // at year level.
                            if (proBudgetCtrl.getValue().equalsIgnoreCase(ProBudgetCtrlEnums.CTRL_YEARBUDGET.getValue())){
                                newYearUsageAmt = newYearUsageAmt.add(amount);
                            } else {
                                BigDecimal curBillTotalAmt = curBillTotalAmtMap.get(project.getPkValue().toString());
                                BigDecimal recordTotalAmt = recordTotalAmtMap.get(project.getPkValue().toString());
                                if (curBillTotalAmt != null && recordTotalAmt != null && curBillTotalAmt.compareTo(recordTotalAmt) != 0){
                                    BigDecimal yProUseAmt = yProUseAmtMap.get(project.getPkValue().toString());
                                    if (yProUseAmt == null) {
                                        newYearUsageAmt = newYearUsageAmt.add(curBillTotalAmt);
                                        yProUseAmtMap.put(project.getPkValue().toString(), curBillTotalAmt);
                                    }
                                } else {
                                    newYearUsageAmt = newYearUsageAmt.add(amount);
                                }
                            }
                            yearBudgetCtrl.set("yusageamt", newYearUsageAmt);
                            SaveServiceHelper.save(new DynamicObject[]{yearBudgetCtrl});
                        }
                    }
                    //明细预算管控模式
                    DynamicObject budget = record.getDynamicObject("probudget");
                    if (budget != null) {
                        //总表更新累计 使用预算
                        filter = new QFilter("project",QCP.equals,project.getPkValue()).and(new QFilter("budgettype", QCP.equals, budgetType)).and(new QFilter("budget",QCP.equals,budget.getPkValue()));
                        DynamicObject tBudgetCtrlDetail = BusinessDataServiceHelper.loadSingle("pmas_tbudgetctrldetail", new QFilter[]{filter});
                        // The budget's total detail row gives back each take row's amount from
                        // pre-occupied usage before usage is added below.
                        if (tBudgetCtrlDetail != null) {
                            BigDecimal tBudgetCtrlDetailPreOccupyUsageAmt = tBudgetCtrlDetail.getBigDecimal("preoccupyusageamt");
                            BigDecimal newTBudgetCtrlDetailPreOccupyUsageAmt = tBudgetCtrlDetailPreOccupyUsageAmt.subtract(amount);
                            tBudgetCtrlDetail.set("preoccupyusageamt", newTBudgetCtrlDetailPreOccupyUsageAmt);
                            BigDecimal newTBudgetCtrlDetailUsageAmt = tBudgetCtrlDetail.getBigDecimal("usageamt");
                            BigDecimal newOccupyAmt = tBudgetCtrlDetail.getBigDecimal("occupyamt");
                            BigDecimal budgetAmt = budgetAmtMap.get(budget.getPkValue().toString());
                            BigDecimal recordBudgetAmt = recordBudgetAmtMap.get(budget.getPkValue().toString());
                            // Uses the same rule per budget key. Differing totals add the whole
                            // new budget total once and, for the occupy-and-use target, shift
                            // occupied by the difference; equal totals add each take row's own
                            // amount.
                            if (budgetAmt != null && recordBudgetAmt != null && budgetAmt.compareTo(recordBudgetAmt) != 0){
                                BigDecimal budUseAmt = budUseAmtMap.get(budget.getPkValue().toString());
                                if (budUseAmt == null){
                                    newTBudgetCtrlDetailUsageAmt = newTBudgetCtrlDetailUsageAmt.add(budgetAmt);
                                    if  (StringUtils.equals(BudgetControlTargetEnum.BUDGETOCCUPYANDUSE.getValue(), ctrlTargetEnum.getValue())){
                                        newOccupyAmt = newOccupyAmt.add(budgetAmt.subtract(recordBudgetAmt));
                                    }
                                    budUseAmtMap.put(budget.getPkValue().toString(), budgetAmt);
                                }
                            } else {
                                newTBudgetCtrlDetailUsageAmt = newTBudgetCtrlDetailUsageAmt.add(amount);
                            }
                            tBudgetCtrlDetail.set("occupyamt", newOccupyAmt);
                            tBudgetCtrlDetail.set("usageamt", newTBudgetCtrlDetailUsageAmt);
                            SaveServiceHelper.save(new DynamicObject[]{tBudgetCtrlDetail});
                        }
                        //按年 累计 预算
                        if (!proBudgetCtrl.getValue().equalsIgnoreCase(ProBudgetCtrlEnums.CTRL_OVERALLBUDGET.getValue())) {
                            //年总表更新累计 使用预算
                            filter = new QFilter("project", QCP.equals, project.getPkValue()).and(new QFilter("budgettype", QCP.equals, budgetType)).and(new QFilter("budget", QCP.equals, budget.getPkValue())).and(new QFilter("YEAR(year)",QCP.equals,year));
                            // This year's detail row is looked up by the take row's year; under
                            // overall-budget control it is not loaded at all.
                            DynamicObject yBudgetCtrlDetail = BusinessDataServiceHelper.loadSingle("pmas_ybudgetctrldetail", new QFilter[]{filter});
                            if (yBudgetCtrlDetail != null) {
                                BigDecimal yBudgetCtrlDetailPreOccupyUsageAmt = yBudgetCtrlDetail.getBigDecimal("preoccupyusageamt");
                                BigDecimal newYBudgetCtrlDetailPreOccupyUsageAmt = yBudgetCtrlDetailPreOccupyUsageAmt.subtract(amount);
                                yBudgetCtrlDetail.set("preoccupyusageamt", newYBudgetCtrlDetailPreOccupyUsageAmt);
                                BigDecimal newYBudgetCtrlDetailUsageAmt = yBudgetCtrlDetail.getBigDecimal("usageamt");
                                //按年控预算直接累加；其他模式下 本次金额与上次不同时 只累加一次该预算的本次总金额，避免重复累加
                                if (proBudgetCtrl.getValue().equalsIgnoreCase(ProBudgetCtrlEnums.CTRL_YEARBUDGET.getValue())){
                                    newYBudgetCtrlDetailUsageAmt = newYBudgetCtrlDetailUsageAmt.add(amount);
                                } else {
                                    BigDecimal budgetAmt = budgetAmtMap.get(budget.getPkValue().toString());
                                    BigDecimal recordBudgetAmt = recordBudgetAmtMap.get(budget.getPkValue().toString());
                                    if (budgetAmt != null && recordBudgetAmt != null && budgetAmt.compareTo(recordBudgetAmt) != 0){
                                        BigDecimal yBudUseAmt = yBudUseAmtMap.get(budget.getPkValue().toString());
                                        if (yBudUseAmt == null) {
                                            newYBudgetCtrlDetailUsageAmt = newYBudgetCtrlDetailUsageAmt.add(budgetAmt);
                                            yBudUseAmtMap.put(budget.getPkValue().toString(), budgetAmt);
                                        }
                                    } else {
                                        newYBudgetCtrlDetailUsageAmt = newYBudgetCtrlDetailUsageAmt.add(amount);
                                    }
                                }
                                yBudgetCtrlDetail.set("usageamt", newYBudgetCtrlDetailUsageAmt);
                                SaveServiceHelper.save(new DynamicObject[]{yBudgetCtrlDetail});
                            }
                        }
                    }
                    // Clears the effective flag on the bill's RETURN_OPERATION rows for the use
                    // target, whatever this bill's own control target is. It runs once per dated
                    // take row, and repeat calls find nothing left to change.
                    updateRecordIsEffectStatus(budgetParam.bill, BudgetControlTargetEnum.BUDGETUSE, BillFieldTypeEnum.EXEC_OPERATION);
                }
            }
        }
        //本次提交的台账登记
        for (BudgetRegValue budgetRegValue : budgetRegValues) {
            // This final loop logs every value that passes the project checks, whether or not any
            // take rows were found above.
            DynamicObject project = budgetRegValue.getProjectValue();
            if (project == null) {
                continue;
            }
            boolean isProCostControl = ProBudgetControlHelper.checkIsProCostControl(project);
            if (!isProCostControl) {
                continue;
            }
            boolean budgetCtrl = ProBudgetControlHelper.checkIsNewProBudgetCtrl(Long.valueOf(project.getPkValue().toString()));
            if (!budgetCtrl) {
                continue;
            }
            // Runs after all counters are written. When budgetAction is execProjectBudget,
            // logBudgetRecord also rewrites the amounts of the bill's effective rows for the same
            // project, budget and entry.
            // A row whose take rows still add up to its amount is logged share by share, with each
            // take row's amount and bizdate, so executeReturn gives each year back its own share.
            List<DynamicObject> shares = Arrays.stream(recordList).filter(r -> String.valueOf(budgetRegValue.getEntryId()).equals(r.getString("entryid"))).collect(Collectors.toList());
            // Shares are matched by comparing the value's entry id, in string form, with each take
            // row's entryid. Example: takes of 40 dated last year and 60 dated this year for an
            // entry still worth 100 give two execute rows, 40 and 60, each with its own date. If
            // the entry is now 90, the sums differ and one row of 90 is logged with the value's
            // date. In the share case the value is left holding the last share's amount and date.
            if (!shares.isEmpty() && shares.stream().map(r -> r.getBigDecimal("amount")).reduce(BigDecimal.ZERO, BigDecimal::add).compareTo(budgetRegValue.getAmountValue()) == 0) {
                for (DynamicObject share : shares) {
                    budgetRegValue.setAmountValue(share.getBigDecimal("amount"));
                    budgetRegValue.setBizDateValue(share.getDate("bizdate"));
                    logBudgetRecord(budgetParam, budgetRegValue, BillFieldTypeEnum.EXEC_OPERATION, BudgetControlTypeEnum.EXECOPERATION);
                }
                continue;
            }
            logBudgetRecord(budgetParam, budgetRegValue, BillFieldTypeEnum.EXEC_OPERATION, BudgetControlTypeEnum.EXECOPERATION);
        }
    }

    /**
     * Undoes execution usage. Each effective execute row of this bill and control target moves its
     * amount from usage back to pre-occupied usage on the total row and the budget's total detail
     * row. Outside overall-budget control it does the same on the header and detail rows of the
     * row's own year. Each processed row is copied as a RETURN_OPERATION row stamped with the
     * current time, and all copies are saved together at the end.
     */
    @Override
    public void executeReturn(BudgetParam budgetParam) {
        String ctrlTarget = budgetParam.regBillInfo.getString("controltarget");
        QFilter filter = new QFilter("billid", QCP.equals, budgetParam.bill.getPkValue().toString()).and(new QFilter("opaction", QCP.equals, BillFieldTypeEnum.EXEC_OPERATION.getNumber())).and(new QFilter("iseffect", QCP.equals, true)).and(new QFilter("optype", QCP.equals, ctrlTarget)).and(new QFilter("controltype", QCP.equals, BudgetControlTypeEnum.EXECOPERATION.getValue()));
        //需要重新复制一份记录下来 因为把使用和预占的 实报 实销 进行回退了
        List<DynamicObject> newRecordList = new ArrayList<>(10);
        DynamicObject[] records = BusinessDataServiceHelper.load("pmas_budgetexerecord", "", new QFilter[]{filter});
        //转换成完整数据包 方可进行操作
        if (records.length > 0) {
            DynamicObject[] recordList = BusinessDataServiceHelper.load(Arrays.stream(records).map(DataEntityBase::getPkValue).toArray(), EntityMetadataCache.getDataEntityType("pmas_budgetexerecord"));
            CloneUtils cloneUtils = new CloneUtils(true, true);
            // Rows with a null project, rows outside cost control and rows without a business date
            // are neither reversed nor copied.
            for (DynamicObject record : recordList) {
                String budgetType = record.getString("budgettype");
                DynamicObject project = record.getDynamicObject("project");
                if (project == null) {
                    continue;
                }
                boolean isProCostControl = ProBudgetControlHelper.checkIsProCostControl(project);
                if (!isProCostControl) {
                    continue;
                }
                ProBudgetCtrlEnums proBudgetCtrl = ProBudgetControlHelper.getProjectBudgetControlType(project);
                BigDecimal amount = record.getBigDecimal("amount");
                Date bizDate = record.getDate("bizdate");
                if (bizDate != null) {
                    //获取该执行记录的年信息
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(bizDate);
                    // The year comes from the row's own business date. Example: a share of 40
                    // dated last year adds 40 back to last year's pre-occupied usage and removes
                    // 40 from last year's usage.
                    int year = calendar.get(Calendar.YEAR);
                    //归集预算管控模式
                    filter = new QFilter("tproject", QCP.equals, project.getPkValue()).and(new QFilter("tbudgettype", QCP.equals, budgetType));
                    DynamicObject totalBudgetCtrl = BusinessDataServiceHelper.loadSingle("pmas_totalbudgetctrl", new QFilter[]{filter});
                    if (totalBudgetCtrl != null){
                        BigDecimal tUsageAmt = totalBudgetCtrl.getBigDecimal("tusageamt");
                        BigDecimal tPreOccupyUsageAmt = totalBudgetCtrl.getBigDecimal("tpreoccupyusageamt");
                        // The same amount moves in both directions, so usage plus pre-occupied
                        // usage on the total row stays the same.
                        BigDecimal newTUsageAmt = tUsageAmt.subtract(amount);
                        BigDecimal newTPreOccupyUsageAmt = tPreOccupyUsageAmt.add(amount);
                        totalBudgetCtrl.set("tusageamt",newTUsageAmt);
                        totalBudgetCtrl.set("tpreoccupyusageamt",newTPreOccupyUsageAmt);
                        SaveServiceHelper.save(new DynamicObject[]{totalBudgetCtrl});
                    }
                    //非总预算控制时 同时回退年预算
                    if (!proBudgetCtrl.getValue().equalsIgnoreCase(ProBudgetCtrlEnums.CTRL_OVERALLBUDGET.getValue())) {
                        //年项目预算管控主数据
                        filter = new QFilter("yproject", QCP.equals, project.getPkValue()).and(new QFilter("ybudgettype", QCP.equals, budgetType)).and(new QFilter("YEAR(yyear)", QCP.equals, year));
                        DynamicObject yearBudgetCtrl = BusinessDataServiceHelper.loadSingle("pmas_ybudgetctrl", new QFilter[]{filter});
                        //对 项目年累计预算合集进行修改
                        if (yearBudgetCtrl != null) {
                            BigDecimal yUsageAmt = yearBudgetCtrl.getBigDecimal("yusageamt");
                            BigDecimal yPreOccupyUsageAmt = yearBudgetCtrl.getBigDecimal("ypreoccupyusageamt");
                            BigDecimal newYUsageAmt = yUsageAmt.subtract(amount);
                            BigDecimal newYPreOccupyUsageAmt = yPreOccupyUsageAmt.add(amount);
                            yearBudgetCtrl.set("yusageamt", newYUsageAmt);
                            yearBudgetCtrl.set("ypreoccupyusageamt", newYPreOccupyUsageAmt);
                            SaveServiceHelper.save(new DynamicObject[]{yearBudgetCtrl});
                        }
                    }
                    DynamicObject budget =record.getDynamicObject("probudget");
                    if (budget != null) {
                        //累计预算明细
                        filter = new QFilter("project", QCP.equals, project.getPkValue()).and(new QFilter("budgettype", QCP.equals, budgetType)).and(new QFilter("budget", QCP.equals, budget.getPkValue()));
                        DynamicObject tBudgetCtrlDetail = BusinessDataServiceHelper.loadSingle("pmas_tbudgetctrldetail", new QFilter[]{filter});
                        if (tBudgetCtrlDetail != null) {
                            BigDecimal tBudgetCtrlDetailPreOccupyUsageAmt = tBudgetCtrlDetail.getBigDecimal("preoccupyusageamt");
                            BigDecimal tBudgetCtrlDetailUsageAmt = tBudgetCtrlDetail.getBigDecimal("usageamt");
                            BigDecimal newTBudgetCtrlDetailPreOccupyUsageAmt = tBudgetCtrlDetailPreOccupyUsageAmt.add(amount);
                            BigDecimal newTBudgetCtrlDetailUsageAmt = tBudgetCtrlDetailUsageAmt.subtract(amount);
                            tBudgetCtrlDetail.set("preoccupyusageamt", newTBudgetCtrlDetailPreOccupyUsageAmt);
                            tBudgetCtrlDetail.set("usageamt", newTBudgetCtrlDetailUsageAmt);
                            SaveServiceHelper.save(new DynamicObject[]{tBudgetCtrlDetail});
                        }
                        //非总预算控制时 同时回退年预算明细
                        if (!proBudgetCtrl.getValue().equalsIgnoreCase(ProBudgetCtrlEnums.CTRL_OVERALLBUDGET.getValue())) {
                            filter = new QFilter("project", QCP.equals, project.getPkValue()).and(new QFilter("budgettype", QCP.equals, budgetType)).and(new QFilter("budget", QCP.equals, budget.getPkValue())).and(new QFilter("YEAR(year)", QCP.equals, year));
                            DynamicObject yBudgetCtrlDetail = BusinessDataServiceHelper.loadSingle("pmas_ybudgetctrldetail", new QFilter[]{filter});
                            if (yBudgetCtrlDetail != null) {
                                BigDecimal yBudgetCtrlDetailPreOccupyUsageAmt = yBudgetCtrlDetail.getBigDecimal("preoccupyusageamt");
                                BigDecimal yBudgetCtrlDetailUsageAmt = yBudgetCtrlDetail.getBigDecimal("usageamt");
                                BigDecimal newYBudgetCtrlDetailPreOccupyUsageAmt = yBudgetCtrlDetailPreOccupyUsageAmt.add(amount);
                                BigDecimal newYBudgetCtrlDetailUsageAmt = yBudgetCtrlDetailUsageAmt.subtract(amount);
                                yBudgetCtrlDetail.set("preoccupyusageamt", newYBudgetCtrlDetailPreOccupyUsageAmt);
                                yBudgetCtrlDetail.set("usageamt", newYBudgetCtrlDetailUsageAmt);
                                SaveServiceHelper.save(new DynamicObject[]{yBudgetCtrlDetail});
                            }
                        }
                    }
                    //克隆一份记录
                    Date opTime = new Date();
                    // The copy is taken from the row as loaded, which is marked effective; only
                    // opaction and optime are changed on it.
                    DynamicObject newRecord = (DynamicObject) cloneUtils.clone(record);
                    newRecord.set("opaction", BillFieldTypeEnum.RETURN_OPERATION.getNumber());
                    newRecord.set("optime",opTime);
                    newRecordList.add(newRecord);
                    // Clears the effective flag on the bill's EXEC_OPERATION rows for the use
                    // target, which includes the rows just reversed when that is the bill's
                    // target. Repeat calls inside the loop change nothing more.
                    updateRecordIsEffectStatus(budgetParam.bill, BudgetControlTargetEnum.BUDGETUSE, BillFieldTypeEnum.RETURN_OPERATION);
                }
            }
        }
        //新增复制的
        SaveServiceHelper.save(newRecordList.toArray(new DynamicObject[0]));
    }

    /**
     * Releases pre-occupied usage without turning it into usage. Each effective take row logged by
     * executeOccupy has its amount subtracted from pre-occupied usage on the total row and the
     * budget's total detail row, and, outside overall-budget control, on the rows of its own year.
     * Each processed row is copied as a CLEAR_OPERATION row, and the copies are saved together at
     * the end.
     */
    @Override
    public void executeRelease(BudgetParam budgetParam) {
        String ctrlTarget = budgetParam.regBillInfo.getString("controltarget");
        QFilter filter = new QFilter("billid", QCP.equals, budgetParam.bill.getPkValue().toString()).and(new QFilter("opaction", QCP.equals, BillFieldTypeEnum.TAKE_OPERATION.getNumber())).and(new QFilter("iseffect", QCP.equals, true)).and(new QFilter("optype", QCP.equals, ctrlTarget)).and(new QFilter("controltype", QCP.equals, BudgetControlTypeEnum.EXECOPERATION.getValue()));
        List<DynamicObject> newRecordList = new ArrayList<>(10);
        DynamicObject[] records = BusinessDataServiceHelper.load("pmas_budgetexerecord", "", new QFilter[]{filter});
        if (records.length > 0) {
            DynamicObject[] recordList = BusinessDataServiceHelper.load(Arrays.stream(records).map(DataEntityBase::getPkValue).toArray(), EntityMetadataCache.getDataEntityType("pmas_budgetexerecord"));
            CloneUtils cloneUtils = new CloneUtils(true, true);
            for (DynamicObject record : recordList) {
                String budgetType = record.getString("budgettype");
                DynamicObject project = record.getDynamicObject("project");
                if (project == null) {
                    continue;
                }
                boolean isProCostControl = ProBudgetControlHelper.checkIsProCostControl(project);
                if (!isProCostControl) {
                    continue;
                }
                ProBudgetCtrlEnums proBudgetCtrl = ProBudgetControlHelper.getProjectBudgetControlType(project);
                BigDecimal amount = record.getBigDecimal("amount");
                Date bizDate = record.getDate("bizdate");
                if (bizDate != null) {
                    Instant instant = bizDate.toInstant();
                    ZonedDateTime zonedDateTime = instant.atZone(ZoneId.systemDefault());
                    // The year is read through ZonedDateTime in the default zone, the same way
                    // executeOccupy read it when booking the share, so the release reaches the row
                    // that was charged.
                    int year = zonedDateTime.getYear();
                    filter = new QFilter("tproject", QCP.equals, project.getPkValue()).and(new QFilter("tbudgettype", QCP.equals, budgetType));
                    //预占使用累计预算金额
                    DynamicObject totalBudgetCtrl = BusinessDataServiceHelper.loadSingle("pmas_totalbudgetctrl", new QFilter[]{filter});
                    if (totalBudgetCtrl != null) {
                        BigDecimal tPreOccupyUsageAmt = totalBudgetCtrl.getBigDecimal("tpreoccupyusageamt");
                        // Only pre-occupied usage falls; usage and occupied counters are left as
                        // they are.
                        BigDecimal newTPreOccupyUsageAmt = tPreOccupyUsageAmt.subtract(amount);
                        totalBudgetCtrl.set("tpreoccupyusageamt", newTPreOccupyUsageAmt);
                        SaveServiceHelper.save(new DynamicObject[]{totalBudgetCtrl});
                    }
                    //非总预算控制时 同时释放年预算
                    if (!proBudgetCtrl.getValue().equalsIgnoreCase(ProBudgetCtrlEnums.CTRL_OVERALLBUDGET.getValue())) {
                        //年项目预算管控主数据
                        filter = new QFilter("yproject", QCP.equals, project.getPkValue()).and(new QFilter("ybudgettype", QCP.equals, budgetType)).and(new QFilter("YEAR(yyear)", QCP.equals, year));
                        DynamicObject yearBudgetCtrl = BusinessDataServiceHelper.loadSingle("pmas_ybudgetctrl", new QFilter[]{filter});
                        //对 项目年累计预算合集进行修改
                        if (yearBudgetCtrl != null) {
                            BigDecimal yPreOccupyUsageAmt = yearBudgetCtrl.getBigDecimal("ypreoccupyusageamt");
                            BigDecimal newYPreOccupyUsageAmt = yPreOccupyUsageAmt.subtract(amount);
                            yearBudgetCtrl.set("ypreoccupyusageamt", newYPreOccupyUsageAmt);
                            SaveServiceHelper.save(new DynamicObject[]{yearBudgetCtrl});
                        }
                    }
                    DynamicObject budget =record.getDynamicObject("probudget");
                    if (budget != null) {
                        //累计预算明细
                        filter = new QFilter("project", QCP.equals, project.getPkValue()).and(new QFilter("budgettype", QCP.equals, budgetType)).and(new QFilter("budget", QCP.equals, budget.getPkValue()));
                        DynamicObject tBudgetCtrlDetail = BusinessDataServiceHelper.loadSingle("pmas_tbudgetctrldetail", new QFilter[]{filter});
                        if (tBudgetCtrlDetail != null) {
                            BigDecimal tBudgetCtrlDetailPreOccupyUsageAmt = tBudgetCtrlDetail.getBigDecimal("preoccupyusageamt");
                            BigDecimal newTBudgetCtrlDetailPreOccupyUsageAmt = tBudgetCtrlDetailPreOccupyUsageAmt.subtract(amount);
                            tBudgetCtrlDetail.set("preoccupyusageamt", newTBudgetCtrlDetailPreOccupyUsageAmt);
                            SaveServiceHelper.save(new DynamicObject[]{tBudgetCtrlDetail});
                        }
                        //非总预算控制时 同时释放年预算明细
                        if (!proBudgetCtrl.getValue().equalsIgnoreCase(ProBudgetCtrlEnums.CTRL_OVERALLBUDGET.getValue())) {
                            filter = new QFilter("project", QCP.equals, project.getPkValue()).and(new QFilter("budgettype", QCP.equals, budgetType)).and(new QFilter("budget", QCP.equals, budget.getPkValue())).and(new QFilter("YEAR(year)", QCP.equals, year));
                            DynamicObject yBudgetCtrlDetail = BusinessDataServiceHelper.loadSingle("pmas_ybudgetctrldetail", new QFilter[]{filter});
                            if (yBudgetCtrlDetail != null) {
                                BigDecimal yBudgetCtrlDetailPreOccupyUsageAmt = yBudgetCtrlDetail.getBigDecimal("preoccupyusageamt");
                                BigDecimal newYBudgetCtrlDetailPreOccupyUsageAmt = yBudgetCtrlDetailPreOccupyUsageAmt.subtract(amount);
                                yBudgetCtrlDetail.set("preoccupyusageamt", newYBudgetCtrlDetailPreOccupyUsageAmt);
                                SaveServiceHelper.save(new DynamicObject[]{yBudgetCtrlDetail});
                            }
                        }
                    }
                    //克隆一份记录
                    Date opTime = new Date();
                    DynamicObject newRecord = (DynamicObject) cloneUtils.clone(record);
                    newRecord.set("opaction", BillFieldTypeEnum.CLEAR_OPERATION.getNumber());
                    newRecord.set("optime",opTime);
                    newRecordList.add(newRecord);
                    // Clears the effective flag on the bill's TAKE_OPERATION rows for the use
                    // target. When that is the bill's target, this includes the rows released
                    // here, so a second release finds nothing to subtract.
                    updateRecordIsEffectStatus(budgetParam.bill, BudgetControlTargetEnum.BUDGETUSE, BillFieldTypeEnum.CLEAR_OPERATION);
                }
            }
        }
        //新增复制的
        SaveServiceHelper.save(newRecordList.toArray(new DynamicObject[0]));
    }

    /**
     * Gives back occupied budget for one project using a parameter map. It subtracts the amount
     * from toccupyamt on the project's total row for the OUT budget type and, when a budget key is
     * given, from occupyamt on each matching entry in that row's tbudgetctrldetail collection. It
     * then saves the row and logs the return. Detail entries are changed through the total row's
     * own collection, not through separately loaded detail rows.
     */
    @Override
    public void executeReturnOccupyBudget(Map<String, Object> budgetUpdateParam) {
        Long projectId = 0L;
        Long proBudgetId = 0L;
        BigDecimal amount = BigDecimal.ZERO;
        Date period = new Date();
        String ctrlTarget = "";
        DynamicObject bill = null;
        Long entryId = 0L;
        // Each entry is read only when its value has exactly the expected type. Anything else,
        // such as an Integer id, keeps the default: 0 for ids, a zero amount, the current time for
        // period, an empty target and a null bill.
        if (budgetUpdateParam.get("projectId") instanceof Long) {
            projectId = (Long) budgetUpdateParam.get("projectId");
        }
        if (budgetUpdateParam.get("proBudgetId") instanceof Long) {
            proBudgetId = (Long) budgetUpdateParam.get("proBudgetId");
        }
        if (budgetUpdateParam.get("amount") instanceof BigDecimal) {
            amount = (BigDecimal) budgetUpdateParam.get("amount");
        }
        if (budgetUpdateParam.get("period") instanceof Date) {
            period = (Date) budgetUpdateParam.get("period");
        }
        if (budgetUpdateParam.get("budgetTarget") instanceof String) {
            ctrlTarget = budgetUpdateParam.get("budgetTarget").toString();
        }
        if (budgetUpdateParam.get("bill") instanceof DynamicObject) {
            bill = (DynamicObject) budgetUpdateParam.get("bill");
        }
        if (budgetUpdateParam.get("entryId") instanceof Long) {
            entryId = (Long) budgetUpdateParam.get("entryId");
        }
        // A project key of 0 means nothing is done at all, not even a ledger row.
        if (projectId != 0L){
            DynamicObject project = BusinessDataServiceHelper.loadSingle(projectId,"bd_project");
            // A project outside cost control, or one with no OUT total row, returns without any
            // change and without a ledger row.
            boolean isProCostControl = ProBudgetControlHelper.checkIsProCostControl(project);
            if (!isProCostControl) {
                return;
            }
            QFilter qFilter = new QFilter("tproject",QCP.equals,projectId);
            qFilter.and("tbudgettype",QCP.equals, BudgetSourceTypeEnum.OUT.getValue());
            DynamicObject totalCtrl = BusinessDataServiceHelper.loadSingle("pmas_totalbudgetctrl",new QFilter[]{qFilter});
            if (totalCtrl == null) {
                return;
            }
            // Example: occupied 500 and an amount of 120 leave 380; no lower bound is applied.
            BigDecimal occupyAmt = totalCtrl.getBigDecimal("toccupyamt");
            totalCtrl.set("toccupyamt",occupyAmt.subtract(amount));
            DynamicObjectCollection details = totalCtrl.getDynamicObjectCollection("tbudgetctrldetail");
            // With a budget key of 0 only the total row changes. Otherwise every entry whose
            // budget key matches is reduced, so two entries for the same budget would each lose
            // the amount.
            if (proBudgetId != 0L) {
                for (DynamicObject detail : details) {
                    DynamicObject budget = detail.getDynamicObject("budget");
                    if (budget == null) {
                        continue;
                    }
                    long budgetId = Long.parseLong(budget.getPkValue().toString());
                    if (budgetId != proBudgetId) {
                        continue;
                    }
                    BigDecimal detailOccupyAmt = detail.getBigDecimal("occupyamt");
                    detail.set("occupyamt",detailOccupyAmt.subtract(amount));
                }
            }
            SaveServiceHelper.save(new DynamicObject[]{totalCtrl});
            // Logged with control type TAKEOPERATION. When no bill was passed, createBudgetRecord
            // writes nothing, but the counter change above is already saved.
            createBudgetRecord(ctrlTarget, bill, projectId, proBudgetId, entryId, amount, period,BudgetControlTypeEnum.TAKEOPERATION);
        }

    }

    /**
     * Gives back usage for one project using the same kind of map. It subtracts the amount from
     * tusageamt on the OUT total row and its matching detail entries, then from yusageamt on the
     * year row for the period's year and its matching ybudgetctrldetail entries, and logs the
     * return with control type EXECOPERATION. Pre-occupied usage is not touched. Example: usage of
     * 300 on the total row and 120 on the year row with an amount of 50 leave 250 and 70.
     */
    @Override
    public void executeReturnUsageBudget(Map<String, Object> budgetUpdateParam) {
        Long projectId = 0L;
        Long proBudgetId = 0L;
        BigDecimal amount = BigDecimal.ZERO;
        Date period = new Date();
        String ctrlTarget = "";
        DynamicObject bill = null;
        Long entryId = 0L;
        // Same type-checked reading as executeReturnOccupyBudget. Period falls back to the current
        // time, so without a period in the map the current year's row is the one reduced.
        if (budgetUpdateParam.get("projectId") instanceof Long) {
            projectId = (Long) budgetUpdateParam.get("projectId");
        }
        if (budgetUpdateParam.get("proBudgetId") instanceof Long) {
            proBudgetId = (Long) budgetUpdateParam.get("proBudgetId");
        }
        if (budgetUpdateParam.get("amount") instanceof BigDecimal) {
            amount = (BigDecimal) budgetUpdateParam.get("amount");
        }
        if (budgetUpdateParam.get("period") instanceof Date) {
            period = (Date) budgetUpdateParam.get("period");
        }
        if (budgetUpdateParam.get("budgetTarget") instanceof String) {
            ctrlTarget = budgetUpdateParam.get("budgetTarget").toString();
        }
        if (budgetUpdateParam.get("bill") instanceof DynamicObject) {
            bill = (DynamicObject) budgetUpdateParam.get("bill");
        }
        if (budgetUpdateParam.get("entryId") instanceof Long) {
            entryId = (Long) budgetUpdateParam.get("entryId");
        }
        if (projectId != 0L){
            DynamicObject project = BusinessDataServiceHelper.loadSingle(projectId,"bd_project");
            boolean isProCostControl = ProBudgetControlHelper.checkIsProCostControl(project);
            if (!isProCostControl) {
                return;
            }
            QFilter qFilter = new QFilter("tproject",QCP.equals,projectId);
            qFilter.and("tbudgettype",QCP.equals, BudgetSourceTypeEnum.OUT.getValue());
            DynamicObject totalCtrl = BusinessDataServiceHelper.loadSingle("pmas_totalbudgetctrl",new QFilter[]{qFilter});
            if (totalCtrl == null) {
                return;
            }
            BigDecimal usageAmt = totalCtrl.getBigDecimal("tusageamt");
            totalCtrl.set("tusageamt",usageAmt.subtract(amount));
            DynamicObjectCollection details = totalCtrl.getDynamicObjectCollection("tbudgetctrldetail");
            if (proBudgetId != 0L) {
                for (DynamicObject detail : details) {
                    DynamicObject budget = detail.getDynamicObject("budget");
                    if (budget == null) {
                        continue;
                    }
                    long budgetId = Long.parseLong(budget.getPkValue().toString());
                    if (budgetId != proBudgetId) {
                        continue;
                    }
                    BigDecimal detailUsageAmt = detail.getBigDecimal("usageamt");
                    detail.set("usageamt",detailUsageAmt.subtract(amount));
                }
            }
            if (period != null) {
                Instant instant = period.toInstant();
                ZonedDateTime zonedDateTime = instant.atZone(ZoneId.systemDefault());
                // The year is the period's year in the default time zone, the same reading
                // executeOccupy uses when booking shares.
                int year = zonedDateTime.getYear();
                qFilter = new QFilter("yproject",QCP.equals,projectId);
                qFilter.and("ybudgettype",QCP.equals,BudgetSourceTypeEnum.OUT.getValue());
                qFilter.and("YEAR(yyear)",QCP.equals,year);
                // The year row is filtered by project, the OUT budget type and the year part of
                // yyear, so only one year's counters change even when the project spans several.
                DynamicObject yearCtrl = BusinessDataServiceHelper.loadSingle("pmas_ybudgetctrl",new QFilter[]{qFilter});
                // Without a year row for the period year, only the total row and the ledger change.
                if (yearCtrl != null) {
                    usageAmt = yearCtrl.getBigDecimal("yusageamt");
                    yearCtrl.set("yusageamt",usageAmt.subtract(amount));
                    DynamicObjectCollection yDetails = yearCtrl.getDynamicObjectCollection("ybudgetctrldetail");
                    if (proBudgetId != 0L) {
                        for (DynamicObject yDetail : yDetails) {
                            DynamicObject budget = yDetail.getDynamicObject("budget");
                            if (budget == null) {
                                continue;
                            }
                            long budgetId = Long.parseLong(budget.getPkValue().toString());
                            if (budgetId != proBudgetId) {
                                continue;
                            }
                            BigDecimal detailUsageAmt = yDetail.getBigDecimal("usageamt");
                            yDetail.set("usageamt",detailUsageAmt.subtract(amount));
                        }
                    }
                    // The year row is saved before the total row, and the total row is saved last
                    // together with its changed detail entries.
                    SaveServiceHelper.save(new DynamicObject[]{yearCtrl});
                }
            }
            SaveServiceHelper.save(new DynamicObject[]{totalCtrl});
            createBudgetRecord(ctrlTarget, bill, projectId, proBudgetId, entryId, amount, period,BudgetControlTypeEnum.EXECOPERATION);
        }
    }

    /**
     * Writes a RETURN_OPERATION ledger row for the map-based return methods, after clearing the
     * effective flag on earlier rows of the same entry. A null bill ends the method before any
     * ledger change. The row always gets the OUT budget type, the current time as its business
     * date, and the given amount as both amount and original amount.
     */
    private void createBudgetRecord(String ctrlTarget, DynamicObject bill, Long projectId, Long proBudgetId, Long entryId, BigDecimal amount,Date period,BudgetControlTypeEnum controlType){
        //创建台账记录
        if (bill == null) {
            return;
        }
        //将该行之前的台账记录置为无效
        QFilter qFilter = new QFilter("entryid",QCP.equals,entryId.toString());
        qFilter.and("controltype",QCP.equals,controlType.getValue());
        qFilter.and("opaction",QCP.not_equals,BillFieldTypeEnum.RETURN_OPERATION.getNumber());
        DynamicObject[] records = BusinessDataServiceHelper.load("pmas_budgetexerecord","id",new QFilter[]{qFilter});
        if (records.length > 0) {
            // The first load fetches only ids; reloading them by key, parsed to Long from their
            // string form, gives full rows whose flag can be changed and written back.
            records = BusinessDataServiceHelper.load(Arrays.stream(records).map(o -> Long.parseLong(o.getPkValue().toString())).toArray(), EntityMetadataCache.getDataEntityType("pmas_budgetexerecord"));
            for (DynamicObject record : records) {
                record.set("iseffect", false);
            }
            SaveServiceHelper.update(records);
        }
        DynamicObject budgetExeRecord = new DynamicObject(EntityMetadataCache.getDataEntityType("pmas_budgetexerecord"));
        budgetExeRecord.set("optype", ctrlTarget);
        //台账操作类型
        budgetExeRecord.set("opaction", BillFieldTypeEnum.RETURN_OPERATION.getNumber());
        //台账 预算类型
        budgetExeRecord.set("budgettype", BudgetSourceTypeEnum.OUT.getValue());
        if (projectId != 0L) {
            budgetExeRecord.set("project",BusinessDataServiceHelper.loadSingle(projectId,"bd_project"));
        }
        // A budget key of 0 leaves the budget and both currency fields empty; otherwise both
        // currency fields take the budget's own currency.
        if (proBudgetId != 0L) {
            DynamicObject proBudget = BusinessDataServiceHelper.loadSingle(proBudgetId,"pmas_projectbudget");
            budgetExeRecord.set("probudget",proBudget);
            budgetExeRecord.set("currency", proBudget.getDynamicObject("currency"));
            budgetExeRecord.set("oricurrency", proBudget.getDynamicObject("currency"));
        }
        budgetExeRecord.set("controltype", controlType.getValue());
        // Year, quarter and month are filled only for the use and occupy-and-use targets. Year is
        // stored as 1 January at midnight in the default zone, and quarter is (month − 1) / 3 + 1
        // with integer division, so August, month 8, gives 7 / 3 + 1 = 3.
        if (ctrlTarget.equals(BudgetControlTargetEnum.BUDGETUSE.getValue()) || ctrlTarget.equals(BudgetControlTargetEnum.BUDGETOCCUPYANDUSE.getValue())) {
            if (period != null) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(period);
                int year = calendar.get(Calendar.YEAR);
                int month = calendar.get(Calendar.MONTH) + 1;
                LocalDate yearDate = LocalDate.of(year, 1, 1);
                ZonedDateTime zonedDateTime = yearDate.atStartOfDay(ZoneId.systemDefault());
                int quarter = (month - 1) / 3 + 1;
                budgetExeRecord.set("year",Date.from(zonedDateTime.toInstant()));
                budgetExeRecord.set("quarter",quarter);
                budgetExeRecord.set("month",month);
            }
        }
        // Unlike logBudgetRecord, the business date here is always the current time, not the
        // period.
        budgetExeRecord.set("bizdate", new Date());
        // Bill type, display name and the name and number fields are all taken from the bill's own
        // entity metadata, so any bill type can be logged.
        String entityNumber = bill.getDataEntityType().getName();
        MainEntityType dt = EntityMetadataCache.getDataEntityType(entityNumber);
        budgetExeRecord.set("bizbillmark", entityNumber);
        budgetExeRecord.set("bizbillname", dt.getDisplayName());
        DataEntityPropertyCollection properties = dt.getProperties();
        String billNameField = "";
        String billNoField = "";
        // Looks through the bill entity's properties for a name field (billname or name) and a
        // number field (billno or number). When both names of a pair exist, whichever comes later
        // in the property order wins.
        for (IDataEntityProperty item : properties) {
            DynamicProperty property = (DynamicProperty) item;
            if (Arrays.asList("billname", "name").contains(property.getName())) {
                //判断是否存在billname字段
                billNameField = property.getName();
            }

            if (Arrays.asList("billno", "number").contains(property.getName())) {
                //判断是否存在billno字段
                billNoField = property.getName();
            }
        }
        // With no name field, the number field doubles as the name, so a bill that has only number
        // gets its number in both billname and billno.
        if (StringUtils.isEmpty(billNameField) && StringUtils.isNotEmpty(billNoField)) {
            //如果不包含billname字段，就把billNo字段赋给他
            billNameField = billNoField;
        }
        if (StringUtils.isNotEmpty(billNameField)) {
            budgetExeRecord.set("billname", bill.getString(billNameField));
        }
        if (StringUtils.isNotEmpty(billNoField)) {
            budgetExeRecord.set("billno", bill.getString(billNoField));
        }
        // The bill key has to be numeric, since it is parsed to Long. entryid is stored as a
        // string, matching the filter used above to clear earlier rows.
        budgetExeRecord.set("billid", Long.parseLong(bill.getPkValue().toString()));
        budgetExeRecord.set("amount", amount);
        budgetExeRecord.set("entryid", entryId.toString());
        budgetExeRecord.set("org", bill.getDynamicObject("org"));
        budgetExeRecord.set("oriamount", amount);
        budgetExeRecord.set("bizuser", bill.getDynamicObject("creator"));
        budgetExeRecord.set("optime", new Date());
        budgetExeRecord.set("iseffect", true);
        SaveServiceHelper.save(new DynamicObject[]{budgetExeRecord});
    }
    /**
     * Writes one effective ledger row for a value. First it makes the bill's effective rows of the
     * opposite action non-effective. Then, for the execProjectBudget action, it overwrites the
     * amounts of the bill's effective rows for the same project, budget and entry. Both steps run
     * before the new row is saved, so the new row itself is left untouched by them.
     */
    private void logBudgetRecord(BudgetParam budgetParam, BudgetRegValue budgetRegValue, BillFieldTypeEnum opAction, BudgetControlTypeEnum controlType) {
        String ctrlTarget = budgetParam.regBillInfo.getString("controltarget");
        BudgetControlTargetEnum ctrlTargetEnum = BudgetControlTargetEnum.getEnumByValue(ctrlTarget);
        //将对应的有效台账置为无效
        updateRecordIsEffectStatus(budgetParam.bill, ctrlTargetEnum, opAction);
        // budgetAction comes from the caller. Only the exact string execProjectBudget triggers the
        // amount rewrite, and any other value or null skips it.
        String budgetAction = budgetParam.budgetAction;
        if (StringUtils.equals("execProjectBudget", budgetAction)) {
            //执行预算时 更新已有台账金额
            updateRecordAmt(budgetParam.bill, budgetRegValue);
        }
        DynamicObject budgetExeRecord = new DynamicObject(EntityMetadataCache.getDataEntityType("pmas_budgetexerecord"));
        budgetExeRecord.set("optype", ctrlTarget);
        budgetExeRecord.set("opaction", opAction.getNumber());
        budgetExeRecord.set("budgettype", budgetRegValue.getBudgetTypeValue().getValue());
        budgetExeRecord.set("project", budgetRegValue.getProjectValue());
        budgetExeRecord.set("probudget", budgetRegValue.getBudgetValue());
        budgetExeRecord.set("controltype", controlType.getValue());
        // For targets other than use and occupy-and-use, the business date is the current time and
        // the period fields stay empty. For those two targets the value's own date sets year,
        // quarter and month as in createBudgetRecord, and a null date leaves all four fields,
        // business date included, unset.
        if (!ctrlTarget.equals(BudgetControlTargetEnum.BUDGETUSE.getValue()) && !ctrlTarget.equals(BudgetControlTargetEnum.BUDGETOCCUPYANDUSE.getValue())) {
            //业务日期 增加
            budgetExeRecord.set("bizdate", new Date());
        } else {
            //实报实销 存储 额外信息
            Date bizDate =budgetRegValue.getBizDateValue();
            if (bizDate != null) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(bizDate);
                int year = calendar.get(Calendar.YEAR);
                int month = calendar.get(Calendar.MONTH) + 1;
                LocalDate yearDate = LocalDate.of(year, 1, 1);
                ZonedDateTime zonedDateTime = yearDate.atStartOfDay(ZoneId.systemDefault());
                int quarter = (month - 1) / 3 + 1;
                budgetExeRecord.set("year",Date.from(zonedDateTime.toInstant()));
                budgetExeRecord.set("quarter",quarter);
                budgetExeRecord.set("month",month);
                budgetExeRecord.set("bizdate", bizDate);
            }

        }
        // Bill type, id, number, name and creator come from BudgetParam's getters, while org is
        // read straight from the bill object.
        String entityNumber = budgetParam.getEntityNumber();
        MainEntityType dt = EntityMetadataCache.getDataEntityType(entityNumber);
        budgetExeRecord.set("bizbillmark", entityNumber);
        budgetExeRecord.set("bizbillname", dt.getDisplayName());
        budgetExeRecord.set("billid", budgetParam.getBillId());
        budgetExeRecord.set("billno", budgetParam.getBillNo());
        budgetExeRecord.set("billname", budgetParam.getBillName());
        //币别
        budgetExeRecord.set("currency", budgetRegValue.getCurrencyValue());
        //金额
        budgetExeRecord.set("amount", budgetRegValue.getAmountValue());
        //行主键
        budgetExeRecord.set("entryid", budgetRegValue.getEntryId());
        //原币币别 原币金额
        budgetExeRecord.set("oricurrency", budgetRegValue.getCurrencyValue());
        budgetExeRecord.set("oriamount", budgetRegValue.getAmountValue());
        budgetExeRecord.set("org", budgetParam.bill.getDynamicObject("org"));
        budgetExeRecord.set("bizuser", budgetParam.getCreator());
        budgetExeRecord.set("optime", new Date());
        // Every new row starts effective and stays so until a later operation of the opposite
        // action, or a repeated logging through createBudgetRecord, clears it.
        budgetExeRecord.set("iseffect", true);
        SaveServiceHelper.save(new DynamicObject[]{budgetExeRecord});
    }

    /**
     * 更新单据 项目 预算 对应有效台账记录的金额
     *
     * @param bill 单据
     * @param budgetRegValue 预算登记值
     */
    private void updateRecordAmt(DynamicObject bill, BudgetRegValue budgetRegValue) {
        // Matches the bill's effective rows for this project, narrowed by budget when the value
        // has one and by entry when its entry id is neither null nor 0. There is no filter on
        // action or control type, so take, execute and return rows alike get the new amount.
        // Example: an effective take row of 100 for the entry becomes 90 when the value now
        // carries 90.
        DynamicObject project = budgetRegValue.getProjectValue();
        QFilter qFilter = new QFilter("project", QCP.equals, Long.parseLong(project.getPkValue().toString()));
        qFilter.and("iseffect", QCP.equals, true);
        qFilter.and("billid", QCP.equals, bill.getPkValue().toString());
        DynamicObject budget = budgetRegValue.getBudgetValue();
        if (budget != null) {
            qFilter.and("probudget", QCP.equals, Long.parseLong(budget.getPkValue().toString()));
        }
        Long entryId = budgetRegValue.getEntryId();
        // With a null or 0 entry id, every effective row of the bill for the project and budget is
        // rewritten, across all entries.
        if (entryId != null && entryId != 0L) {
            qFilter.and("entryid", QCP.equals, entryId.toString());
        }
        DynamicObject[] records = BusinessDataServiceHelper.load("pmas_budgetexerecord", "", new QFilter[]{qFilter});
        List<DynamicObject> list = new ArrayList<>(10);
        if (records.length > 0) {
            DynamicObject[] recordList = BusinessDataServiceHelper.load(Arrays.stream(records).map(DataEntityBase::getPkValue).toArray(), EntityMetadataCache.getDataEntityType("pmas_budgetexerecord"));
            for (DynamicObject record : recordList) {
                //将之前的 数改了就是了
                record.set("amount", budgetRegValue.getAmountValue());
                record.set("oriamount", budgetRegValue.getAmountValue());
                list.add(record);
            }
        }
        SaveServiceHelper.update(list.toArray(new DynamicObject[0]));
    }

    /**
     * Clears the effective flag on a bill's ledger rows for one control target, choosing which
     * actions to clear from the action about to be logged. A take clears clear and return rows, a
     * clear clears take rows, an execute clears return rows, and a return clears execute rows. Any
     * other action adds no action filter, so every effective row of the bill and target is
     * cleared.
     */
    private void updateRecordIsEffectStatus(DynamicObject bill, BudgetControlTargetEnum ctrlTarget, BillFieldTypeEnum opAction) {
        QFilter opActionFilter = null;
        if (BillFieldTypeEnum.TAKE_OPERATION.getNumber().equals(opAction.getNumber())) {
            opActionFilter =  new QFilter("opaction", QCP.equals, BillFieldTypeEnum.CLEAR_OPERATION.getNumber()).or(new QFilter("opaction", QCP.equals, BillFieldTypeEnum.RETURN_OPERATION.getNumber()));
        } else if (BillFieldTypeEnum.CLEAR_OPERATION.getNumber().equals(opAction.getNumber())) {
            opActionFilter =  new QFilter("opaction", QCP.equals, BillFieldTypeEnum.TAKE_OPERATION.getNumber());
        } else if (BillFieldTypeEnum.EXEC_OPERATION.getNumber().equals(opAction.getNumber())) {
            opActionFilter =  new QFilter("opaction", QCP.equals, BillFieldTypeEnum.RETURN_OPERATION.getNumber());
        } else if (BillFieldTypeEnum.RETURN_OPERATION.getNumber().equals(opAction.getNumber())) {
            opActionFilter =  new QFilter("opaction", QCP.equals, BillFieldTypeEnum.EXEC_OPERATION.getNumber());
        }
        // The bill key is compared in string form, and rows whose optype is a different target are
        // left alone.
        QFilter filter = new QFilter("billid", QCP.equals, bill.getPkValue().toString()).and(new QFilter("optype", QCP.equals, ctrlTarget.getValue())).and(new QFilter("iseffect", QCP.equals, true));
        if (opActionFilter != null){
            filter.and(opActionFilter);
        }
        DynamicObject[] records = BusinessDataServiceHelper.load("pmas_budgetexerecord", "", new QFilter[]{filter});
        List<DynamicObject> list = new ArrayList<>(10);
        if (records.length > 0) {
            DynamicObject[] recordList = BusinessDataServiceHelper.load(Arrays.stream(records).map(DataEntityBase::getPkValue).toArray(), EntityMetadataCache.getDataEntityType("pmas_budgetexerecord"));
            for (DynamicObject record : recordList) {
                //这里改成无效
                record.set("iseffect", false);
                list.add(record);
            }
        }
        SaveServiceHelper.update(list.toArray(new DynamicObject[0]));
    }

    /**
     * Sums the amounts of the bill's effective take rows for a project, optionally narrowed to one
     * budget. For the occupy-and-use target only rows with control type TAKEOPERATION count, which
     * leaves out the shares logged by executeOccupy. Returns zero when no row matches. Example:
     * effective take rows of 30 and 50 give 80.
     */
    private BigDecimal getLastOpAmount(String billId, DynamicObject budget, String controlTarget, DynamicObject project) {
        BigDecimal amount = BigDecimal.ZERO;
        QFilter filter = new QFilter("billid", QCP.equals, billId).and("project", QCP.equals, Long.parseLong(project.getPkValue().toString())).and("iseffect", QCP.equals, true).and("opaction", QCP.equals, BillFieldTypeEnum.TAKE_OPERATION.getNumber());
        if (budget != null) {
            filter.and("probudget", QCP.equals, Long.parseLong(budget.getPkValue().toString()));
        }
        if (BudgetControlTargetEnum.BUDGETOCCUPYANDUSE.getValue().equalsIgnoreCase(controlTarget)) {
            filter.and("controltype", QCP.equals, BudgetControlTypeEnum.TAKEOPERATION.getValue());
        }
        DynamicObject[] records = BusinessDataServiceHelper.load("pmas_budgetexerecord", "amount", new QFilter[]{filter});
        if (records.length > 0) {
            amount = Arrays.stream(records).map(o -> o.getBigDecimal("amount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
        }
        return amount;
    }

}
