/*
 * Exercises lookup of services this node registers itself, with no node started. The static block
 * registers three services under app1 before any lookup field exists. The tests cover the local
 * object versus cached proxies, thread switching in debug mode, app id recording under appSplit, a
 * KdCodec round trip and the latch released by the registration listener. System properties are
 * shared by all tests, so each test resets appSplit, debug mode and the request context
 * afterwards.
 */
package kd.bos.mservice.rpc.feign;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import kd.bos.context.RequestContext;
import kd.bos.debug.DebugInfo;
import kd.bos.exception.KDException;
import kd.bos.mservice.rpc.NodeTestSupport;
import kd.bos.mservice.rpc.feign.registry.InstanceRegisteredListener;
import kd.bos.mservice.rpc.serialization.KdCodec;
import kd.bos.mservice.spi.rpc.MServiceLookup;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.cloud.client.discovery.event.InstanceRegisteredEvent;

/**
 * Lookup of services this node registered, debug mode, registration rules, KdCodec and the registration listener.
 */
public class LocalLookupTest {

    static {
        // Registration reads appIds and appSplit, so both are set before the registerService
        // calls. Each config is newline-separated interface and class entries.
        System.setProperty("appIds", "app1");
        System.setProperty("appSplit", "true");
        FeignServiceRegister register = new FeignServiceRegister();
        register.registerService("map", "interface=java.util.Map\nclass=java.util.HashMap");
        register.registerService("list", "interface=java.util.List\nclass=java.util.ArrayList");
        register.registerService("thread", "interface=java.util.function.Supplier\nclass=" + ThreadName.class.getName());
    }

    /**
     * Taken from the ServiceLoader for each test instance, after the static block has registered
     * the services.
     */
    private final MServiceLookup lookup = NodeTestSupport.lookup();

    /** Tells which thread runs it. */
    public static class ThreadName implements Supplier<String> {
        @Override
        public String get() {
            return Thread.currentThread().getName();
        }
    }

    @AfterEach
    void reset() {
        // Restores appSplit to the true the static block set, since two tests turn it off.
        System.setProperty("appSplit", "true");
        System.clearProperty("mservice.debug.mode");
        RequestContext.set(null);
    }

    @Test
    @SuppressWarnings("unchecked")
    void aServiceOfThisNodeIsTheObjectItselfOtherwiseOneProxyPerKey() {
        // Under app1 the lookup returns the HashMap instance itself, so a put through one lookup
        // is seen through the next.
        Map<String, Object> local = lookup.lookup(Map.class, "app1");
        assertTrue(local instanceof HashMap);
        local.put("a", 1);
        assertEquals(1, lookup.lookup(Map.class, "app1").get("a"));

        // app2 is not this node's app id, so a JDK proxy comes back and is cached per key. The
        // same key gives the same proxy, while lookupHttp with the json codec gives a different
        // one.
        Map<String, Object> remote = lookup.lookup(Map.class, "app2");
        assertTrue(Proxy.isProxyClass(remote.getClass()));
        assertSame(remote, lookup.lookup(Map.class, "app2"));
        assertNotSame(remote, lookup.lookupHttp(Map.class, "app2", "json"));

        // With appSplit off the app id no longer separates services, so app2 resolves to the same
        // local HashMap.
        System.setProperty("appSplit", "false");
        assertSame(local, lookup.lookup(Map.class, "app2"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void inDebugModeCallsRunOnTheDebugSessionsThreads() {
        System.setProperty("appSplit", "false");
        // Debug mode with no debug info on the request context runs the call on the caller's own
        // thread.
        System.setProperty("mservice.debug.mode", "true");
        Supplier<String> thread = lookup.lookup(Supplier.class, "app1");
        assertEquals(Thread.currentThread().getName(), thread.get());
        // Debug info for session d1 with false moves the call to the thread debug-main-d1; with
        // true, to debug-cmd-d1.
        RequestContext.get().setDebugInfo(new DebugInfo("d1", false));
        assertEquals("debug-main-d1", thread.get());
        RequestContext.get().setDebugInfo(new DebugInfo("d1", true));
        assertEquals("debug-cmd-d1", thread.get());
        // An exception thrown by the service reaches the caller with its type kept, here the
        // ArrayList's IndexOutOfBoundsException.
        assertThrows(IndexOutOfBoundsException.class, () -> lookup.lookup(List.class, "app1").get(5));
    }

    @Test
    void registrationHonoursAppIdsOnlyUnderAppSplitAndCanBeSwitchedOff() {
        FeignServiceRegister register = new FeignServiceRegister();
        // With appSplit on, both listed app ids are recorded for demo.A: "x, y" gives two entries.
        register.registerService("a", "interface=demo.A\nclass=demo.AImpl\nappIds=x, y");
        assertEquals(2, FeignServiceRegister.getServiceAppIdMap().get("demo.A").size());
        System.setProperty("appSplit", "false");
        // With appSplit off the appIds entry is ignored, and demo.B gets an empty set.
        register.registerService("b", "interface=demo.B\nclass=demo.BImpl\nappIds=x");
        assertTrue(FeignServiceRegister.getServiceAppIdMap().get("demo.B").isEmpty());
        // With registration switched off, demo.C stays out of the map entirely. The finally clears
        // the property for the other tests.
        System.setProperty("mservice.registry.register", "false");
        try {
            register.registerService("c", "interface=demo.C\nclass=demo.CImpl");
            assertFalse(FeignServiceRegister.getServiceAppIdMap().containsKey("demo.C"));
        } finally {
            System.clearProperty("mservice.registry.register");
        }
    }

    @Test
    void kdCodecRoundTripsAndRefusesABrokenStream() {
        Map<String, Object> map = new HashMap<>();
        map.put("a", 1);
        map.put("b", "two");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A map holding an Integer and a String value comes back equal after write and read.
        KdCodec.write(out, map);
        assertEquals(map, KdCodec.read(new ByteArrayInputStream(out.toByteArray())));
        // read turns a malformed stream into a KDException with a fixed message.
        KDException e = assertThrows(KDException.class, () -> KdCodec.read(new ByteArrayInputStream(new byte[] {1, 2, 3})));
        assertEquals("readObject error", e.getMessage());
    }

    @Test
    void theFirstRegistrationEventReleasesTheDispatchClientLatch() {
        InstanceRegisteredListener listener = new InstanceRegisteredListener();
        // One registration event, even with a null config, brings the dispatch client's latch
        // count to zero.
        listener.onApplicationEvent(new InstanceRegisteredEvent<>(this, null));
        assertEquals(0, FeignDispatchClient.latch.getCount());
    }
}
