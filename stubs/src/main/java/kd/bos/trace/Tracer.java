// Stand-in for the platform's Tracer: spans for blocks of code, made only while tracing is on.
package kd.bos.trace;

import kd.bos.trace.core.InnerFactory;
import kd.bos.trace.core.InnerSpan;

public class Tracer {

    public static TraceSpan create(String type, String name, boolean sampled) {
        if (!TraceConfig.isTraceEnable()) {
            return new TraceSpan(null);
        }
        InnerSpan span = InnerFactory.getTracer().createSpan(type + ":" + name, sampled);
        return new TraceSpan(span);
    }

    public static TraceSpan getCurrentSpan() {
        InnerSpan span = InnerFactory.getTracer().getCurrentSpan();
        return span == null ? null : new TraceSpan(span);
    }
}
