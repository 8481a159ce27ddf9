// Stand-in for the platform's KRegistryInstanceTransform SPI: makes a registry's own instance (T) for one
// registry name out of the registry's source (S).
package kd.bos.mservice.discovery;

public interface KRegistryInstanceTransform<S, T> {

    T transform(KRegistryInstance registryInstance, S source);
}
