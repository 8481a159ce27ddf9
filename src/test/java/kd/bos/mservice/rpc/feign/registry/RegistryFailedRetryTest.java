/*
 * Builds a retry named test around a callback that only records each call as a string. From those
 * records it checks the order the retry drives: nothing before base init, one delayed registration
 * per recorded interface after it, one unregister when paused, and a register again after resume.
 * The retry runs on its own timer, so the test polls the records instead of calling the callback
 * directly.
 */
package kd.bos.mservice.rpc.feign.registry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import kd.bos.mservice.rpc.feign.FeignServiceRegister;

import org.junit.jupiter.api.Test;

/**
 * The registry failed-retry: delayed registration after base init, unregistering on pause and registering
 * again on resume.
 */
class RegistryFailedRetryTest {

    /**
     * Copy-on-write, since the retry's timer thread appends while the test thread streams the
     * list.
     */
    private final List<String> calls = new CopyOnWriteArrayList<>();

    @SuppressWarnings("unchecked")
    private final RegistryFailedRetry<String> retry;

    RegistryFailedRetryTest() {
        // A 50 ms period keeps timer passes short next to the polling and sleeps below.
        System.setProperty("feign.registry.retry.period", "50");
        retry = (RegistryFailedRetry<String>) RegistryFailedRetry.getInstance("test", new RegistryCallback<String>() {
            @Override
            public void doRegistry(String identity) {
                calls.add("register " + identity);
            }

            @Override
            public void unRegistry(String identity) {
                calls.add("unregister " + identity);
            }

            @Override
            public void initRegistryDelay(String interfaceName, String appid) {
                calls.add("delayed " + interfaceName + " " + appid);
                // The callback reports the delayed registration done through the singleton; the
                // test then expects it exactly once.
                RegistryFailedRetry.getInstance().hasInitRegistery(interfaceName, appid);
            }
        });
    }

    private void awaitCall(Predicate<String> call) throws InterruptedException {
        // Polls every 20 ms, up to 100 times (about two seconds), then asserts so that a failure
        // message lists every call seen.
        for (int i = 0; i < 100 && calls.stream().noneMatch(call); i++) {
            Thread.sleep(20);
        }
        assertTrue(calls.stream().anyMatch(call), calls.toString());
    }

    @Test
    void delayedRegistrationAfterBaseInitThenUnregisterOnPauseAndRegisterOnResume() throws InterruptedException {
        // demo.S names no appIds, so the delayed call carries it with a null app id, as the string
        // "delayed demo.S null".
        new FeignServiceRegister().registerService("s", "interface=demo.S\nclass=demo.SImpl");
        retry.addRegistery("node");
        // 200 ms, four timer periods, pass with no call before finishBaseInit.
        Thread.sleep(200);
        assertTrue(calls.isEmpty(), calls.toString());

        retry.finishBaseInit();
        awaitCall("delayed demo.S null"::equals);
        Thread.sleep(200);
        assertEquals(1, calls.stream().filter("delayed demo.S null"::equals).count());

        // Pause is read from a system property. After the first unregister the node is not
        // unregistered again.
        System.setProperty("mservice.paused", "true");
        awaitCall("unregister node"::equals);
        Thread.sleep(200);
        assertEquals(1, calls.stream().filter("unregister node"::equals).count());

        // The records are cleared so the register awaited next can only come from the resume.
        calls.clear();
        System.clearProperty("mservice.paused");
        awaitCall("register node"::equals);
    }
}
