// Stand-in for the platform's MServiceStarter SPI: told when the node starts and when it has started.
package kd.bos.mservice.spi.rpc;

public interface MServiceStarter {

    void start(long startTime);

    void endStart();
}
