// Stand-in for the platform's MServiceRegister SPI: takes the services and consumers configured for this node.
package kd.bos.mservice.spi.rpc;

public interface MServiceRegister {

    boolean supportHttp();

    void registerConsumer(String serviceName, String config);

    void registerService(String serviceName, String config);
}
