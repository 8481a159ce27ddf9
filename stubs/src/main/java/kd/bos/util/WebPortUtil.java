// Stand-in for the platform's WebPortUtil: whether this node is a web node (system property mservice.webnode).
package kd.bos.util;

public class WebPortUtil {

    public static boolean isWebNode() {
        return Boolean.getBoolean("mservice.webnode");
    }
}
