/*
 * A fluent builder: each setter stores one value and returns the same builder, and build passes
 * the client, base path and serializer to a new ServiceDiscoveryImpl.
 */
package kd.bos.mservice.rpc.feign.registry.zookeeper;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.x.discovery.details.InstanceSerializer;

/**
 * Builds this package's {@link ServiceDiscoveryImpl}.
 */
public class ServiceDiscoveryBuilder<T> {

    private CuratorFramework client;
    private String basePath;
    private InstanceSerializer<T> serializer;

    /**
     * payloadClass only fixes T for the compiler; it is not stored.
     */
    public static <T> ServiceDiscoveryBuilder<T> builder(Class<T> payloadClass) {
        return new ServiceDiscoveryBuilder<>();
    }

    public ServiceDiscoveryBuilder<T> client(CuratorFramework client) {
        this.client = client;
        return this;
    }

    public ServiceDiscoveryBuilder<T> basePath(String basePath) {
        this.basePath = basePath;
        return this;
    }

    public ServiceDiscoveryBuilder<T> serializer(InstanceSerializer<T> serializer) {
        this.serializer = serializer;
        return this;
    }

    /**
     * Any value that was never set is passed to the constructor as null.
     */
    public ServiceDiscoveryImpl<T> build() {
        return new ServiceDiscoveryImpl<>(client, basePath, serializer);
    }
}
