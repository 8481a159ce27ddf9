// Stand-in for the platform's ObjectInput.
package kd.bos.mservice.common.serialization;

import java.io.IOException;

public interface ObjectInput {

    Object readObject() throws IOException, ClassNotFoundException;
}
