/*
 * Servlet filter that prepares the provider side of an incoming RPC call. It authenticates the
 * caller, binds the caller's contexts to the thread, builds the call's CommonRpcParam, and runs
 * the rest of the filter chain inside the provider interceptor chain. doFilter first calls toAuth,
 * which decodes the BaseContext from the binary request body on the dispatch and converter paths,
 * or from the rpcContext header on others, binds it through handleContext and, when auth is on,
 * checks it. On the body paths toAuth also parks the decoded CommonRpcParam in ThreadTruck for
 * doFilter to read later, so toAuth must run first. Any Throwable becomes a 500 response, and
 * finally the bound contexts are cleared and the thread's own ThreadLocal map is put back.
 */
package kd.bos.mservice.rpc.interceptors;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.context.KdtxRequestContext;
import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.context.RequestContextThreadBinder;
import kd.bos.debug.DebugInfo;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.auth.api.AuthContext;
import kd.bos.mservice.auth.exception.AuthErrorCode;
import kd.bos.mservice.auth.intercept.AuthServiceFactory;
import kd.bos.mservice.common.rpc.param.CommonRpcParam;
import kd.bos.mservice.common.rpc.param.KdFeignContext;
import kd.bos.mservice.context.BaseContext;
import kd.bos.mservice.context.KdBaseContextCodec;
import kd.bos.mservice.context.KdExternalContext;
import kd.bos.mservice.context.KdExternalRequestContext;
import kd.bos.mservice.rpc.interceptor.InterceptorChainProvider;
import kd.bos.mservice.rpc.serialization.HttpHeadUtils;
import kd.bos.mservice.serialization.KServiceSerializationFactory;
import kd.bos.mservice.spi.define.MServiceDefineMeta;
import kd.bos.service.invoke.MServiceFactory;
import kd.bos.thread.ThreadLocalUtils;
import kd.bos.thread.ThreadTruck;
import kd.bos.trace.util.TraceIdUtil;
import kd.bos.util.StringUtils;

import org.springframework.http.HttpStatus;
import org.springframework.web.util.WebUtils;

public class ProviderInterceptorEntranceFilter implements Filter {

    private static final Log log = LogFactory.getLog(ProviderInterceptorEntranceFilter.class);
    /**
     * Paths whose CommonRpcParam and context travel in the binary request body rather than in
     * headers.
     */
    private static final String REQUEST_DISPATCH_SERVICE_FEIGN = "/kdDispatchServiceFeign";
    private static final String REQUEST_FEIGN_KD_CONVERTER_SERVICE = "/kdConverterServiceRequest";

