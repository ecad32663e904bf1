package kd.pmgt.pmbs.business.budget;

import java.util.List;

import kd.pmgt.pmbs.common.budget.BudgetParam;
import kd.pmgt.pmbs.common.utils.budget.BudgetValidateBean;

/**
 * 预算校验服务类
 */
public interface ProjectBudgetValidateService {

    /**
     * 校验占用余额
     */
    List<BudgetValidateBean> checkOccupyBalance(BudgetParam budgetParam);

    /**
     * 校验可用余额
     */
    List<BudgetValidateBean> checkAvailableBalance(BudgetParam budgetParam);
}
