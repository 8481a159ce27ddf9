/*
 * Extends Curator's service discovery so that one registration from Spring fans out into several
 * ZooKeeper entries. registerService keeps the given instance as a model, registers each instance
 * the transform adapter derives from it, and records each one with RegistryFailedRetry. The retry
 * later calls back through the anonymous RegistryCallback to re-register, unregister, or register
 * a delayed interface/appid pair built from the model. These callbacks go to the superclass
 * methods directly, so they bypass this class's fan-out.
 */
package kd.bos.mservice.rpc.feign.registry.zookeeper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.mservice.common.rpc.RegisterAppNameUtils;
import kd.bos.mservice.discovery.KRegistryInstanceTransformAdapter;
import kd.bos.mservice.rpc.feign.FeignServiceRegister;
import kd.bos.mservice.rpc.feign.registry.RegistryCallback;
import kd.bos.mservice.rpc.feign.registry.RegistryFailedRetry;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.utils.ZKPaths;
import org.apache.curator.x.discovery.ServiceInstance;
import org.apache.curator.x.discovery.details.InstanceSerializer;
import org.springframework.cloud.zookeeper.discovery.ZookeeperInstance;

/**
 * Curator's service discovery that registers this node once per registry name it serves, and keeps each
 * registration with the registry's failed-retry.
 */
public class ServiceDiscoveryImpl<T> extends org.apache.curator.x.discovery.details.ServiceDiscoveryImpl<T> {

    /**
     * The instance Spring registered; interfaces registered later are registered in its likeness.
     */
    private volatile ServiceInstance<T> modelInstance;

    private final CuratorFramework client;
    private final String basePath;

    /**
     * The callbacks read client, basePath and modelInstance only when they are invoked, not when
     * this initializer creates them.
     */
    @SuppressWarnings("unchecked")
    private final RegistryFailedRetry<ServiceInstance<T>> registryFailedRetry = (RegistryFailedRetry<ServiceInstance<T>>) RegistryFailedRetry
        .getInstance("zookeeper", new RegistryCallback<ServiceInstance<T>>() {
            @Override
            public void doRegistry(ServiceInstance<T> identity) throws Exception {
                // This calls Curator's own registerService, not the override, so a retry registers
                // exactly this instance without fanning out again or replacing the model.
                ServiceDiscoveryImpl.super.registerService(identity);
            }

            @Override
            public void unRegistry(ServiceInstance<T> identity) throws Exception {
                ServiceDiscoveryImpl.super.unregisterService(identity);
                // Curator keeps one registration per id, and this node's id is registered under each name
                client.delete().quietly().forPath(ZKPaths.makePath(basePath, identity.getName(), identity.getId()));
            }

            @Override
            @SuppressWarnings("unchecked")
            public void initRegistryDelay(String interfaceName, String appid) throws Exception {
                // The volatile field is read once into a local. Until Spring's first registration
                // there is no model, and the delayed registration is skipped.
                ServiceInstance<T> model = modelInstance;
                if (model == null) {
                    return;
                }
                ZookeeperInstance payload = (ZookeeperInstance) model.getPayload();
                // The metadata is copied so that adding the appid does not alter the model's own
                // metadata map.
                Map<String, String> metadata = new HashMap<>(payload.getMetadata());
                if (appid != null) {
                    metadata.put(FeignServiceRegister.APPID_KEY, appid);
                }
                // Id, address, port and uriSpec match the model; only the name and the payload
                // metadata differ, so the same node appears once under each registry name.
                ServiceInstance<T> instance = ServiceInstance.<T>builder()
                    .name(RegisterAppNameUtils.getRegisterAppName(appid, interfaceName)).id(model.getId())
                    .address(model.getAddress()).port(model.getPort()).uriSpec(model.getUriSpec())
                    .payload((T) new ZookeeperInstance(payload.getId(), payload.getName(), metadata)).build();
                // The instance is registered first, then handed to the failed-retry to be kept
                // like the startup registrations, and the interface/appid pair is marked as
                // initialised.
                ServiceDiscoveryImpl.super.registerService(instance);
                registryFailedRetry.addRegistery(instance);
                registryFailedRetry.hasInitRegistery(interfaceName, appid);
            }
        });

    public ServiceDiscoveryImpl(CuratorFramework client, String basePath, InstanceSerializer<T> serializer) {
        // In Curator's constructor, null means no instance is registered at start, and false means
        // instance nodes are not watched.
        super(client, basePath, serializer, null, false);
        this.client = client;
        this.basePath = basePath;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void registerService(ServiceInstance<T> service) throws Exception {
        // Kept as the model for later delayed registrations; each call replaces it.
        modelInstance = service;
        // The adapter maps the single HTTP instance onto the ZooKeeper instances to register, each
        // paired with an interface name.
        KRegistryInstanceTransformAdapter<ServiceInstance<?>, ServiceInstance<?>> adapter = KRegistryInstanceTransformAdapter
            .getAdapter("http", "zookeeper", new KRegistryInstanceTransformAdapter.SourceRegistryType<ServiceInstance<?>, ServiceInstance<?>>() {
            });
        for (KRegistryInstanceTransformAdapter.RegistryInstanceWrapper<ServiceInstance<?>> wrapper : adapter.getRegistryList(service)) {
            ServiceInstance<T> instance = (ServiceInstance<T>) wrapper.getInstacne();
            super.registerService(instance);
            registryFailedRetry.addRegistery(instance);
            // Startup registrations are keyed by interface only, so the appid is null.
            registryFailedRetry.hasInitRegistery(wrapper.getInterfaceName(), null);
        }
        // This is reached only after every derived instance has registered; an exception from any
        // registration propagates and leaves it uncalled.
        registryFailedRetry.finishBaseInit();
    }

    @Override
    protected void internalRegisterService(ServiceInstance<T> service) throws Exception {
        super.internalRegisterService(service);
    }
}
