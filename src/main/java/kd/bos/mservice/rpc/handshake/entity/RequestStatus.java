package kd.bos.mservice.rpc.handshake.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Requests this provider received per app id. An app is requested often when it received at least
 * feign.registry.request.frequency (100) requests since it was last asked about.
 */
public class RequestStatus {

    private static final Map<String, AtomicLong> REQUESTS = new ConcurrentHashMap<>();

    public static void requestApp(String appId) {
        if (appId != null) {
            // A null appId is not counted.
            REQUESTS.computeIfAbsent(appId, k -> new AtomicLong()).incrementAndGet();
        }
    }

    public static boolean isAppRequestFrequency(String appId) {
        AtomicLong requests = appId == null ? null : REQUESTS.get(appId);
        // Asking resets the count: 150 requests give true, and asking again at once gives false.
        return requests != null && requests.getAndSet(0) >= Integer.getInteger("feign.registry.request.frequency", 100);
    }
}
