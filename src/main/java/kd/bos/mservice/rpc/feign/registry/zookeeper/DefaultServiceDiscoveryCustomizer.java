/*
 * Holds the Curator client, discovery properties and instance serializer given at construction,
 * and applies all three to a ServiceDiscoveryBuilder. The discovery it builds therefore uses the
 * same connection and instance format as the wrapper it is handed to.
 */
package kd.bos.mservice.rpc.feign.registry.zookeeper;

import kd.bos.instance.Instance;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.x.discovery.ServiceDiscovery;
import org.apache.curator.x.discovery.details.InstanceSerializer;
import org.springframework.cloud.zookeeper.discovery.ZookeeperDiscoveryProperties;
import org.springframework.cloud.zookeeper.discovery.ZookeeperInstance;

/**
 * Builds the discovery that registers this node, on the same base path that {@link ServiceDiscoveryImplWrapper}
 * queries: the "spring.cloud.zookeeper.discovery.root" system property, else prefix + root + "/" + cluster.
 */
public class DefaultServiceDiscoveryCustomizer {

    private final CuratorFramework curator;
    private final ZookeeperDiscoveryProperties properties;
    private final InstanceSerializer<ZookeeperInstance> instanceSerializer;

    public DefaultServiceDiscoveryCustomizer(CuratorFramework curator, ZookeeperDiscoveryProperties properties,
        InstanceSerializer<ZookeeperInstance> instanceSerializer) {
        this.curator = curator;
        this.properties = properties;
        this.instanceSerializer = instanceSerializer;
    }

    /**
     * The system property, when set, replaces the whole path. Otherwise the prefix and root are
     * joined with no separator, so a prefix "/kd", root "/services" and cluster "c1" would give
     * "/kd/services/c1". The property is read on each call, so its value at build time is what
     * counts.
     */
    public ServiceDiscovery<ZookeeperInstance> customize(ServiceDiscoveryBuilder<ZookeeperInstance> builder) {
        return builder.client(curator)
            .basePath(System.getProperty("spring.cloud.zookeeper.discovery.root",
                ZookeeperRootPathUtils.getZkPrePath() + properties.getRoot() + "/" + Instance.getClusterName()))
            .serializer(instanceSerializer).build();
    }
}
