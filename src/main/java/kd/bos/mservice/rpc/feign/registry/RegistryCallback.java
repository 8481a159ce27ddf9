/*
 * Callback through which RegistryFailedRetry registers, unregisters and lazily initialises
 * registry entries of type T.
 */
package kd.bos.mservice.rpc.feign.registry;

public interface RegistryCallback<T> {

    void doRegistry(T identity) throws Exception;

    void unRegistry(T identity) throws Exception;

    void initRegistryDelay(String interfaceName, String appid) throws Exception;
}
