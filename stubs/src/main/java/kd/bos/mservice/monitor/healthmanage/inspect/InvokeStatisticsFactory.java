// Stand-in for the platform's InvokeStatisticsFactory: one statistics per kind of invocation.
package kd.bos.mservice.monitor.healthmanage.inspect;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class InvokeStatisticsFactory {

    private static final Map<String, InvokeStatistics> STATISTICS = new ConcurrentHashMap<>();

    public static InvokeStatistics getInvokeStatictics(String kind) {
        return STATISTICS.computeIfAbsent(kind, k -> new InvokeStatistics());
    }
}
