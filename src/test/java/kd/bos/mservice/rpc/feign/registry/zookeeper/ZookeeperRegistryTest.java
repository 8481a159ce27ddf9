package kd.bos.mservice.rpc.feign.registry.zookeeper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import kd.bos.mservice.rpc.NodeTestSupport;
import kd.bos.mservice.spi.rpc.MServiceLookup;
import kd.bos.service.bootstrap.NodeStarter;
import kd.bos.zk.ZKFactory;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.test.TestingServer;
import org.apache.zookeeper.KeeperException;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.cloud.zookeeper.serviceregistry.ZookeeperRegistration;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * A node with ZooKeeper as registry registers under each registry name it serves, below prefix + root + cluster,
 * and is called through what it registered there.
 */
class ZookeeperRegistryTest {

    private static TestingServer zk;
    private static ConfigurableApplicationContext node;
    private static CuratorFramework curator;
    private static String mservicePath;
    private static String app1Path;

    @BeforeAll
    static void start() throws Exception {
        // This is an in-process ZooKeeper on a port it picks itself.
        zk = new TestingServer();
        System.setProperty("appSplit", "true");
        System.setProperty("appIds", "app1");
        System.setProperty("feign.lookup.local", "false");
        // The retry runs every 200 ms, which keeps the waits below short.
        System.setProperty("feign.registry.retry.period", "200");
        System.setProperty("server.port", Integer.toString(NodeTestSupport.freePort()));
        String connect = zk.getConnectString() + "/kd";
        // The simple discovery entry of application.properties points nowhere, so "mservice" is found in ZooKeeper
        // only. The services name no app ids of their own, so app1 is registered by the node's registration per
        // app name alone, not again by the delayed registration per interface.
        node = NodeStarter.start("--spring.cloud.zookeeper.enabled=true", "--spring.cloud.zookeeper.connect-string=" + connect,
            "--spring.cloud.discovery.client.simple.instances.mservice[0].uri=http://127.0.0.1:1",
            "--mservice.services.map=interface=java.util.Map\nclass=java.util.HashMap\nappIds=",
            "--mservice.services.list=interface=java.util.List\nclass=java.util.ArrayList\nappIds=");
        // The test client uses the same connect string as the node, path suffix included.
        curator = ZKFactory.getZKClient(connect);
        String id = node.getBean(ZookeeperRegistration.class).getServiceInstance().getId();
        // The path is the /kd prefix, then root "services", cluster "default", the registry name
        // and the instance id.
        mservicePath = "/kd/services/default/mservice/" + id;
        app1Path = "/kd/services/default/app1/" + id;
    }

    @AfterAll
    static void stop() throws Exception {
        node.close();
        zk.close();
    }

    /** The znode's payload, or null while it is absent. */
    private static String data(String path) {
        try {
            // Reading a missing znode throws NoNodeException, which is mapped to null; any other
            // failure ends the test.
            return new String(curator.getData().forPath(path), StandardCharsets.UTF_8);
        } catch (KeeperException.NoNodeException e) {
            return null;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean registered(String path) {
        return data(path) != null;
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // This polls every 50 ms and fails after 5 s.
        for (long end = System.currentTimeMillis() + 5000; !condition.getAsBoolean(); Thread.sleep(50)) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    void theNodeRegistersUnderEachNameAndIsCalledThroughZookeeper() throws Exception {
        // the retry re-registers now and then, which replaces a znode, so its presence is awaited
        await(() -> registered(mservicePath) && String.valueOf(data(app1Path)).contains("\"serverAppId\":\"app1\""));

        MServiceLookup lookup = NodeTestSupport.lookup();
        Map<String, Object> map = lookup.lookup(Map.class, "app1");
        map.put("a", 1);
        assertEquals(1, map.get("a"));
        // A null app id goes to "mservice". Its simple-discovery entry points at port 1, so this
        // call succeeds only through ZooKeeper.
        assertEquals(0, lookup.lookup(List.class, null).size());
    }

    @Test
    void aPausedNodeLeavesZookeeperAndComesBackWhenResumed() throws Exception {
        System.setProperty("mservice.paused", "true");
        try {
            await(() -> !registered(mservicePath) && !registered(app1Path));
            // This waits three retry periods to check that the timer does not register a paused
            // node again.
            Thread.sleep(600);
            assertTrue(!registered(mservicePath) && !registered(app1Path));
        } finally {
            System.clearProperty("mservice.paused");
        }
        // Once resumed, the node must register under both names again.
        await(() -> registered(mservicePath) && registered(app1Path));
    }
}
