// Stand-in for the platform's MserviceStatus: this node's health, as the monitor rates it (system property
// mservice.health.level, a HealthLevel name).
package kd.bos.mservice.monitor;

public class MserviceStatus {

    /** Health levels as numbers. */
    public static class Level {
        public static final int BUSY = HealthLevel.BUSY.getLevel();
    }

    public HealthLevel getNodeHealthLevel() {
        return HealthLevel.valueOf(System.getProperty("mservice.health.level", HealthLevel.NORMAL.name()));
    }
}
