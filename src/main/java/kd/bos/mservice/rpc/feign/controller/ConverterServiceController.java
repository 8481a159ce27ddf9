/*
 * Handles POST requests to /kdConverterServiceRequest by running a registered microservice method
 * chosen by the originalUri header. MServiceFactory turns that path into a service definition, a
 * method definition and a Java method found by name and parameter count. The method is invoked
 * reflectively with the arguments of the CommonRpcParam held in ThreadTruck. For restTemplate GET
 * calls, the single argument is a query string. It is decoded and converted into typed arguments
 * matched by parameter name. Any failure is returned as a 500 response whose body is an
 * RpcServerException.
 */
package kd.bos.mservice.rpc.feign.controller;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.common.exception.RpcException;
import kd.bos.mservice.common.rpc.param.CommonRpcParam;
import kd.bos.mservice.spi.define.MServiceDefineMeta;
import kd.bos.service.invoke.MServiceFactory;
import kd.bos.thread.ThreadTruck;

import org.eclipse.jetty.util.MultiMap;
import org.eclipse.jetty.util.UrlEncoded;
import org.springframework.beans.SimpleTypeConverter;
import org.springframework.beans.TypeConverter;
import org.springframework.core.MethodParameter;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class ConverterServiceController {

    private final static Log log = LogFactory.getLog(ConverterServiceController.class);

    private final static String CONVERTER_SERVICE_REQUEST = "/kdConverterServiceRequest";

    /**
     * Converts the String arrays decoded from a query string into each target parameter type,
     * using the MethodParameter for generic and annotation details.
     */
    private final TypeConverter typeConverter = new SimpleTypeConverter();

    @RequestMapping(value = CONVERTER_SERVICE_REQUEST, method = RequestMethod.POST,
        produces = "application/xx-kd-serialization; charset=UTF-8")
    public Object invoke(@RequestHeader("originalUri") String requestPath,
        @RequestHeader(value = "codecType", defaultValue = "javaobj") String codecType,
        @RequestBody(required = false) CommonRpcParam commonRpcParam) {
        // Starts empty so the error log can still print a value when the path lookup fails before
        // the name is known.
        String serviceName = "";
        try {
            // The request-body argument is replaced by the value stored under "commonRpcParam" in
            // ThreadTruck, so that stored value decides the arguments.
            commonRpcParam = (CommonRpcParam)ThreadTruck.get("commonRpcParam");
            // An unknown path throws KDException here, which the catch block turns into a 500
            // response.
            MServiceDefineMeta serviceDefine = getMServiceDefine(requestPath);
            serviceName = serviceDefine.getServiceName();

            Object serviceObject = MServiceFactory.getService(serviceName);

            // 委托调用方法
            MServiceDefineMeta.MethodDefine md =
                MServiceFactory.getMethodDefineByRequestPath(serviceName, requestPath);
            List<MServiceDefineMeta.ParamDefine> pdLs = md.getServiceMethodParams();
            // The lookup gets only the method name and the number of parameters declared in the
            // definition, not their types.
            Method method = MServiceFactory.findServiceMethod(serviceObject.getClass(), md.getServiceMethodName(),
                pdLs.size());
            Object[] params = commonRpcParam.getParams();
            // Query mapping applies only when params is non-null and the attachments mark the call
            // as rpcType restTemplate with rpcRequestMethod GET. Any other call passes params
            // through unchanged, so they must already match the method's parameter list.
            if (params != null && "restTemplate".equals(commonRpcParam.getAttachments().get("rpcType"))
                && HttpMethod.GET.name().equals(commonRpcParam.getAttachments().get("rpcRequestMethod"))) {
                // restTemplate get请求通过queryMap映射为对普通参数
                String paramsStr = (String)params[0];
                // For example, "a=1&b=x%20y" decodes to a→["1"] and b→["x y"].
                MultiMap<String> paramMap = extractQueryParameters(paramsStr);
                // 转换为调用方法的参数。
                Object[] realParams = new Object[pdLs.size()];
                if (paramMap != null) {
                    for (int i = 0; i < pdLs.size(); i++) {
                        // A parameter with no matching key gets a null value array. Repeated keys
                        // give several values, so ids=1&ids=2 yields {"1","2"} for the parameter
                        // named ids.
                        List<String> vals = paramMap.getValues(pdLs.get(i).getName());
                        String[] rv = vals == null ? null : vals.toArray(new String[vals.size()]);
                        realParams[i] = typeConverter.convertIfNecessary(rv, method.getParameterTypes()[i],
                            new MethodParameter(method, i));
                    }
                }
                // The converted array always has one slot per declared parameter, whatever the
                // query contained.
                params = realParams;
            }
            return method.invoke(serviceObject, params);
        } catch (Throwable e) {
            Throwable o = e;
            if (o instanceof InvocationTargetException) {
                // Unwraps the reflection wrapper so that the service's own exception is logged and
                // returned.
                o = ((InvocationTargetException)o).getTargetException();
            }
            if (!(o instanceof RpcException.RpcServerException)) {
                // Any other throwable is wrapped, and the original is kept as the cause.
                o = new RpcException.RpcServerException(o.getMessage(), o);
            }
            log.error("请求serviceName为： " + serviceName + ",请求uri为： " + requestPath, o);
            // The exception is returned as the response body instead of being thrown, so the
            // caller receives the exception object with status 500.
            return new ResponseEntity(o, HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    private MServiceDefineMeta getMServiceDefine(String requestPath) {
        MServiceDefineMeta serviceDefine = MServiceFactory.getServiceDefineByPath(requestPath);
        if (null == serviceDefine) {
            throw new KDException(BosErrorCode.bOS, "The path: " + requestPath + " does not exist");
        }
        return serviceDefine;
    }

    private MultiMap<String> extractQueryParameters(String params) {
        MultiMap<String> paramMap = new MultiMap<>();
        // Decodes the string as UTF-8. Repeated keys add values under the same key instead of
        // replacing earlier ones.
        UrlEncoded.decodeUtf8To(params, paramMap);
        return paramMap;
    }
}
