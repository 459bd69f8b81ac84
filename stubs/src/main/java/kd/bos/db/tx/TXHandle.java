// Stand-in for the platform's transaction handle (kd.bos.db.tx). The in-memory store has no rollback: the handle
// only records what the caller asked for.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {
    private boolean rollback;
    private boolean closed;

    public void markRollback() {
        rollback = true;
    }

    public boolean isRollback() {
        return rollback;
    }

    public void commit() {
        closed = true;
    }

    public void close() {
        closed = true;
    }

    public boolean isClosed() {
        return closed;
    }
}
