// Stand-in for the platform's KServiceSerialization: one codec of the RPC wire format.
package kd.bos.mservice.serialization;

import java.io.InputStream;
import java.io.OutputStream;

public interface KServiceSerialization {

    void serialize(Object obj, OutputStream out);

    <T> T deserialize(InputStream in, Class<T> type);
}
