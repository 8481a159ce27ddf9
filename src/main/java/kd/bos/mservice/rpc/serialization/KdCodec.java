/*
 * Static helpers that write one object to a stream and read one object back, using a single
 * Serialization obtained from SerializationFactory when the class loads. Each helper closes the
 * caller's stream. When a helper catches a failure, it logs the error and rethrows it wrapped in a
 * KDException.
 */
package kd.bos.mservice.rpc.serialization;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.common.serialization.ObjectInput;
import kd.bos.mservice.common.serialization.ObjectOutput;
import kd.bos.mservice.common.serialization.Serialization;
import kd.bos.mservice.common.serialization.SerializationFactory;

/**
 * 基于Mservice原先RPC层序列化工厂的编解码类，已弃用
 *
 */
@Deprecated
public class KdCodec {

    /**
     * Shared by every read and write call; it is set only once, in the static block.
     */
    private static Serialization serialization;

    private static Log logger = LogFactory.getLog(KdCodec.class);

    static {
        serialization = SerializationFactory.get();
    }

    /**
     * 写
     *
     * @param out
     * @param obj
     *            远程返回实体
     */
    public static void write(OutputStream out, Object obj) {
        // The caller's stream is closed after writing, or after a failed write, so it cannot be
        // written to again.
        try (OutputStream closed = out) {
            ObjectOutput objectOutput = serialization.serialize(out);
            objectOutput.writeObject(obj);
            // The serializer's buffer is flushed first, then the stream, so every serialized byte
            // reaches the stream before it is closed.
            objectOutput.flushBuffer();
            out.flush();
        } catch (IOException e) {
            logger.error("KdCodec.write error", e);
            throw new KDException(e, BosErrorCode.bOS, "writeObject error");
        }
    }

    /**
     * 读
     *
     * @param in
     * @return 远程返回实体
     */
    public static Object read(InputStream in) {
        // The stream is closed after the object is read, so only one object can be read per
        // stream.
        try (InputStream closed = in) {
            ObjectInput objectInput = serialization.deserialize(in);
            return objectInput.readObject();
        } catch (Exception e) {
            logger.error("KdCodec.read error", e);
            throw new KDException(e, BosErrorCode.bOS, "readObject error");
        }
    }
}
