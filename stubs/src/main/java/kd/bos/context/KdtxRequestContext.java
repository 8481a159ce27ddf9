// Stand-in for the platform's KdtxRequestContext: the distributed transaction joined by the current thread.
package kd.bos.context;

import java.io.Serializable;

public class KdtxRequestContext implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final ThreadLocal<KdtxRequestContext> CURRENT = new ThreadLocal<>();

    private String xid;

    public static KdtxRequestContext get() {
        return CURRENT.get();
    }

    public static void set(KdtxRequestContext context) {
        CURRENT.set(context);
    }

    public String getXid() {
        return xid;
    }

    public void setXid(String xid) {
        this.xid = xid;
    }
}
