/*
 * Holds the Zookeeper root prefix as shared static state: the registry client sets it, and the
 * discovery wrapper reads it when building its base path.
 */
package kd.bos.mservice.rpc.feign.registry.zookeeper;

/**
* @description zk的根路径工具类，只用在获取路径时，和设置路径时使用
*/
public class ZookeeperRootPathUtils {
	//zk根路径
    private static String zkPrePath = null;

    public static String getZkPrePath() {
        // Null or empty gives ""; one trailing slash is stripped, so "/kd/" becomes "/kd".
        if (zkPrePath == null || zkPrePath.length() == 0) {
            return "";
        } else {
        	//如果前缀路径最后一位为 "/"
            if (zkPrePath.endsWith("/")) {
                return zkPrePath.substring(0, zkPrePath.length() - 1);
            } else {
                return zkPrePath;
            }
        }
    }

    public static void setZkPrePath(String zkPrePath) {
        ZookeeperRootPathUtils.zkPrePath = zkPrePath;
    }
    
}
