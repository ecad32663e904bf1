/*
 * Pushes one source bill to a target bill type through the BOTP convert service and saves the
 * generated bill, each stage in its own new transaction. pushAction runs push, then saveOperate,
 * then executeOperate for "submit" and then for "audit"; pushActionWithAsyncOP stops after saving.
 * If save, submit or audit fails, deletePushObject removes the first generated bill and its
 * association records before a KDBizException with a localized message is thrown. The push
 * arguments, source primary key, target entity number and association models are fixed at
 * construction and read by every stage.
 */
package kd.pmgt.pmbs.business.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.jetbrains.annotations.NotNull;

/**
 * 工程项目用来处理自动下推后保存的通用类
 */
public class AutoPushOperation {
    private static final Log LOG = LogFactory.getLog(AutoPushOperation.class);
    /**
     * Conversion arguments for a single selected source row, built by initPushArgs or supplied by
     * the caller.
     */
    private PushArgs pushArgs;
    /**
     * 源单id
     */
    private Object srcBillPk;
    /**
     * Entity number of the target bill. It drives the metadata lookup, save, submit/audit and
     * delete calls.
     */
    private String targetBill;

    /**
     * 源单关联表
     */
    private List<AssociatedTableModel> associatedTableModels;

    /**
     * @param srcBillPk 源单id
     * @param sourceBill 源单单据
     * @param targetBill 目标单单据
     * @param appId 应用id
     * @param ruleId 自定义规则ID，传空走默认规则
     * @param associatedTableModels 源单关联表
     */
    public AutoPushOperation(Object srcBillPk,String sourceBill,String targetBill
            ,String appId,String ruleId,List<AssociatedTableModel> associatedTableModels){
        // Validation and PushArgs construction are delegated to initPushArgs, which throws
        // IllegalArgumentException when a required argument is missing.
        initPushArgs(srcBillPk,sourceBill,targetBill,appId,ruleId,associatedTableModels);
    }

    /**
     * Passes a null rule id, so no rule is set on the PushArgs and the default conversion rule
     * applies.
     */
    public AutoPushOperation(Object srcBillPk,String sourceBill,String targetBill
            ,String appId,List<AssociatedTableModel> associatedTableModels){
        initPushArgs(srcBillPk,sourceBill,targetBill,appId,null,associatedTableModels);
    }

    /**
     * Uses caller-built arguments without validation. The target bill comes from the arguments,
     * and associatedTableModels is left null for deletePushObject.
     */
    public AutoPushOperation(PushArgs pushArgs,Object srcBillPk){
        this.pushArgs = pushArgs;
        this.srcBillPk = srcBillPk;
        this.targetBill = pushArgs.getTargetEntityNumber();
    }

    private void initPushArgs(Object srcBillPk,String sBill,String tBill,String appId,String ruleId,List<AssociatedTableModel> associatedTableModels){

        // The source pk, both entity numbers and a non-empty association list are required. appId
        // and ruleId may be null.
        if(srcBillPk == null || StringUtils.isEmpty(sBill) || StringUtils.isEmpty(tBill) || CollectionUtils.isEmpty(associatedTableModels)){
            throw new IllegalArgumentException("auto push operation lose necessary param");
        }
        PushArgs pushArgs = new PushArgs();
        pushArgs.setSourceEntityNumber(sBill);
        pushArgs.setTargetEntityNumber(tBill);
        // Marks the push as already authorized, matching the "ishasright" option used by the later
        // save and operate calls.
        pushArgs.setHasRight(true);
        pushArgs.setAppId(appId);
        // Only a null ruleId is skipped. An empty string is still set as the rule id.
        if(ruleId != null){
            pushArgs.setRuleId(ruleId);
        }
        // The conversion report is needed so pushErrorMsgHandle can read each source bill's fail
        // message from getBillReports.
        pushArgs.setBuildConvReport(true);
        List<ListSelectedRow> selectedRows = new ArrayList<>();
        // Exactly one row is pushed, so the result is expected to hold the bill or bills generated
        // from this one source.
        ListSelectedRow srcBill = new ListSelectedRow(srcBillPk);
        selectedRows.add(srcBill);
        pushArgs.setSelectedRows(selectedRows);
        this.pushArgs = pushArgs;
        this.srcBillPk = srcBillPk;
        this.targetBill = tBill;
        this.associatedTableModels = associatedTableModels;
    }

