// Stand-in of the host platform (kd.bos): not the platform itself, only what the project's files call.
package kd.bos.db.tx;

import kd.bos.dataentity.entity.DataStore;
import kd.bos.db.DB;

/**
 * Transactions over the store and the SQL databases: the outermost handle remembers the store as
 * it was; a rolled-back handle puts it back and rolls the databases back.
 */
public class TX {

    private static int depth;
    private static Object snapshot;

    public static TXHandle required() {
        if (depth++ == 0) {
            snapshot = DataStore.snapshot();
            DB.begin();
        }
        return new TXHandle();
    }

    public static TXHandle requiresNew() {
        return required();
    }

    static void end(boolean rollback) {
        if (rollback && snapshot != null) {
            DataStore.restore(snapshot);
            DB.rollback();
        }
        if (--depth == 0) {
            DB.end();
            snapshot = null;
        }
    }
}
