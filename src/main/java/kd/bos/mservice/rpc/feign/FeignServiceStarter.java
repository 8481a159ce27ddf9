/*
 * Meets the service starter contract with start and endStart both doing nothing.
 */
package kd.bos.mservice.rpc.feign;

import kd.bos.mservice.spi.rpc.MServiceStarter;

public class FeignServiceStarter implements MServiceStarter{

	@Override
	public void start(long startTime) {
	}

	@Override
	public void endStart() {
	}

}
