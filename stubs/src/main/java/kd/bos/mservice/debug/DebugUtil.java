// Stand-in for the platform's DebugUtil: debug mode (system property mservice.debug.mode) and the threads that
// run the calls of a debug session, one main and one command thread per debug id.
package kd.bos.mservice.debug;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

public class DebugUtil {

    public static boolean dev_log_sysout = Boolean.getBoolean("dev_log_sysout");

    public static final Method runAtDebugMainThread = method("runAtMainThread");

    public static final Method runAtDebugCmdThread = method("runAtCmdThread");

    private static final Map<String, ExecutorService> DEBUG_THREADS = new ConcurrentHashMap<>();

    public static boolean isDebugMode() {
        return Boolean.getBoolean("mservice.debug.mode");
    }

    public static Supplier<String> wrapInvokerInfoSupplier(Supplier<String> invokerInfo) {
        return () -> "[debug] " + invokerInfo.get();
    }

    public static String argumentsInfo(Object[] args) {
        return args == null ? "" : Arrays.deepToString(args);
    }

    public static Object runAtMainThread(String debugId, Callable<?> invoker, Supplier<String> invokerInfo) throws Exception {
        return runAt("debug-main-" + debugId, invoker);
    }

    public static Object runAtCmdThread(String debugId, Callable<?> invoker, Supplier<String> invokerInfo) throws Exception {
        return runAt("debug-cmd-" + debugId, invoker);
    }

    private static Object runAt(String threadName, Callable<?> invoker) throws Exception {
        ExecutorService executor = DEBUG_THREADS.computeIfAbsent(threadName,
            name -> Executors.newSingleThreadExecutor(r -> {
                Thread thread = new Thread(r, name);
                thread.setDaemon(true);
                return thread;
            }));
        try {
            return executor.submit(invoker).get();
        } catch (ExecutionException e) {
            // the invoked method's own exception, as a call on the calling thread would give it
            Throwable cause = e.getCause();
            if (cause instanceof InvocationTargetException) {
                cause = ((InvocationTargetException) cause).getTargetException();
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw (Exception) cause;
        }
    }

    private static Method method(String name) {
        try {
            return DebugUtil.class.getMethod(name, String.class, Callable.class, Supplier.class);
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException(e);
        }
    }
}
