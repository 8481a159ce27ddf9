/*
 * Builds a new Nacos Instance for one KRegistryInstance. IP and port come from
 * NacosDiscoveryProperties when they are set, and from the registry instance otherwise. Cluster,
 * weight, enabled and ephemeral settings always come from the properties. Metadata starts as a
 * copy of the Registration's map, then gains the instance id, group, app id, app group and
 * transport type.
 */
package kd.bos.mservice.rpc.feign.registry.nacos;

import com.alibaba.cloud.nacos.NacosDiscoveryProperties;
import com.alibaba.nacos.api.naming.pojo.Instance;

import java.util.HashMap;

import kd.bos.config.client.util.StringUtils;
import kd.bos.mservice.discovery.KRegistryInstance;
import kd.bos.mservice.discovery.KRegistryInstanceTransform;
import kd.bos.mservice.rpc.feign.FeignServiceRegister;

import org.springframework.cloud.client.serviceregistry.Registration;

public class KRegistryInstanceNacosTransform implements KRegistryInstanceTransform<NacosRegistrationInfo, Instance> {

    public KRegistryInstanceNacosTransform() {
    }


    @Override
    public Instance transform(KRegistryInstance registryInstance, NacosRegistrationInfo nacosRegistrationInfo) {
        Registration registration = nacosRegistrationInfo.getRegistration();
        NacosDiscoveryProperties nacosDiscoveryProperties = nacosRegistrationInfo.getNacosDiscoveryProperties();

        Instance instance = new Instance();
        // A null or empty configured IP falls back to the registry instance's host.
        if (StringUtils.isNotEmpty(nacosDiscoveryProperties.getIp())) {
            instance.setIp(nacosDiscoveryProperties.getIp());
        } else {
            instance.setIp(registryInstance.getHost());
        }
        // -1 means no port is configured; any other value, such as 8080, is used as is.
        if (nacosDiscoveryProperties.getPort() != -1) {
            instance.setPort(nacosDiscoveryProperties.getPort());
        } else {
            instance.setPort(registryInstance.getPort());
        }

        instance.setClusterName(nacosDiscoveryProperties.getClusterName());
        instance.setWeight(nacosDiscoveryProperties.getWeight());

        instance.setEnabled(nacosDiscoveryProperties.isInstanceEnabled());
        // A new HashMap, so the keys added below are not written into the Registration's own
        // metadata.
        instance.setMetadata(new HashMap<>(registration.getMetadata()));
        instance.setEphemeral(nacosDiscoveryProperties.isEphemeral());
        // 传入实例id
        instance.addMetadata(FeignServiceRegister.INSTANCEID_KEY, registryInstance.getInstanceId());
        instance.addMetadata("group", registryInstance.getGroup());
        instance.addMetadata("appId", registryInstance.getAppId());
        instance.addMetadata("appGroup", registryInstance.getAppGroup());
        // 透传
        instance.addMetadata("transType", registryInstance.getTransProtocolType());

        return instance;
    }

}
