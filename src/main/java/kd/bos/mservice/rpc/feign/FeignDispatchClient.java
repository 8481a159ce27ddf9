/*
 * Keeps the Spring-created controller in a static field so static callers can reach its injected
 * Feign dispatch service. The constructor publishes the instance, and getDispatchService waits on
 * the shared latch while no instance exists.
 */
package kd.bos.mservice.rpc.feign;

import java.util.concurrent.CountDownLatch;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class FeignDispatchClient  {


	@Autowired
	private FeignDispatchService feignService;

	private static FeignDispatchClient instance;

	public static CountDownLatch latch = new CountDownLatch(1);

	public static FeignDispatchService getDispatchService(){
		try {
			if(instance == null) {
				latch.await();
			}

			// Checked again because the latch can be released while no instance has been
			// constructed.
			if(instance==null) {
				return null;
			}
			return instance.feignService;
		} catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
		}
		return null;
	}
	
	FeignDispatchClient(){
		instance = this;
	}

}
