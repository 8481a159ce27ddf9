// Stand-in for the platform's Serialization.
package kd.bos.mservice.common.serialization;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface Serialization {

    ObjectOutput serialize(OutputStream out) throws IOException;

    ObjectInput deserialize(InputStream in) throws IOException;
}
