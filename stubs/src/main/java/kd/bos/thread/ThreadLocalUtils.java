// Stand-in for the platform's ThreadLocalUtils: reads and swaps a thread's ThreadLocal map (needs
// --add-opens java.base/java.lang=ALL-UNNAMED on JDK 9+).
package kd.bos.thread;

import java.lang.reflect.Field;

public class ThreadLocalUtils {

    private static final Field THREAD_LOCALS;

    static {
        try {
            THREAD_LOCALS = Thread.class.getDeclaredField("threadLocals");
            THREAD_LOCALS.setAccessible(true);
        } catch (NoSuchFieldException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Object getThreadLocalMap(Thread thread) {
        try {
            return THREAD_LOCALS.get(thread);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void setThreadLocalMap(Thread thread, Object map) {
        try {
            THREAD_LOCALS.set(thread, map);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
