/*
 * Records service registrations (interface to implementation class and to the appIds serving it).
 * It lazily creates and caches local implementation instances for lookups. The static block fills
 * the set of appIds this process serves directly, and that set decides whether an appId-scoped
 * lookup may use a local instance. Both sets are filled only when the RPC type is feign or
 * assembly.
 */
package kd.bos.mservice.rpc.feign;

import java.io.IOException;
import java.io.StringReader;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.instance.Instance;
import kd.bos.mservice.config.MserviceAssemblyConfig;
import kd.bos.mservice.spi.rpc.MServiceRegister;
import kd.bos.service.register.extra.ExtraRegisterStartService;
import kd.bos.util.AppUtils;

/**
 * FeignService 注册
 */
public class FeignServiceRegister implements MServiceRegister{

	/**
	 * Interface name to implementation class name, filled by registerService.
	 */
	private static final Map<String,String> serviceInterfaces = new HashMap<>(4);
	//服务=>所属appid
	private static final Map<String, Set<String>> serviceAppIds = new HashMap<>(4);
	/**
	 * One instance per interface, created on first use.
	 */
	private static final Map<String,Object> serviceInstances = new ConcurrentHashMap<>(4);
	/**
	 * Keyed by appid plus "-" plus interface name, for example "app1-com.x.Svc".
	 */
	private static final Map<String,Object> localServiceInstances = new ConcurrentHashMap<>(4);
	//当前直接接收请求的appid
	private static final Set<String> appidSet = new HashSet<>(2);
	private static final Set<String> innerAppidSet = new HashSet<>(2);
	static{
		if("feign".equals(MserviceAssemblyConfig.getMserviceRpcType())
				||"assembly".equals(MserviceAssemblyConfig.getMserviceRpcType())){
			String[] appIds = Instance.getAppIds();
			boolean isCurrentDeployAlone = AppUtils.isDeployAloneApps(appIds);
			// Since && binds tighter than ||, this runs when apps are split and app ids exist, or
			// when the current apps are deployed alone.
			if(Instance.isAppSplit() && appIds!=null || isCurrentDeployAlone){
				for(String appId : appIds){
					//只登记未部署到云的appid
					if(Instance.getDeployedCloudByApp(appId)==null){
						appidSet.add(appId);
					}
				}
				
				// Each deployed cloud is added as "cloud--" plus its name, so it is treated as a
				// served appId.
				Set<String> clouds = Instance.getDeployedClouds();
				clouds.forEach(cloud->{
					//标识为cloud
					String cloudtag = "cloud--"+cloud;
					appidSet.add(cloudtag);
				});
				
			}
	
			//登记内部应用
			if(Instance.isAppSplit()){
				String[] innerAppIds = Instance.getInnerAppIds();
				if(innerAppIds != null){
					for(String appId : innerAppIds){
						innerAppidSet.add(appId);
					}
				}	
			}
			
		}	
	}

	public static final String INSTANCEID_KEY = "serverInstanceId";
	
	public static final String APPID_KEY = "serverAppId";

	@Override
	public boolean supportHttp(){
		return true;
		
	}
	
	public static String getAppids(){
		return appidSet.toString();
	}

	@Override
	public void registerConsumer(String serviceName,String config) {
	}

	/**
	 * The config is read as properties with the keys interface, class and optional appIds. Setting
	 * the mservice.registry.register property to "false" skips registration entirely.
	 */
	public void registerService(String serviceName,String config) {
		//可通过系统属性关闭注册
		String ifRegistry = System.getProperty("mservice.registry.register", "true");
		if("false".equals(ifRegistry)){
			return;
		}
		
		Properties props = new Properties();
		try {
			props.load(new StringReader(config));
			String interfaceName = (String)props.get("interface");
			String className = (String)props.get("class");
			Set<String> appIdSet = this.getAppIds(props);
			
			serviceInterfaces.put(interfaceName, className);
			serviceAppIds.put(interfaceName, appIdSet);
			
			ExtraRegisterStartService.start(serviceName, config);
		} catch (IOException e) {
			throw new KDException(e,BosErrorCode.bOS,"registerService error:"+serviceName);
		}

	}
	
	/**
	 * Without appIds the shared appidSet object itself is returned. With appIds but no app
	 * splitting the result is an empty set.
	 */
	private Set<String> getAppIds(Properties props){
		String str = props.getProperty("appIds");
		if(str==null){
			return FeignServiceRegister.appidSet;
		}
		Set<String> appidSet = new HashSet<>(2);
		//仅在服务拆分时解析配置的appid
		if(Instance.isAppSplit()){
			String[] appIds = Instance.parseAppIds(str);
			for(String appId : appIds){
				appidSet.add(appId);
			}
		}
		return appidSet;
	}
	
	public static String getServiceClassName(String interfaceName){
		return serviceInterfaces.get(interfaceName);
	}
	
	/**
	 * Instantiates through the no-arg constructor. An unknown interface yields null, which
	 * computeIfAbsent does not store, so later calls try again.
	 */
	public static Object getServiceInstance(String interfaceName){
		return serviceInstances.computeIfAbsent(interfaceName, k-> {
			String className = serviceInterfaces.get(interfaceName);
			try {
				return className==null ? null:Class.forName(className).newInstance();
			} catch (Exception e) {
				throw new KDException(e,BosErrorCode.bOS,"create service instance error:"+className);
			}
		});
		
	}
	
	/**
	 * 自己本应用的service
	 */
	public static Object getServiceInstance(String appid,String interfaceName){
		//进程中是否含有该服务
		if(!appidSet.contains(appid) && !innerAppidSet.contains(appid)) {
			return null;
		}
		String key = appid + "-" +interfaceName;
		// Different appIds share the one instance per interface held in serviceInstances.
		return localServiceInstances.computeIfAbsent(key, k-> getServiceInstance(interfaceName));
	}
	
	/**
	 * A read-only view backed by the live map, so later registrations show through.
	 */
	public static Map<String, Set<String>> getServiceAppIdMap(){
		return Collections.unmodifiableMap(serviceAppIds);
	}

}
