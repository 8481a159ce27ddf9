// Stand-in for the platform's APICallTagInject: the tags of API-call statistics on a span.
package kd.bos.trace.reporter.apicall;

import kd.bos.trace.core.InnerSpan;

public class APICallTagInject {

    public static void setMserviceTag(InnerSpan span, String consumerIp, String providerIp, String rpcType,
        String service, String method, String appId, String instanceId) {
        span.tag("consumer.ip", consumerIp);
        span.tag("provider.ip", providerIp);
        span.tag("rpc.type", rpcType);
        span.tag("method", method);
        span.tag("appId", appId);
        span.tag("provider.instanceId", instanceId);
    }

    public static void setIp(InnerSpan span, String srcIp, String destIpAndPort) {
        span.tag("src.ip", srcIp);
        span.tag("dest.ip", destIpAndPort);
    }
}
