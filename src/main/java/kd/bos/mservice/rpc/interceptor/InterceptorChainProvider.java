/*
 * Builds the provider interceptor chain once, during class initialisation, and returns the same
 * head to every caller. Interceptors are found with ServiceLoader, filtered to the "provider"
 * group and sorted by order. They are then linked behind an empty head link whose handle simply
 * passes the call on.
 */
package kd.bos.mservice.rpc.interceptor;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.ServiceLoader;

import kd.bos.mservice.rpc.interceptor.chain.AbstractLinkedInterceptor;
import kd.bos.mservice.rpc.interceptor.spi.Intercept;

/**
 * The interceptor chains, linked from the interceptors listed in META-INF/services in the order of their
 * {@link Intercept}.
 */
public class InterceptorChainProvider {

    private static final AbstractLinkedInterceptor PROVIDER_CHAIN = link("provider");

    public static AbstractLinkedInterceptor getProviderChain() {
        return PROVIDER_CHAIN;
    }

    private static AbstractLinkedInterceptor link(String group) {
        List<AbstractLinkedInterceptor> interceptors = new ArrayList<>();
        // Classes without @Intercept, or belonging to another group, are skipped.
        for (AbstractLinkedInterceptor interceptor : ServiceLoader.load(AbstractLinkedInterceptor.class)) {
            Intercept intercept = interceptor.getClass().getAnnotation(Intercept.class);
            if (intercept != null && group.equals(intercept.group())) {
                interceptors.add(interceptor);
            }
        }
        // The sort is stable, so equal orders keep ServiceLoader's discovery order; for example,
        // orders 5, 1, 5 are linked as 1, 5, 5.
        interceptors.sort(Comparator.comparingInt(i -> i.getClass().getAnnotation(Intercept.class).order()));
        // The empty head keeps the chain usable with no interceptors at all, in which case handle
        // calls the FeignCall directly.
        AbstractLinkedInterceptor head = new AbstractLinkedInterceptor() {
        };
        AbstractLinkedInterceptor last = head;
        for (AbstractLinkedInterceptor interceptor : interceptors) {
            last.setNext(interceptor);
            last = interceptor;
        }
        return head;
    }
}
