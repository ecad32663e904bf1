/*
 * Checks the project budget validation service against a seed in which project Bridge has cost
 * control on. Bridge also has a control setting with remind rate 80 and control rate 90, both for
 * the total and for item 31, and a total control detail of 1000 for that item with 300 already
 * used. Each test passes a BudgetParam of OUT registration rows to one check. One test reads the
 * beans returned for a combined target; the other expects the exception raised when control
 * records are missing.
 */
package kd.pmgt.pmbs.business.budget;

import static kd.pmgt.pmbs.business.Seed.make;
import static kd.pmgt.pmbs.business.Seed.row;
import static kd.pmgt.pmbs.business.Seed.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.business.helper.ProBudgetControlHelper;
import kd.pmgt.pmbs.common.budget.BudgetParam;
import kd.pmgt.pmbs.common.budget.BudgetRegValue;
import kd.pmgt.pmbs.common.enums.BudgetSourceTypeEnum;
import kd.pmgt.pmbs.common.utils.budget.BudgetValidateBean;

class ProjectBudgetValidateServiceImplTest {

    private final ProjectBudgetValidateService service = new ProjectBudgetValidateServiceImpl();
    private DynamicObject org;
    private DynamicObject project;
    private DynamicObject item;

    // project "Bridge" under cost control: budget item 31 of 1000 with rates 80/90, 300 already used
    @BeforeEach
    void seed() {
        DataStore.clear();
        org = save("bos_org", "id", 101L);
        project = save("bd_project", "id", 500L, "name", "Bridge", "useorg", org);
        item = save("pmas_projectbudget", "id", 31L);
        save("pmas_pro_approval", "pro", project, "projectcostcontrol", true);
        DynamicObject setting = make("pmco_budgetcontrol", "enable", true, "controltype", "PROJECT", "project", project,
                "totalremindrate", bd(80), "totalcontrolrate", bd(90));
        row(setting, "budgetcontrolentry", "probudgetitem", item, "remindrate", bd(80), "controlrate", bd(90));
        SaveServiceHelper.save(new DynamicObject[]{setting});
        DynamicObject total = make("pmas_totalbudget", "project", project, "sourcetype", "OUT", "totalamount", bd(1000));
        row(total, "treeentryentity", "projectbudgetitem", item, "budgetamount", bd(1000));
        ProBudgetControlHelper.updateTotalBudgetCtrlData(total);
        // The detail exists only after updateTotalBudgetCtrlData has run; usage is written to it
        // directly to seed the 300 used.
        DynamicObject detail = BusinessDataServiceHelper.loadSingle("pmas_tbudgetctrldetail", new QFilter[]{new QFilter("budget", "=", 31L)});
        detail.set("usageamt", bd(300));
        SaveServiceHelper.save(new DynamicObject[]{detail});
    }

    private static BigDecimal bd(int value) {
        return new BigDecimal(value);
    }

    /**
     * Each call saves a new contract bill numbered HT-1 and uses the operation "submit".
     */
    private static BudgetParam param(String target, BudgetRegValue... rows) {
        BudgetParam param = new BudgetParam(save("pmct_outcontract", "billno", "HT-1"),
                make("pmas_budgetregbill", "controltarget", target), "contract", "submit");
        param.budgetRegValues.addAll(Arrays.asList(rows));
        return param;
    }

    private static BudgetRegValue reg(DynamicObject project, DynamicObject budget, int amount) {
        // Takes the current time as bizDate and entry id 7.
        return new BudgetRegValue(project, BudgetSourceTypeEnum.OUT, budget, bd(amount), null, new Date(), 7L);
    }

    @Test
    void aCombinedTargetChecksOccupationThenUsage() {
        // 850 on top of the 300 used comes to 1150, above the item's 1000. The combined target
        // returns an OCCUPY bean followed by a USAGE bean, and only the USAGE bean is strong
        // control.
        List<BudgetValidateBean> beans = service.checkOccupyBalance(param("BUDGETOCCUPYANDUSE", reg(project, item, 850)));

        assertEquals(List.of("OCCUPY false", "USAGE true"), beans.stream()
                .map(b -> b.getCheckBalanceType() + " " + b.isStrongControl()).collect(Collectors.toList()));
    }

    @Test
    void missingControlRecordsThrowNamingEveryProject() {
        // Tunnel gets an approval with cost control and a year control row of type OUT, but no
        // total control row.
        DynamicObject tunnel = save("bd_project", "name", "Tunnel", "useorg", org);
        save("pmas_pro_approval", "pro", tunnel, "projectcostcontrol", true);
        save("pmas_ybudgetctrl", "yproject", tunnel, "ybudgettype", "OUT");
        // Item 32 never went through updateTotalBudgetCtrlData, so Bridge's row has no control
        // detail; Tunnel's row is project-level.
        BudgetParam param = param("BUDGETUSE", reg(project, save("pmas_projectbudget", "id", 32L), 10), reg(tunnel, null, 10));

        String message = assertThrows(KDBizException.class, () -> service.checkAvailableBalance(param)).getMessage();
        // Both project names must appear, each in the curly quotes the message uses, so a single
        // error lists every project at once.
        assertTrue(message.contains("“Bridge”") && message.contains("“Tunnel”"), message);
    }
}
