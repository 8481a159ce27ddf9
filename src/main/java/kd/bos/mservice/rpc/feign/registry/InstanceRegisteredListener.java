/*
 * Listens for Spring Cloud instance-registered events and, on the first one only, counts down
 * FeignDispatchClient.latch so code waiting on it can proceed once this service is registered.
 */
package kd.bos.mservice.rpc.feign.registry;

import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.mservice.rpc.feign.FeignDispatchClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.client.discovery.event.InstanceRegisteredEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.context.annotation.Configuration;

/**
 * 服务注册成功监听
 */
@Configuration
public class InstanceRegisteredListener implements ApplicationListener<InstanceRegisteredEvent<?>> {
    private static final Logger log = LoggerFactory.getLogger(InstanceRegisteredListener.class);
    private static final AtomicBoolean starter = new AtomicBoolean();

    @Override
    public void onApplicationEvent(InstanceRegisteredEvent<?> event) {
        // compareAndSet turns every later event, including one on another thread, into a no-op, so
        // the latch is counted down once.
        if (starter.compareAndSet(false, true)) {
            FeignDispatchClient.latch.countDown();
            log.info("服务注册成功！");
        }
    }
}
