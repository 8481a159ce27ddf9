// Stand-in for the platform's Instance: this node's settings, read from system properties (see README).
package kd.bos.instance;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.util.NetAddressUtils;

public class Instance {

    public static String getInstanceId() {
        return System.getProperty("mservice.instanceId", NetAddressUtils.getLocalIpAddress() + ":" + System.getProperty("server.port", "8080"));
    }

    public static String getClusterName() {
        return System.getProperty("clusterName", "default");
    }

    public static boolean isAppSplit() {
        return Boolean.getBoolean("appSplit");
    }

    public static boolean isDebugInstance() {
        return Boolean.getBoolean("mservice.debug.instance");
    }

    public static boolean isWebMserviceInOne() {
        return Boolean.getBoolean("mservice.webMserviceInOne");
    }

    public static boolean isPausedServiceByMonitor() {
        return Boolean.getBoolean("mservice.paused");
    }

    public static String[] getAppIds() {
        String appIds = System.getProperty("appIds");
        return appIds == null ? null : parseAppIds(appIds);
    }

    public static String[] getInnerAppIds() {
        String appIds = System.getProperty("innerAppIds");
        return appIds == null ? null : parseAppIds(appIds);
    }

    /** Comma-separated app ids, blanks dropped. */
    public static String[] parseAppIds(String appIds) {
        return Arrays.stream(appIds.split(",")).map(String::trim).filter(s -> !s.isEmpty()).toArray(String[]::new);
    }

    /** The cloud an app is deployed to, from "deployedClouds" given as appId:cloud pairs. */
    public static String getDeployedCloudByApp(String appId) {
        return deployedClouds().get(appId);
    }

    public static Set<String> getDeployedClouds() {
        return new HashSet<>(deployedClouds().values());
    }

    private static Map<String, String> deployedClouds() {
        Map<String, String> clouds = new HashMap<>();
        for (String pair : parseAppIds(System.getProperty("deployedClouds", ""))) {
            String[] appAndCloud = pair.split(":");
            clouds.put(appAndCloud[0], appAndCloud[1]);
        }
        return clouds;
    }
}
