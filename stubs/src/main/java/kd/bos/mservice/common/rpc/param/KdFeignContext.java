// Stand-in for the platform's KdFeignContext: the contexts a Feign call carries from consumer to provider.
package kd.bos.mservice.common.rpc.param;

import kd.bos.context.KdtxRequestContext;
import kd.bos.context.RequestContext;
import kd.bos.instance.Instance;
import kd.bos.mservice.auth.api.AuthContext;
import kd.bos.mservice.context.BaseContext;

public class KdFeignContext extends BaseContext {

    private static final long serialVersionUID = 1L;

    private RequestContext requestContext;
    private KdtxRequestContext kdtxRequestContext;
    private AuthContext authContext;

    /** Captures the current thread's contexts for an outgoing call, with this node's credentials (its instance id). */
    public static KdFeignContext create() {
        KdFeignContext context = new KdFeignContext();
        context.requestContext = RequestContext.get();
        context.kdtxRequestContext = KdtxRequestContext.get();
        context.authContext = new AuthContext(Instance.getInstanceId());
        set(context);
        return context;
    }

    public static KdFeignContext get() {
        BaseContext context = current();
        return context instanceof KdFeignContext ? (KdFeignContext) context : null;
    }

    public RequestContext getRequestContext() {
        return requestContext;
    }

    public KdtxRequestContext getKdtxRequestContext() {
        return kdtxRequestContext;
    }

    public AuthContext getAuthContext() {
        return authContext;
    }
}
