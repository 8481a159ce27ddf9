/*
 * Subclasses Curator's service discovery so that lookup of instances by name reads from a base
 * path built here. Start, close, registration, update, unregistration, name listing,
 * single-instance lookup and builder creation all go to a second discovery object made by the
 * supplied customizer. The base path uses the root prefix held in ZookeeperRootPathUtils, so that
 * prefix must already be set when this class is constructed.
 */
package kd.bos.mservice.rpc.feign.registry.zookeeper;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Collection;

import kd.bos.instance.Instance;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.x.discovery.ServiceCacheBuilder;
import org.apache.curator.x.discovery.ServiceDiscovery;
import org.apache.curator.x.discovery.ServiceInstance;
import org.apache.curator.x.discovery.ServiceProviderBuilder;
import org.apache.curator.x.discovery.details.InstanceSerializer;
import org.springframework.cloud.zookeeper.discovery.ZookeeperDiscoveryProperties;
import org.springframework.cloud.zookeeper.discovery.ZookeeperInstance;

/**
* @description 服务发现包装类，除按名称查询实例外，其余操作都委托给定制后的服务发现实例
*/
public class ServiceDiscoveryImplWrapper<T> extends org.apache.curator.x.discovery.details.ServiceDiscoveryImpl<T> {
    private final ServiceDiscovery<ZookeeperInstance> serviceDiscovery;

    public ServiceDiscoveryImplWrapper(CuratorFramework client, InstanceSerializer<T> serializer, ZookeeperDiscoveryProperties properties, DefaultServiceDiscoveryCustomizer discoveryCustomizer) {
        // The base path is the system property spring.cloud.zookeeper.discovery.root if it is set,
        // otherwise prefix + root + "/" + cluster name. For example, prefix "/kd", root
        // "/services" and cluster "c1" give "/kd/services/c1". The null check on root runs even
        // when the property is set, because the default argument is evaluated first. No
        // self-instance is passed, and instance watching is off.
        super(client,
                System.getProperty("spring.cloud.zookeeper.discovery.root", ZookeeperRootPathUtils.getZkPrePath()+Preconditions.checkNotNull(properties.getRoot(), "basePath cannot be null") + "/" + Instance.getClusterName())
                ,serializer, null, false);
        this.serviceDiscovery = discoveryCustomizer.customize(ServiceDiscoveryBuilder.builder(ZookeeperInstance.class));
    }

    @Override
    public void start() throws Exception {
        this.serviceDiscovery.start();
    }

    @Override
    public void close() throws IOException {
        this.serviceDiscovery.close();
    }

    @Override
    public void registerService(ServiceInstance service) throws Exception {
        this.serviceDiscovery.registerService(service);
    }

    @Override
    public void updateService(ServiceInstance service) throws Exception {
        this.serviceDiscovery.updateService(service);
    }

    protected void internalRegisterService(ServiceInstance service) throws Exception {
        ((ServiceDiscoveryImpl) serviceDiscovery).internalRegisterService(service);
    }

    @Override
    public void unregisterService(ServiceInstance service) throws Exception {
        this.serviceDiscovery.unregisterService(service);
    }

    @Override
    public ServiceProviderBuilder serviceProviderBuilder() {
        return this.serviceDiscovery.serviceProviderBuilder();
    }

    @Override
    public ServiceCacheBuilder serviceCacheBuilder() {
        return this.serviceDiscovery.serviceCacheBuilder();
    }

    @Override
    public Collection<String> queryForNames() throws Exception {
        return this.serviceDiscovery.queryForNames();
    }

    @Override
    public Collection<ServiceInstance<T>> queryForInstances(String name) throws Exception {
        // Only this query uses the superclass, so it reads instances under the base path computed
        // in the constructor instead of going through the delegate.
        return super.queryForInstances(name);
    }

    @Override
    public ServiceInstance queryForInstance(String name, String id) throws Exception {
        return this.serviceDiscovery.queryForInstance(name, id);
    }
}
