package kd.bos.mservice.rpc.interceptor.spi;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Places an interceptor in a chain: its group ("provider") and its order, lowest first.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Intercept {

    /**
     * Only "provider" is linked by InterceptorChainProvider.
     */
    String group();

    /**
     * Equal orders keep ServiceLoader order.
     */
    int order();
}
