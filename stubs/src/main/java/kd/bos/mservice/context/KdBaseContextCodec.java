// Stand-in for the platform's KdBaseContextCodec: a BaseContext in a header, as Base64 of its Java serialization.
package kd.bos.mservice.context;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Base64;

public class KdBaseContextCodec {

    public static BaseContext decode(String value) throws IOException, ClassNotFoundException {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(value)))) {
            return (BaseContext) in.readObject();
        }
    }
}
