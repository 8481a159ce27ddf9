/*
 * Wraps an object in a JDK dynamic proxy for one interface so each method call goes through
 * FeignDebugUtil.invoke. The caller's request context is captured on the calling thread and
 * installed again inside the body, together with its debug info, because the body may run on a
 * debug thread. Reflection wrappers are removed so callers see the target's own exception.
 */
package kd.bos.mservice.rpc.feign.debug;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import kd.bos.context.RequestContext;
import kd.bos.debug.DebugInfo;
import kd.bos.exception.KDException;
import kd.bos.mservice.debug.DebugUtil;

public class FeignLocalDebugProxy {

    public static <T> T debugProxy(Class<T> clazz, T obj) {
        return (T) Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(), new Class[]{clazz}, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                RequestContext rc = RequestContext.get();
                try {
                    return FeignDebugUtil.invoke(rc, () -> {
                        RequestContext.set(rc);
                        DebugInfo.setupThreadDebug(rc == null ? null : rc.getDebugInfo());
                        return method.invoke(obj, args);
                    }, () -> method.getDeclaringClass().getName() + "." + method.getName() + "(" + DebugUtil.argumentsInfo(args) + ")");
                } catch (Throwable e) {
                    // Method.invoke wraps whatever the target throws in InvocationTargetException.
                    // Unwrapping it lets a KDException or other error reach the caller as the
                    // target threw it.
                    if (e instanceof InvocationTargetException) {
                        e = ((InvocationTargetException) e).getTargetException();
                    }
                    if (e instanceof KDException) {
                        throw (KDException) e;
                    }
                    throw e;
                }
            }
        });
    }

}
