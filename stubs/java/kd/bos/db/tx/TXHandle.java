// Stand-in for the host platform: one transaction scope of the current thread. Closing it tells
// its commit listeners whether it committed; the store's writes are not undone.
package kd.bos.db.tx;

import java.util.ArrayList;
import java.util.List;

public class TXHandle implements AutoCloseable {

    private final List<CommitListener> listeners = new ArrayList<>();
    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }

    void addListener(CommitListener listener) {
        listeners.add(listener);
    }

    @Override
    public void close() {
        TX.end(this);
        for (CommitListener listener : listeners) {
            listener.onEnded(!rollback);
        }
    }
}
