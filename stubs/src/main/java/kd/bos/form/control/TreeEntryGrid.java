// Stand-in of the host platform (kd.bos): not the platform itself, only what the project's files call.
package kd.bos.form.control;

/** The grid of a tree entry: it keeps whether its rows are collapsed. */
public class TreeEntryGrid extends EntryGrid {

    private boolean collapse = true;

    public TreeEntryGrid(String key) {
        super(key);
    }

    public boolean isCollapse() {
        return collapse;
    }

    public void setCollapse(boolean collapse) {
        this.collapse = collapse;
    }
}
