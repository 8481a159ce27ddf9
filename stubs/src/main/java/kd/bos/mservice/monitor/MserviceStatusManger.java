// Stand-in for the platform's MserviceStatusManger: gives this node's status.
package kd.bos.mservice.monitor;

public class MserviceStatusManger {

    private static final MserviceStatus STATUS = new MserviceStatus();

    public static MserviceStatus getMserviceStatus() {
        return STATUS;
    }
}
