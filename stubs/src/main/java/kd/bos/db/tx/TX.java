// Stand-in of the host platform (kd.bos): not the platform itself, only what the project's files call.
package kd.bos.db.tx;

import java.util.ArrayDeque;
import java.util.Deque;

import kd.bos.dataentity.entity.DataStore;
import kd.bos.db.DB;

/**
 * Transactions over the store and the SQL databases. required() joins the current transaction (or
 * opens one); requiresNew() opens a transaction of its own, which remembers the store as it was.
 * A rolled-back handle puts the store back as its transaction found it; what a closed inner
 * transaction kept stays when an outer one rolls back. SQL runs in one transaction for all of
 * them: a rollback rolls the databases back.
 */
public class TX {

    private static final Deque<Frame> FRAMES = new ArrayDeque<>();

    private static final class Frame {
        private final Object snapshot = DataStore.snapshot();
        private int depth = 1;
    }

    public static TXHandle required() {
        if (FRAMES.isEmpty()) {
            return requiresNew();
        }
        FRAMES.peek().depth++;
        return new TXHandle();
    }

    public static TXHandle requiresNew() {
        if (FRAMES.isEmpty()) {
            DB.begin();
        }
        FRAMES.push(new Frame());
        return new TXHandle();
    }

    static void end(boolean rollback) {
        Frame frame = FRAMES.peek();
        if (rollback) {
            DataStore.restore(frame.snapshot);
            DB.rollback();
        }
        if (--frame.depth == 0) {
            FRAMES.pop();
            for (Frame outer : FRAMES) {
                DataStore.carry(frame.snapshot, outer.snapshot);
            }
            if (FRAMES.isEmpty()) {
                DB.end();
            }
        }
    }
}
