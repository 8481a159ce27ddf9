/*
 * Sets app split on with one app id, builds an InstanceInfo for an app named node, and asks the
 * http/eureka adapter for its copies, one per registry name. Each copy must carry its registry
 * name in the app name, both VIP addresses and the instance id, with serverAppId metadata only on
 * the app1 copy.
 */
package kd.bos.mservice.rpc.feign.registry.eureka;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.netflix.appinfo.InstanceInfo;

import java.util.List;

import kd.bos.mservice.discovery.KRegistryInstanceTransformAdapter;
import kd.bos.mservice.discovery.KRegistryInstanceTransformAdapter.RegistryInstanceWrapper;

import org.junit.jupiter.api.Test;

/**
 * The platform's Eureka instance, made once per registry name through the transform adapter.
 */
class KRegistryInstanceEurekaTransformTest {

    @Test
    void oneInstanceInfoPerRegistryNameAndTheSourceUnchanged() {
        System.setProperty("appSplit", "true");
        System.setProperty("appIds", "App1");
        InstanceInfo source = InstanceInfo.Builder.newBuilder().setAppName("node").setIPAddr("10.0.0.5").setPort(8080).build();

        List<RegistryInstanceWrapper<InstanceInfo>> list = KRegistryInstanceTransformAdapter
            .getAdapter("http", "eureka", new KRegistryInstanceTransformAdapter.SourceRegistryType<InstanceInfo, InstanceInfo>() {
            }).getRegistryList(source);

        // One copy for mservice, listed first, and one for app1, from the app id App1.
        assertEquals(2, list.size());
        for (RegistryInstanceWrapper<InstanceInfo> wrapper : list) {
            InstanceInfo info = wrapper.getInstacne();
            String name = wrapper.getRegistryAppName();
            assertEquals(name, info.getAppName());
            assertEquals(name, info.getVIPAddress());
            assertEquals(name, info.getSecureVipAddress());
            assertEquals("10.0.0.5:" + name + ":8080", info.getInstanceId());
            // The metadata keeps the app id's own case, App1, while the registry name is lower
            // case.
            assertEquals("app1".equals(name) ? "App1" : null, info.getMetadata().get("serverAppId"));
        }
        assertEquals("mservice", list.get(0).getRegistryAppName());
        // The source keeps its app name, upper-cased by Eureka's builder, and gains no
        // serverAppId.
        assertEquals("NODE", source.getAppName());
        assertFalse(source.getMetadata().containsKey("serverAppId"));
    }
}
