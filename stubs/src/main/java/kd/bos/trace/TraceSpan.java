// Stand-in for the platform's TraceSpan: a span for a block of code, closed with it.
package kd.bos.trace;

import kd.bos.trace.core.InnerFactory;
import kd.bos.trace.core.InnerSpan;

public class TraceSpan implements AutoCloseable {

    private final InnerSpan innerSpan;

    TraceSpan(InnerSpan innerSpan) {
        this.innerSpan = innerSpan;
    }

    public InnerSpan getInnerSpan() {
        return innerSpan;
    }

    @Override
    public void close() {
        if (innerSpan != null) {
            InnerFactory.getTracer().close(innerSpan);
        }
    }
}
