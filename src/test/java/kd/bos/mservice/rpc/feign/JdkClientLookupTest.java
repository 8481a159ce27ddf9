/*
 * Checks that, with the Apache client switched off by a system property, a node still reaches its
 * own services over HTTP.
 */
package kd.bos.mservice.rpc.feign;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import kd.bos.mservice.rpc.NodeTestSupport;
import kd.bos.mservice.spi.rpc.MServiceLookup;

import org.junit.jupiter.api.Test;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * With Feign's own client in place of Apache HttpClient, calls route as they do with it.
 */
class JdkClientLookupTest {

    @Test
    @SuppressWarnings("unchecked")
    void lookupAndLookupEndpointGoThroughFeignsOwnClient() {
        System.setProperty("feign.apacheclient.disable", "true");
        // Local lookup is switched off, as in the remote tests, so both calls go through the
        // client.
        System.setProperty("feign.lookup.local", "false");
        try (ConfigurableApplicationContext node = NodeTestSupport.startNode(new String[] {"mservice"})) {
            MServiceLookup lookup = NodeTestSupport.lookup();
            List<Object> list = lookup.lookup(List.class, null);
            list.add("a");
            assertEquals(1, list.size());
            // The element added through the null app id lookup is read back by IP, so both paths
            // reach the same provider list.
            assertEquals("a", lookup.lookupEndpoint(List.class, "127.0.0.1").get(0));
        }
    }
}
