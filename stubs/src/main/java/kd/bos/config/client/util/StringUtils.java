// Stand-in for the configuration client's StringUtils.
package kd.bos.config.client.util;

public class StringUtils extends kd.bos.util.StringUtils {
}
