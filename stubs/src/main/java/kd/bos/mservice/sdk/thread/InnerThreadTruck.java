// Stand-in for the SDK's InnerThreadTruck: values the SDK carries on the current thread.
package kd.bos.mservice.sdk.thread;

import java.util.HashMap;
import java.util.Map;

public class InnerThreadTruck {

    private static final ThreadLocal<Map<String, Object>> TRUCK = ThreadLocal.withInitial(HashMap::new);

    public static Object get(String key) {
        return TRUCK.get().get(key);
    }
}
