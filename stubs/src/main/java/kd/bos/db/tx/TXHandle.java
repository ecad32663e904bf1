// Stand-in of the host platform (kd.bos): not the platform itself, only what the project's files call.
package kd.bos.db.tx;

/** A transaction scope; after markRollback() its close() puts the data back. */
public class TXHandle implements AutoCloseable {

    private boolean rollback;

    TXHandle() {
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        TX.end(rollback);
    }
}
