// Stand-in for the platform's InnerTracer: makes spans, keeps the current one per thread, and reports finished
// sampled spans to its log and to a short in-memory list.
package kd.bos.trace.core;

import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.function.BooleanSupplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InnerTracer {

    private static final Logger log = LoggerFactory.getLogger(InnerTracer.class);
    private static final int KEPT = 1000;
    private static final Deque<InnerSpan> REPORTED = new ConcurrentLinkedDeque<>();

    private final ThreadLocal<InnerSpan> current = new ThreadLocal<>();

    /** A child of the current span, or the root of a new trace. */
    public InnerSpan createSpan(String name, boolean sampled) {
        return createSpan(name, current.get(), sampled);
    }

    public InnerSpan createSpan(String name, BooleanSupplier sampler) {
        return createSpan(name, null, sampler.getAsBoolean());
    }

    public InnerSpan createSpan(String name, InnerSpan parent, boolean sampled) {
        InnerSpan span = parent == null
            ? new InnerSpan(name, newId(), newId(), null, sampled)
            : new InnerSpan(name, parent.getTraceId(), newId(), parent.getSpanId(), sampled && parent.isSampled());
        span.setSavedSpan(current.get());
        current.set(span);
        return span;
    }

    /** A span of another process, to continue its trace here. */
    public InnerSpan joinSpan(String name, String traceId, String spanId, String parentId, boolean sampled) {
        return new InnerSpan(name, traceId, spanId, parentId, sampled);
    }

    public InnerSpan getCurrentSpan() {
        return current.get();
    }

    /** Stops the span and makes the span that was current before it current again. */
    public void close(InnerSpan span) {
        span.stop();
        if (current.get() == span) {
            current.set(span.getSavedSpan());
        }
    }

    static void report(InnerSpan span) {
        log.info("span finished: {}", span);
        REPORTED.addLast(span);
        while (REPORTED.size() > KEPT) {
            REPORTED.pollFirst();
        }
    }

    /** The spans reported last, oldest first. */
    public static List<InnerSpan> reported() {
        return new ArrayList<>(REPORTED);
    }

    private static String newId() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 16);
    }
}
