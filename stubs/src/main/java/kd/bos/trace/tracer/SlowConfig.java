// Stand-in for the platform's SlowConfig: the slow-call threshold in ms of a kind of call (system property
// slowlog.<kind>.time, 3000 by default).
package kd.bos.trace.tracer;

public class SlowConfig {

    public static int getSlowTime(String kind) {
        return Integer.getInteger("slowlog." + kind + ".time", 3000);
    }
}
