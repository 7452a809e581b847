// Stand-in for the host platform: a distributed lock; in one process, a lock per name.
package kd.bos.dlock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

public final class DLock implements AutoCloseable {
    private static final Map<String, ReentrantLock> LOCKS = new ConcurrentHashMap<>();
    private final ReentrantLock lock;

    private DLock(String name) {
        this.lock = LOCKS.computeIfAbsent(name, k -> new ReentrantLock());
    }

    public static DLock create(String name) {
        return new DLock(name);
    }

    public void lock() {
        lock.lock();
    }

    public void unlock() {
        if (lock.isHeldByCurrentThread()) {
            lock.unlock();
        }
    }

    @Override
    public void close() {
        unlock();
    }
}
