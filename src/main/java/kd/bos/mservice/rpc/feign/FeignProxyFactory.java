/*
 * Builds JDK dynamic proxies whose every method call becomes one Feign dispatch request. Each
 * request is routed either by appId or by a fixed host:port. The handler fetches the dispatch
 * service from FeignDispatchClient and fills a CommonRpcParam from the method and arguments. It
 * registers routing, codec and request data with RegisterAppNameUtils, sends the call inside a
 * trace span, and unwraps the returned value. Those registrations are cleared when every call
 * ends.
 */
package kd.bos.mservice.rpc.feign;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;

import kd.bos.context.KdtxRequestContext;
import kd.bos.context.RequestContext;
import kd.bos.mservice.common.NullObject;
import kd.bos.mservice.common.exception.RpcException;
import kd.bos.mservice.common.rpc.FeignRequsetParam;
import kd.bos.mservice.common.rpc.RegisterAppNameUtils;
import kd.bos.mservice.common.rpc.param.CommonRpcParam;
import kd.bos.mservice.common.rpc.param.KdFeignContext;
import kd.bos.mservice.rpc.feign.response.FeignResultWrapper;
import kd.bos.trace.tracer.MemSpanTrace;
import kd.bos.util.StringUtils;

public class FeignProxyFactory{
	
	
	  /**
	   * The handler keeps the default javaobj codec.
	   */
	  public static <T> T createProxy(Class<T> clazz,String appId){
		  Handler<T> handler = new Handler<>(clazz,appId);
		  return (T) Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(), new Class[]{clazz}, handler);
        }
	  
	  public static <T> T createProxy(Class<T> clazz,String appId,String dataCodecType){
		  Handler<T> handler = new Handler<>(clazz,appId);
		  handler.setDataCodecType(dataCodecType);
		  return (T) Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(), new Class[]{clazz}, handler);
        }
	  
	  
	  /**
	   * The host is ip plus ':' plus the server.port system property, so an unset property gives
	   * port 8080.
	   */
	  public static <T> T createHostProxy(Class<T> clazz,String ip){
		  String host = ip+":"+System.getProperty("server.port","8080");
		  Handler<T> handler = new Handler<>(clazz,true,host);
		  return (T) Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(), new Class[]{clazz}, handler);
        }
    
   
    /**
     * Each handler routes only one way: the appId constructor leaves peer2peer false and host
     * null, and the host constructor leaves appId null.
     */
    private static class Handler<T>  implements InvocationHandler {

    	private String appId;
    	private String host;
    	private boolean peer2peer;
		private String dataCodecType = "javaobj";

		public void setDataCodecType(String dataCodecType) {
			this.dataCodecType = dataCodecType;
		}

    	/**
    	 * 单服务路由构造函数
    	 * @param model
    	 * @param appId
    	 */
        public Handler(Class<T> model,String appId) {
        	this.appId = appId;
        	
        }
        
        /**
         * 点对点请求client构造函数
         * @param model
         * @param peer2peer
         * @param host
         */
        public Handler(Class<T> model,boolean peer2peer,String host) {
        	this.host = host;
        	this.peer2peer = peer2peer;
        }
        
        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        	try{
	            // May block until the dispatch client bean exists; null (an interrupted wait, or a
	            // client not yet injected) is refused here.
	            FeignDispatchService dispatchService = FeignDispatchClient.getDispatchService();
	            if(dispatchService==null){
	            	throw new RpcException.RpcServiceUnavailableException("feign dispatch service is not available");
	            }
	            // The context must exist first, because createCommonRpcParam copies
	            // KdFeignContext.get() into the parameter's base context.
	            KdFeignContext.create();
	            CommonRpcParam param = this.createCommonRpcParam(method, args);
	            buildFeignRequestParam(method,args);
	            if(peer2peer){
	            	RegisterAppNameUtils.setRequestHost(host);
	            }else{
	            	RegisterAppNameUtils.setRequestAppID(appId);
	            }
	            
	           
	            // For calls with exactly four arguments, such as ("svc","m","x",new Object[]{1,2})
	            // with appId app, the span text is "svc:m#x [1, 2],request appid:app".
	            StringBuilder sb = new StringBuilder();
	            if(args!=null && args.length==4){
	            	sb.append(args[0]).append(":")
		            .append(args[1])
		            .append("#")
		            .append(args[2]).append(" ");
		            if(args[3] instanceof Object[]){
		            	sb.append(Arrays.toString((Object[])args[3])).append(",");
		            }
	            }
	            
	            if(peer2peer){
	            	sb.append("request host:").append(host);
	            }else{
	            	sb.append("request appid:").append(appId);
	            }
	            
	            try ( MemSpanTrace span = MemSpanTrace.create("FeignInvoke", sb.toString())) {
	            	// The codec type is registered and also sent as the codecType header, so both
	            	// carry the same value.
	            	RegisterAppNameUtils.setRequestCodecType(dataCodecType);
		            Object result = dispatchService.invoke(dataCodecType, param);
		            Object obj = result;
		            
		            //wrapper需要主动设置
		            if(result instanceof FeignResultWrapper){
		            	FeignResultWrapper wrapper = (FeignResultWrapper) result;
		            	obj = wrapper.getResult();
		            	RequestContext rc = wrapper.getRc();
		            	if(rc!=null) {
		            		RequestContext.set(rc);
		            	}
		            	
		            	KdtxRequestContext kdtxRC = wrapper.getKdtxRC();
		            	if(kdtxRC!=null && StringUtils.isNotEmpty(kdtxRC.getXid())) {
		            		KdtxRequestContext.set(kdtxRC);
		            	}
		            	
		            }
		            // A remote failure comes back as a Throwable value and is rethrown here, so
		            // callers see it as if the method had thrown it.
		            if(obj instanceof Throwable){
		            	throw (Throwable)obj;
		            }
		            // NullObject marks a null return value that travelled through serialization.
		            if(obj instanceof NullObject){
		            	return null;
		            }
		            
		            return obj;
	            }
        	}finally {
        		// Runs after any exception too, including the rejection when no dispatch service
        		// is available, so routing set for this call is cleared.
        		RegisterAppNameUtils.clearAll();
        	}
        }
        
        
        private CommonRpcParam createCommonRpcParam(Method method, Object[] args){
            CommonRpcParam param = new CommonRpcParam();
            param.setAppId(appId);
            param.setParamsType(method.getParameterTypes());
            param.setParams(args);
            param.setInterfaceName(method.getDeclaringClass().getName());
            param.setMethodName(method.getName());
            param.setBaseContext(KdFeignContext.get());
            return param;
        }
        
        /**
         * Registers the interface, method and arguments with RegisterAppNameUtils apart from the
         * CommonRpcParam body.
         */
        private void buildFeignRequestParam(Method method, Object[] args){
        	FeignRequsetParam fparam = new FeignRequsetParam();
        	fparam.setInterfaceName(method.getDeclaringClass().getName());
        	fparam.setMethodName(method.getName());
            fparam.setParams(args);
            RegisterAppNameUtils.setRequestFeignParam(fparam);
        }

    }
}
