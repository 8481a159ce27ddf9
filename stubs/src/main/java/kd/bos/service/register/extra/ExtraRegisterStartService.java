// Stand-in for the platform's ExtraRegisterStartService: the extra start-up work of a registered service; here
// it only reports the service as started.
package kd.bos.service.register.extra;

import org.slf4j.LoggerFactory;

public class ExtraRegisterStartService {

    public static void start(String serviceName, String config) {
        LoggerFactory.getLogger(ExtraRegisterStartService.class).info("service {} started", serviceName);
    }
}
