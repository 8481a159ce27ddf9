// Stand-in for the platform's MemSpanTrace: times a block of code and adds it to its thread's statistics.
package kd.bos.trace.tracer;

public class MemSpanTrace implements AutoCloseable {

    private final String type;
    private final String desc;
    private final long begin = System.currentTimeMillis();

    private MemSpanTrace(String type, String desc) {
        this.type = type;
        this.desc = desc;
    }

    public static MemSpanTrace create(String type, String desc) {
        return new MemSpanTrace(type, desc);
    }

    @Override
    public void close() {
        TraceStatistics.add(type + "&nbsp;" + desc + "&nbsp;" + (System.currentTimeMillis() - begin) + "ms");
    }
}
