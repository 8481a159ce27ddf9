// Stand-in for the platform's InnerFactory: the node's tracer.
package kd.bos.trace.core;

public class InnerFactory {

    private static final InnerTracer TRACER = new InnerTracer();

    public static InnerTracer getTracer() {
        return TRACER;
    }
}
