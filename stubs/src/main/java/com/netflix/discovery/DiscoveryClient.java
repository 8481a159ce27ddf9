// Stand-in for the platform's patched Eureka DiscoveryClient: only the identity of a registered instance, with
// the app id it was registered for.
package com.netflix.discovery;

public class DiscoveryClient {

    /** One registration of this node. */
    public static class RegistryIndetity {

        private final String appid;

        public RegistryIndetity(String appid) {
            this.appid = appid;
        }

        public String getAppid() {
            return appid;
        }
    }
}
