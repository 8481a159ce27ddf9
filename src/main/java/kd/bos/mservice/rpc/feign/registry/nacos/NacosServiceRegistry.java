/*
 * Extends the base Nacos service registry so that one Registration becomes several Nacos
 * registrations, one per wrapped Instance from the http/nacos transform adapter. register first
 * caches a template Instance, then registers each adapted instance and records it in a
 * RegistryFailedRetry, finishing with finishBaseInit. Later per-interface registrations, with or
 * without an app id, come through the retry callback's initRegistryDelay, which works from that
 * template. That method does nothing until register or setStatus has built the template.
 * Deregistration and status calls use the Registration's service id with the configured group, and
 * every naming call gets its service from NacosServiceManager.
 */
package kd.bos.mservice.rpc.feign.registry.nacos;

import com.alibaba.cloud.nacos.NacosDiscoveryProperties;
import com.alibaba.cloud.nacos.NacosServiceManager;
import com.alibaba.nacos.api.exception.NacosException;
import com.alibaba.nacos.api.naming.NamingService;
import com.alibaba.nacos.api.naming.pojo.Instance;

import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import kd.bos.mservice.common.rpc.RegisterAppNameUtils;
import kd.bos.mservice.discovery.KRegistryInstanceTransformAdapter;
import kd.bos.mservice.rpc.feign.FeignServiceRegister;
import kd.bos.mservice.rpc.feign.registry.RegistryCallback;
import kd.bos.mservice.rpc.feign.registry.RegistryFailedRetry;
import kd.bos.util.WebPortUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.client.serviceregistry.Registration;
import org.springframework.util.ReflectionUtils;

public class NacosServiceRegistry extends com.alibaba.cloud.nacos.registry.NacosServiceRegistry {


    private static final String LOG_MESSAGE_INFO = "nacos registry, {} {} {}:{} register finished";
    private static final String LOG_MESSAGE_ERROR = "nacos registry, {} register failed...{},";
    private static final String STATUS_UP = "UP";
    private static final String STATUS_DOWN = "DOWN";
    /**
     * Log lines go out under the parent class's logger name.
     */
    private static final Logger log = LoggerFactory.getLogger(com.alibaba.cloud.nacos.registry.NacosServiceRegistry.class);

    /**
     * Kept alongside the copy passed to super, because group, cluster, IP, port and Nacos
     * properties are read from it throughout.
     */
    private final NacosDiscoveryProperties nacosDiscoveryProperties;
    /**
     * 模板Instance
     */
    private Instance modelInstance;

    public NacosServiceRegistry(NacosDiscoveryProperties nacosDiscoveryProperties) {
        super(nacosDiscoveryProperties);
        this.nacosDiscoveryProperties = nacosDiscoveryProperties;
    }

