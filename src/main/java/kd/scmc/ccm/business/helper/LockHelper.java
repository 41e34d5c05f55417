/*
 * Builds and takes groups of reentrant distributed locks as a unit: all locks are taken, or those
 * already taken are released and a business exception is thrown.
 */
package kd.scmc.ccm.business.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeSet;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;

/**
 * 分布式锁工具
 */
public class LockHelper {

    /**
     * @param keys 锁标识
     * @param sorted 是否按标识排序，多个调用方按同一顺序加锁可避免死锁
     */
    public static List<DLock> createDLocks(Collection<String> keys, boolean sorted) {
        List<DLock> locks = new ArrayList<>(keys.size());
        // The TreeSet both sorts and removes duplicates. It uses string order, so "10:x" comes
        // before "9:x".
        for (String key : sorted ? new TreeSet<>(keys) : keys) {
            locks.add(DLock.createReentrant(key));
        }
        return locks;
    }

    /**
     * 全部加锁成功，或释放已加的锁后抛出异常
     * @param waitMillis 每把锁的等待时间
     */
    public static void tryDLocks(List<DLock> locks, long waitMillis) {
        List<DLock> locked = new ArrayList<>(locks.size());
        for (DLock lock : locks) {
            // Each lock waits up to waitMillis, so a list of n locks can wait up to n times that.
            if (!lock.tryLock(waitMillis)) {
                // Frees only the locks taken in this call, in the order they were taken.
                unDLocks(locked);
                throw new KDBizException(ResManager.loadKDString("信用数据正在被其他操作更新，请稍后再试。",
                        "LockHelper_0", "scmc-ccm-business", new Object[0]));
            }
            locked.add(lock);
        }
    }

    public static void unDLocks(List<DLock> locks) {
        for (DLock lock : locks) {
            lock.unlock();
        }
    }
}
