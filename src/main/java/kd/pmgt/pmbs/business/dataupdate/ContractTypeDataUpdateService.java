package kd.pmgt.pmbs.business.dataupdate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.common.enums.PayDirectionEnum;

/**
 * 合同属性升级: the pay direction (paydirection) that tells in contracts from out contracts, which
 * the contract pick lists, totals and invoices are filtered by.
 */
public class ContractTypeDataUpdateService {

    /**
     * Gives each contract without a pay direction the one of its kind: "in" on in contracts
     * (pmct_incontract), "out" on out contracts (pmct_outcontract).
     */
    public void doContractTypeDataUpdate() {
        for (PayDirectionEnum payDirection : PayDirectionEnum.values()) {
            QFilter filter = new QFilter("paydirection", "=", "").or("paydirection", "is null", null);
            DynamicObject[] contracts = BusinessDataServiceHelper.load(
                "pmct_" + payDirection.getValue() + "contract", "paydirection", new QFilter[] {filter});
            for (DynamicObject contract : contracts) {
                contract.set("paydirection", payDirection.getValue());
            }
            SaveServiceHelper.update(contracts);
        }
    }
}