    /**
     * 注册失败重试
     */
    private final RegistryFailedRetry registryFailedRetry = RegistryFailedRetry.getInstance("NacosServiceRegistry", new RegistryCallback<NacosRegistryInfo>() {
        // Registers a recorded entry again for the retry helper; a failure is only logged, so the
        // helper sees no exception.
        @Override
        public void doRegistry(NacosRegistryInfo service) throws Exception {
            NamingService namingService = namingService();
            try {
                namingService.registerInstance(service.getAppName(), service.getGroup(), service.getInstance());
            } catch (Exception e) {
                NacosServiceRegistry.log.error(LOG_MESSAGE_ERROR,
                        service.getAppName(), service.getInstance() , e);
            }
        }

        // Deregisters by the stored app name, group, IP and port, but takes the cluster name from
        // the current properties; failures are only logged.
        @Override
        public void unRegistry(NacosRegistryInfo service) throws Exception {
            NamingService namingService = namingService();
            try {
                Instance instance = service.getInstance();
                namingService.deregisterInstance(service.getAppName(), service.getGroup(), instance.getIp(),
                        instance.getPort(), nacosDiscoveryProperties.getClusterName());
            } catch (Exception e) {
                NacosServiceRegistry.log.error("ERR_NACOS_DEREGISTER, de-register failed...{},", service.toString(), e);
            }
        }

        // Registers one interface on demand from the cached template, returning at once while no
        // template exists yet.
        @Override
        public void initRegistryDelay(String interfaceName, String appid) {
            NamingService namingService = namingService();
            if (modelInstance == null) {
                return;
            }
            // With no app id the template object itself is registered, so every registration of
            // this kind shares that one Instance.
            if (appid == null) {
                //non apply,only 就注册一个
                String appName = RegisterAppNameUtils.getRegisterInterfaceName(interfaceName);
                String groupName = nacosDiscoveryProperties.getGroup();
                Instance instance = modelInstance;

                try {
                    namingService.registerInstance(appName, groupName, instance);
                    NacosRegistryInfo registryInfo = new NacosRegistryInfo()
                            .withAppName(appName).withGroup(groupName).withInstance(instance);
                    // Recorded for retry, then hasInitRegistery marks this interface with a null
                    // app id as done.
                    registryFailedRetry.addRegistery(registryInfo);
                    registryFailedRetry.hasInitRegistery(interfaceName, null);
                    log.info(LOG_MESSAGE_INFO, groupName, appName,
                            instance.getIp(), instance.getPort());
                } catch (Exception e) {
                    NacosServiceRegistry.log.error(LOG_MESSAGE_ERROR, appName, instance.toString(), e);
                    // Unlike doRegistry, a failure here is logged and rethrown as a runtime
                    // exception.
                    ReflectionUtils.rethrowRuntimeException(e);
                }
            } else {
                // The register name is derived from both the app id and the interface name.
                String appName = RegisterAppNameUtils.getRegisterAppName(appid, interfaceName);
                String groupName = nacosDiscoveryProperties.getGroup();
                // A copy of the template with its own metadata, so serverAppId stays with this
                // registration alone.
                Instance instance = new Instance();
                BeanUtils.copyProperties(modelInstance, instance);
                // copyProperties carries over the template's metadata map reference, so it is
                // replaced here before the app id key is added.
                instance.setMetadata(new HashMap<>(modelInstance.getMetadata()));
                instance.addMetadata(FeignServiceRegister.APPID_KEY, appid);
                try {
                    namingService.registerInstance(appName, groupName, instance);
                    NacosRegistryInfo registryInfo = new NacosRegistryInfo()
                            .withAppName(appName).withAppId(appid).withGroup(groupName).withInstance(instance);
                    registryFailedRetry.addRegistery(registryInfo);
                    // Marks this interface and app id pair as initialised.
                    registryFailedRetry.hasInitRegistery(interfaceName, appid);
                    log.info(LOG_MESSAGE_INFO, groupName, appName,
                            instance.getIp(), instance.getPort());
                } catch (Exception e) {
                    NacosServiceRegistry.log.error(LOG_MESSAGE_ERROR, appName, instance.toString(), e);
                    ReflectionUtils.rethrowRuntimeException(e);
                }
            }
        }
    });


    /**
     * Field-injected, so it is only available after construction; close, setStatus and
     * namingService all depend on it.
     */
    @Autowired
    private NacosServiceManager nacosServiceManager;

    /**
     * de-register nameService from nacos.
     *
     * @param registration {@link Registration#getServiceId()} is used as nameService
     */
    @Override
    public void deregister(Registration registration) {

        log.info("De-registering from Nacos Server now...");

        String serviceName = registration.getServiceId();

        // A null or empty service id means nothing to deregister, so the method returns before
        // reaching the naming service.
        if (serviceName == null || "".equals(serviceName)) {
            log.warn("No dom to de-register for nacos client...");
            return;
        }

        NamingService namingService = namingService();
        String group = nacosDiscoveryProperties.getGroup();
        try {
            // Only the instance with the Registration's host and port under the configured group
            // and cluster is removed. A failure is logged and "finished" is still logged.
            namingService.deregisterInstance(serviceName, group, registration.getHost(), registration.getPort(),
                    nacosDiscoveryProperties.getClusterName());
        } catch (Exception e) {
            log.error("ERR_NACOS_DEREGISTER, de-register failed...{},", registration, e);
        }

        log.info("De-registration finished.");
    }

    /**
     * Shuts down the Nacos services held by NacosServiceManager; a NacosException is logged, not
     * thrown.
     */
    public void close() {
        try {
            nacosServiceManager.nacosServiceShutDown();
        } catch (NacosException e) {
            log.error("Nacos namingService shutDown failed", e);
        }
    }

