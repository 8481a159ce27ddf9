// Stand-in for the platform's InvokeService: the service whose arguments travel as they are, whatever the codec.
package kd.bos.service;

public interface InvokeService {
}
