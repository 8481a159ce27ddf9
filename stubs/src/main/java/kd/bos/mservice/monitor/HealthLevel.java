// Stand-in for the platform's HealthLevel: how loaded a node is.
package kd.bos.mservice.monitor;

public enum HealthLevel {
    NORMAL(0), BUSY(60), OVERLOAD(90);

    private final int level;

    HealthLevel(int level) {
        this.level = level;
    }

    public int getLevel() {
        return level;
    }
}
