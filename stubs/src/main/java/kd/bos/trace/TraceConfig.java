// Stand-in for the platform's TraceConfig: whether tracing is on (system property trace.enable).
package kd.bos.trace;

public class TraceConfig {

    public static boolean isTraceEnable() {
        return Boolean.getBoolean("trace.enable");
    }
}
