/*
 * Collects the cost item ids tied to one project budget within one cost dimension. Ids come from
 * two sources: the project's approved budget-to-cost mapping rows whose budget matches, and the
 * cost items listed on the budget's budget item. The union is then narrowed to items whose
 * costdimension equals costDimensionId. An empty union is returned as is, without querying the
 * dimension.
 */
package kd.pmgt.pmbs.business.helper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmgt.pmbs.common.enums.StatusEnum;

/**
 * @description:成本子项的数据查询帮助类
 **/
public class CostItemHelper {

    public static Set<Long>  getCostItemsByProBudget(Long proBudgetId, Long projectId, Long costDimensionId){
        Set<Long> costItems = new HashSet<>();
        QFilter qFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
        qFilter.and("project","=",projectId);
        // The filtered load fetches only the id; the reload by key brings in the costsplitdetails
        // entries.
        DynamicObject budgetMappingCost = BusinessDataServiceHelper.loadSingle("pmco_budgetmapcost", "id", new QFilter[]{qFilter});
        if (budgetMappingCost!=null){
            budgetMappingCost = BusinessDataServiceHelper.loadSingle(budgetMappingCost.getPkValue(), "pmco_budgetmapcost");
            DynamicObjectCollection costDetails = budgetMappingCost.getDynamicObjectCollection("costsplitdetails");
            if (costDetails.size()>0){
                // Keeps rows whose probudget key equals proBudgetId and maps them to their cost
                // item keys, replacing the empty set. For example, rows (5→11) and (6→12) with
                // proBudgetId 5 give {11}.
                costItems = costDetails.stream().filter(o -> Long.parseLong(o.getDynamicObject("probudget").getPkValue().toString())==proBudgetId.longValue())
                        .map(o -> Long.parseLong(o.getDynamicObject("costitem").getPkValue().toString())).collect(Collectors.toSet());
            }
        }
        // The existence check guards the load; with no such budget, only the mapping ids remain.
        if (QueryServiceHelper.exists("pmas_projectbudget", proBudgetId)){
            DynamicObject proBudget = BusinessDataServiceHelper.loadSingle(proBudgetId, "pmas_projectbudget");
            DynamicObject budgetItem = proBudget.getDynamicObject("budgetitem");
            if (budgetItem!=null){
                budgetItem = BusinessDataServiceHelper.loadSingle(budgetItem.getPkValue(), "pmbs_budgetitem");
                DynamicObjectCollection costItemCol = budgetItem.getDynamicObjectCollection("costitem");
                // Each row of the multi-valued costitem field holds the referenced cost item as
                // fbasedataid.
                Set<Long> costItemsByBudgetItem = costItemCol.stream().map(o -> Long.parseLong(o.getDynamicObject("fbasedataid").getPkValue().toString())).collect(Collectors.toSet());
                if (costItemsByBudgetItem.size()>0){
                    costItems.addAll(costItemsByBudgetItem);
                }
            }
        }
        if (costItems.size()>0){
            qFilter = new QFilter("id", "in", costItems);
            qFilter.and("costdimension","=",costDimensionId);
            // For example, {11,13} with only 13 in the dimension gives {13}, and none in the
            // dimension gives an empty set.
            DynamicObject[] costItemObj = BusinessDataServiceHelper.load("pmbs_costitem", "id",  new QFilter[]{qFilter});
            if (costItemObj.length<=0){
                return new HashSet<Long>();
            }
            costItems = Arrays.stream(costItemObj).map(o -> Long.parseLong(o.getPkValue().toString())).collect(Collectors.toSet());
        }
        return costItems;
    }
}
