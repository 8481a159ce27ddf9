// Stand-in for the platform's ThreadTruck: values carried by the current thread.
package kd.bos.thread;

import java.util.HashMap;
import java.util.Map;

public class ThreadTruck {

    private static final ThreadLocal<Map<String, Object>> TRUCK = ThreadLocal.withInitial(HashMap::new);

    public static Object get(String key) {
        return TRUCK.get().get(key);
    }

    public static void put(String key, Object value) {
        TRUCK.get().put(key, value);
    }

    public static void remove(String key) {
        TRUCK.get().remove(key);
    }
}
