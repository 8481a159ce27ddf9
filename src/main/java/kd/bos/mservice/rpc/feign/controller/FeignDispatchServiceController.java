/*
 * Dispatches Feign calls that arrive at kdDispatchServiceFeign to a service registered in
 * FeignServiceRegister, chosen by interface name and method name. Call details come from the
 * CommonRpcParam in ThreadTruck, and the request context comes from KdFeignContext. With a
 * non-binary codec, each argument arrives as bytes and is deserialized to its declared type,
 * except for InvokeService calls. Method lookup and invocation run inside FeignDebugUtil.invoke.
 * The result, the codec type and the request contexts taken after the call are returned in a
 * FeignResultWrapper. Errors are returned as KDException values rather than thrown.
 */
package kd.bos.mservice.rpc.feign.controller;

import java.io.ByteArrayInputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.armor.core.ArmorException;
import kd.bos.context.KdtxRequestContext;
import kd.bos.context.RequestContext;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.mservice.common.NullObject;
import kd.bos.mservice.common.rpc.param.CommonRpcParam;
import kd.bos.mservice.common.rpc.param.KdFeignContext;
import kd.bos.mservice.debug.DebugUtil;
import kd.bos.mservice.rpc.feign.FeignDispatchService;
import kd.bos.mservice.rpc.feign.FeignServiceRegister;
import kd.bos.mservice.rpc.feign.debug.FeignDebugUtil;
import kd.bos.mservice.rpc.feign.response.FeignResultWrapper;
import kd.bos.mservice.serialization.KServiceSerialization;
import kd.bos.mservice.serialization.KServiceSerializationFactory;
import kd.bos.service.InvokeService;
import kd.bos.thread.ThreadTruck;
import kd.bos.util.SafeLogUtils;

import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * feign分发调用入口，按接口名和方法名反射调用已注册的服务
 *
 */
@RestController
public class FeignDispatchServiceController implements FeignDispatchService {

    private final static String REQUEST_DISPATCH_SERVICE_FEIGN = "kdDispatchServiceFeign";

    @Override
    @RequestMapping(value = REQUEST_DISPATCH_SERVICE_FEIGN, method = RequestMethod.POST,
        produces = "application/xx-kd-serialization; charset=UTF-8")
    public Object invoke(@RequestHeader(value = "codecType", defaultValue = "javaobj") final String codecType,
        @RequestBody(required = false) CommonRpcParam commonRpcParam) {
        // As in the converter endpoint, the body argument is ignored and the ThreadTruck value
        // drives the call.
        final CommonRpcParam params = (CommonRpcParam)ThreadTruck.get("commonRpcParam");
        final Class<?>[] paramTypes = params.getParamsType();
        final RequestContext rc = KdFeignContext.get().getRequestContext();
        final String interfaceName = params.getInterfaceName();
        final String methodName = params.getMethodName();
        // 除二进制序列化外, 参数以二进制数据传输, 需按参数类型单独反序列化
        if (!KServiceSerializationFactory.isBinarySerialization(codecType)) {
            // InvokeService calls skip per-argument deserialization and keep their arguments as
            // received.
            boolean isInvokeService = InvokeService.class.getName().equals(interfaceName);
            KServiceSerialization serializer = KServiceSerializationFactory.getSerializer(codecType);
            if (!isInvokeService) {
                Object[] args = params.getParams();
                // Each byte array is decoded with the parameter type at the same index, and null
                // entries stay null.
                for (int i = 0; i < args.length; i++) {
                    if (args[i] != null) {
                        args[i] = serializer.deserialize(new ByteArrayInputStream((byte[])args[i]), paramTypes[i]);
                    }
                }
            }
        }
        try {
            final FeignResultWrapper resultWrapper = new FeignResultWrapper();
            final Object result = FeignDebugUtil.invoke(rc, () -> {
                // Resolves the implementation class registered for the interface, then requires an
                // exact public method match on name and parameter types. A mismatch throws
                // NoSuchMethodException, which ends in the generic KDException below.
                Method method = Class.forName(FeignServiceRegister.getServiceClassName(interfaceName))
                    .getMethod(methodName, paramTypes);
                // The return type is recorded before the call, so the wrapper has it even when the
                // method returns null.
                resultWrapper.setReturnType(method.getReturnType());
                Object service = FeignServiceRegister.getServiceInstance(interfaceName);
                Object robj = method.invoke(service, params.getParams());
                // A null result is replaced by the NullObject.instance marker.
                return robj == null ? NullObject.instance : robj;
            }, () -> interfaceName + "." + methodName + "(" + DebugUtil.argumentsInfo(params.getParams()) + ")");
            resultWrapper.setResult(result);
            resultWrapper.setCodecType(codecType);
            // The contexts are read after the service ran, so the wrapper carries any changes the
            // service made to them.
            resultWrapper.setKdtxRC(KdtxRequestContext.get());
            resultWrapper.setRc(RequestContext.get());
            return resultWrapper;
        } catch (Throwable e) {
            // Logs the exception as caught, before the InvocationTargetException is unwrapped.
            SafeLogUtils.info(FeignDispatchServiceController.class, "feigndispatchinvokeerror by " + interfaceName, e);
            if (e instanceof InvocationTargetException) {
                e = ((InvocationTargetException)e).getTargetException();
            }
            if (e instanceof KDException) {
                // A KDException from the service is returned unchanged.
                return e;
            } else if (e instanceof ArmorException) {
                // An ArmorException is replaced by a KDException that keeps its cause and message.
                return new KDException(e.getCause(), BosErrorCode.bOS, e.getMessage());
            }
            // Any other error is wrapped, for example as "invoke service error:a.B#m,errMsg:boom".
            return new KDException(e, BosErrorCode.bOS, "invoke service error:" + interfaceName + "#"
                + methodName + ",errMsg:" + e.getMessage());
        }
    }
}
