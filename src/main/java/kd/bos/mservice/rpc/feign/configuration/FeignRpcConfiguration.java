/*
 * Wires the RPC module into Spring Boot. It supplies the serialization converter and a servlet
 * filter registration, and enables FeignDispatchService as the only Feign client. It also makes
 * HealthBalanceConfiguration the default configuration of every per-service load-balancer child
 * context. A static registry post-processor rewrites the Nacos registry definition while bean
 * definitions are still being collected, before any bean is created. A nested configuration
 * supplies the Curator client and service discovery whenever ZooKeeper discovery is not switched
 * off.
 */
package kd.bos.mservice.rpc.feign.configuration;

import kd.bos.mservice.rpc.feign.FeignDispatchService;
import kd.bos.mservice.rpc.feign.registry.nacos.NacosServiceRegistry;
import kd.bos.mservice.rpc.feign.registry.zookeeper.DefaultServiceDiscoveryCustomizer;
import kd.bos.mservice.rpc.feign.registry.zookeeper.ServiceDiscoveryImplWrapper;
import kd.bos.mservice.rpc.feign.registry.zookeeper.ZookeeperRegistryClient;
import kd.bos.mservice.rpc.feign.rule.CustomHealthBalanceRule;
import kd.bos.mservice.rpc.interceptors.ProviderInterceptorEntranceFilter;
import kd.bos.mservice.rpc.serialization.KdSerializationHttpMessageConverter;

import org.apache.curator.RetryPolicy;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.x.discovery.ServiceDiscovery;
import org.apache.curator.x.discovery.details.InstanceSerializer;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.AbstractBeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.BeanDefinitionRegistryPostProcessor;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.cloud.loadbalancer.annotation.LoadBalancerClients;
import org.springframework.cloud.loadbalancer.core.ReactorLoadBalancer;
import org.springframework.cloud.loadbalancer.core.ServiceInstanceListSupplier;
import org.springframework.cloud.loadbalancer.support.LoadBalancerClientFactory;
import org.springframework.cloud.openfeign.EnableFeignClients;
import org.springframework.cloud.zookeeper.ZookeeperProperties;
import org.springframework.cloud.zookeeper.discovery.ZookeeperDiscoveryProperties;
import org.springframework.cloud.zookeeper.discovery.ZookeeperInstance;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;

/**
 * Joins the module to Spring: the RPC body format, the provider's entrance filter, the Feign client, the
 * health-aware load balancer for every service id, and this module's registries in place of Spring Cloud's.
 */
@Configuration
@EnableFeignClients(clients = FeignDispatchService.class)
@LoadBalancerClients(defaultConfiguration = FeignRpcConfiguration.HealthBalanceConfiguration.class)
public class FeignRpcConfiguration {

    /**
     * Exposes the module's serialization converter as a singleton bean, so the context holds one
     * shared instance.
     */
    @Bean
    public KdSerializationHttpMessageConverter kdSerializationHttpMessageConverter() {
        return new KdSerializationHttpMessageConverter();
    }

    @Bean
    public FilterRegistrationBean<ProviderInterceptorEntranceFilter> providerInterceptorEntranceFilter() {
        // The filter is constructed here rather than taken from the context, so Spring registers
        // this instance as it stands and does not inject anything into it.
        FilterRegistrationBean<ProviderInterceptorEntranceFilter> registration =
            new FilterRegistrationBean<>(new ProviderInterceptorEntranceFilter());
        registration.addUrlPatterns("/*");
        return registration;
    }

    /**
     * Spring Cloud Alibaba defines its Nacos registry unconditionally, so its definition is swapped for this
     * module's subclass.
     */
    @Bean
    public static BeanDefinitionRegistryPostProcessor nacosServiceRegistryReplacer() {
        // The factory method is static so Spring can create this post-processor before the
        // enclosing configuration instance exists, in time for the definition-registration phase.
        return new BeanDefinitionRegistryPostProcessor() {
            @Override
            public void postProcessBeanDefinitionRegistry(BeanDefinitionRegistry registry) {
                // When no definition named "nacosServiceRegistry" exists, the registry is left
                // unchanged.
                if (registry.containsBeanDefinition("nacosServiceRegistry")) {
                    registry.removeBeanDefinition("nacosServiceRegistry");
                    // The same bean name is reused, so anything that looks the registry up by that
                    // name now receives the subclass.
                    RootBeanDefinition definition = new RootBeanDefinition(NacosServiceRegistry.class);
                    // A RootBeanDefinition built from a class carries no constructor arguments, so
                    // constructor autowiring lets Spring resolve them from the context.
                    definition.setAutowireMode(AbstractBeanDefinition.AUTOWIRE_CONSTRUCTOR);
                    // Spring calls close on the replacement when the context shuts down.
                    definition.setDestroyMethodName("close");
                    registry.registerBeanDefinition("nacosServiceRegistry", definition);
                }
            }

            // Only the registry phase is needed; nothing is changed once the definitions are
            // final.
            @Override
            public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) {
            }
        };
    }

    /**
     * The bean methods here never call each other (curatorServiceDiscovery receives the client as
     * a parameter), so no proxy is needed. Each property must be missing or not "false"; setting
     * either one to false drops both beans.
     */
    @Configuration(proxyBeanMethods = false)
    @ConditionalOnProperty(value = {"spring.cloud.zookeeper.enabled", "spring.cloud.zookeeper.discovery.enabled"},
        matchIfMissing = true)
    static class ZookeeperRegistryConfiguration {

        // The returned ZookeeperRegistryClient serves as the CuratorFramework bean, and Spring
        // calls close on it at shutdown.
        @Bean(destroyMethod = "close")
        public CuratorFramework curatorFramework(RetryPolicy retryPolicy, ZookeeperProperties properties) throws Exception {
            return new ZookeeperRegistryClient(retryPolicy, properties);
        }

        // The customizer gets the same client, properties and serializer as the wrapper, so
        // registration and lookup share one connection and one instance format.
        @Bean
        public ServiceDiscovery<ZookeeperInstance> curatorServiceDiscovery(CuratorFramework curator,
            ZookeeperDiscoveryProperties properties, InstanceSerializer<ZookeeperInstance> serializer) {
            return new ServiceDiscoveryImplWrapper<>(curator, serializer, properties,
                new DefaultServiceDiscoveryCustomizer(curator, properties, serializer));
        }
    }

    /**
     * Load balancer of each service id's child context.
     */
    static class HealthBalanceConfiguration {

        @Bean
        public ReactorLoadBalancer<ServiceInstance> reactorServiceInstanceLoadBalancer(Environment environment,
            LoadBalancerClientFactory loadBalancerClientFactory) {
            // Spring Cloud LoadBalancer sets this property in each child context to that context's
            // service id, so name is the service this balancer serves.
            String name = environment.getProperty(LoadBalancerClientFactory.PROPERTY_NAME);
            // The instance-list supplier is fetched lazily from the child context, so it is
            // resolved on first use rather than while the context is being built.
            return new CustomHealthBalanceRule(
                loadBalancerClientFactory.getLazyProvider(name, ServiceInstanceListSupplier.class), name);
        }
    }
}
