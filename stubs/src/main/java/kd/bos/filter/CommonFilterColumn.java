// Stand-in of the host platform (kd.bos): not the platform itself, only what the project's files call.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.filter.FilterField;
import kd.bos.form.control.Control;
import kd.bos.form.field.ComboItem;

/** A common filter column: its field, the values it starts with and the items of its drop-down. */
public class CommonFilterColumn extends Control {

    private final FilterField filterField;
    private final List<Object> defaultValues = new ArrayList<>();
    private List<ComboItem> comboItems = new ArrayList<>();

    public CommonFilterColumn(FilterField filterField) {
        super(filterField.getFieldName());
        this.filterField = filterField;
    }

    public FilterField getFilterField() {
        return filterField;
    }

    public List<Object> getDefaultValues() {
        return defaultValues;
    }

    public List<ComboItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems;
    }
}
