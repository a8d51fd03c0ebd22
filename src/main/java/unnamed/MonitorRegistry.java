package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Per session key: the CacheSlot of each request id (ready once its reply was delivered) and the ids
 * whose replies came in, to be acknowledged (A=) by the next new request of that key.
 */
public final class MonitorRegistry {
    public static Hashtable monitors = new Hashtable();
    public static Hashtable lockObjects = new Hashtable();

    private Hashtable slots = new Hashtable();
    private Vector acks = new Vector();

    public static Object getLock(Object key) {
        synchronized (lockObjects) {
            Object lock = lockObjects.get(key);
            if (lock == null) {
                lock = new Object();
                lockObjects.put(key, lock);
            }
            return lock;
        }
    }

    public static MonitorRegistry getMonitor(Object key) {
        synchronized (getLock(key)) {
            MonitorRegistry monitor = (MonitorRegistry) monitors.get(key);
            if (monitor == null) {
                monitor = new MonitorRegistry();
                monitors.put(key, monitor);
            }
            return monitor;
        }
    }

    /** The slot of a request; a new one takes the ids waiting to be acknowledged. */
    public static CacheSlot getSlot(Object key, Integer id) {
        MonitorRegistry monitor = getMonitor(key);
        synchronized (monitor) {
            CacheSlot slot = (CacheSlot) monitor.slots.get(id);
            if (slot == null) {
                slot = new CacheSlot(id, monitor.acks.isEmpty() ? null : monitor.acks);
                monitor.acks = new Vector();
                monitor.slots.put(id, slot);
            }
            return slot;
        }
    }

    public final void acknowledge(Integer id) {
        synchronized (this) {
            acks.addElement(id);
        }
    }
}
