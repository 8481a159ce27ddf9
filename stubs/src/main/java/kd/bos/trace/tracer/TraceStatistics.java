// Stand-in for the platform's TraceStatistics: the timed steps each thread went through, as HTML lines.
package kd.bos.trace.tracer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TraceStatistics {

    private static final int KEPT = 50;
    private static final Map<Thread, List<String>> STEPS = new ConcurrentHashMap<>();

    static void add(String step) {
        List<String> steps = STEPS.computeIfAbsent(Thread.currentThread(), t -> new ArrayList<>());
        steps.add(step);
        if (steps.size() > KEPT) {
            steps.remove(0);
        }
    }

    public static String getThreadTraceStatistic(Thread thread) {
        List<String> steps = STEPS.remove(thread);
        return steps == null ? null : String.join("<br>", steps);
    }
}
