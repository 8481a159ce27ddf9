/*
 * Runs a call body directly or, when the request context carries a usable debug id, through one of
 * DebugUtil's debug-thread invokers so the call joins that debug session.
 */
package kd.bos.mservice.rpc.feign.debug;

import java.util.concurrent.Callable;
import java.util.function.Supplier;

import kd.bos.context.RequestContext;
import kd.bos.debug.DebugInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.debug.DebugUtil;

public class FeignDebugUtil {

    private final static Log log = LogFactory.getLog(FeignDebugUtil.class);

    public static <T> T invoke(RequestContext rc, Callable<T> invoker, Supplier<String> invokerInfo) throws Exception {
        // The call description is built only when debug logging is on and dev_log_sysout is off,
        // since building it runs the supplier.
        if (!DebugUtil.dev_log_sysout) {
            if (log.isDebugEnabled()) {
                log.debug("#" + DebugUtil.wrapInvokerInfoSupplier(invokerInfo).get());
            }
        }

        if (rc != null) {
            DebugInfo di = rc.getDebugInfo();
            String debugId = null;
            if (di != null) {
                debugId = di.getDebugId();
            }
            // A debug id of the literal text "null" counts as absent. Command-mode sessions go to
            // the command thread and all others to the main debug thread.
            if (debugId != null && !"null".equals(debugId)) {
                if (di.isCmd()) {
                    return (T) DebugUtil.runAtDebugCmdThread.invoke(null, debugId, invoker, DebugUtil.wrapInvokerInfoSupplier(invokerInfo));
                }

                return (T) DebugUtil.runAtDebugMainThread.invoke(null, debugId, invoker, DebugUtil.wrapInvokerInfoSupplier(invokerInfo));
            }
        }
        return invoker.call();
    }

}
