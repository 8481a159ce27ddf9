/*
 * Keeps registry identities registered by periodically re-running registration through a
 * RegistryCallback, with one instance per registry type. A single-thread daemon scheduler starts
 * ticking on construction but does nothing until finishBaseInit is called. After that, each tick
 * first runs delayed initialisation for interface/appid pairs from FeignServiceRegister not yet
 * marked as initialised, then calls retry. retry unregisters the identities when the instance
 * monitor pauses the service and registers them again, fully or by sampling, while it runs.
 * Identities enter through addRegistery and are not removed by this class.
 */
package kd.bos.mservice.rpc.feign.registry;

import com.netflix.discovery.DiscoveryClient;

import java.security.SecureRandom;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.rpc.feign.FeignServiceRegister;
import kd.bos.mservice.rpc.feign.registry.nacos.NacosServiceRegistry;
import kd.bos.mservice.rpc.handshake.entity.RequestStatus;
import kd.bos.util.ExceptionUtils;

import org.apache.curator.x.discovery.ServiceInstance;
import org.springframework.cloud.zookeeper.discovery.ZookeeperInstance;

/**
 * 检查异常重试机制
 */
public class RegistryFailedRetry<T> {

    private final ScheduledExecutorService retryExecutor;

    /**
     * Used as a concurrent set: identities are the keys and every value is the empty string.
     */
    private Map<T, String> serviceInstances = new ConcurrentHashMap<>(2);

    /**
     * Guards retry so a timer tick and reRegistry never run it at once; a call that loses the race
     * returns without doing anything.
     */
    private AtomicBoolean isRetrying = new AtomicBoolean(false);
    
    /**
     * Paused state seen by the previous retry; a difference from the current state triggers
     * unregistration or a full re-registration.
     */
    private volatile boolean lastPausedStatus=false;

    private RegistryCallback<T> registryCallback;

    private final SecureRandom random = new SecureRandom();
    
    private boolean hasFinishedBaseInit=false;

    private static Map<String, RegistryFailedRetry<?>> registryInstances = new ConcurrentHashMap<>(2);

    /**
     * Set to whichever instance getInstance(type, callback) created most recently; getInstance()
     * returns it, or null before any was created.
     */
    private static RegistryFailedRetry<?> defaultInstance = null;
    
    /**
     * Keys from getRegisteryKey for pairs already initialised, shared by all instances.
     */
    private static Set<String> hasInitRegisterySet=new HashSet<String>(2);

    private static final Log log = LogFactory.getLog(RegistryFailedRetry.class);

    /**
     * Returns null for a null type. The callback is used only when the type is new, so a later
     * call for the same type gets the existing instance whatever callback it passes.
     */
    public static RegistryFailedRetry<?> getInstance(String type, RegistryCallback<?> callback) {
        if (type == null)
            return null;
        return registryInstances.computeIfAbsent(type, k -> {
            defaultInstance = new RegistryFailedRetry<>(callback, type);
            return defaultInstance;
        });
    }

    public static RegistryFailedRetry getInstance() {
        return defaultInstance;
    }

    private RegistryFailedRetry(RegistryCallback<T> callback, String type) {
        registryCallback = callback;
        retryExecutor = Executors.newScheduledThreadPool(1, new NamedThreadFactory("FeignRegistryFailedRetryTimer_" + type, true));
        init();
    }

    private void init() {
        // Delay in milliseconds before the first tick and between ticks, read from the system
        // property feign.registry.retry.period, default 5000.
        int retryPeriod = Integer.getInteger("feign.registry.retry.period", 5 * 1000);
        retryExecutor.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                try {
                    if(!hasFinishedBaseInit) {
                        //基础服务注册完成之前等待
                        return;
                    }
                    initDelay();
                    retry(false);
                } catch (Throwable t) {
                    try {
                        log.error("Unexpected error occur at failed retry, cause: "
                                + t.getMessage(), t);
                    } catch (Throwable st) {
                        ExceptionUtils.parseException(st);
                    }
                }
            }