    @Override
    public void init(FilterConfig filterConfig) {
        log.info("init ProviderInterceptorEntranceFilter ...");
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException {
        // detach the thread's ThreadLocal map for this request; it is restored in finally
        Object threadMap = ThreadLocalUtils.getThreadLocalMap(Thread.currentThread());
        // The map is saved first so that finally can reattach exactly the map the thread had on
        // entry.
        ThreadLocalUtils.setThreadLocalMap(Thread.currentThread(), null);
        try {
            HttpServletRequest httpRequest = WebUtils.getNativeRequest(request, HttpServletRequest.class);
            String path = getPathAfterRemoveContextPath(httpRequest);
            // Authentication runs before the handshake shortcut, so a handshake is checked too
            // when both auth properties are on; any failure is thrown into the catch below and
            // becomes a 500.
            toAuth(path, httpRequest);
            // Handshake probes go straight down the chain, with no CommonRpcParam and no provider
            // interceptors.
            if("/health/handShake".equals(path)) {
                chain.doFilter(request, response);
                return;
            }
            final CommonRpcParam commonRpcParam;
            if (REQUEST_DISPATCH_SERVICE_FEIGN.equals(path) || REQUEST_FEIGN_KD_CONVERTER_SERVICE.equals(path)) {
                // toAuth has already read the input stream, so the parameter is taken from
                // ThreadTruck instead.
                commonRpcParam = (CommonRpcParam)ThreadTruck.get("commonRpcParam");
            } else {
                commonRpcParam = this.createCommonRpcParam(httpRequest, path);
            }
            // The rest of the filter chain runs as the final step passed to the interceptor
            // chain's handle call.
            InterceptorChainProvider.getProviderChain().handle(commonRpcParam, () -> {
                chain.doFilter(request, response);
                return null;
            });
        }catch (Throwable e){
            // Throwable is caught so that errors of any kind, auth failures included, answer with
            // a 500 instead of going to the container.
            log.error(e);
            // 处理错误响应
            handleExceptionResponse(response,e);
        }finally {
            // Contexts are removed while the request's map is still attached, and only then is the
            // thread's own map restored, so the clearing never touches the saved map.
            removeContext();
            ThreadLocalUtils.setThreadLocalMap(Thread.currentThread(), threadMap);
        }
    }

    private void handleExceptionResponse(ServletResponse response,Throwable e) throws IOException {
        HttpServletResponse httpServletResponse = WebUtils.getNativeResponse(response, HttpServletResponse.class);
        try {
            // 设置错误的 HTTP 状态码和类型
            httpServletResponse.setStatus(HttpStatus.INTERNAL_SERVER_ERROR.value());
            httpServletResponse.setContentType("application/json");
            // The body is the exception's message, or its toString when the message is null,
            // written as is.
            httpServletResponse.getWriter().write(e.getMessage() == null ? e.toString() : e.getMessage());
        } catch (Exception ex) {
            // 捕获异常，防止发生错误日志丢失
            log.error("HandleExceptionResponse serialize error:", ex);
            // The rethrow leaves the catch in doFilter, whose finally still clears the contexts.
            throw ex;
        }
    }

    /**
     * auth authentication
     */
    private void toAuth(String path, HttpServletRequest httpRequest) throws IOException {
        // clientUrl is used only in log and error messages. It is the path for handshake and
        // dispatch requests, and for others the originalUri header, falling back to the path.
        String clientUrl = path;
        if("/health/handShake".equals(path)) {
            // Handshakes are authenticated only when both mservice.auth.enable and
            // mservice.auth.handshake.enable are true; they then take the rpcContext header branch
            // like any other path.
            if (!authEnable() || !Boolean.getBoolean("mservice.auth.handshake.enable")) {
                return;
            }
        } else {
            if (!REQUEST_DISPATCH_SERVICE_FEIGN.equals(path)) {
                clientUrl = httpRequest.getHeader("originalUri");
                if (StringUtils.isEmpty(clientUrl)) {
                    clientUrl = path;
                }
            }
        }
        BaseContext baseContext = null;
        AuthContext authContext = null;
        if (REQUEST_DISPATCH_SERVICE_FEIGN.equals(path) || REQUEST_FEIGN_KD_CONVERTER_SERVICE.equals(path)) {
            // Reading the body here consumes the request stream, which is why the parameter is
            // parked in ThreadTruck at the end of this branch.
            CommonRpcParam commonRpcParam = KServiceSerializationFactory
                    .getDefaultBinarySerializer().deserialize(httpRequest.getInputStream(),
                            CommonRpcParam.class);
            baseContext = commonRpcParam.getBaseContext();
            // For restTemplate calls, the parameter types, interface and method name are filled in
            // from the service definition for originalUri or the path; an unknown path throws
            // there.
            if ("restTemplate".equals(commonRpcParam.getAttachments().get("rpcType"))) {
                String originalRequest = httpRequest.getHeader("originalUri");
                if (StringUtils.isEmpty(originalRequest)) {
                    originalRequest = path;
                }
                modifyCommonRpcParam(commonRpcParam, originalRequest);
            }
            ThreadTruck.put("commonRpcParam", commonRpcParam);
        } else {
            // Every other path must carry an encoded context in the rpcContext header; a missing
            // or undecodable header is rejected with DATA_INVALID.
            String rpcContext = httpRequest.getHeader("rpcContext");
            if (StringUtils.isEmpty(rpcContext)) {
                log.error("The invoke {} request rpcContext_header is empty", clientUrl);
                throw new KDException(
                        new ErrorCode(AuthErrorCode.DATA_INVALID.getCode(),
                                "The invoke %s request rpcContext_header is empty"),
                        clientUrl);
            }
            try {
                baseContext = KdBaseContextCodec.decode(rpcContext);
            } catch (Exception e) {
                log.error("The invoke {} request rpcContext_header data error,decode failed!", clientUrl);
                throw new KDException(new ErrorCode(AuthErrorCode.DATA_INVALID.getCode(),
                        "The path %s request rpcContext_header data error,decode failed"),
                        clientUrl);
            }
        }

        // Either branch can yield a null context, which is rejected here before anything is bound.
        if (baseContext == null) {
            log.error("The invoke {} request rpcContext is empty",clientUrl);
            throw new KDException(
                    new ErrorCode(AuthErrorCode.DATA_INVALID.getCode(),
                            "The invoke %s request rpcContext is empty"), clientUrl);
        }
        // Binding happens whether or not auth is enabled; only the check below depends on the
        // property.
        authContext = handleContext(baseContext);
        if (authEnable()) {
            // A context type that handleContext does not recognise yields no AuthContext and is
            // rejected as UNAUTHORIZED when auth is on.
            if (authContext == null) {
                log.error("The path {} auth_context is empty,Authentication failed!",clientUrl);
                throw new KDException(
                        new ErrorCode(AuthErrorCode.UNAUTHORIZED.getCode(),
                                "The path %s auth_context is empty,Authentication failed"),clientUrl);
            }
            AuthServiceFactory.doAuth(authContext);
        }
    }

    private AuthContext handleContext(BaseContext baseContext) {
        AuthContext authContext = null;
        // External calls carry tenant, account and user ids, from which a request context is
        // created, and their trace id becomes the thread's current one.
        if (baseContext instanceof KdExternalContext) {
            KdExternalContext.set((KdExternalContext)baseContext);
            authContext = ((KdExternalContext)baseContext).getAuthContext();
            KdExternalRequestContext externalRequestContext = KdExternalContext.get()
                    .getExternalRequestContext();
            TraceIdUtil.setCurrentTraceId(externalRequestContext.getTraceId());
            RequestContextCreator.createForMserviceSDK(externalRequestContext.getTenantId(),
                    externalRequestContext.getAccountId(),
                    externalRequestContext.getUserId());
        } else if (baseContext instanceof KdFeignContext) {
            // Feign calls carry the caller's RequestContext, with its debug info, and its
            // transaction context, which are bound to this thread as they are.
            KdFeignContext.set((KdFeignContext)baseContext);
            authContext = ((KdFeignContext)baseContext).getAuthContext();
            RequestContext requestContext = ((KdFeignContext)baseContext).getRequestContext();
            setupProviderSideContext(requestContext);
            setupProviderSideKdtxContext(((KdFeignContext)baseContext).getKdtxRequestContext());
        }
        // Set for every context type, including types neither branch handles.
        BaseContext.set(baseContext);
        return authContext;
    }

    private String getPathAfterRemoveContextPath(HttpServletRequest request) {
        String uri = request.getRequestURI();
        String contextPath = request.getContextPath();
        String path = uri;
        // Strips the servlet context path: the URI /app/kdDispatchServiceFeign with context path
        // /app gives /kdDispatchServiceFeign, and an empty or null context path leaves the URI
        // unchanged.
        if (null != contextPath && contextPath.length() > 0) {
            path = uri.substring(contextPath.length());
        }
        return path;
    }

    private MServiceDefineMeta getMServiceDefine(String requestPath) {
        MServiceDefineMeta serviceDefine = MServiceFactory.getServiceDefineByPath(requestPath);
        // An unregistered path fails here, and doFilter turns the exception into a 500.
        if (null == serviceDefine) {
            throw new KDException(
                    BosErrorCode.bOS,
                    "The path: " + requestPath + " does not exist");
        }
        return serviceDefine;
    }

    private void setupProviderSideContext(RequestContext rc) {

        RequestContext.set(rc);
        DebugInfo.setupThreadDebug(rc.getDebugInfo());
        RequestContextThreadBinder.bind(rc);
    }

    private void setupProviderSideKdtxContext(KdtxRequestContext kdtxRequestContext) {
        KdtxRequestContext.set(kdtxRequestContext);
    }

    private CommonRpcParam createCommonRpcParam(HttpServletRequest httpRequest, String path) {

        CommonRpcParam param = null;
        String commonRpcParamStr = httpRequest.getHeader("commonRpcParam");

        // A missing header, or one that fails to decode, is not an error: a fresh CommonRpcParam
        // is used and its call fields are filled below.
        if (StringUtils.isNotEmpty(commonRpcParamStr)) {
            try {
                param = (CommonRpcParam) HttpHeadUtils.decode(commonRpcParamStr);
            } catch (Exception e) {
                param = null;
                log.warn("HttpHeadUtils decode CommonRpcParam error", e);
            }
        }

        if (param == null) {
            param = new CommonRpcParam();
        }

        String originalRequest = httpRequest.getHeader("originalUri");
        if (StringUtils.isEmpty(originalRequest)) {
            originalRequest = path;
        }

        // Parameter types, interface and method name always come from the local service definition
        // and overwrite whatever the header carried.
        this.modifyCommonRpcParam(param, originalRequest);

        return param;
    }

    private void modifyCommonRpcParam(CommonRpcParam param, String originalRequest) {
        MServiceDefineMeta serviceDefine = getMServiceDefine(originalRequest);

        String serviceName = serviceDefine.getServiceName();
        Object serviceObject = MServiceFactory.getService(serviceName);
        MServiceDefineMeta.MethodDefine methodDefine =
                MServiceFactory.getMethodDefineByRequestPath(serviceName, originalRequest);

        List<MServiceDefineMeta.ParamDefine> paramDefines = methodDefine.getServiceMethodParams();
        // The method is found on the service object's class by name and by the parameter count
        // from the method definition.
        Method method = MServiceFactory.findServiceMethod(serviceObject.getClass(),
                methodDefine.getServiceMethodName(), paramDefines.size());

        param.setParamsType(method.getParameterTypes());
        // The interface name recorded is the service name taken from the definition.
        param.setInterfaceName(serviceName);
        param.setMethodName(method.getName());
    }


    private boolean authEnable() {
        // Boolean.getBoolean is true only when the system property equals true, ignoring case, so
        // auth stays off unless the property is set.
        return Boolean.getBoolean("mservice.auth.enable");
    }

    @Override
    public void destroy() {
    }

    /**
     * Clears the base, external and request contexts bound in handleContext and the parked
     * CommonRpcParam; doFilter's finally calls it for every request.
     */
    private void removeContext() {
        BaseContext.remove();
        KdExternalRequestContext.remove();
        KdExternalContext.remove();
        RequestContext.set(null);
        ThreadTruck.remove("commonRpcParam");
    }

}
