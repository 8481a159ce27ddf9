// Stand-in for the platform's AppUtils: the apps deployed alone (system property mservice.deployAloneApps, a
// comma-separated list).
package kd.bos.util;

import java.util.Arrays;

import kd.bos.instance.Instance;

public class AppUtils {

    public static boolean isDeployAloneApp(String appId) {
        return appId != null && Arrays.asList(Instance.parseAppIds(System.getProperty("mservice.deployAloneApps", ""))).contains(appId);
    }

    public static boolean isDeployAloneApps(String[] appIds) {
        return appIds != null && Arrays.stream(appIds).anyMatch(AppUtils::isDeployAloneApp);
    }
}