    @Override
    public void setStatus(Registration registration, String status) {
        // UP and DOWN are accepted in any letter case; any other value is logged and ignored.
        if (!STATUS_UP.equalsIgnoreCase(status) && !STATUS_DOWN.equalsIgnoreCase(status)) {
            log.warn("can't support status {},please choose UP or DOWN", status);
            return;
        }
        String serviceName = registration.getServiceId();
        // Building the instance here also fills modelInstance if it is still empty.
        Instance instance = getNacosInstanceFromRegistration(registration);
        //设置状态，然后修改
        instance.setEnabled(!STATUS_DOWN.equalsIgnoreCase(status));
        try {
            Properties nacosProperties = this.nacosDiscoveryProperties.getNacosProperties();
            // Sent through the maintain service: DOWN sends enabled false and UP sends true. Any
            // failure is rethrown as a RuntimeException.
            nacosServiceManager.getNamingMaintainService(nacosProperties)
                    .updateInstance(serviceName, nacosDiscoveryProperties.getGroup(), instance);
        } catch (Exception e) {
            throw new RuntimeException("update nacos instance status fail", e);
        }
    }

    @Override
    public Object getStatus(Registration registration) {
        // Looks for this node among the service's instances and returns UP or DOWN from its
        // enabled flag. Returns null when nothing matches or the lookup fails.
        String serviceName = registration.getServiceId();
        try {
            List<Instance> instances = this.namingService().getAllInstances(serviceName, nacosDiscoveryProperties.getGroup());
            for (Instance instance : instances) {
                // Matches the configured IP, ignoring case, and the configured port, not the
                // Registration's host and port.
                if (instance.getIp().equalsIgnoreCase(this.nacosDiscoveryProperties.getIp()) && instance.getPort() == this.nacosDiscoveryProperties.getPort()) {
                    return instance.isEnabled() ? STATUS_UP : STATUS_DOWN;
                }
            }
        } catch (Exception e) {
            log.error("get all instance of {} error,", serviceName, e);
        }
        return null;
    }


    /**
     * Builds an Instance from the Registration's host, port and metadata, plus the configured
     * weight, cluster, enabled and ephemeral flags. It adds this process's instance id.
     */
    private Instance getNacosInstanceFromRegistration(Registration registration) {
        Instance instance = new Instance();
        instance.setIp(registration.getHost());
        instance.setPort(registration.getPort());
        instance.setWeight(nacosDiscoveryProperties.getWeight());
        instance.setClusterName(nacosDiscoveryProperties.getClusterName());
        instance.setEnabled(nacosDiscoveryProperties.isInstanceEnabled());
        instance.setMetadata(registration.getMetadata());
        instance.setEphemeral(nacosDiscoveryProperties.isEphemeral());
        // 设置instanceId
        instance.addMetadata(FeignServiceRegister.INSTANCEID_KEY, kd.bos.instance.Instance.getInstanceId());

        // Only the first Instance built by this method or cacheNacosModelInstance becomes the
        // template; later ones never replace it.
        if (modelInstance == null) {
            modelInstance = instance;
        }

        return instance;
    }

    /**
     * 从Registration获取instance
     */
    private Instance cacheNacosModelInstance(Registration registration) {
        // Same construction as getNacosInstanceFromRegistration. register calls it only to fill
        // modelInstance and ignores the returned value.
        Instance instance = new Instance();
        instance.setIp(registration.getHost());
        instance.setPort(registration.getPort());
        instance.setWeight(nacosDiscoveryProperties.getWeight());
        instance.setClusterName(nacosDiscoveryProperties.getClusterName());
        instance.setEnabled(nacosDiscoveryProperties.isInstanceEnabled());
        instance.setMetadata(registration.getMetadata());
        instance.setEphemeral(nacosDiscoveryProperties.isEphemeral());
        // 设置instanceId
        instance.addMetadata(FeignServiceRegister.INSTANCEID_KEY, kd.bos.instance.Instance.getInstanceId());
        if (modelInstance == null) {
            modelInstance = instance;
        }
        return instance;
    }


    private NamingService namingService() {
        // Fetched on every call rather than held in a field.
        return nacosServiceManager.getNamingService(nacosDiscoveryProperties.getNacosProperties());
    }


