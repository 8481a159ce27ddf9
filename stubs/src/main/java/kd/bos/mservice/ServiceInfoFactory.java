// Stand-in for the platform's ServiceInfoFactory: what the platform knows of the node at an address; here only
// this node is known.
package kd.bos.mservice;

import kd.bos.instance.Instance;
import kd.bos.mservice.common.rpc.RegisterAppNameUtils;
import kd.bos.util.NetAddressUtils;

public class ServiceInfoFactory {

    private static final ServiceInfoFactory INSTANCE = new ServiceInfoFactory();

    public static ServiceInfoFactory get() {
        return INSTANCE;
    }

    public String getAppNameByIp(String ip) {
        return isLocal(ip) ? RegisterAppNameUtils.getRegisterInterfaceName(null) : null;
    }

    public String getInstanceIdByIp(String ip) {
        return isLocal(ip) ? Instance.getInstanceId() : null;
    }

    private boolean isLocal(String ip) {
        return NetAddressUtils.getLocalIpAddress().equals(ip);
    }
}
