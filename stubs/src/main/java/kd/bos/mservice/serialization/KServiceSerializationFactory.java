// Stand-in for the platform's KServiceSerializationFactory: the codecs by name, "javaobj" (Java serialization,
// binary, the default) and "json" (Jackson).
package kd.bos.mservice.serialization;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.io.UncheckedIOException;

public class KServiceSerializationFactory {

    private static final KServiceSerialization JAVAOBJ = new KServiceSerialization() {
        @Override
        public void serialize(Object obj, OutputStream out) {
            try {
                ObjectOutputStream oos = new ObjectOutputStream(out);
                oos.writeObject(obj);
                oos.flush();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        @Override
        public <T> T deserialize(InputStream in, Class<T> type) {
            try {
                return type.cast(new ObjectInputStream(in) {
                    @Override
                    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                        try {
                            return Class.forName(desc.getName(), false, Thread.currentThread().getContextClassLoader());
                        } catch (ClassNotFoundException e) {
                            return super.resolveClass(desc);
                        }
                    }
                }.readObject());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    };

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private static final KServiceSerialization JSON = new KServiceSerialization() {
        @Override
        public void serialize(Object obj, OutputStream out) {
            try {
                MAPPER.writeValue(out, obj);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        @Override
        public <T> T deserialize(InputStream in, Class<T> type) {
            try {
                return MAPPER.readValue(in, type);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    };

    public static KServiceSerialization getDefaultBinarySerializer() {
        return JAVAOBJ;
    }

    public static KServiceSerialization getSerializer(String codecType) {
        if ("json".equals(codecType)) {
            return JSON;
        }
        if ("javaobj".equals(codecType)) {
            return JAVAOBJ;
        }
        throw new IllegalArgumentException("unknown codec " + codecType);
    }

    public static boolean isBinarySerialization(String codecType) {
        return getSerializer(codecType) == JAVAOBJ;
    }
}
