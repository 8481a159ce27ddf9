// Stand-in for the platform's TraceIdUtil: the trace id of the current thread.
package kd.bos.trace.util;

public class TraceIdUtil {

    private static final ThreadLocal<String> CURRENT = new ThreadLocal<>();

    public static void setCurrentTraceId(String traceId) {
        CURRENT.set(traceId);
    }

    public static String getCurrentTraceId() {
        return CURRENT.get();
    }
}
