// Stand-in for the platform's SafeLogUtils: logs under the caller's class.
package kd.bos.util;

import org.slf4j.LoggerFactory;

public class SafeLogUtils {

    public static void info(Class<?> clazz, String msg, Throwable t) {
        LoggerFactory.getLogger(clazz).info(msg, t);
    }
}
