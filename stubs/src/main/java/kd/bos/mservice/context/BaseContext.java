// Stand-in for the platform's BaseContext: the context a call carries, one per thread.
package kd.bos.mservice.context;

import java.io.Serializable;

public abstract class BaseContext implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final ThreadLocal<BaseContext> CURRENT = new ThreadLocal<>();

    public static void set(BaseContext context) {
        CURRENT.set(context);
    }

    protected static BaseContext current() {
        return CURRENT.get();
    }

    public static void remove() {
        CURRENT.remove();
    }
}