            private void initDelay() {
                // A pair is tried again on every tick until hasInitRegistery records its key; an
                // interface with no appids uses the interface name alone as its key.
                Map<String, Set<String>> map = FeignServiceRegister.getServiceAppIdMap();
                map.forEach((interfaceName, appids) -> {
                    if(appids.isEmpty()) {
                        if(!hasInitRegisterySet.contains(interfaceName)) {
                            initRegistryDelay(interfaceName,null);
                        }
                        
                    }else {
                        appids.forEach(appid->{
                            if(!hasInitRegisterySet.contains(getRegisteryKey(interfaceName,appid))) {
                                initRegistryDelay(interfaceName,appid);
                            }
                        });
                    }
                });
                
            }
        }, retryPeriod, retryPeriod, TimeUnit.MILLISECONDS);
    }

    private void initRegistryDelay(String interfaceName, String appid) {
        log.info(" delayinit interfaces :"  + interfaceName + ":" + appid);
        try {
            registryCallback.initRegistryDelay(interfaceName, appid);
        } catch (Exception e) {
            log.error(" delayinit interfaces :" + interfaceName + ":" + appid, e);
        }
        
    }

    public void addRegistery(T identity) {
        serviceInstances.put(identity, "");
    }

    public void hasInitRegistery(String interfaceName, String appid) {
        hasInitRegisterySet.add(getRegisteryKey(interfaceName, appid));
    }

    /**
     * Appends the appid with no separator; a null appid yields the bare interface name, the same
     * key used for interfaces without appids.
     */
    private String getRegisteryKey(String interfaceName, String appid) {
        return interfaceName + (appid == null ? "" : appid);
    }

    public void reRegistry() {
        retry(true);
    }

    private void retry(boolean force) {
        if (isRetrying.compareAndSet(false, true)) {
            try {
                boolean isPausedServiceByMonitor=Instance.isPausedServiceByMonitor();
                boolean isChanged = lastPausedStatus != isPausedServiceByMonitor;
                if(isChanged) {
                    lastPausedStatus = isPausedServiceByMonitor;
                }
                // While paused, identities are unregistered only on the tick where the pause
                // begins, not on every tick.
                if(isPausedServiceByMonitor) {
                    serviceInstances.forEach((k, v) -> {
                        try {
                            if(isChanged) {
                                registryCallback.unRegistry(k);
                            }
                        } catch (Exception e) {
                            log.error("registryCallback.unRegistry error", e);
                        }
                    });
                }else {
                    serviceInstances.forEach((k, v) -> {
                        try {
                            // The appid comes from the identity's concrete type: ZooKeeper
                            // instance metadata, the Eureka registry identity or the Nacos
                            // registry info. Any other type keeps the empty string.
                            String appid = "";
                            if (k instanceof ServiceInstance) {
                                Object payload = ((ServiceInstance) k).getPayload();
                                if (payload instanceof ZookeeperInstance) {
                                    appid = ((ZookeeperInstance) payload).getMetadata().get(FeignServiceRegister.APPID_KEY);
                                }
                            } else if(k instanceof DiscoveryClient.RegistryIndetity) {
                                appid = ((DiscoveryClient.RegistryIndetity) k).getAppid();
                            }else if(k instanceof NacosServiceRegistry.NacosRegistryInfo) {
                                appid = ((NacosServiceRegistry.NacosRegistryInfo) k).getAppId();
                            }
                            // nextInt(100) gives 0 to 99, and ten of those values (0, 10, …, 90)
                            // leave remainder 0, so about 10% of identities are registered again
                            // on an ordinary tick. Force, a resume from pause or frequent requests
                            // for the appid register every time.
                            int randomValue = random.nextInt(100) % 10;
                            if (force || randomValue == 0||isChanged || RequestStatus.isAppRequestFrequency(appid)) {//10%的重试
                                registryCallback.doRegistry(k);
                            }
                        } catch (Exception e) {
                            log.error("registryCallback.doRegistry error", e);
                        }
                    });
                }
                
            } finally {
                // Cleared in finally so an exception cannot block all later retries.
                isRetrying.set(false);
            }
        }
    }
    /**
     * Until this is called the timer ticks do nothing, so delayed initialisation and retries start
     * only after base registration.
     */
    public void finishBaseInit() {
        log.info("hasFinshBaseRegistryInit");
        this.hasFinishedBaseInit=true;
    }
    /**
     * Creates threads named "prefix-thread-N", with N counting from 1 for each factory. The
     * scheduler uses the daemon form so its thread does not keep the JVM alive.
     */
    private static class NamedThreadFactory implements ThreadFactory {
        private static final AtomicInteger POOL_SEQ = new AtomicInteger(1);

        private final AtomicInteger mThreadNum = new AtomicInteger(1);

        private final String mPrefix;

        private final boolean mDaemon;

        private final ThreadGroup mGroup;

        public NamedThreadFactory() {
            this("pool-" + POOL_SEQ.getAndIncrement(), false);
        }

        public NamedThreadFactory(String prefix) {
            this(prefix, false);
        }

        public NamedThreadFactory(String prefix, boolean daemon) {
            mPrefix = prefix + "-thread-";
            mDaemon = daemon;
            SecurityManager s = System.getSecurityManager();
            // Threads join the security manager's group when one is installed, otherwise the
            // creating thread's group.
            mGroup = (s == null) ? Thread.currentThread().getThreadGroup() : s.getThreadGroup();
        }

        @Override
        public Thread newThread(Runnable runnable) {
            String name = mPrefix + mThreadNum.getAndIncrement();
            // A stack size of 0 makes the Thread constructor ignore that parameter.
            Thread ret = new Thread(mGroup, runnable, name, 0);
            ret.setDaemon(mDaemon);
            return ret;
        }

        public ThreadGroup getThreadGroup() {
            return mGroup;
        }
    }
}
