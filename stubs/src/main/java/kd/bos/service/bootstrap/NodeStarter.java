// Stand-in for the platform's node start: runs the Spring application over the RPC module, hands the
// platform's service definitions (mservice.defines.<name>) to MServiceFactory and the services of this node
// (mservice.services.<name>) to each MServiceRegister, and tells each MServiceStarter, as the platform does.
package kd.bos.service.bootstrap;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Collections;
import java.util.Map;
import java.util.ServiceLoader;

import kd.bos.mservice.spi.rpc.MServiceRegister;
import kd.bos.mservice.spi.rpc.MServiceStarter;
import kd.bos.service.invoke.MServiceFactory;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.context.event.ApplicationEnvironmentPreparedEvent;
import org.springframework.boot.context.properties.bind.Bindable;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.context.ApplicationListener;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.env.Environment;

@SpringBootApplication(scanBasePackages = "kd.bos.mservice.rpc")
public class NodeStarter {

    public static void main(String[] args) {
        start(args);
    }

    public static ConfigurableApplicationContext start(String... args) {
        long startTime = System.currentTimeMillis();
        ServiceLoader<MServiceStarter> starters = ServiceLoader.load(MServiceStarter.class);
        SpringApplication application = new SpringApplication(NodeStarter.class);
        // services are registered once the configuration is read, before the node takes calls
        application.addListeners(new ApplicationListener<ApplicationEnvironmentPreparedEvent>() {
            @Override
            public void onApplicationEvent(ApplicationEnvironmentPreparedEvent event) {
                Environment environment = event.getEnvironment();
                starters.forEach(starter -> starter.start(startTime));
                configs(environment, "mservice.defines").forEach((name, config) -> {
                    try {
                        MServiceFactory.define(name, config);
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    }
                });
                Map<String, String> services = configs(environment, "mservice.services");
                for (MServiceRegister register : ServiceLoader.load(MServiceRegister.class)) {
                    services.forEach(register::registerService);
                }
            }
        });
        ConfigurableApplicationContext context = application.run(args);
        starters.forEach(MServiceStarter::endStart);
        return context;
    }

    private static Map<String, String> configs(Environment environment, String prefix) {
        return Binder.get(environment).bind(prefix, Bindable.mapOf(String.class, String.class)).orElse(Collections.emptyMap());
    }
}
