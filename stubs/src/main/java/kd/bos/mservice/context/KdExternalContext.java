// Stand-in for the platform's KdExternalContext: the context of a call from outside the platform (SDK).
package kd.bos.mservice.context;

import kd.bos.mservice.auth.api.AuthContext;

public class KdExternalContext extends BaseContext {

    private static final long serialVersionUID = 1L;

    private final KdExternalRequestContext externalRequestContext;
    private final AuthContext authContext;

    public KdExternalContext(KdExternalRequestContext externalRequestContext, AuthContext authContext) {
        this.externalRequestContext = externalRequestContext;
        this.authContext = authContext;
    }

    public static KdExternalContext get() {
        BaseContext context = current();
        return context instanceof KdExternalContext ? (KdExternalContext) context : null;
    }

    public static void set(KdExternalContext context) {
        BaseContext.set(context);
        KdExternalRequestContext.set(context.externalRequestContext);
    }

    public static void remove() {
        BaseContext.remove();
    }

    public KdExternalRequestContext getExternalRequestContext() {
        return externalRequestContext;
    }

    public AuthContext getAuthContext() {
        return authContext;
    }
}
