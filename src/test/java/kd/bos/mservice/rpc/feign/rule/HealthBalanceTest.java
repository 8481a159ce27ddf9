/*
 * Starts one node in this JVM for the whole class, then checks two things against it: the
 * handshake answer the node gives for its own address, and which instance CustomHealthBalanceRule
 * picks from a fixed list. Node and cluster health are driven only through system properties.
 * mservice.health.level, mservice.paused and mservice.handshake.enable are cleared after every
 * test, and each mservice.cluster.health.<instanceId> value is cleared in the finally block of the
 * test that sets it. The choose helper builds a fresh rule for each call, repeats the pick and
 * returns the set of distinct instance ids.
 */
package kd.bos.mservice.rpc.feign.rule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import kd.bos.mservice.common.exception.RpcException;
import kd.bos.mservice.rpc.NodeTestSupport;
import kd.bos.mservice.rpc.handshake.ClientTypeEnum;
import kd.bos.mservice.rpc.handshake.HandshakeServiceFactory;
import kd.bos.mservice.rpc.handshake.entity.HandShakeException;
import kd.bos.mservice.rpc.handshake.entity.HandShakeRequest;
import kd.bos.mservice.rpc.handshake.entity.HandShakeResponse;
import kd.bos.mservice.rpc.handshake.entity.HandShakeStatus;
import kd.bos.mservice.rpc.handshake.entity.RpcStatus;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.cloud.client.DefaultServiceInstance;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.cloud.client.loadbalancer.DefaultRequest;
import org.springframework.cloud.loadbalancer.support.ServiceInstanceListSuppliers;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * The node's answer to a handshake, and how the health-aware load balancer picks an instance.
 */
class HealthBalanceTest {

    /**
     * Shared by every test and closed once in stop(); the handshake and failover tests reach the
     * node through the port.
     */
    private static ConfigurableApplicationContext node;
    private static int port;

    @BeforeAll
    static void start() {
        // Set before the node starts and cleared only in stop(), so it stays in force for every
        // test in the class.
        System.setProperty("loadbalance.delayinvokewhenstarted", "false");
        node = NodeTestSupport.startNode(new String[0]);
        // Integer.getInteger reads a system property and returns null when it is absent, so this
        // unboxing throws unless starting the node has set server.port.
        port = Integer.getInteger("server.port");
        // a slow first answer would mark the node busy for the balancer
        handshake("127.0.0.1:" + port);
    }

    @AfterAll
    static void stop() {
        node.close();
        System.clearProperty("loadbalance.delayinvokewhenstarted");
    }

    @AfterEach
    void reset() {
        // mservice.cluster.health.* values are left to each test's finally block, because their
        // keys depend on the instance ids that test uses.
        System.clearProperty("mservice.health.level");
        System.clearProperty("mservice.paused");
        System.clearProperty("mservice.handshake.enable");
    }

    private static HandShakeResponse handshake(String ipPort) {
        HandShakeRequest request = new HandShakeRequest();
        request.setIpPort(ipPort);
        // The request carries only the target address; the Apache HTTP client type selects which
        // handshake service sends it.
        return HandshakeServiceFactory.get(ClientTypeEnum.APACHE_HTTP).handshake(request);
    }

    private static ServiceInstance instance(String id, String host, int port) {
        // The service id "svc" matches the one given to the rule in choose(); the final false
        // means a plain, non-secure instance.
        return new DefaultServiceInstance(id, "svc", host, port, false);
    }

    private static Set<String> choose(int times, ServiceInstance... instances) {
        // A new rule per call, so anything the rule keeps between picks lasts only for this call's
        // picks.
        CustomHealthBalanceRule rule =
            new CustomHealthBalanceRule(ServiceInstanceListSuppliers.toProvider("svc", instances), "svc");
        Set<String> chosen = new HashSet<>();
        for (int i = 0; i < times; i++) {
            // block() waits for the reactive choice. Only the distinct ids are kept, so the result
            // shows which instances were ever chosen, not how often.
            chosen.add(rule.choose(new DefaultRequest<>()).block().getServer().getInstanceId());
        }
        return chosen;
    }

