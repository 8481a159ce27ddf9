// Stand-in for the platform's MserviceAssemblyConfig: the RPC type of this node (system property mservice.rpc.type).
package kd.bos.mservice.config;

public class MserviceAssemblyConfig {

    public static String getMserviceRpcType() {
        return System.getProperty("mservice.rpc.type", "feign");
    }
}
