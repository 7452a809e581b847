// Stand-in for the host platform: a transaction scope; closing it commits, unless marked for rollback.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {
    private final boolean owner;

    TXHandle(boolean owner) {
        this.owner = owner;
    }

    public void markRollback() {
        TX.markRollback();
    }

    @Override
    public void close() {
        TX.end(owner);
    }
}
