// Stand-in for the platform's ClusterHealth: the health level the cluster reports for an instance (system
// property mservice.cluster.health.<instanceId>, 0 when unreported).
package kd.bos.mservice.monitor.healthmanage.cluster;

public class ClusterHealth {

    public static int getHealth(String instanceId) {
        return Integer.getInteger("mservice.cluster.health." + instanceId, 0);
    }
}
