package kd.pmgt.pmbs.business.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 合同类型工具类: a contract type (pmct_conttype) that is shown on contract lists (isonlist) holds
 * its list configs in the entry "listconfigentry", one row per list tab: "tabname" and
 * "computerule" ("00" adds, "01" subtracts, "02" does not count).
 */
public class ContractTypeUtils {

    private ContractTypeUtils() {
    }

    /** The list config rows of the contract type, in row order (empty when it has none). */
    public static DynamicObjectCollection getListConfigs(DynamicObject contType) {
        return contType.getDynamicObjectCollection("listconfigentry");
    }
}
