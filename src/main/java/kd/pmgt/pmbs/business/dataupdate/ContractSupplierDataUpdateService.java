package kd.pmgt.pmbs.business.dataupdate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 合同供应商信息修复: contract pay items (pmbs_contractpayitem) that have lost their supplier.
 */
public class ContractSupplierDataUpdateService {

    /**
     * Gives each pay item without a supplier the party B supplier (contpartb) of its out contract
     * when that contract has a single supplier (not ismulticontract); on a multi-supplier contract
     * the supplier of an item cannot be told, so it is left to the user.
     */
    public void doRepairContractSupplier() {
        QFilter filter = new QFilter("supplier", "=", 0L).or("supplier", "is null", null);
        DynamicObject[] payItems = BusinessDataServiceHelper.load("pmbs_contractpayitem", "contract,supplier",
            new QFilter[] {filter});
        List<DynamicObject> updateItems = new ArrayList<>(payItems.length);
        for (DynamicObject payItem : payItems) {
            DynamicObject contract = payItem.getDynamicObject("contract");
            if (contract == null) {
                continue;
            }
            contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(), "pmct_outcontract");
            DynamicObject supplier = contract.getDynamicObject("contpartb");
            if (!contract.getBoolean("ismulticontract") && supplier != null) {
                payItem.set("supplier", supplier);
                updateItems.add(payItem);
            }
        }
        SaveServiceHelper.update(updateItems.toArray(new DynamicObject[0]));
    }
}
