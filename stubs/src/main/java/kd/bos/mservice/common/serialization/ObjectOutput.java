// Stand-in for the platform's ObjectOutput.
package kd.bos.mservice.common.serialization;

import java.io.IOException;

public interface ObjectOutput {

    void writeObject(Object obj) throws IOException;

    void flushBuffer() throws IOException;
}
