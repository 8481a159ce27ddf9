// Stand-in for the platform's SerializationFactory: the old RPC layer's serializer, Java serialization.
package kd.bos.mservice.common.serialization;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class SerializationFactory {

    private static final Serialization JAVA = new Serialization() {
        @Override
        public ObjectOutput serialize(java.io.OutputStream out) throws java.io.IOException {
            ObjectOutputStream oos = new ObjectOutputStream(out);
            return new ObjectOutput() {
                @Override
                public void writeObject(Object obj) throws java.io.IOException {
                    oos.writeObject(obj);
                }

                @Override
                public void flushBuffer() throws java.io.IOException {
                    oos.flush();
                }
            };
        }

        @Override
        public ObjectInput deserialize(java.io.InputStream in) throws java.io.IOException {
            return new ObjectInputStream(in)::readObject;
        }
    };

    public static Serialization get() {
        return JAVA;
    }
}
