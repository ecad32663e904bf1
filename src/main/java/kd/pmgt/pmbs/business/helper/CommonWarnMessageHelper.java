/*
 * Turns rows from a warning data source into stored warning messages for one warning schedule,
 * filling the schedule's message template with each row's field values. commonWarnMessageWriteOut
 * loads the messages already held for the rows and splits the rows into ones to update and ones to
 * create. It also gathers stale messages to delete. getValue resolves each dotted template field
 * against a row, descending through referenced objects. Level and enabled flag come from the
 * schedule's approved, enabled monitor, and every message written in one call gets the same send
 * time.
 */
package kd.pmgt.pmbs.business.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.earlywarn.kit.StringTemplateParser;
import kd.bos.entity.earlywarn.kit.StringUtil;
import kd.bos.entity.earlywarn.warnschedule.WarnMessageConfig;
import kd.bos.entity.earlywarn.warnschedule.WarnSchedule;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.common.enums.DefaultEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;

/**
 * @description 预警数据写入预警信息表
 **/
public class CommonWarnMessageHelper {

    /**
     * Syncs warning messages for one warn schedule and data source with the rows in list. A row
     * that already has a message gets that message updated. A row without one gets a new message.
     * Messages of this schedule and data source whose dataid matched no row are deleted.
     */
    public  void commonWarnMessageWriteOut(String dataSourceId, WarnSchedule schedule, DynamicObjectCollection list) {
        // Row ids are matched against the dataid of stored messages; duplicate ids among the rows
        // collapse into one entry here.
        Set<String> dataIdSet = list.stream().map(obj -> obj.getString("id"))
                .collect(Collectors.toSet());
        QFilter solutionFilter = new QFilter("warnsolution.id", "=", schedule.getId());
        QFilter dataIdFilter = new QFilter("dataid", "in", dataIdSet);
        QFilter dataSourceFilter = new QFilter("datasource", "=", dataSourceId);
        DynamicObject[] updateWarnMessages = BusinessDataServiceHelper.load("pmbs_warnmessage",
                "createtime,message,enable,project,dataid,warnlevel",
                new QFilter[]{solutionFilter, dataIdFilter, dataSourceFilter});
        // Because the load was filtered by dataIdSet, this set holds only row ids that already
        // have a message.
        Set<String> existWarnIdSet = Arrays.stream(updateWarnMessages)
                .map(obj -> obj.getString("dataid"))
                .collect(Collectors.toSet());
        // dataId 对应预警信息对象
        Map<String, List<DynamicObject>> dataIdToWarnMap = Arrays.stream(updateWarnMessages)
                .collect(Collectors.groupingBy(obj -> obj.getString("dataid")));
        // From here dataIdSet holds only ids of rows with no message yet; it is used only to size
        // addList.
        dataIdSet.removeAll(existWarnIdSet);
        // The delete filter covers every message of this schedule and data source whose dataid is
        // outside the matched set.
        dataIdFilter = new QFilter("dataid", "not in", existWarnIdSet);
        // 该预警方案下不在现有预警信息中的原数据需要删除
        DynamicObject[] deleteWarnMessages = BusinessDataServiceHelper.load("pmbs_warnmessage", "",
                new QFilter[]{solutionFilter, dataIdFilter, dataSourceFilter});
        // Only the primary keys are kept, for the delete call at the end of the method.
        Set<Object> deleteWarnIdSet = Arrays.stream(deleteWarnMessages).map(DataEntityBase::getPkValue)
                .collect(Collectors.toSet());
        WarnMessageConfig messageConfig = schedule.getMessageConfig();
        // A merged send uses the merge template, otherwise the single-message template; the chosen
        // template is used for every row.
        boolean mergeSendMessage = messageConfig.isMergeSendMessage();
        String templateMessage;
        if (mergeSendMessage) {
            templateMessage = messageConfig.getMergeContent();
        } else {
            templateMessage = messageConfig.getSingleContent();
        }
        // 需要解析的字段列表
        List<String> messageFields = new ArrayList<>();
        StringTemplateParser parser = new StringTemplateParser();
        // First pass: the parser runs only to collect macro names, and returning "" discards its
        // output; a template referring to macros billno and project.name yields those two names.
        parser.parse(templateMessage, macroName -> {
            //  收集解析的字段
            messageFields.add(macroName);
            return "";
        });
        // Shared across rows: each row overwrites every key in messageFields before its message is
        // built, so no value carries over from the previous row.
        Map<String, String> fieldToValueMap = new HashMap<>(16);
        DynamicObjectType dt = EntityMetadataCache.getDataEntityType("pmbs_warnmessage");
        List<DynamicObject> updateList = new ArrayList<>(updateWarnMessages.length);
        List<DynamicObject> addList = new ArrayList<>(dataIdSet.size());
        // 启用的预警监控对应的预警级别
        QFilter statusFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
        QFilter enableFilter = new QFilter("enable", "=", DefaultEnum.YES.getValue());
        // If no monitor matches, the messages get an empty level and enable false.
        DynamicObject warnmonitor = BusinessDataServiceHelper.loadSingle(
                "pmbs_warnmonitor",
                "enable,warnlevel",
                new QFilter[]{statusFilter, solutionFilter, enableFilter}
        );
        String warnLevel = "";
        boolean enable = false;
        if (warnmonitor != null) {
            warnLevel = warnmonitor.getString("warnlevel");
            enable = warnmonitor.getBoolean("enable");
        }
        // 预警消息发送时间
        Date sendDate = new Date();
        for (DynamicObject data : list) {
            List<DynamicObject> warnDataList = dataIdToWarnMap.get(data.getString("id"));
            DynamicObject warnMessage;
            if (warnDataList != null && !warnDataList.isEmpty()) {
                // 该数据的预警消息已经存在，直接更新消息内容即可
                warnMessage = warnDataList.get(0);
                updateList.add(warnMessage);
            } else {
                // 该数据还未预警，直接新增一条消息记录
                warnMessage = new DynamicObject(dt);
                warnMessage.set("warnsolution", schedule.getId());
                // A new message takes the project reference from the row's "project" field. When
                // the message entity has no project property, it uses "pro" instead. If the row
                // lacks the field, the reference stays unset.
                DynamicProperty project = dt.getProperty("project");
                if (project == null) {
                    // 没有 project 字段时取原有的 pro 字段
                    DynamicProperty pro = dt.getProperty("pro");
                    if (null != pro && data.containsProperty("pro")) {
                        warnMessage.set("pro",data.getDynamicObject("pro"));
                    }
                } else {
                    if (data.containsProperty("project")) {
                        warnMessage.set("project", data.getDynamicObject("project"));
                    }
                }
                warnMessage.set("datasource", dataSourceId);
                warnMessage.set("dataid", data.getString("id"));
                addList.add(warnMessage);
            }
            for (String field : messageFields) {
                // 按字段路径逐级取值
                String[] fieldPath = StringUtils.split(field, ".");
                Object objValue = getValue(data, fieldPath);
                String value = (objValue == null) ? "" : objValue.toString();
                fieldToValueMap.put(field, value);
            }
            // Second pass: each macro is replaced by the value collected for this row in
            // fieldToValueMap.
            String parseMessage = parser.parse(
                    templateMessage,
                    macroName -> fieldToValueMap.get(macroName));
            warnMessage.set("warnlevel", warnLevel);
            warnMessage.set("message", parseMessage);
            warnMessage.set("enable", enable);
            warnMessage.set("createtime", sendDate);
        }
        // New messages are saved first, then existing ones updated, then stale ones deleted by
        // key.
        SaveServiceHelper.save(addList.toArray(new DynamicObject[addList.size()]));
        SaveServiceHelper.update(updateList.toArray(new DynamicObject[updateList.size()]));
        DeleteServiceHelper.delete(dt, deleteWarnIdSet.toArray());

    }

    /**
     * Walks the path one segment at a time: a DynamicObject value makes the rest of the path
     * resolve against that object, and any other value ends the walk as a string. For example, the
     * path project.name reads data.project, then name on that object. A path that ends on a
     * DynamicObject recurses with an empty path and gives "". Segments left after a non-object
     * value are ignored.
     */
    protected String getValue(DynamicObject data, String[] fieldPath) {
        if (null == fieldPath || fieldPath.length == 0) {
            return "";
        }
        Object obj = data.get(fieldPath[0]);
        if (obj instanceof DynamicObject) {
            // data 对象切换到基础资料对象
            return getValue(((DynamicObject) obj), Arrays.copyOfRange(fieldPath, 1, fieldPath.length));
        } else {
            String valueStr = StringUtil.toSafeString(obj);
            // A zero in the exponent form "0E-10" is shown as "0.00"; other values keep their
            // string form.
            if(StringUtils.equals(valueStr,"0E-10")){
                valueStr="0.00";
            }
            return valueStr;
        }
    }
}
