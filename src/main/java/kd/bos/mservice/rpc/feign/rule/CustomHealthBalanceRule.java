/*
 * Picks the target instance for an outgoing Feign call by scoring every candidate and then probing
 * the pick with a handshake before returning it. choose takes the first instance list from the
 * supplier and passes it to chooseInstance. chooseInstance gets a pick from
 * chooseHealthAfterFiltering, which uses chooseServerIndex, and re-picks on HandShakeException at
 * most one time fewer than the list size. Handshake outcomes and active call counts are kept per
 * ip:port in RpcStatus, and chooseServerIndex reads them on the next pick, so a failed or slow
 * handshake can steer later choices away from that address. When the health property is off, the
 * inherited random choice is used instead.
 */
package kd.bos.mservice.rpc.feign.rule;

import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.mservice.ServiceInfoFactory;
import kd.bos.mservice.common.exception.RpcException;
import kd.bos.mservice.common.rpc.RegisterAppNameUtils;
import kd.bos.mservice.monitor.MserviceStatus;
import kd.bos.mservice.monitor.healthmanage.cluster.ClusterHealth;
import kd.bos.mservice.monitor.healthmanage.inspect.InvokeStatistics;
import kd.bos.mservice.monitor.healthmanage.inspect.InvokeStatisticsFactory;
import kd.bos.mservice.rpc.handshake.ClientTypeEnum;
import kd.bos.mservice.rpc.handshake.HandshakeService;
import kd.bos.mservice.rpc.handshake.HandshakeServiceFactory;
import kd.bos.mservice.rpc.handshake.entity.HandShakeException;
import kd.bos.mservice.rpc.handshake.entity.HandShakeRequest;
import kd.bos.mservice.rpc.handshake.entity.HandShakeResponse;
import kd.bos.mservice.rpc.handshake.entity.HandShakeStatus;
import kd.bos.mservice.rpc.handshake.entity.RpcStatus;
import kd.bos.mservice.sdk.thread.InnerThreadTruck;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.trace.reporter.apicall.APICallTagInject;
import kd.bos.trace.reporter.topology.TopologyTagInject;
import kd.bos.util.NetAddressUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.cloud.client.loadbalancer.DefaultResponse;
import org.springframework.cloud.client.loadbalancer.EmptyResponse;
import org.springframework.cloud.client.loadbalancer.Request;
import org.springframework.cloud.client.loadbalancer.Response;
import org.springframework.cloud.loadbalancer.core.RandomLoadBalancer;
import org.springframework.cloud.loadbalancer.core.ServiceInstanceListSupplier;

import reactor.core.publisher.Mono;

public class CustomHealthBalanceRule extends RandomLoadBalancer {

    private static final Logger log = LoggerFactory.getLogger(CustomHealthBalanceRule.class);

    /**
     * Shared by every instance of this rule; each pick whose instance id is non-null is reported
     * to it as a selection.
     */
    private static final InvokeStatistics statistics =
            InvokeStatisticsFactory.getInvokeStatictics("rpc");

    /**
     * Resolved once when the class loads and reported as the source address on each call span.
     */
    private static final String srcIp = NetAddressUtils.getLocalIpAddress();

    private final String serviceId;
    /**
     * Used only to break ties among equally scored candidates in chooseServerIndex.
     */
    private final SecureRandom random = new SecureRandom();

    private final ObjectProvider<ServiceInstanceListSupplier> serviceInstanceListSupplierProvider;

    private final HandshakeService handshakeService = HandshakeServiceFactory.get(ClientTypeEnum.APACHE_HTTP);

    /**
     * Read when the rule is built, so later changes to the property do not reach it; a non-numeric
     * value makes construction throw NumberFormatException. It is split among the candidates to
     * get the per-instance active-call cap.
     */
    private final Integer maxThreads = Integer.parseInt(System.getProperty("JETTY_MAXTHREADS", "200"));

    /**
     * Records when this rule first saw each host plus instance id, and serves as the start time
     * for the one-minute warm-up penalty; computeIfAbsent sets an entry once and this class never
     * refreshes it.
     */
    private final Map<String, Long> serverStartTimestamp = new ConcurrentHashMap<>(2);

    public CustomHealthBalanceRule(
            ObjectProvider<ServiceInstanceListSupplier> serviceInstanceListSupplierProvider,
            String serviceId) {
        super(serviceInstanceListSupplierProvider, serviceId);
        this.serviceId = serviceId;
        this.serviceInstanceListSupplierProvider = serviceInstanceListSupplierProvider;
    }

