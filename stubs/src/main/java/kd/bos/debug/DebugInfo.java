// Stand-in for the platform's DebugInfo: the debug session a request belongs to.
package kd.bos.debug;

import java.io.Serializable;

public class DebugInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final ThreadLocal<DebugInfo> THREAD_DEBUG = new ThreadLocal<>();

    private final String debugId;
    private final boolean cmd;

    public DebugInfo(String debugId, boolean cmd) {
        this.debugId = debugId;
        this.cmd = cmd;
    }

    /** Marks the current thread as working for the given debug session (null for none). */
    public static void setupThreadDebug(DebugInfo debugInfo) {
        THREAD_DEBUG.set(debugInfo);
    }

    public String getDebugId() {
        return debugId;
    }

    public boolean isCmd() {
        return cmd;
    }
}
