/*
 * Provides the Feign Client bean that wraps an HTTP transport in BosLoadBalancerFeignClient. The
 * bean is active when KdApacheHttpClient is on the classpath and the property feign.config.auto is
 * true or absent. If the JVM system property feign.apacheclient.disable is true, Feign's default
 * client is wrapped. Otherwise one pooled Apache HttpClient is built and shared by two users: the
 * handshake client registered with HandshakeServiceFactory and the Feign transport.
 */
package kd.bos.mservice.rpc.feign.configuration;

import feign.Client;

import kd.bos.mservice.rpc.feign.httpclient.KdApacheHttpClient;
import kd.bos.mservice.rpc.feign.loadbalance.BosLoadBalancerFeignClient;
import kd.bos.mservice.rpc.handshake.ClientTypeEnum;
import kd.bos.mservice.rpc.handshake.HandshakeServiceFactory;
import kd.bos.mservice.rpc.handshake.client.impl.ApacheHttpHandshakeClient;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.cloud.client.loadbalancer.LoadBalancerClient;
import org.springframework.cloud.loadbalancer.support.LoadBalancerClientFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * 自定义feign配置
 *
 */
@ConditionalOnProperty(name = "feign.config.auto", havingValue = "true", matchIfMissing = true)
@ConditionalOnClass(KdApacheHttpClient.class)
@Configuration
public class FeignLoadbalanceConfiguration {

    /**
     * 创建负载均衡的feign客户端，未禁用时使用apache httpclient并注册握手客户端
     */
    @Bean
    public Client feignClient(LoadBalancerClient loadBalancerClient,
        LoadBalancerClientFactory loadBalancerClientFactory) {

        // Boolean.getBoolean reads a JVM system property, not a Spring property, so this branch
        // runs only when -Dfeign.apacheclient.disable=true is set.
        if (Boolean.getBoolean("feign.apacheclient.disable")) {
            // Both arguments are null, so no custom SSL socket factory or hostname verifier is
            // supplied to the default connection-based client.
            return new BosLoadBalancerFeignClient(new Client.Default(null, null), loadBalancerClient,
                loadBalancerClientFactory);
        } else {
            // Pool limits come from system properties and default to 200 connections in total and
            // 50 per route. A non-numeric value makes Integer.parseInt throw, and bean creation
            // fails.
            CloseableHttpClient httpClient =
                HttpClientBuilder.create()
                    .setMaxConnTotal(
                        Integer.parseInt(System.getProperty("mservice.apache.httpclient.maxTotal", "200")))
                    .setMaxConnPerRoute(Integer
                        .parseInt(System.getProperty("mservice.apache.httpclient.maxConnPerRoute", "50")))
                    .build();
            // The handshake client is built over the same httpClient instance, so handshake
            // requests use the same connection pool as Feign calls.
            HandshakeServiceFactory.create(ClientTypeEnum.APACHE_HTTP, new ApacheHttpHandshakeClient(httpClient));
            return new BosLoadBalancerFeignClient(new KdApacheHttpClient(httpClient), loadBalancerClient,
                loadBalancerClientFactory);
        }
    }
}
