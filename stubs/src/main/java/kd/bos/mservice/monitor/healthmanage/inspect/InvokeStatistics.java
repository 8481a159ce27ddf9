// Stand-in for the platform's InvokeStatistics: how often each instance was chosen.
package kd.bos.mservice.monitor.healthmanage.inspect;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;

public class InvokeStatistics {

    private final Map<String, LongAdder> selected = new ConcurrentHashMap<>();

    public void select(String instanceId) {
        selected.computeIfAbsent(instanceId, k -> new LongAdder()).increment();
    }
}
