package kd.pmgt.pmbs.business.budget;

import java.util.Map;

import kd.pmgt.pmbs.common.budget.BudgetParam;

/**
 * 预算更新服务类
 */
public interface ProjectBudgetUpdateService {

    /**
     * 占用预算
     */
    void occupyOccupy(BudgetParam budgetParam);

    /**
     * 占用生效
     */
    void occupyEffect(BudgetParam budgetParam);

    /**
     * 占用退回
     */
    void occupyReturn(BudgetParam budgetParam);

    /**
     * 占用释放
     */
    void occupyRelease(BudgetParam budgetParam);

    /**
     * 执行占用
     */
    void executeOccupy(BudgetParam budgetParam);

    /**
     * 执行生效
     */
    void executeEffect(BudgetParam budgetParam);

    /**
     * 执行退回
     */
    void executeReturn(BudgetParam budgetParam);

    /**
     * 执行释放
     */
    void executeRelease(BudgetParam budgetParam);

    /**
     * 执行退回已占用预算金额
     */
    void executeReturnOccupyBudget(Map<String, Object> budgetUpdateParam);

    /**
     * 执行退回已使用预算金额
     */
    void executeReturnUsageBudget(Map<String, Object> budgetUpdateParam);
}
