package kd.bos.mservice.rpc.handshake.entity;

/**
 * A handshake that failed: no answer, or an instance that refuses calls.
 */
public class HandShakeException extends Exception {

    private static final long serialVersionUID = 1L;

    public HandShakeException(String message, Throwable cause) {
        // The cause is null when the provider answered but refused or answered badly.
        super(message, cause);
    }
}
