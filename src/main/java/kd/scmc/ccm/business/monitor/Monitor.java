/*
 * Keeps per-thread timing entries as strings such as "check=12ms" in a ThreadLocal list.
 */
package kd.scmc.ccm.business.monitor;

import java.util.ArrayList;
import java.util.List;

/**
 * 当前线程的信控耗时记录
 */
public class Monitor {

    private static final ThreadLocal<List<String>> RECORDS = ThreadLocal.withInitial(ArrayList::new);

    /**
     * 记录一段处理的耗时
     */
    public static void add(String name, long costMillis) {
        RECORDS.get().add(name + "=" + costMillis + "ms");
    }

    /**
     * 清除当前线程的记录
     */
    public static void clear() {
        // remove drops the list; the next add on this thread starts a fresh, empty one.
        RECORDS.remove();
    }
}
