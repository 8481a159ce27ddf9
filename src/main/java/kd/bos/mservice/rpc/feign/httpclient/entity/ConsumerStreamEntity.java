/*
 * An Apache HttpClient entity whose body comes from a caller-supplied consumer that writes
 * straight into the connection's output stream, with no InputStream form.
 */
package kd.bos.mservice.rpc.feign.httpclient.entity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.function.Consumer;

import org.apache.http.entity.AbstractHttpEntity;

public class ConsumerStreamEntity extends AbstractHttpEntity implements Cloneable {

    private Consumer<OutputStream> consumer;

    public ConsumerStreamEntity(Consumer<OutputStream> consumer) {
        this.consumer = consumer;
    }

    /**
     * The body exists only as a write into the stream, so the entity reports itself non-repeatable
     * and HttpClient will not resend it automatically.
     */
    @Override
    public boolean isRepeatable() {
        return false;
    }

    /**
     * A length of -1 means unknown, so HttpClient sends the body with chunked transfer encoding.
     */
    @Override
    public long getContentLength() {
        return -1;
    }

    @Override
    public InputStream getContent() throws IOException, UnsupportedOperationException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void writeTo(OutputStream outputStream) throws IOException {
        consumer.accept(outputStream);
    }

    @Override
    public boolean isStreaming() {
        return true;
    }

}