    /**
     * Register nameService to nacos server.
     *
     * @param registration registration meta data
     */
    @Override
    public void register(Registration registration) {
        // A web node registers nothing unless web and microservice run in one process. The
        // template then stays empty unless setStatus builds it, and initRegistryDelay does
        // nothing.
        if (WebPortUtil.isWebNode() && !kd.bos.instance.Instance.isWebMserviceInOne()) {
            return;
        }

        cacheNacosModelInstance(registration);

        NacosRegistrationInfo nacosRegistrationInfo = new NacosRegistrationInfo(registration, nacosDiscoveryProperties);
        // The http/nacos adapter expands the one Registration into wrapped Instances. Each wrapper
        // carries its interface name and registry app name.
        KRegistryInstanceTransformAdapter<NacosRegistrationInfo, Instance> transformAdapter =
                KRegistryInstanceTransformAdapter.getAdapter("http", "nacos",
                        new KRegistryInstanceTransformAdapter.SourceRegistryType<NacosRegistrationInfo, Instance>() {
                        });

        List<KRegistryInstanceTransformAdapter.RegistryInstanceWrapper<Instance>> instances = transformAdapter.getRegistryList(nacosRegistrationInfo);
        for (KRegistryInstanceTransformAdapter.RegistryInstanceWrapper<Instance> nacosInstanceWrapper : instances) {
            Instance nacosInstance = nacosInstanceWrapper.getInstacne();
            String interfaceName = nacosInstanceWrapper.getInterfaceName();

            String groupName = nacosDiscoveryProperties.getGroup();
            String appName = nacosInstanceWrapper.getRegistryAppName();

            // Makes up to five attempts, waiting 500, 1000, 1500 and 2000 ms after the first four
            // failures. A fifth failure is logged and rethrown, which ends the whole register
            // call.
            for (int i = 0; i < 5; i++) {
                try {
                    namingService().registerInstance(appName, groupName, nacosInstance);
                    break;
                } catch (Exception e) {
                    if (i == 4) {
                        log.error(LOG_MESSAGE_ERROR, appName, registration.toString(), e);
                        ReflectionUtils.rethrowRuntimeException(e);
                    }
                    try {
                        TimeUnit.MILLISECONDS.sleep(500 + i * 500);
                    } catch (InterruptedException ex) {
                        // The restored interrupt flag makes later sleeps end at once, so any
                        // remaining attempts follow with no delay.
                        Thread.currentThread().interrupt();
                        log.error(LOG_MESSAGE_ERROR, appName, registration.toString(), e);
                    }
                }
            }

            NacosRegistryInfo registryInfo = new NacosRegistryInfo()
                    .withAppName(appName).withGroup(groupName).withInstance(nacosInstance);
            // Each registered instance is recorded for retry, and its interface is marked as
            // initialised with no app id.
            registryFailedRetry.addRegistery(registryInfo);
            registryFailedRetry.hasInitRegistery(interfaceName, null);
            log.info(LOG_MESSAGE_INFO, groupName, appName,
                    nacosInstance.getIp(), nacosInstance.getPort());
        }
        // Reached only when every instance registered; an exception above skips it.
        registryFailedRetry.finishBaseInit();
    }

    /**
     * Fluent holder of one registration's app name, group, optional app id and Instance. The retry
     * helper stores these and passes them back to doRegistry and unRegistry. As a non-static inner
     * class, each holder is tied to an enclosing registry.
     */
    public class NacosRegistryInfo {
        private String appName;
        private String group;
        private String appId;
        private Instance instance;

        public String getAppName() {
            return appName;
        }

        public NacosRegistryInfo withAppName(String appName) {
            this.appName = appName;
            return this;
        }

        public String getGroup() {
            return group;
        }

        public NacosRegistryInfo withGroup(String group) {
            this.group = group;
            return this;
        }

        public Instance getInstance() {
            return instance;
        }

        public NacosRegistryInfo withInstance(Instance instance) {
            this.instance = instance;
            return this;
        }

        public String getAppId() {
            return appId;
        }

        public NacosRegistryInfo withAppId(String appId) {
            this.appId = appId;
            return this;
        }
    }

}
