/*
 * Holds the ip:port text that a handshake is posted to.
 */
package kd.bos.mservice.rpc.handshake.entity;

public class HandShakeRequest {

    private String ipPort;

    public String getIpPort() {
        return ipPort;
    }

    public void setIpPort(String ipPort) {
        this.ipPort = ipPort;
    }
}
