/*
 * Resolves a service interface to an implementation, either a local instance from
 * FeignServiceRegister or a cached Feign proxy. Debug mode sends every lookup to the "debug" appId
 * and wraps local (non-proxy) results in a debug proxy. The static block decides once whether
 * local instances may be returned. Proxies are cached in one map for the life of the process,
 * keyed by interface, appId or ip, and codec.
 */
package kd.bos.mservice.rpc.feign;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.instance.Instance;
import kd.bos.mservice.debug.DebugUtil;
import kd.bos.mservice.rpc.feign.debug.FeignLocalDebugProxy;
import kd.bos.mservice.spi.rpc.MServiceLookup;
import kd.bos.util.AppUtils;

public class FeignServiceLookup implements MServiceLookup{

	//appid到instance的映射表
	private static ConcurrentHashMap<String, Object> appIdInstanceMap = new ConcurrentHashMap<>();
	
	private static boolean debugInstance = false;
	
	/**
	 * 是否可以在本机进行服务发现
	 * 当开发模式的时候，总是本地查询
	 */
	private static boolean canLookupLocal = true;
	static{
		// A debug instance always looks up locally. Otherwise the feign.lookup.local property
		// decides, and without it a JVM started with a jdwp agent turns local lookup off. Any
		// error leaves the default true.
		debugInstance = Instance.isDebugInstance();
		if(debugInstance){
			canLookupLocal = true;
		}else{
			try {
				String str = System.getProperty("feign.lookup.local");
				if(str!=null){
					canLookupLocal = Boolean.parseBoolean(str);
				}else{
					// 以jdwp调试方式启动时不在本机查找服务
					RuntimeMXBean runtimeMxBean = ManagementFactory.getRuntimeMXBean();    
				    List<String> inputArgs = runtimeMxBean.getInputArguments(); 
				    for(String inputArg : inputArgs){
				    	if(inputArg.startsWith("-agentlib:jdwp")){
				    		canLookupLocal = false;
				    		break;
				    	}
				    }
				}
			} catch (Throwable e) {}
		}

	}

	/**
	 * 根据接口类返回对应实现类的一个代理,这个实现类录可以与该接口不在一个jar里面
	 *
	 * @param <T> 泛型
	 * @param clazz 接口类
	 * @param appId appId
	 *
	 * @return 是该接口的代理类实例
	 */
	@Override
	public <T> T lookup(Class<T> clazz,String appId){
		boolean debugMode = DebugUtil.isDebugMode();
		if(debugMode||debugInstance){
			//如果是调试模式，就把所有的appid设置为debug
			appId = "debug";
		}
		T obj = this.doLookupImpl(clazz,appId,"javaobj");
		// Proxies from FeignProxyFactory are java.lang.reflect.Proxy instances, so only local
		// implementations get the debug wrapper.
		if(!(obj instanceof Proxy) && (debugMode||debugInstance)){
			
			obj = FeignLocalDebugProxy.debugProxy(clazz, obj);
		}
		return obj;
	}
	
	/**
	 * 根据接口类返回对应实现类的一个代理,这个实现类录可以与该接口不在一个jar里面
	 * 使用参数指定的序列化方式
	 *
	 * @param <T> 泛型
	 * @param clazz 接口类
	 * @param appId appId
	 * @param dataCodecType 编解码
	 *
	 * @return 是该接口的代理类实例
	 */
	@Override
	public <T> T lookupHttp(Class<T> clazz,String appId,String dataCodecType){
		boolean debugMode = DebugUtil.isDebugMode();
		if(debugMode||debugInstance){
			//如果是调试模式，就把所有的appid设置为debug
			appId = "debug";
		}
		T obj = this.doLookupImpl(clazz,appId,dataCodecType);
		if(!(obj instanceof Proxy) && (debugMode||debugInstance)){
			
			obj = FeignLocalDebugProxy.debugProxy(clazz, obj);
		}
		return obj;
	}
	
	
	private <T> T doLookupImpl(Class<T> clazz,String appId,String dataCodecType){
		
		// Without app splitting, and unless the app is deployed alone, the appId plays no part in
		// routing.
		if(!Instance.isAppSplit() && !AppUtils.isDeployAloneApp(appId)){
			return lookupNotAppSplit(clazz,dataCodecType);
		}
		
		//从本地进行发布查询
		//如果可以在当前进程实例化appid对应的服务，则直接返回它
		if(canLookupLocal){
			Object localService = FeignServiceRegister.getServiceInstance(appId, clazz.getName());
			if(localService!=null){
				return (T) localService;
			}
		}
		
		//构建一个appid->Proxy的映射
		String key = clazz.getName()+":"+appId+":"+dataCodecType;
		return (T) appIdInstanceMap.computeIfAbsent(key, k-> FeignProxyFactory.createProxy(clazz,appId,dataCodecType));
	}
	
	//非服务拆分时，不使用appid
	private <T> T lookupNotAppSplit(Class<T> clazz, String dataCodecType){
		Object localService = FeignServiceRegister.getServiceInstance(clazz.getName());
		//如果存在本地的实例，就直接返回该实例
		if(canLookupLocal&&localService!=null){
			return (T) localService;
		}
		// No appId in the key, and the proxy is built with a null appId.
		String key = clazz.getName()+":"+dataCodecType;
		return (T) appIdInstanceMap.computeIfAbsent(key, k-> FeignProxyFactory.createProxy(clazz,null,dataCodecType));
	}

	/**
	 * 根据接口创建已经绑定ip地址的一个服务代理
	 *
	 * @param <T> 泛型
	 * @param type 接口类
	 * @param ip 服务提供方的IP地址
	 *
	 * @return 服务提供方的内部服务代理实例
	 */
	@Override
	public <T> T lookupEndpoint(Class<T> type, String ip){
		// Uses "_" and the ip, so endpoint proxies are cached per interface and ip.
		String key = type.getName()+"_"+ip;
		return (T) appIdInstanceMap.computeIfAbsent(key, k-> FeignProxyFactory.createHostProxy(type,ip));
	}

}
