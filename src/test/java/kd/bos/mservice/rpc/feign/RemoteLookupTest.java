/*
 * Starts one node for the whole class, with local lookup off and simple discovery pointing the
 * mservice and bos ids at its own port. Every lookup therefore goes out over HTTP and back into
 * the same node. A shared helper checks a map proxy and a list proxy: a value written remotely is
 * read back, a missing key gives null, and a provider exception arrives as a KDException naming
 * the method. The tests vary app split, codec, endpoint, auth, the returned context and an unknown
 * interface.
 */
package kd.bos.mservice.rpc.feign;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.mservice.rpc.NodeTestSupport;
import kd.bos.mservice.spi.rpc.MServiceLookup;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Remote calls through Feign from a node to the services it registered, in each lookup form.
 */
class RemoteLookupTest {

    private static ConfigurableApplicationContext node;
    private static MServiceLookup lookup;

    @BeforeAll
    static void start() {
        System.setProperty("feign.lookup.local", "false");
        // Both ids map to this node, so lookups with app id bos and with a null app id reach it.
        node = NodeTestSupport.startNode(new String[] {"mservice", "bos"});
        lookup = NodeTestSupport.lookup();
    }

    @AfterAll
    static void stop() {
        node.close();
    }

    @SuppressWarnings("unchecked")
    private static void assertMapAndListCalls(Map<String, Object> map, List<Object> list) {
        assertTrue(Proxy.isProxyClass(map.getClass()));
        map.put("a", 1);
        assertEquals(1, map.get("a"));
        assertNull(map.get("b"));
        // get(5) fails on the provider's empty list. The caller sees a KDException whose message
        // contains java.util.List#get.
        KDException e = assertThrows(KDException.class, () -> list.get(5));
        assertTrue(e.getMessage().contains("java.util.List#get"), e.getMessage());
    }

    @Test
    @SuppressWarnings("unchecked")
    void lookupWithoutAppSplitCallsTheProvider() {
        assertMapAndListCalls(lookup.lookup(Map.class, "bos"), lookup.lookup(List.class, "bos"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void lookupWithAppSplitRoutesByTheAppIdsRegistryName() {
        // With app split on, the upper-case app id BOS is routed by its registry name and still
        // reaches this node.
        System.setProperty("appSplit", "true");
        try {
            assertMapAndListCalls(lookup.lookup(Map.class, "BOS"), lookup.lookup(List.class, "BOS"));
        } finally {
            System.clearProperty("appSplit");
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    void lookupHttpCarriesArgumentsAndResultInTheJsonCodec() {
        List<Object> list = lookup.lookupHttp(List.class, "bos", "json");
        assertMapAndListCalls(lookup.lookupHttp(Map.class, "bos", "json"), list);
        // Size 0 shows the json path also carries an int result back.
        assertEquals(0, list.size());
    }

    @Test
    @SuppressWarnings("unchecked")
    void lookupEndpointCallsThatIpAtThisJvmsPort() {
        // The endpoint lookup takes only an IP; the port comes from this JVM's server.port, set by
        // NodeTestSupport.
        assertMapAndListCalls(lookup.lookupEndpoint(Map.class, "127.0.0.1"), lookup.lookupEndpoint(List.class, "127.0.0.1"));
    }

    @Test
    void withAuthOnACallCarriesThisNodesCredentialsAndPasses() {
        // Auth is on for this call only and is cleared in finally, so later tests run without it.
        System.setProperty("mservice.auth.enable", "true");
        try {
            assertEquals(0, lookup.lookup(List.class, "bos").size());
        } finally {
            System.clearProperty("mservice.auth.enable");
        }
    }

    @Test
    void theProvidersRequestContextComesBack() {
        // On return the provider's context replaces the caller's: a new object, yet with the trace
        // id set before the call.
        RequestContext sent = RequestContext.get();
        sent.setTraceId("trace-1");
        lookup.lookup(List.class, null).size();
        assertNotSame(sent, RequestContext.get());
        assertEquals("trace-1", RequestContext.get().getTraceId());
    }

    @Test
    void anInterfaceTheProviderDoesNotServeFailsAndTheProviderKeepsServing() {
        // Set is not served, so the call fails with a KDException. The List call after it shows
        // the provider still answers.
        assertThrows(KDException.class, () -> lookup.lookup(Set.class, null).size());
        assertEquals(0, lookup.lookup(List.class, null).size());
    }
}
