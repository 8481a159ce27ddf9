package kd.bos.mservice.rpc;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ServiceLoader;

import kd.bos.mservice.spi.rpc.MServiceLookup;
import kd.bos.service.bootstrap.NodeStarter;

import org.springframework.context.ConfigurableApplicationContext;

/**
 * Starts a node as the platform does, on a free port that is also this JVM's server.port system property.
 * Each test class runs in a JVM of its own.
 */
public class NodeTestSupport {

    /**
     * Binding port 0 lets the OS pick a free port. The socket is closed on return so the node can
     * bind that port.
     */
    public static int freePort() {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts a node whose simple discovery lists itself under the given service ids. */
    public static ConfigurableApplicationContext startNode(String[] serviceIds, String... args) {
        int port = freePort();
        // This is set before start so the server and the discovery URIs below use the same port.
        System.setProperty("server.port", Integer.toString(port));
        String[] all = new String[args.length + serviceIds.length];
        System.arraycopy(args, 0, all, 0, args.length);
        for (int i = 0; i < serviceIds.length; i++) {
            all[args.length + i] = "--spring.cloud.discovery.client.simple.instances." + serviceIds[i] + "[0].uri=http://127.0.0.1:" + port;
        }
        return NodeStarter.start(all);
    }

    public static MServiceLookup lookup() {
        // This takes the first MServiceLookup the ServiceLoader finds. If none is registered,
        // next() throws NoSuchElementException.
        return ServiceLoader.load(MServiceLookup.class).iterator().next();
    }
}