    @Override
    @SuppressWarnings("rawtypes")
    public Mono<Response<ServiceInstance>> choose(Request request) {
        // Checked on every call, so the property can be flipped at runtime; any value other than
        // true falls back to the parent's random pick, with no health scoring and no handshake.
        if ("true".equals(System.getProperty("feign.healthloadbalance.enable", "true"))) {
            ServiceInstanceListSupplier supplier = serviceInstanceListSupplierProvider.getIfAvailable();
            assert supplier != null;
            // Only the first list the supplier emits is used; next() completes empty if the
            // supplier emits nothing.
            return supplier.get(request).next().map(this::chooseInstance);
        } else {
            return super.choose(request);
        }
    }

    private Response<ServiceInstance> chooseInstance(List<ServiceInstance> instances) {
        // An empty list fails the call with an exception rather than returning an EmptyResponse.
        if (instances.isEmpty()) {
            if (log.isWarnEnabled()) {
                log.warn("No servers available for service: " + this.serviceId);
            }
            throw new RpcException.RpcServiceUnavailableException( "can't found server for " + this.serviceId);
        }
        Optional<ServiceInstance> server = chooseHealthAfterFiltering(instances);
        if (!server.isPresent()) {
            return new EmptyResponse();
        }
        String ip = server.get().getHost();
        int port = server.get().getPort();
        String ipAndPort = ip + ":" + port;
        // Handshaking is skipped when the property disables it or when the thread carries
        // tianshuInvokeOutService set to true; the pick is then returned without a probe.
        if ("true".equals(System.getProperty("mservice.handshake.enable", "true"))
                && !"true".equals(InnerThreadTruck.get("tianshuInvokeOutService"))) {
            try (TraceSpan span = Tracer.create("RpcHandShake","handshake",true)) {
                // Retry budget: with 3 instances it starts at 2, allowing a first handshake plus
                // two retries, and a fourth failure ends in the break below.
                int leftCycleTimes = instances.size() - 1;
                HandShakeRequest handShakeRequest = new HandShakeRequest();
                handShakeRequest.setIpPort(ipAndPort);
                HandShakeResponse handShakeResponse = handshakeService.handshake(handShakeRequest);
                Throwable handShakeException = handShakeResponse.getException();
                // Only HandShakeException triggers a retry; a response with no exception, or with
                // any other Throwable, ends the loop.
                while (handShakeException instanceof HandShakeException && leftCycleTimes >= 0) {
                    // Recorded against the address that just failed, before re-picking, so
                    // chooseServerIndex can weigh the failure on this pick and later ones.
                    RpcStatus.getStatus(handShakeRequest.getIpPort()).failedHandShake();
                    log.warn(handShakeRequest.hashCode() + " handshake error with  " + handShakeRequest.getIpPort());
                    // The list is known to be non-empty here, so the Optional is present and get()
                    // cannot throw.
                    server = chooseHealthAfterFiltering(instances);
                    ip = server.get().getHost();
                    port = server.get().getPort();
                    // Budget used up: the fresh pick is kept without a handshake, and the counter
                    // drops to -1 so the status update below is skipped. With one instance this
                    // happens on the first failure and that same instance is returned.
                    if (leftCycleTimes <= 0) {
                        leftCycleTimes--;
                        break;
                    }
                    leftCycleTimes--;
                    handShakeRequest = new HandShakeRequest();
                    handShakeRequest.setIpPort(ip + ":" + port);
                    handShakeResponse = handshakeService.handshake(handShakeRequest);
                    handShakeException = handShakeResponse.getException();
                }
                // Updates RpcStatus only for an address whose handshake ended without
                // HandShakeException while budget remained, which is the address being returned.
                if (!(handShakeException instanceof HandShakeException) && leftCycleTimes >= 0) {
                    handleResponse(handShakeRequest, handShakeResponse);
                }
            }
        }
        // Tags the span with the final pick, which may differ from the first choice after retries.
        doTrace(ip,port);
        return new DefaultResponse(server.get());
    }

