// Stand-in for the platform's TopologyTagInject: the tags of the call topology on a span.
package kd.bos.trace.reporter.topology;

import kd.bos.trace.core.InnerSpan;

public class TopologyTagInject {

    public static void setMserviceTag(InnerSpan span, String appName, String rpcType, String instanceId, String appId) {
        span.tag("topology.appName", appName);
        span.tag("topology.rpcType", rpcType);
        span.tag("topology.instanceId", instanceId);
        span.tag("topology.appId", appId);
    }
}