    @Test
    void handshakeAnswersWithTheNodesHealth() {
        String live = "127.0.0.1:" + port;
        HandShakeResponse normal = handshake(live);
        assertEquals(HandShakeStatus.NORMAL, normal.getStatus());
        assertNull(normal.getException());
        System.setProperty("mservice.health.level", "BUSY");
        assertEquals(HandShakeStatus.BUSY, handshake(live).getStatus());
        System.setProperty("mservice.health.level", "OVERLOAD");
        // At OVERLOAD the failure comes back inside the response as a HandShakeException instead
        // of being thrown.
        assertTrue(handshake(live).getException() instanceof HandShakeException);
        // Cleared first so that the paused check below cannot pass just because of OVERLOAD.
        System.clearProperty("mservice.health.level");
        System.setProperty("mservice.paused", "true");
        assertTrue(handshake(live).getException() instanceof HandShakeException);
    }

    @Test
    void theInstanceWithTheLowestClusterHealthIsChosen() {
        // With handshakes off, the expected pick follows cluster health alone: 20 picks over h30,
        // h10 and h20 must all land on h10, the lowest value.
        System.setProperty("mservice.handshake.enable", "false");
        System.setProperty("mservice.cluster.health.h30", "30");
        System.setProperty("mservice.cluster.health.h10", "10");
        System.setProperty("mservice.cluster.health.h20", "20");
        try {
            assertEquals(Collections.singleton("h10"), choose(20,
                instance("h30", "10.0.0.1", 1), instance("h10", "10.0.0.2", 1), instance("h20", "10.0.0.3", 1)));
        } finally {
            System.clearProperty("mservice.cluster.health.h30");
            System.clearProperty("mservice.cluster.health.h10");
            System.clearProperty("mservice.cluster.health.h20");
        }
    }

    @Test
    void aFailedHandshakeMovesTheCallToAnotherInstanceAndBreaksTheFailedOne() {
        // Fresh free ports, so nothing is expected to answer a handshake there.
        int deadPort = NodeTestSupport.freePort();
        int secondDeadPort = NodeTestSupport.freePort();
        // the dead instances report the better health, so they are tried first, the second inside the retry loop
        System.setProperty("mservice.cluster.health.alive", "10");
        System.setProperty("mservice.cluster.health.dead2", "5");
        try {
            // All 10 picks must end on "alive", even though dead2 has the lower health value, 5
            // against 10.
            assertEquals(Collections.singleton("alive"), choose(10, instance("alive", "127.0.0.1", port),
                instance("dead", "127.0.0.1", deadPort), instance("dead2", "127.0.0.1", secondDeadPort)));
        } finally {
            System.clearProperty("mservice.cluster.health.alive");
            System.clearProperty("mservice.cluster.health.dead2");
        }
        // RpcStatus is keyed by "ip:port" and outlives this test, so both dead addresses must stay
        // marked as handshake-broken afterwards.
        assertTrue(RpcStatus.getStatus("127.0.0.1:" + deadPort).isHandShakeBreaked());
        assertTrue(RpcStatus.getStatus("127.0.0.1:" + secondDeadPort).isHandShakeBreaked());
    }

    @Test
    void equallyHealthyInstancesAreBothChosen() {
        assertEquals(new HashSet<>(Arrays.asList("ip", "name")), choose(30,
            instance("ip", "127.0.0.1", port), instance("name", "localhost", port)));
    }

    @Test
    void noInstancesMeansTheServiceIsUnavailable() {
        // An empty instance list must raise RpcServiceUnavailableException from the pick itself
        // instead of returning no instance.
        assertThrows(RpcException.RpcServiceUnavailableException.class, () -> choose(1));
    }
}
