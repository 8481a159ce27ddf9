// Stand-in for the platform's GovernConfigs: governance switches from system properties.
package kd.bos.govern;

public class GovernConfigs {

    public static boolean getTopologyEnable() {
        return Boolean.getBoolean("govern.topology.enable");
    }

    public static boolean getApicallEnable() {
        return Boolean.getBoolean("govern.apicall.enable");
    }

    public static boolean getBreakerEnable() {
        return Boolean.getBoolean("govern.breaker.enable");
    }
}
