package kd.bos.mservice.rpc.serialization;

import java.io.ByteArrayInputStream;
import java.util.Base64;

import kd.bos.mservice.serialization.KServiceSerializationFactory;

/**
 * Objects carried in HTTP headers: Base64 of the default binary codec.
 */
public class HttpHeadUtils {

    /**
     * This reverses the Base64 encoding over the default binary codec. A value that is not valid
     * Base64 makes the decoder throw IllegalArgumentException before the codec runs.
     */
    public static Object decode(String value) {
        return KServiceSerializationFactory.getDefaultBinarySerializer()
            .deserialize(new ByteArrayInputStream(Base64.getDecoder().decode(value)), Object.class);
    }
}
