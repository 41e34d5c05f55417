// Stand-in for the host platform: transaction handles, nested per thread.
package kd.bos.db.tx;

import java.util.ArrayDeque;
import java.util.Deque;

public class TX {

    private static final ThreadLocal<Deque<TXHandle>> HANDLES = ThreadLocal.withInitial(ArrayDeque::new);

    public static TXHandle required() {
        return begin();
    }

    public static TXHandle required(String name) {
        return begin();
    }

    public static TXHandle requiresNew() {
        return begin();
    }

    public static TXHandle requiresNew(String name) {
        return begin();
    }

    /** Adds a listener to the current transaction; without one it is told at once. */
    public static void addCommitListener(CommitListener listener) {
        TXHandle current = HANDLES.get().peek();
        if (current == null) {
            listener.onEnded(true);
        } else {
            current.addListener(listener);
        }
    }

    private static TXHandle begin() {
        TXHandle handle = new TXHandle();
        HANDLES.get().push(handle);
        return handle;
    }

    static void end(TXHandle handle) {
        HANDLES.get().remove(handle);
    }
}
