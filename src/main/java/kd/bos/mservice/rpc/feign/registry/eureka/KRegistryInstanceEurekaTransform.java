/*
 * Rewrites a Eureka InstanceInfo in place so it registers under the KRegistryInstance's registry
 * app name. A non-empty app id goes into the metadata under FeignServiceRegister.APPID_KEY. The
 * app name, VIP addresses and instance id are then overwritten by reflection, and the same object
 * is returned.
 */
package kd.bos.mservice.rpc.feign.registry.eureka;

import com.netflix.appinfo.InstanceInfo;

import kd.bos.mservice.discovery.KRegistryInstance;
import kd.bos.mservice.discovery.KRegistryInstanceTransform;
import kd.bos.mservice.rpc.feign.FeignServiceRegister;
import kd.bos.mservice.rpc.feign.FieldUtils;
import kd.bos.util.StringUtils;

public class KRegistryInstanceEurekaTransform implements KRegistryInstanceTransform<InstanceInfo, InstanceInfo> {

    @Override
    public InstanceInfo transform(KRegistryInstance registryInstance, InstanceInfo instanceInfo) {
        String appId = registryInstance.getAppId();
        String appName = registryInstance.getRegistryAppName();
        if (StringUtils.isNotEmpty(appId)) {
            instanceInfo.getMetadata().put(FeignServiceRegister.APPID_KEY, appId);
        }
        String instanceId = instanceInfo.getIPAddr() + ":" + appName + ":" + instanceInfo.getPort();
        changeToRealInstance(instanceInfo, appName, instanceId);
        return instanceInfo;
    }


    /**
     * 转为真实的instance注册实例
     *
     * @param instanceInfo
     */
    private void changeToRealInstance(InstanceInfo instanceInfo, String appName, String instanceId) {
        // Each value is written by field name through FieldUtils, so these strings must match
        // InstanceInfo's declared field names exactly.
        FieldUtils.setFiledValue("appName", instanceInfo, appName);
        FieldUtils.setFiledValue("vipAddress", instanceInfo, appName);
        FieldUtils.setFiledValue("secureVipAddress", instanceInfo, appName);
        FieldUtils.setFiledValue("vipAddressUnresolved", instanceInfo, appName);
        FieldUtils.setFiledValue("secureVipAddressUnresolved", instanceInfo, appName);
        FieldUtils.setFiledValue("instanceId", instanceInfo, instanceId);
    }
}
