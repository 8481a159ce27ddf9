package kd.bos.mservice.rpc.interceptor.chain;

import kd.bos.mservice.common.rpc.param.CommonRpcParam;
import kd.bos.mservice.rpc.interceptor.FeignCall;

/**
 * A link of an interceptor chain: handing on goes to the next link, and from the last one to the call itself.
 */
public abstract class AbstractLinkedInterceptor {

    private AbstractLinkedInterceptor next;

    public void setNext(AbstractLinkedInterceptor next) {
        this.next = next;
    }

    public Object handle(CommonRpcParam params, FeignCall feignCall) throws Throwable {
        // Subclasses pass on by calling super.handle; from the last link the call itself runs.
        return next == null ? feignCall.call() : next.handle(params, feignCall);
    }

    /**
     * The called service (interface name) and method.
     */
    protected String[] getProviderServiceAndMethodName(CommonRpcParam params) {
        // Always interface name first, then method.
        return new String[] {params.getInterfaceName(), params.getMethodName()};
    }
}
