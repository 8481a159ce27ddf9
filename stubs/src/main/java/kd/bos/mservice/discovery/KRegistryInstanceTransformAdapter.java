// Stand-in for the platform's KRegistryInstanceTransformAdapter: finds the transform (listed in META-INF/services)
// whose type arguments match a type token, and makes one registry instance per registry name this node serves.
package kd.bos.mservice.discovery;

import com.netflix.appinfo.InstanceInfo;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import kd.bos.instance.Instance;
import kd.bos.mservice.common.rpc.RegisterAppNameUtils;
import kd.bos.util.NetAddressUtils;

import org.apache.curator.x.discovery.ServiceInstance;
import org.springframework.cloud.zookeeper.discovery.ZookeeperInstance;

public class KRegistryInstanceTransformAdapter<S, T> {

    private final String protocol;
    private final String registryType;
    private final KRegistryInstanceTransform<S, T> transform;

    private KRegistryInstanceTransformAdapter(String protocol, String registryType, KRegistryInstanceTransform<S, T> transform) {
        this.protocol = protocol;
        this.registryType = registryType;
        this.transform = transform;
    }

    @SuppressWarnings("unchecked")
    public static <S, T> KRegistryInstanceTransformAdapter<S, T> getAdapter(String protocol, String registryType,
        SourceRegistryType<S, T> typeToken) {
        String wanted = Arrays.toString(typeArguments(typeToken.getClass().getGenericSuperclass()));
        for (KRegistryInstanceTransform<?, ?> transform : ServiceLoader.load(KRegistryInstanceTransform.class)) {
            for (Type type : transform.getClass().getGenericInterfaces()) {
                if (type instanceof ParameterizedType && ((ParameterizedType) type).getRawType() == KRegistryInstanceTransform.class
                    && wanted.equals(Arrays.toString(typeArguments(type)))) {
                    return new KRegistryInstanceTransformAdapter<>(protocol, registryType, (KRegistryInstanceTransform<S, T>) transform);
                }
            }
        }
        throw new IllegalStateException("no registry instance transform for " + registryType + " " + wanted);
    }

    private static String[] typeArguments(Type type) {
        return Arrays.stream(((ParameterizedType) type).getActualTypeArguments()).map(Type::getTypeName).toArray(String[]::new);
    }

    /** One instance per registry name: the node's application name, and under app split each of its app ids. */
    public List<RegistryInstanceWrapper<T>> getRegistryList(S source) {
        Map<String, String> nameToAppId = new LinkedHashMap<>();
        nameToAppId.put(RegisterAppNameUtils.getRegisterInterfaceName(null), null);
        String[] appIds = Instance.getAppIds();
        if (Instance.isAppSplit() && appIds != null) {
            for (String appId : appIds) {
                nameToAppId.put(RegisterAppNameUtils.getRegisterAppName(appId, null), appId);
            }
        }
        List<RegistryInstanceWrapper<T>> list = new ArrayList<>();
        nameToAppId.forEach((name, appId) -> {
            KRegistryInstance instance = new KRegistryInstance(appId, name, NetAddressUtils.getLocalIpAddress(),
                Integer.getInteger("server.port", 8080), Instance.getInstanceId(), Instance.getClusterName(),
                System.getProperty("appGroup"), protocol);
            list.add(new RegistryInstanceWrapper<>(null, name, transform.transform(instance, copy(source))));
        });
        return list;
    }

    /** The transforms of ZooKeeper and Eureka change their source, so each name gets its own copy. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private S copy(S source) {
        if ("zookeeper".equals(registryType)) {
            ServiceInstance<?> si = (ServiceInstance<?>) source;
            Object payload = si.getPayload();
            if (payload instanceof ZookeeperInstance) {
                ZookeeperInstance zi = (ZookeeperInstance) payload;
                payload = new ZookeeperInstance(zi.getId(), zi.getName(), new HashMap<>(zi.getMetadata()));
            }
            return (S) new ServiceInstance(si.getName(), si.getId(), si.getAddress(), si.getPort(), si.getSslPort(),
                payload, si.getRegistrationTimeUTC(), si.getServiceType(), si.getUriSpec(), si.isEnabled());
        }
        if ("eureka".equals(registryType)) {
            InstanceInfo copy = new InstanceInfo((InstanceInfo) source);
            new InstanceInfo.Builder(copy).setMetadata(new HashMap<>(copy.getMetadata()));
            return (S) copy;
        }
        return source;
    }

    /** Type token: an anonymous subclass names the source and target types. */
    public abstract static class SourceRegistryType<S, T> {
    }

    /** A registry instance with the interface and registry name it was made for. */
    public static class RegistryInstanceWrapper<T> {

        private final String interfaceName;
        private final String registryAppName;
        private final T instacne;

        public RegistryInstanceWrapper(String interfaceName, String registryAppName, T instacne) {
            this.interfaceName = interfaceName;
            this.registryAppName = registryAppName;
            this.instacne = instacne;
        }

        public String getInterfaceName() {
            return interfaceName;
        }

        public String getRegistryAppName() {
            return registryAppName;
        }

        public T getInstacne() {
            return instacne;
        }
    }
}