    /**
     * 下推并保存、提交、审核
     *
     * @return 新的结果实体
     */
    public DynamicObject pushAction(){
        // 目标单据数据模型
        MainEntityType targetMainType = EntityMetadataCache.getDataEntityType(this.targetBill);
        // 目标单据名称
        String billName = targetMainType.getDisplayName().getLocaleValue();
        if (pushArgs == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("自动下推单据/基础资料：%s时，下推参数为空。", "AutoPushOperation_0", "pmgt-pmbs-business", new Object[0]), billName));
        }
        // 下推 转化操作
        ConvertOperationResult pushResult = push( billName);
        // 获取下推新生成的单据
        List<DynamicObject> targetBillObjs = pushResult.loadTargetDataObjects(BusinessDataReader::loadRefence, targetMainType);
        // An empty push result returns null without saving, submitting or auditing anything.
        if (CollectionUtils.isNotEmpty(targetBillObjs)) {
            // 获取下推后的
            DynamicObject pushObject = targetBillObjs.get(0);
            // 保存
            OperationResult saveResult = saveOperate(billName, targetBillObjs, pushObject);
            // 提交
            String exceptionMsg = ResManager.loadKDString("自动下推单据/基础资料：%1$s时，提交失败：%2$s", "AutoPushOperation_1", "pmgt-pmbs-business", new Object[0]);
            String logMsg = ResManager.loadKDString("自动下推单据/基础资料：%s时，提交成功。", "AutoPushOperation_13", "pmgt-pmbs-business", new Object[0]);
            // Submit runs before audit, each in its own committed transaction. If audit fails
            // after submit succeeded, the bill is still deleted through deletePushObject.
            executeOperate(billName, pushObject,saveResult, "submit", exceptionMsg, logMsg);
            // 审核
            exceptionMsg = ResManager.loadKDString("自动下推单据/基础资料：%1$s时，审核失败：%2$s", "AutoPushOperation_3", "pmgt-pmbs-business", new Object[0]);
            logMsg = ResManager.loadKDString("自动下推单据/基础资料：%s时，审核成功。", "AutoPushOperation_14", "pmgt-pmbs-business", new Object[0]);
            executeOperate(billName, pushObject,saveResult, "audit", exceptionMsg, logMsg);
            // The returned object is the in-memory instance loaded from the push result.
            return pushObject;
        }
        return null;
    }

    /**
     * 下推 转化操作
     * @param billName 目标单据名称
     * @return 转化操作结果
     */
    @NotNull
    private ConvertOperationResult push( String billName) {
        // A new transaction, independent of the caller's. It is committed on close unless
        // markRollback was called first.
        TXHandle handle = TX.requiresNew();
        Throwable t = null;

        ConvertOperationResult result;
        try {
            try {
                ConvertOperationResult pushResult = ConvertServiceHelper.push(pushArgs);
                // An unsuccessful convert result is turned into a KDBizException inside the try,
                // so the catch below also rolls this transaction back.
                if (!pushResult.isSuccess()) {
                    // 判断下推失败提示
                    String errMessage = pushErrorMsgHandle(pushResult);
                    LOG.error("push：billName %s，errMessage：%s",billName,errMessage);
                    throw new KDBizException(String.format(ResManager.loadKDString("自动下推单据/基础资料：%1$s时，下推失败：%2$s", "AutoPushOperation_5", "pmgt-pmbs-business", new Object[0]), billName, errMessage));
                }
                result = pushResult;
            } catch (Exception ex) {
                // Any Exception marks rollback before being rethrown. The outer catch records it
                // so a failure in close is attached as suppressed instead of replacing it.
                handle.markRollback();
                throw ex;
            }
        } catch (Throwable throwable) {
            t = throwable;
            throw throwable;
        } finally {
            // Closing ends the transaction: it rolls back if marked, otherwise it commits.
            if (handle != null) {
                if (t != null) {
                    try {
                        handle.close();
                    } catch (Throwable closeError) {
                        t.addSuppressed(closeError);
                    }
                } else {
                    handle.close();
                }
            }

        }

        // The result is assigned only on success; every failure path leaves by throwing.
        return result;
    }

    /**
     * 保存下推生成的单据
     * @param billName 目标单据名称
     * @param targetBillObjs 下推生成的单据
     * @param pushObject 保存失败时要删除的单据
     * @return 保存结果
     */
    @NotNull
    protected OperationResult saveOperate(String billName,List<DynamicObject> targetBillObjs,DynamicObject pushObject) {
        // The save runs in its own transaction, so a save failure does not roll back the already
        // closed push transaction.
        TXHandle handle = TX.requiresNew();
        Throwable t = null;
        OperationResult saveResult;
        try{
            try {
                // 保存操作的参数
                OperateOption saveOption = OperateOption.create();
                // These four options are repeated in executeOperate so save, submit and audit run
                // with the same non-interactive, strict, permission-free settings.
                saveOption.setVariableValue("ignorewarn", String.valueOf(true)); // 忽略警告
                saveOption.setVariableValue("ignoreinteraction", String.valueOf(true)); // 忽略交互
                saveOption.setVariableValue("strictvalidation", String.valueOf(true));//执行严格校验
                saveOption.setVariableValue("ishasright", String.valueOf(true)); // 不校验权限
                // 保存返回结果
                saveResult = SaveServiceHelper.saveOperate(targetBill, targetBillObjs.toArray(new DynamicObject[0]), saveOption);
                // 判断是否成功
                if (!saveResult.isSuccess()) {
                    // 错误信息
                    StringBuilder errMessage = errorMsgHandle(saveResult);
                    LOG.error("saveOperate：billName:%s，errMessage：%s。",billName,errMessage.toString());
                    // 删除下推生成的单据
                    deletePushObject(pushObject);
                    throw new KDBizException(String.format(ResManager.loadKDString("自动下推单据/基础资料：%1$s时，保存失败：%2$s", "AutoPushOperation_11", "pmgt-pmbs-business", new Object[0]), billName, errMessage.toString()));
                }
                // Reached only when the save succeeded. The result is then returned to pushAction
                // for the submit and audit steps.
                LOG.info("saveOperate：billName %s，success。",billName);
            }catch (Exception e){
                handle.markRollback();
                throw e;
            }
        }catch (Throwable throwable){
            t = throwable;
            throw throwable;
        }finally {
            if (handle != null) {
                    if (t != null) {
                        try {
                            handle.close();
                        } catch (Throwable throwable) {
                            t.addSuppressed(throwable);
                        }
                    } else {
                        handle.close();
                    }
                }

        }
        return saveResult;
    }

    /**
     * 下推单据的审核 提交
     * @param billName 目标单据名称
     * @param pushObject 失败时要删除的单据
     * @param saveResult 保存结果
     * @param operateKey 操作标识
     * @param exceptionMsg 失败提示模板
     * @param logMsg 成功日志模板
     */
    protected void executeOperate(String billName, DynamicObject pushObject, OperationResult saveResult, String operateKey, String exceptionMsg, String logMsg) {
        // 新开事务，方法结束时关闭
        TXHandle handle = TX.requiresNew();
        Throwable t = null;
        try {
            // 执行操作的参数
            OperateOption submitOption = OperateOption.create();
            submitOption.setVariableValue("ignorewarn", String.valueOf(true)); // 忽略警告
            submitOption.setVariableValue("ignoreinteraction", String.valueOf(true)); // 忽略交互
            submitOption.setVariableValue("strictvalidation", String.valueOf(true));//执行严格校验
            submitOption.setVariableValue("ishasright", String.valueOf(true)); // 不校验权限
            // 提交返回结果
            OperationResult submitResult = null;
            try {
                // operateKey selects the operation ("submit" or "audit" in pushAction) and runs it
                // only on the pks the save reported as successful.
                submitResult = OperationServiceHelper.executeOperate(operateKey, targetBill, saveResult.getSuccessPkIds().toArray(), submitOption);
                // 判断是否成功
                if (!submitResult.isSuccess()) {
                    // 错误信息
                    StringBuilder errMessage = errorMsgHandle(submitResult);
                    // exceptionMsg takes two positional arguments, the bill name then the joined
                    // errors; logMsg takes only the bill name.
                    String errorMsg = String.format(exceptionMsg, billName, errMessage.toString());
                    LOG.error(errorMsg);
                    // 删除下推生成的单据
                    deletePushObject(pushObject);
                    throw new KDBizException(errorMsg);
                }
                LOG.info(String.format(logMsg, billName));
            } catch (Exception ex) {
                handle.markRollback();
                // A null submitResult means executeOperate itself threw, so nothing has deleted
                // the bill yet. The bill is deleted here and a generic environment message
                // replaces the cause. Otherwise the KDBizException from the failed-result branch
                // is rethrown, after its deletion already ran.
                if (submitResult == null) {
                    deletePushObject(pushObject);
                    LOG.error(ex);
                    throw new KDBizException(String.format(ResManager.loadKDString("自动下推单据/基础资料：%s时失败，请检查系统云环境是否正常。", "AutoPushOperation_17", "pmgt-pmbs-business", new Object[0]), billName));
                }
                throw ex;
            }
        }catch (Throwable throwable){
            t = throwable;
            throw throwable;
        }finally {
            if (handle != null) {
                    if (t != null) {
                        try {
                            handle.close();
                        } catch (Throwable throwable) {
                            t.addSuppressed(throwable);
                        }
                    } else {
                        handle.close();
                    }
                }

        }
    }

    /**
     * 下推 信息 errorMsg
     * @param pushResult 下推结果
     * @return 拼接后的错误信息
     */
    @NotNull
    private String pushErrorMsgHandle(ConvertOperationResult pushResult) {
        // The overall message comes first, followed by one fail message per source bill report.
        List<String> messageList = new ArrayList<>();
        messageList.add(pushResult.getMessage());
        List<String> detailMessageList = pushResult.getBillReports().stream().map(SourceBillReport::getFailMessage).collect(Collectors.toList());
        messageList.addAll(detailMessageList);
        // For example, message "X" with reports failing "a" and "b" yields "X\r\na\r\nb".
        String errMessage = messageList.stream().collect(Collectors.joining("\r\n"));
        return errMessage;
    }

    /**
     * 保存、提交、审核 的 errorMessage
     * @param operationResult 操作结果
     * @return 拼接后的错误信息
     */
    @NotNull
    private StringBuilder errorMsgHandle(OperationResult operationResult) {
        // Messages are appended with no separator. For example, "X" with details "a" and "b" gives
        // "Xab". Each detail is also logged on its own.
        StringBuilder errMessage = new StringBuilder();
        errMessage.append(operationResult.getMessage());
        for (IOperateInfo errInfo : operationResult.getAllErrorOrValidateInfo()) {
            String detailMessage = errInfo.getMessage();
            LOG.error(detailMessage);
            errMessage.append(detailMessage);
        }
        return errMessage;
    }

    /**
     * 删除新生成的下推单据
     * @param pushObj 要删除的单据
     */
    protected void deletePushObject(DynamicObject pushObj) {
        // 新开事务，方法结束时关闭
        TXHandle handle = TX.requiresNew();
        Throwable t = null;

        try {
            try {
                // Deletes only the given object by primary key, using the target entity type.
                DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(this.targetBill), new Object[]{pushObj.getPkValue()});
            } catch (Exception ex) {
                handle.markRollback();
                LOG.error("AutoPushOperation.deletePushObject error", ex);
                // A failed delete is logged and rethrown, so the association cleanup below is
                // skipped and the caller's own exception is replaced by this one.
                throw ex;
            }
        } catch (Throwable throwable) {
            t = throwable;
            throw throwable;
        } finally {
            if (handle != null) {
                if (t != null) {
                    try {
                        handle.close();
                    } catch (Throwable closeError) {
                        t.addSuppressed(closeError);
                    }
                } else {
                    handle.close();
                }
            }

        }

        //自定义下推失败 删除关联表
        AutoPushUtil.deleteAssociation(Long.valueOf(srcBillPk.toString()),associatedTableModels);
    }

    /**
     * 提供给异步操作用，只下推并保存
     * @return 新的结果实体
     */
    public DynamicObject pushActionWithAsyncOP(){
        // 目标单据数据模型
        MainEntityType targetMainType = EntityMetadataCache.getDataEntityType(this.targetBill);
        // 目标单据名称
        String billName = targetMainType.getDisplayName().getLocaleValue();
        if (pushArgs == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("自动下推单据/基础资料：%s时，下推参数为空。", "AutoPushOperation_0", "pmgt-pmbs-business", new Object[0]), billName));
        }
        // 下推 转化操作
        ConvertOperationResult pushResult = push( billName);
        // 获取下推新生成的单据
        List<DynamicObject> targetBillObjs = pushResult.loadTargetDataObjects(BusinessDataReader::loadRefence, targetMainType);
        if (CollectionUtils.isNotEmpty(targetBillObjs)) {
            // 获取下推后的
            DynamicObject pushObject = targetBillObjs.get(0);
            // 保存
            saveOperate(billName, targetBillObjs, pushObject);
            // Returns the first generated object, saved but left in its post-save status.
            return pushObject;
        }
        return null;
    }
}
