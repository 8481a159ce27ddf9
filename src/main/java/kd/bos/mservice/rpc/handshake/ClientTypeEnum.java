package kd.bos.mservice.rpc.handshake;

/**
 * The HTTP clients a handshake can go through.
 */
public enum ClientTypeEnum {
    /**
     * Key of HandshakeServiceFactory; any type it does not know gets an Apache client.
     */
    APACHE_HTTP
}
