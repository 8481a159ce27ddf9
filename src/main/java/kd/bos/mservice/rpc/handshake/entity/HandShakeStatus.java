package kd.bos.mservice.rpc.handshake.entity;

/**
 * A provider's answer to a handshake.
 */
public enum HandShakeStatus {
    /**
     * BUSY and NORMAL are answers; REFUSE also stands for no answer.
     */
    NORMAL, BUSY, REFUSE
}
