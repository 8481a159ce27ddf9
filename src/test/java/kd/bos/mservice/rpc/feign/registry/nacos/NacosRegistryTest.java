package kd.bos.mservice.rpc.feign.registry.nacos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URL;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.Callable;

import kd.bos.mservice.rpc.NodeTestSupport;
import kd.bos.mservice.rpc.feign.registry.RegistryFailedRetry;
import kd.bos.service.bootstrap.NodeStarter;

import nacos.standin.NacosNamingServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.cloud.client.serviceregistry.Registration;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * A node registered with Nacos once per registry name, found through Nacos discovery.
 */
class NacosRegistryTest {

    private static NacosNamingServer server;
    private static ConfigurableApplicationContext node;

    @BeforeAll
    static void start() {
        // Port 0 lets the naming server choose its port, which is read back through getPort().
        server = new NacosNamingServer(0).start();
        // All of these are set before the node starts. The two app ids give registrations under
        // app1 and app2 besides mservice.
        System.setProperty("appSplit", "true");
        System.setProperty("appIds", "app1,app2");
        System.setProperty("feign.lookup.local", "false");
        System.setProperty("feign.registry.retry.period", "1000");
        // No simple-discovery entries are added, so the service is found only through Nacos.
        System.setProperty("server.port", Integer.toString(NodeTestSupport.freePort()));
        node = NodeStarter.start("--spring.cloud.nacos.discovery.enabled=true",
            "--spring.cloud.nacos.discovery.server-addr=127.0.0.1:" + server.getPort());
    }

    @AfterAll
    static void stop() {
        node.close();
        server.stop();
    }

    private static String instances(String serviceName) throws Exception {
        try (Scanner scanner = new Scanner(new URL("http://127.0.0.1:" + server.getPort()
            + "/nacos/v1/ns/instance/list?serviceName=" + serviceName).openStream(), "UTF-8")) {
            // The \A delimiter makes the whole response one token.
            return scanner.useDelimiter("\\A").next();
        }
    }

    /** The retry timer re-registers records at random, so a condition is judged on the reading that met it. */
    private static void await(Callable<Boolean> condition) throws Exception {
        boolean met = condition.call();
        // This allows up to 300 tries 100 ms apart, about 30 s.
        for (int i = 0; i < 300 && !met; i++) {
            Thread.sleep(100);
            met = condition.call();
        }
        assertTrue(met);
    }

    @Test
    @SuppressWarnings("unchecked")
    void registersEachNameAndCallsThroughNacosDiscovery() throws Exception {
        // the services registered for app1 come through the retry timer's delayed registration
        await(() -> instances("app1").contains("\"serverAppId\":\"app1\""));
        // The registration must use this node's own port.
        assertTrue(instances("app1").contains("\"port\":" + System.getProperty("server.port")));
        // The proxy finds app1 through Nacos discovery, not through a local shortcut.
        Map<String, Object> map = NodeTestSupport.lookup().lookup(Map.class, "app1");
        map.put("a", 1);
        assertEquals(1, map.get("a"));
    }

    @Test
    void eachDelayedRegistrationKeepsItsOwnAppId() throws Exception {
        // each name also holds the record registered without serverAppId, and the timer re-registers one of
        // the two at random, so each name is watched on its own
        Callable<Boolean> app1 = () -> instances("app1").contains("\"serverAppId\":\"app1\"");
        Callable<Boolean> app2 = () -> instances("app2").contains("\"serverAppId\":\"app2\"");
        await(app1);
        await(app2);
        // a forced pass registers every recorded instance again
        RegistryFailedRetry.getInstance("NacosServiceRegistry", null).reRegistry();
        // Both records must show their own app id again after the forced pass.
        await(app1);
        await(app2);
    }

    @Test
    void setStatusGetStatusAndDeregister() throws Exception {
        NacosServiceRegistry registry = node.getBean(NacosServiceRegistry.class);
        Registration registration = node.getBean(Registration.class);
        String registered = instances("mservice");
        // The node is registered at its port with transType http in its metadata.
        assertTrue(registered.contains("\"port\":" + registration.getPort()) && registered.contains("\"transType\":\"http\""), registered);
        // the retry timer may register the node again at any pass, so each change is made until it is seen
        await(() -> {
            // DOWN appears in Nacos as a disabled instance.
            registry.setStatus(registration, "DOWN");
            return instances("mservice").contains("\"enabled\":false") && "DOWN".equals(registry.getStatus(registration));
        });
        await(() -> {
            registry.setStatus(registration, "DOWN");
            // PAUSED given after DOWN leaves the status at DOWN.
            registry.setStatus(registration, "PAUSED");
            return "DOWN".equals(registry.getStatus(registration));
        });
        await(() -> {
            registry.setStatus(registration, "UP");
            return "UP".equals(registry.getStatus(registration));
        });
        await(() -> {
            // After deregistering, no hosts remain under mservice.
            registry.deregister(registration);
            return instances("mservice").contains("\"hosts\":[]");
        });
    }
}
