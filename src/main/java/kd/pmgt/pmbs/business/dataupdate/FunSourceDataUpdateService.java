package kd.pmgt.pmbs.business.dataupdate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 资金来源升级: project fund source bills (pmas_projfundsource) made without the currency their
 * amounts are in.
 */
public class FunSourceDataUpdateService {

    /**
     * Gives each fund source bill without a currency the currency of its project's approval
     * (pmas_pro_approval currencyfield). Bills of a project with no approval keep none.
     */
    public void doRepairFunSourceData() {
        QFilter filter = new QFilter("currency", "=", 0L).or("currency", "is null", null);
        DynamicObject[] fundSources = BusinessDataServiceHelper.load("pmas_projfundsource", "project,currency",
            new QFilter[] {filter});
        List<DynamicObject> updateBills = new ArrayList<>(fundSources.length);
        for (DynamicObject fundSource : fundSources) {
            DynamicObject project = fundSource.getDynamicObject("project");
            if (project == null) {
                continue;
            }
            DynamicObject approval = BusinessDataServiceHelper.loadSingle("pmas_pro_approval", "currencyfield",
                new QFilter[] {new QFilter("pro", "=", project.getPkValue())});
            if (approval != null && approval.getDynamicObject("currencyfield") != null) {
                fundSource.set("currency", approval.getDynamicObject("currencyfield"));
                updateBills.add(fundSource);
            }
        }
        SaveServiceHelper.update(updateBills.toArray(new DynamicObject[0]));
    }
}
