package kd.bos.mservice.rpc.serialization;

import java.io.ByteArrayOutputStream;

import kd.bos.mservice.common.rpc.RegisterAppNameUtils;
import kd.bos.mservice.common.rpc.param.CommonRpcParam;
import kd.bos.mservice.serialization.KServiceSerialization;
import kd.bos.mservice.serialization.KServiceSerializationFactory;
import kd.bos.service.InvokeService;

import org.springframework.http.HttpInputMessage;
import org.springframework.http.HttpOutputMessage;
import org.springframework.http.MediaType;
import org.springframework.http.converter.AbstractHttpMessageConverter;

/**
 * Body of the RPC requests and responses, content type application/xx-kd-serialization: the object in the
 * default binary codec. A consumer calling with a non-binary codec sends each non-null argument as that codec's
 * bytes, as the provider's dispatch reads them.
 */
public class KdSerializationHttpMessageConverter extends AbstractHttpMessageConverter<Object> {

    public static final MediaType KD_SERIALIZATION = new MediaType("application", "xx-kd-serialization");

    public KdSerializationHttpMessageConverter() {
        super(KD_SERIALIZATION);
    }

    @Override
    protected boolean supports(Class<?> clazz) {
        // Every class is accepted, so whether this converter applies is decided by the media type
        // checks alone.
        return true;
    }

    /** Only for bodies that say they are in this format, never as a fallback for other requests. */
    @Override
    protected boolean canRead(MediaType mediaType) {
        return mediaType != null && KD_SERIALIZATION.includes(mediaType);
    }

    @Override
    protected boolean canWrite(MediaType mediaType) {
        // Writing needs the same content type, so responses in other formats keep their own
        // converters.
        return canRead(mediaType);
    }

    @Override
    protected Object readInternal(Class<?> clazz, HttpInputMessage inputMessage) throws java.io.IOException {
        // Bodies are always read with the default binary codec, whatever codec the request named.
        // The clazz parameter only sets the target type.
        return KServiceSerializationFactory.getDefaultBinarySerializer().deserialize(inputMessage.getBody(), clazz);
    }

    @Override
    protected void writeInternal(Object obj, HttpOutputMessage outputMessage) throws java.io.IOException {
        // Arguments are pre-encoded only for a CommonRpcParam whose request names a non-binary
        // codec. Calls to InvokeService are never pre-encoded.
        String codecType = RegisterAppNameUtils.getRequestCodecType();
        if (obj instanceof CommonRpcParam && codecType != null && !KServiceSerializationFactory.isBinarySerialization(codecType)
            && !InvokeService.class.getName().equals(((CommonRpcParam) obj).getInterfaceName())) {
            encodeParams((CommonRpcParam) obj, KServiceSerializationFactory.getSerializer(codecType));
        }
        // The whole param, pre-encoded arguments included, still goes out in the binary codec.
        // Only the argument slots hold the other codec's bytes.
        KServiceSerializationFactory.getDefaultBinarySerializer().serialize(obj, outputMessage.getBody());
    }

    private void encodeParams(CommonRpcParam param, KServiceSerialization serializer) {
        // A null argument array is treated as empty, so setParams below always receives a non-null
        // array.
        Object[] args = param.getParams() == null ? new Object[0] : param.getParams();
        Object[] encoded = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            // Null arguments keep their slot as null. For example, ["a", null, 3] becomes [bytes
            // of "a", null, bytes of 3].
            if (args[i] != null) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                serializer.serialize(args[i], bytes);
                encoded[i] = bytes.toByteArray();
            }
        }
        // This replaces the arguments on the param itself, so the object being written is changed
        // by the write.
        param.setParams(encoded);
    }
}
