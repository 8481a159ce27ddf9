/*
 * Carries a provider's return value and the two request contexts through Java serialization. The
 * result is transient and written by hand. After the default fields (return type, codec and
 * contexts), writeObject emits either the result itself or the named codec's bytes for it.
 * readObject reads the default fields first, so codecType and returnType are known before the
 * result is decoded.
 */
package kd.bos.mservice.rpc.feign.response;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import kd.bos.context.KdtxRequestContext;
import kd.bos.context.RequestContext;
import kd.bos.mservice.common.NullObject;
import kd.bos.mservice.serialization.KServiceSerializationFactory;

/**
 * A provider's result with the contexts it hands back. Under a non-binary codec the result travels as that
 * codec's bytes and is read back as the method's return type.
 */
public class FeignResultWrapper implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Default serialization skips this field; writeObject and readObject write and read it
     * themselves.
     */
    private transient Object result;
    private Class<?> returnType;
    private String codecType;
    private KdtxRequestContext kdtxRC;
    private RequestContext rc;

    public Object getResult() {
        return result;
    }

    public void setResult(Object result) {
        this.result = result;
    }

    public void setReturnType(Class<?> returnType) {
        this.returnType = returnType;
    }

    public void setCodecType(String codecType) {
        this.codecType = codecType;
    }

    public KdtxRequestContext getKdtxRC() {
        return kdtxRC;
    }

    public void setKdtxRC(KdtxRequestContext kdtxRC) {
        this.kdtxRC = kdtxRC;
    }

    public RequestContext getRc() {
        return rc;
    }

    public void setRc(RequestContext rc) {
        this.rc = rc;
    }

    /**
     * True only when a codec is named and it is not a binary one; with no codec the result always
     * goes through Java serialization.
     */
    private boolean encoded() {
        return codecType != null && !KServiceSerializationFactory.isBinarySerialization(codecType);
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        // A NullObject is written as itself even under a non-binary codec, so the reader gets the
        // NullObject back instead of a decoded value.
        if (encoded() && !(result instanceof NullObject)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            KServiceSerializationFactory.getSerializer(codecType).serialize(result, bytes);
            out.writeObject(bytes.toByteArray());
        } else {
            out.writeObject(result);
        }
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        result = in.readObject();
        // Only a byte array is decoded, so a NullObject written as itself passes through
        // unchanged.
        if (encoded() && result instanceof byte[]) {
            result = KServiceSerializationFactory.getSerializer(codecType)
                .deserialize(new ByteArrayInputStream((byte[]) result), returnType);
        }
    }
}
