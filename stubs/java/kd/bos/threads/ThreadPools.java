// Stand-in for the host platform: runs a task on a thread of its own, skipped while a task with the
// same key still runs.
package kd.bos.threads;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ThreadPools {

    private static final Set<String> RUNNING = ConcurrentHashMap.newKeySet();

    public static void executeOnce(String key, Runnable task) {
        if (!RUNNING.add(key)) {
            return;
        }
        Thread thread = new Thread(() -> {
            try {
                task.run();
            } finally {
                RUNNING.remove(key);
            }
        }, key);
        thread.start();
    }
}
