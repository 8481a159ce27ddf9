// Stand-in for the platform's RequestContextThreadBinder: binds a context to the current thread.
package kd.bos.context;

public class RequestContextThreadBinder {

    public static void bind(RequestContext rc) {
        RequestContext.set(rc);
    }
}
