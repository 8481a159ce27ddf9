/*
 * Prepares a Zookeeper service instance for registration: it copies the registry instance's app id
 * into the payload metadata and replaces the instance name with the registry app name, then
 * returns the same object.
 */
package kd.bos.mservice.rpc.feign.registry.zookeeper;

import kd.bos.mservice.discovery.KRegistryInstance;
import kd.bos.mservice.discovery.KRegistryInstanceTransform;
import kd.bos.mservice.rpc.feign.FeignServiceRegister;
import kd.bos.mservice.rpc.feign.FieldUtils;
import kd.bos.util.StringUtils;

import org.apache.curator.x.discovery.ServiceInstance;
import org.springframework.cloud.zookeeper.discovery.ZookeeperInstance;

/**
* @description 服务实例适配器：将应用id写入zk注册实例的元数据，并以注册应用名作为实例名
*/
public class KRegistryInstanceZookeeperTransform implements KRegistryInstanceTransform<ServiceInstance<?>, ServiceInstance<?>> {

    @Override
    public ServiceInstance<?> transform(KRegistryInstance registryInstance, ServiceInstance<?> zkServiceInstance) {
        String appId = registryInstance.getAppId();
        String serviceInstanceName = registryInstance.getRegistryAppName();
        // Metadata is written only when the app id is non-empty and the payload is a
        // ZookeeperInstance; otherwise the payload is left untouched.
        if (StringUtils.isNotEmpty(appId) && zkServiceInstance.getPayload() instanceof ZookeeperInstance) {
            ((ZookeeperInstance) zkServiceInstance.getPayload()).getMetadata().put(FeignServiceRegister.APPID_KEY, appId);
        }
        // The name is set by reflection through the field called "name", so this happens even when
        // no app id was written.
        FieldUtils.setFiledValue("name", zkServiceInstance, serviceInstanceName);
        return zkServiceInstance;
    }
}
