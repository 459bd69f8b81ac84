// Stand-in for the platform's distributed lock (kd.bos.dlock): one process, so the held keys live in memory; the
// holder is the current user.
package kd.bos.dlock;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;

public class DLock implements AutoCloseable {
    private static final Map<String, DLockInfo> HELD = new ConcurrentHashMap<>();
    private final String key;

    private DLock(String key) {
        this.key = key;
    }

    public static DLock create(String key) {
        return new DLock(key);
    }

    /** The holder of a key, or null when it is free. */
    public static DLockInfo getLockInfo(String key) {
        return HELD.get(key);
    }

    /** Frees every key (a host starting afresh). */
    public static void clearAll() {
        HELD.clear();
    }

    public boolean tryLock() {
        return HELD.putIfAbsent(key, new DLockInfo(key, RequestContext.getOrCreate().getUserId(), new Date())) == null;
    }

    public void lock() {
        if (!tryLock()) {
            throw new IllegalStateException("lock " + key + " is held by " + HELD.get(key).getOwner());
        }
    }

    public void unlock() {
        HELD.remove(key);
    }

    public void close() {
        unlock();
    }
}
