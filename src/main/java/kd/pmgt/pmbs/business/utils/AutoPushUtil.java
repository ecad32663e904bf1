/*
 * Removes the association-table rows that belong to a source bill, one delete per table model. The
 * deletes run in their own new transaction, so a rollback by the caller does not restore them.
 */
package kd.pmgt.pmbs.business.utils;

import java.util.List;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 自动下推的工具类
 */
public class AutoPushUtil {

    /**
     * 删除源单关联表中该源单的数据，在新开事务中执行，调用方回滚时不恢复
     * @param srcBillId 源单id
     * @param associatedTableModels 源单关联表，可为空
     */
    public static void deleteAssociation(Long srcBillId, List<AssociatedTableModel> associatedTableModels) {
        // Returns without opening a transaction when there is no bill id or no table model.
        if (srcBillId == null || CollectionUtils.isEmpty(associatedTableModels)) {
            return;
        }
        // try-with-resources closes the handle, which ends the new transaction even when an
        // exception is thrown.
        try (TXHandle handle = TX.requiresNew()) {
            try {
                for (AssociatedTableModel tableModel : associatedTableModels) {
                    DeleteServiceHelper.delete(tableModel.getEntityNumber(),
                            new QFilter[]{new QFilter(tableModel.getSrcBillIdField(), QCP.equals, srcBillId)});
                }
            } catch (Exception ex) {
                // Marks the rollback before rethrowing, so deletes already done on earlier tables
                // in this loop are undone too.
                handle.markRollback();
                throw ex;
            }
        }
    }
}
