/*
 * Stand-in for the host platform's transaction handle. The stand-in database commits each
 * statement; a handle only records that a rollback was asked for.
 */
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {

    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }

    public boolean isRollback() {
        return rollback;
    }

    @Override
    public void close() {
    }
}
