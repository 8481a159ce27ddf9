// Stand-in for the platform's DispatchService: the generic service through which named services are called.
package kd.bos.service;

public interface DispatchService {
}
