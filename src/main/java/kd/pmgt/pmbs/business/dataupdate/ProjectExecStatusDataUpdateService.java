package kd.pmgt.pmbs.business.dataupdate;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 项目关闭单数据升级到多组织结构: project close bills (pmsc_projectexecstatus) made before the
 * multi-org structure get the org that bills made under it carry.
 */
public class ProjectExecStatusDataUpdateService {

    /**
     * Gives each close bill created before the date that has no org the org of its project. Bills
     * without a project, or whose project has no org, are left as they are.
     *
     * @param date 升级截止时间
     */
    public void updateByDate(Date date) {
        QFilter filter = new QFilter("createtime", "<", date);
        filter.and(new QFilter("org", "=", 0L).or("org", "is null", null));
        DynamicObject[] bills = BusinessDataServiceHelper.load("pmsc_projectexecstatus", "id,project,org",
            new QFilter[] {filter});
        List<DynamicObject> updateBills = new ArrayList<>(bills.length);
        for (DynamicObject bill : bills) {
            DynamicObject project = bill.getDynamicObject("project");
            if (project != null && project.getDynamicObject("org") != null) {
                bill.set("org", project.getDynamicObject("org"));
                updateBills.add(bill);
            }
        }
        SaveServiceHelper.update(updateBills.toArray(new DynamicObject[0]));
    }
}
