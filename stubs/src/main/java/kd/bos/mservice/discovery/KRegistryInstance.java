// Stand-in for the platform's KRegistryInstance: this node as registered under one registry name.
package kd.bos.mservice.discovery;

public class KRegistryInstance {

    private final String appId;
    private final String registryAppName;
    private final String host;
    private final int port;
    private final String instanceId;
    private final String group;
    private final String appGroup;
    private final String transProtocolType;

    public KRegistryInstance(String appId, String registryAppName, String host, int port, String instanceId,
        String group, String appGroup, String transProtocolType) {
        this.appId = appId;
        this.registryAppName = registryAppName;
        this.host = host;
        this.port = port;
        this.instanceId = instanceId;
        this.group = group;
        this.appGroup = appGroup;
        this.transProtocolType = transProtocolType;
    }

    public String getAppId() {
        return appId;
    }

    public String getRegistryAppName() {
        return registryAppName;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public String getGroup() {
        return group;
    }

    public String getAppGroup() {
        return appGroup;
    }

    public String getTransProtocolType() {
        return transProtocolType;
    }
}
