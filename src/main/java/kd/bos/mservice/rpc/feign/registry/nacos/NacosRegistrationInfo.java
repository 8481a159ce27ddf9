/*
 * Holds a Registration and its NacosDiscoveryProperties as one source object. The transform
 * adapter hands it to KRegistryInstanceNacosTransform, which reads both.
 */
package kd.bos.mservice.rpc.feign.registry.nacos;

import com.alibaba.cloud.nacos.NacosDiscoveryProperties;

import org.springframework.cloud.client.serviceregistry.Registration;

public class NacosRegistrationInfo {

    private final Registration registration;

    private final NacosDiscoveryProperties nacosDiscoveryProperties;


    public NacosRegistrationInfo(Registration registration, NacosDiscoveryProperties nacosDiscoveryProperties) {
        this.registration = registration;
        this.nacosDiscoveryProperties = nacosDiscoveryProperties;
    }

    public Registration getRegistration() {
        return registration;
    }

    public NacosDiscoveryProperties getNacosDiscoveryProperties() {
        return nacosDiscoveryProperties;
    }
}
