package kd.bos.mservice.rpc.handshake;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.mservice.rpc.handshake.client.impl.ApacheHttpHandshakeClient;

import org.apache.http.impl.client.HttpClients;

/**
 * The handshake service of each client type; one that was never registered shakes hands through a client of
 * its own.
 */
public class HandshakeServiceFactory {

    private static final Map<ClientTypeEnum, HandshakeService> SERVICES = new ConcurrentHashMap<>();

    /**
     * Replaces any service set earlier for the type, including a default one built by get.
     */
    public static void create(ClientTypeEnum type, HandshakeService service) {
        SERVICES.put(type, service);
    }

    public static HandshakeService get(ClientTypeEnum type) {
        // Built once per type that was never set, then kept for later calls.
        return SERVICES.computeIfAbsent(type, t -> new ApacheHttpHandshakeClient(HttpClients.createDefault()));
    }
}
