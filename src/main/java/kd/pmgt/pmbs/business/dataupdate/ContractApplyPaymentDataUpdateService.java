/*
 * Rebuilds each out contract's applied totals from the rows of checked payment applies. The rows
 * are first summed per contract id into two maps, one for the taxed amount and one for the untaxed
 * amount. The contracts named by those ids are then loaded, and only the ones whose stored taxed
 * total differs are changed. All changed contracts are written back in one update.
 */
package kd.pmgt.pmbs.business.dataupdate;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.common.enums.StatusEnum;

/**
 * 合同付款申请修复: the applied totals that out contracts keep of their payment applies.
 */
public class ContractApplyPaymentDataUpdateService {

    /**
     * Sets each out contract's accumulated applied amounts (totalapplyoftaxamount,
     * totalapplyamount) to the sums of the applied amounts (applyoftaxamount, applyamount) of the
     * rows of audited payment applies (pmct_paymentapply) that name it, where the taxed total
     * differs.
     */
    public void doRepairContApplyPayment() {
        // Only audited applies are summed; applies in any other status add nothing to the totals.
        DynamicObject[] applies = BusinessDataServiceHelper.load("pmct_paymentapply",
            String.join(",", "entryentity", "entrycontract", "applyoftaxamount", "applyamount"),
            new QFilter[] {new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue())});
        // 合同申请金额（含税）、（无税）
        Map<Long, BigDecimal> applyOfTaxAmtMap = new HashMap<>(16);
        // Both maps use the same keys because every row with a contract adds to each of them.
        Map<Long, BigDecimal> applyAmtMap = new HashMap<>(16);
        for (DynamicObject apply : applies) {
            for (DynamicObject entry : apply.getDynamicObjectCollection("entryentity")) {
                DynamicObject contract = entry.getDynamicObject("entrycontract");
                // Rows without a contract are skipped, so no contract is credited for them.
                if (contract == null) {
                    continue;
                }
                long contractId = Long.parseLong(contract.getPkValue().toString());
                // merge adds each row onto the running sum; for example, rows of 100 and 50 on
                // contract 7 give 150.
                applyOfTaxAmtMap.merge(contractId, entry.getBigDecimal("applyoftaxamount"), BigDecimal::add);
                applyAmtMap.merge(contractId, entry.getBigDecimal("applyamount"), BigDecimal::add);
            }
        }
        List<DynamicObject> repairContracts = new ArrayList<>(applyOfTaxAmtMap.size());
        DynamicObject[] contracts = BusinessDataServiceHelper.load(applyOfTaxAmtMap.keySet().toArray(),
            EntityMetadataCache.getDataEntityType("pmct_outcontract"));
        for (DynamicObject contract : contracts) {
            long contractId = Long.parseLong(contract.getPkValue().toString());
            // Only the taxed total is compared. compareTo ignores scale, so 150.00 matches 150,
            // and a contract that differs only in its untaxed total is left as it is.
            if (applyOfTaxAmtMap.get(contractId).compareTo(contract.getBigDecimal("totalapplyoftaxamount")) != 0) {
                contract.set("totalapplyoftaxamount", applyOfTaxAmtMap.get(contractId));
                contract.set("totalapplyamount", applyAmtMap.get(contractId));
                repairContracts.add(contract);
            }
        }
        // Only the changed contracts are passed; when none changed, the array is empty.
        SaveServiceHelper.update(repairContracts.toArray(new DynamicObject[0]));
    }
}
