/*
 * Performs one handshake per call and returns its outcome instead of throwing. Any exception
 * raised while sending or reading becomes a REFUSE response with a HandShakeException and the
 * elapsed milliseconds. The random code ties the reply to this request: a reply that drops or
 * alters it counts as failed, as do a non-200 status and a REFUSE answer. NORMAL and BUSY come
 * back with no exception.
 */
package kd.bos.mservice.rpc.handshake.client.impl;

import java.util.concurrent.ThreadLocalRandom;

import kd.bos.mservice.rpc.handshake.HandshakeService;
import kd.bos.mservice.rpc.handshake.entity.HandShakeException;
import kd.bos.mservice.rpc.handshake.entity.HandShakeRequest;
import kd.bos.mservice.rpc.handshake.entity.HandShakeResponse;
import kd.bos.mservice.rpc.handshake.entity.HandShakeStatus;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Handshake over Apache HttpClient: POST http://ip:port/health/handShake with a code header, which the
 * provider echoes beside its HandShakeStatus.
 */
public class ApacheHttpHandshakeClient implements HandshakeService {

    private final CloseableHttpClient httpClient;

    public ApacheHttpHandshakeClient(CloseableHttpClient httpClient) {
        this.httpClient = httpClient;
    }

    @Override
    public HandShakeResponse handshake(HandShakeRequest request) {
        // A non-negative number below Integer.MAX_VALUE, sent as decimal text.
        String code = Integer.toString(ThreadLocalRandom.current().nextInt(Integer.MAX_VALUE));
        HttpPost post = new HttpPost("http://" + request.getIpPort() + "/health/handShake");
        post.setHeader("code", code);
        long start = System.currentTimeMillis();
        try {
            HttpResponse response = httpClient.execute(post);
            // The body is read to its end and discarded so the connection can be reused; only the
            // status and headers matter.
            EntityUtils.consumeQuietly(response.getEntity());
            long cost = System.currentTimeMillis() - start;
            Header status = response.getFirstHeader("HandShakeStatus");
            Header echo = response.getFirstHeader("code");
            // Any of these conditions fails the handshake, for example a sent code 12345 answered
            // with 54321.
            if (response.getStatusLine().getStatusCode() != 200 || status == null || echo == null || !code.equals(echo.getValue())) {
                return failed(request, "bad answer " + response.getStatusLine(), null, cost);
            }
            // Status text that names no constant makes valueOf throw, and the catch turns that
            // into a failed response.
            HandShakeStatus handShakeStatus = HandShakeStatus.valueOf(status.getValue());
            if (handShakeStatus == HandShakeStatus.REFUSE) {
                return failed(request, "refused", null, cost);
            }
            return new HandShakeResponse(handShakeStatus, cost, null);
        } catch (Exception e) {
            // The cost is still measured, up to the moment of the error.
            return failed(request, e.getMessage(), e, System.currentTimeMillis() - start);
        }
    }

    /**
     * Every failure reports REFUSE, so a refusal and a broken connection share one status; only
     * the exception message tells them apart.
     */
    private HandShakeResponse failed(HandShakeRequest request, String reason, Throwable cause, long cost) {
        return new HandShakeResponse(HandShakeStatus.REFUSE, cost,
            new HandShakeException("handshake with " + request.getIpPort() + " failed: " + reason, cause));
    }
}
