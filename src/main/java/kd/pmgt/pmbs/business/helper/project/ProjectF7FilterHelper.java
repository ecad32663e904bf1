package kd.pmgt.pmbs.business.helper.project;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 项目F7过滤帮助类
 */
public class ProjectF7FilterHelper {

    /**
     * 其他云的项目: the projects (bd_project) not created by the project cloud (no pmascreateorg)
     * whose create org or use org is one of orgIds. Such projects have no project team, so the
     * org permission decides.
     *
     * @param orgIds 有权限组织
     * @return Set
     */
    public static Set<Long> getOtherCloudProjectIdList(List<Long> orgIds) {
        QFilter qFilter = new QFilter("pmascreateorg", "=", 0L);
        QFilter orgQFilter = new QFilter("createorg", "in", orgIds);
        orgQFilter.or("useorg", "in", orgIds);
        qFilter.and(orgQFilter);
        DynamicObjectCollection projects = QueryServiceHelper.query("bd_project", "id", new QFilter[]{qFilter});
        return projects.stream().map(o -> o.getLong("id")).collect(Collectors.toSet());
    }
}
