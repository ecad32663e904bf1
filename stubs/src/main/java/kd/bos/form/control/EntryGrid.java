// Stand-in of the host platform (kd.bos): not the platform itself, only what the project's files call.
package kd.bos.form.control;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.DataModel;
import kd.bos.entity.report.CellStyle;

/** The grid of an entry (its key is the entry's): it keeps the rows selected and the cell styles set. */
public class EntryGrid extends Control {

    private int[] selectRows = new int[0];
    private final List<CellStyle> cellStyles = new ArrayList<>();

    public EntryGrid(String key) {
        super(key);
    }

    /** The sum of the field over the entry's rows in the view's model. */
    public BigDecimal getSum(String fieldKey) {
        BigDecimal sum = BigDecimal.ZERO;
        for (DynamicObject row : getView().getModel().getEntryEntity(getKey())) {
            sum = sum.add(row.getBigDecimal(fieldKey));
        }
        return sum;
    }

    /** Selects the row; it becomes the entry's current row in the model. */
    public void selectRows(int row) {
        selectRows = new int[]{row};
        if (getView() != null && getView().getModel() instanceof DataModel) {
            ((DataModel) getView().getModel()).setEntryCurrentRowIndex(getKey(), row);
        }
    }

    /** Selects the row; the stand-in raises no row-click event, so the flag changes nothing. */
    public void selectRows(int row, boolean fireClick) {
        selectRows(row);
    }

    public int[] getSelectRows() {
        return selectRows;
    }

    public void setCellStyle(List<CellStyle> styles) {
        cellStyles.addAll(styles);
    }

    public List<CellStyle> getCellStyles() {
        return cellStyles;
    }
}
