package kd.bos.mservice.rpc.handshake.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * What this consumer knows of one provider instance (ip:port): its active calls and its last handshakes. A failed
 * handshake breaks the instance, and a busy one marks it busy, until a later success or for the time set by
 * feign.handshake.break.time / feign.handshake.busy.time (ms).
 */
public class RpcStatus {

    /**
     * One entry per ip:port, created on first use and kept.
     */
    private static final Map<String, RpcStatus> STATUS = new ConcurrentHashMap<>();

    private final AtomicInteger active = new AtomicInteger();
    private volatile long breakTime;
    private volatile long busyTime;

    public static RpcStatus getStatus(String ipPort) {
        return STATUS.computeIfAbsent(ipPort, k -> new RpcStatus());
    }

    public static void beginCount(String ipPort) {
        getStatus(ipPort).active.incrementAndGet();
    }

    public static void endCount(String ipPort) {
        getStatus(ipPort).active.decrementAndGet();
    }

    public int getActive() {
        return active.get();
    }

    public void failedHandShake() {
        breakTime = System.currentTimeMillis();
    }

    public void busyHandShake() {
        busyTime = System.currentTimeMillis();
    }

    public void sucessHandShake() {
        // Only the break is cleared; a busy mark runs out by time.
        breakTime = 0;
    }

    public boolean isHandShakeBreaked() {
        // Default 30000 ms: a failure 10 s ago still breaks; breakTime 0 never does.
        return System.currentTimeMillis() - breakTime < Long.getLong("feign.handshake.break.time", 30000);
    }

    public boolean isHandShakeBusy() {
        // Default 10000 ms; the initial busyTime 0 is never busy.
        return System.currentTimeMillis() - busyTime < Long.getLong("feign.handshake.busy.time", 10000);
    }
}
