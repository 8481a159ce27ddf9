// Stand-in for the platform's RegisterAppNameUtils: the routing state of the current thread's RPC request, and
// the one rule for registry names that providers register under and consumers route to.
package kd.bos.mservice.common.rpc;

import kd.bos.util.StringUtils;

public class RegisterAppNameUtils {

    private static final ThreadLocal<String> REQUEST_APP_ID = new ThreadLocal<>();
    private static final ThreadLocal<String> REQUEST_HOST = new ThreadLocal<>();
    private static final ThreadLocal<String> REQUEST_CODEC_TYPE = new ThreadLocal<>();
    private static final ThreadLocal<FeignRequsetParam> REQUEST_FEIGN_PARAM = new ThreadLocal<>();

    /** The registry name of an interface served without an app id: the node's application name. */
    public static String getRegisterInterfaceName(String interfaceName) {
        return System.getProperty("mservice.appname", "mservice");
    }

    /** The registry name of an interface served for an app id: the app id itself. */
    public static String getRegisterAppName(String appId, String interfaceName) {
        return StringUtils.isEmpty(appId) ? getRegisterInterfaceName(interfaceName) : appId.toLowerCase();
    }

    public static String getRequestAppID() {
        return REQUEST_APP_ID.get();
    }

    public static void setRequestAppID(String appId) {
        REQUEST_APP_ID.set(appId);
    }

    public static String getRequestHost() {
        return REQUEST_HOST.get();
    }

    public static void setRequestHost(String host) {
        REQUEST_HOST.set(host);
    }

    public static String getRequestCodecType() {
        return REQUEST_CODEC_TYPE.get();
    }

    public static void setRequestCodecType(String codecType) {
        REQUEST_CODEC_TYPE.set(codecType);
    }

    public static FeignRequsetParam getRequestFeignParam() {
        return REQUEST_FEIGN_PARAM.get();
    }

    public static void setRequestFeignParam(FeignRequsetParam param) {
        REQUEST_FEIGN_PARAM.set(param);
    }

    public static void clearAll() {
        REQUEST_APP_ID.remove();
        REQUEST_HOST.remove();
        REQUEST_CODEC_TYPE.remove();
        REQUEST_FEIGN_PARAM.remove();
    }
}