    private void doTrace(String ip,int port){
        // Tracing errors are logged and swallowed so they never abort instance selection.
        try {
            TraceSpan traceSpan = Tracer.getCurrentSpan();
            if (null != traceSpan) {
                String appName = ServiceInfoFactory.get().getAppNameByIp(ip);
                String ipAndPort = ip + ":" + port;

                TopologyTagInject.setMserviceTag(traceSpan.getInnerSpan(),
                        appName,
                        "feign",
                        ServiceInfoFactory.get().getInstanceIdByIp(ip),
                        RegisterAppNameUtils.getRequestAppID());
                // set the destination Ip
                APICallTagInject.setIp(traceSpan.getInnerSpan(), srcIp, ipAndPort);
            }
        }catch (Exception e){
            log.warn("CustomHealthBalanceRule.doTrace() error: ",e);
        }
    }

    private void handleResponse(HandShakeRequest handShakeRequest, HandShakeResponse response) {
        RpcStatus rpcStatus = RpcStatus.getStatus(handShakeRequest.getIpPort());
        // A slow handshake and a BUSY status each mark the address busy. When both apply,
        // busyHandShake runs twice, and the success is recorded in every case.
        if (response.getCost() > 400) {
            rpcStatus.busyHandShake();
        }
        if (HandShakeStatus.BUSY == response.getStatus()) {
            rpcStatus.busyHandShake();
        }
        rpcStatus.sucessHandShake();
    }

    private Optional<ServiceInstance> chooseHealthAfterFiltering(List<ServiceInstance> instances) {

        if (instances.size() == 0) {
            return Optional.empty();
        }

        // The list is non-empty on this path, so the index from chooseServerIndex is always in
        // range.
        ServiceInstance instance = instances.get(chooseServerIndex(instances));
        String servInstanceId = instance.getInstanceId();
        if (servInstanceId != null) {
            statistics.select(servInstanceId);
        }

        return Optional.of(instance);
    }

    private int chooseServerIndex(List<ServiceInstance> instances) {
        if (instances.size() == 1) {
            return 0;
        }
        final int length = instances.size();
        // -2 is a sentinel meaning no candidate has been scored yet, so the first instance always
        // takes the lead.
        double leastLoad = -2;
        int leastCount = 0;
        int[] leastIndexes = new int[length];
        // Per-instance active-call cap: with the default 200 threads and 3 instances it is 200 / 4
        // = 50.
        int invokerMaxThread = maxThreads / (length + 1);
        for (int i = 0; i < length; i++) {
            ServiceInstance instance = instances.get(i);
            String servInstanceId = instance.getInstanceId();
            // An instance without an id gets the worst base score, equal to a tripped breaker.
            int remoteHealthLevel = servInstanceId == null ?
                    Integer.MAX_VALUE :
                    ClusterHealth.getHealth(servInstanceId);
            // The first sighting starts the warm-up clock, so an instance first seen in this loop
            // counts as warming up for the next minute when the delay property is on.
            long startTime = serverStartTimestamp
                    .computeIfAbsent(instance.getHost() + servInstanceId, k -> System.currentTimeMillis());
            double activeLoad = remoteHealthLevel;
            RpcStatus rstatus = RpcStatus.getStatus(instance.getHost() + ":" + instance.getPort());
            // Only the first matching branch applies. A tripped breaker (MAX_VALUE) ranks worst,
            // then going over the active cap (MAX_VALUE - 1), then warming up (MAX_VALUE - 2), so
            // a warming instance still beats an overloaded one.
            if (rstatus.isHandShakeBreaked()) {
                activeLoad = Integer.MAX_VALUE;
            } else if ("true".equals(System.getProperty("loadbalance.delayinvokewhenstarted", "true"))
                    && System.currentTimeMillis() - startTime < 60 * 1000) {
                activeLoad = Integer.MAX_VALUE - 2;
            } else if (rstatus.getActive() > invokerMaxThread) {
                activeLoad = Integer.MAX_VALUE - 1;
            } else {
                // A busy handshake raises the cluster health level to at least BUSY but never
                // lowers a worse level.
                if (rstatus.isHandShakeBusy()) {
                    activeLoad = Math.max(activeLoad, MserviceStatus.Level.BUSY);
                }
            }
            // Lower load wins; equal loads are gathered in leastIndexes, which is sized to the
            // list so it cannot overflow.
            if (leastLoad == -2 || activeLoad < leastLoad) {
                leastLoad = activeLoad;
                leastCount = 1;
                leastIndexes[0] = i;
            } else if (activeLoad == leastLoad) {
                leastIndexes[leastCount++] = i;
            }
        }
        if (leastCount == 1) {
            return leastIndexes[0];
        } else {
            // Ties are broken uniformly at random: two instances with the same score each win
            // about half the time.
            return leastIndexes[random.nextInt(leastCount)];
        }
    }

}
