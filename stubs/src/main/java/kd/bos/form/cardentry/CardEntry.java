// Stand-in of the host platform (kd.bos): not the platform itself, only what the project's files call.
package kd.bos.form.cardentry;

import kd.bos.form.control.EntryGrid;

/** An entry shown as cards. */
public class CardEntry extends EntryGrid {

    public CardEntry(String key) {
        super(key);
    }
}
