package kd.bos.mservice.rpc.interceptor;

/**
 * The call an interceptor chain wraps.
 */
@FunctionalInterface
public interface FeignCall {

    /**
     * Declared Throwable so the target's exception passes through the chain unchanged.
     */
    Object call() throws Throwable;
}
