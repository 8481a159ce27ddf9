package kd.bos.mservice.rpc.handshake;

import kd.bos.mservice.rpc.handshake.entity.HandShakeRequest;
import kd.bos.mservice.rpc.handshake.entity.HandShakeResponse;

/**
 * Asks an instance whether it takes calls before one is sent to it.
 */
public interface HandshakeService {

    /**
     * Returns the instance's answer and the time taken.
     */
    HandShakeResponse handshake(HandShakeRequest request);
}
