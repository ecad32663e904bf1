package kd.pmgt.pmbs.common.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 构建通用过滤下拉项: the drop-down items of a common filter column.
 */
public class BuildCommonFilterList {

    /**
     * One item per record of the entity that the filter matches: its name as caption, its id as
     * value.
     */
    public static List<ComboItem> buildComboItem(String entity, QFilter qFilter) {
        List<ComboItem> comboItems = new ArrayList<>(16);
        DynamicObjectCollection records = QueryServiceHelper.query(entity, "id,name", new QFilter[]{qFilter});
        for (DynamicObject record : records) {
            comboItems.add(new ComboItem(new LocaleString(record.getString("name")), record.getString("id")));
        }
        return comboItems;
    }
}
