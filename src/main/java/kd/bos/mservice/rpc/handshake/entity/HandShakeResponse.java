/*
 * Immutable result of one handshake: the provider's status, the time taken in milliseconds, and a
 * failure cause. ApacheHttpHandshakeClient leaves the cause null whenever the handshake succeeds.
 */
package kd.bos.mservice.rpc.handshake.entity;

public class HandShakeResponse {

    private final HandShakeStatus status;
    private final long cost;
    private final Throwable exception;

    public HandShakeResponse(HandShakeStatus status, long cost, Throwable exception) {
        this.status = status;
        this.cost = cost;
        this.exception = exception;
    }

    public HandShakeStatus getStatus() {
        return status;
    }

    /** Time the handshake took, in ms. */
    public long getCost() {
        return cost;
    }

    public Throwable getException() {
        return exception;
    }
}
