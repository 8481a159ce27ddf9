/*
 * Sits between Feign and a transport client. It reads the call's routing hints from
 * RegisterAppNameUtils, picks an ip:port, rewrites the URL's authority to that address and passes
 * the rebuilt request to the delegate. The same ip:port keys RpcStatus. Its active count is raised
 * for the duration of the delegate call and lowered in finally, so it also falls when the call
 * throws.
 */
package kd.bos.mservice.rpc.feign.loadbalance;

import java.io.IOException;
import java.net.URI;

import feign.Client;
import feign.Request;
import feign.Response;

import kd.bos.mservice.common.exception.RpcException;
import kd.bos.mservice.common.rpc.FeignRequsetParam;
import kd.bos.mservice.common.rpc.RegisterAppNameUtils;
import kd.bos.mservice.rpc.handshake.entity.RpcStatus;
import kd.bos.util.StringUtils;

import org.springframework.cloud.client.ServiceInstance;
import org.springframework.cloud.client.loadbalancer.LoadBalancerClient;
import org.springframework.cloud.loadbalancer.support.LoadBalancerClientFactory;

/**
 * Sends a Feign request to its instance: the host set for a peer-to-peer call, else the instance the load
 * balancer picks for the registry name of the request's appId (or for the URL's service id without one). Active
 * calls are counted per instance.
 */
public class BosLoadBalancerFeignClient implements Client {

    private final Client delegate;

    private final LoadBalancerClient loadBalancerClient;

    public BosLoadBalancerFeignClient(Client delegate, LoadBalancerClient loadBalancerClient,
        LoadBalancerClientFactory loadBalancerClientFactory) {
        this.delegate = delegate;
        this.loadBalancerClient = loadBalancerClient;
    }

    @Override
    public Response execute(Request request, Request.Options options) throws IOException {
        URI uri = URI.create(request.url());
        // When a host is set for the current request, the load balancer is skipped entirely and
        // that host is used as given.
        String target = RegisterAppNameUtils.getRequestHost();
        if (target == null) {
            String appId = RegisterAppNameUtils.getRequestAppID();
            FeignRequsetParam param = RegisterAppNameUtils.getRequestFeignParam();
            // Without an appId the URL's host is the service id. With one, the registry name comes
            // from the appId plus, when a FeignRequsetParam is present, its interface name;
            // otherwise null is passed as the interface name.
            String serviceId = StringUtils.isEmpty(appId) ? uri.getHost()
                : RegisterAppNameUtils.getRegisterAppName(appId, param == null ? null : param.getInterfaceName());
            ServiceInstance instance = loadBalancerClient.choose(serviceId);
            // When no instance is found, the call fails at once as unavailable instead of being
            // sent to the URL's own host.
            if (instance == null) {
                throw new RpcException.RpcServiceUnavailableException("can't found server for " + serviceId);
            }
            target = instance.getHost() + ":" + instance.getPort();
        }
        String url = uri.getScheme() + "://" + target + request.url().substring(uri.getScheme().length() + 3 + uri.getRawAuthority().length());
        // The count is raised just before sending and released in finally, so an exception from
        // the delegate never leaves the instance's active count raised.
        RpcStatus.beginCount(target);
        try {
            return delegate.execute(Request.create(request.httpMethod(), url, request.headers(), request.body(),
                request.charset(), request.requestTemplate()), options);
        } finally {
            RpcStatus.endCount(target);
        }
    }
}
