/*
 * Looks up a project's approved amounts from audited bills. obtainLastApprovalAmt checks three
 * sources for one calendar year in turn: a project approval bill, then an external budget control
 * bill, then the latest approval amount change. It stops at the first one found.
 * getLastApprovalAmt reads only the latest audited change for the whole project, whatever its
 * year.
 */
package kd.pmgt.pmbs.business.helper;

import java.math.BigDecimal;
import java.time.ZoneId;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmbs.common.enums.BudgetSourceTypeEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;

public class ProjectInitiationHelper {

    /**
     * 获取项目某一年的最新审批金额
     *
     * @param year 年份
     * @param project 项目
     * @return 该年度的审批金额
     */
    public BigDecimal obtainLastApprovalAmt(Date year, DynamicObject project) {
        // Zero is returned when the project or the year is null, or when none of the three sources
        // has a matching bill for that year.
        BigDecimal yearApprovalAmt = BigDecimal.ZERO;
        if (project != null && year != null) {
            // The year is taken in the server's default time zone, so a date near a year boundary
            // may land in either year depending on that zone.
            int organizationYear = year.toInstant().atZone(ZoneId.systemDefault()).toLocalDate().getYear();
            // The project key must parse as a long; otherwise a NumberFormatException is thrown.
            QFilter qFilter = new QFilter("pro", "=", Long.parseLong(project.getPkValue().toString()));
            //项目立项 已审核 并且项目申报时间是同一年
            qFilter.and("billstatus", "=", StatusEnum.CHECKED.getValue());
            qFilter.and("YEAR(projectapplydate)", "=", organizationYear);

            DynamicObject approval = BusinessDataServiceHelper.loadSingle("pmas_pro_approval", String.join(",", "proyearbudgetamt", "projectapplydate", "createtime"), new QFilter[]{qFilter});

            if (approval != null) {
                yearApprovalAmt = approval.getBigDecimal("proyearbudgetamt");
            } else {
                //对外预算 并且预算年份是同一年
                qFilter = new QFilter("yproject", "=", Long.parseLong(project.getPkValue().toString()));
                qFilter.and("ybudgettype", "=", BudgetSourceTypeEnum.OUT.getValue());
                qFilter.and("YEAR(yyear)", "=", organizationYear);
                DynamicObject yBudgetCtrlBill = BusinessDataServiceHelper.loadSingle("pmas_ybudgetctrl", new QFilter[]{qFilter});
                //项目预算
                if (yBudgetCtrlBill != null) {
                    yearApprovalAmt = yBudgetCtrlBill.getBigDecimal("yearproamt");
                } else {
                    //审批金额调整 已审核 并且年份是同一年
                    qFilter = new QFilter("project", "=", Long.parseLong(project.getPkValue().toString()));
                    qFilter.and("billstatus", "=", StatusEnum.CHECKED.getValue());
                    qFilter.and("YEAR(year)", "=", organizationYear);
                    // Sorting by auditdate descending makes index 0 the most recently audited
                    // change for that year.
                    DynamicObject[] amtModifyBills = BusinessDataServiceHelper.load("pmas_approval_amtmodify", "id,afterproyearamt,year", new QFilter[]{qFilter}, " auditdate desc");
                    if (amtModifyBills.length > 0) {
                        yearApprovalAmt = amtModifyBills[0].getBigDecimal("afterproyearamt");
                    }
                }
            }
        }
        return yearApprovalAmt;
    }
    /**
     * 获取项目的最后一次审批金额
     *
     * @param year 报表日期
     * @param projectId 项目id
     * @param approvalAmt 预算金额
     * @return 最后一次审批金额，没有调整单时返回传入的金额
     */
    public BigDecimal getLastApprovalAmt(Date year,Object projectId,BigDecimal approvalAmt) {
        // There is no year filter here, so the latest audited change across all years wins. Its
        // afterproamt, not the per-year afterproyearamt, replaces the passed amount. When no
        // change bill exists, the passed value comes back unchanged.
        QFilter qFilter = new QFilter("project", "=", projectId);
        qFilter.and("billstatus", "=", StatusEnum.CHECKED.getValue());
        DynamicObject[] amtModifyBills = BusinessDataServiceHelper.load("pmas_approval_amtmodify", "id,afterproyearamt,year,afterproamt", new QFilter[]{qFilter}, " auditdate desc");
        if (amtModifyBills.length > 0) {
            approvalAmt = amtModifyBills[0].getBigDecimal("afterproamt");
        }
        return approvalAmt;
    }
}
