/*
 * Carries a Feign request over an Apache HttpClient and turns the reply back into a Feign
 * Response. Feign's connect timeout, read timeout and redirect choice become a per-request
 * RequestConfig. All headers except Content-Length are copied, and any body is streamed through a
 * ConsumerStreamEntity. The reply's status, reason phrase, grouped headers and unread content
 * stream go back to Feign.
 */
package kd.bos.mservice.rpc.feign.httpclient;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import feign.Client;
import feign.Request;
import feign.Response;

import kd.bos.mservice.rpc.feign.httpclient.entity.ConsumerStreamEntity;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.protocol.HTTP;

/**
 * Feign client over Apache HttpClient; the request body is written straight into the connection.
 */
public class KdApacheHttpClient implements Client {

    private final HttpClient httpClient;

    public KdApacheHttpClient(HttpClient httpClient) {
        this.httpClient = httpClient;
    }

    @Override
    public Response execute(Request request, Request.Options options) throws IOException {
        RequestBuilder builder = RequestBuilder.create(request.httpMethod().name()).setUri(request.url())
            .setConfig(RequestConfig.custom().setConnectTimeout(options.connectTimeoutMillis())
                .setSocketTimeout(options.readTimeoutMillis()).setRedirectsEnabled(options.isFollowRedirects()).build());
        // A header with several values is sent as several header lines, one per value.
        request.headers().forEach((name, values) -> {
            // the entity decides how the length is sent
            if (!HTTP.CONTENT_LEN.equalsIgnoreCase(name)) {
                values.forEach(value -> builder.addHeader(name, value));
            }
        });
        byte[] body = request.body();
        // A request whose body is null is sent with no entity at all.
        if (body != null) {
            builder.setEntity(new ConsumerStreamEntity(out -> {
                try {
                    out.write(body);
                } catch (IOException e) {
                    // The writer callback cannot throw checked exceptions, so a write failure is
                    // rethrown wrapped in UncheckedIOException.
                    throw new UncheckedIOException(e);
                }
            }));
        }
        HttpResponse response = httpClient.execute(builder.build());
        Map<String, Collection<String>> headers = new HashMap<>();
        // Repeated header names in the reply, such as two Set-Cookie lines, are grouped into one
        // list in arrival order.
        for (Header header : response.getAllHeaders()) {
            headers.computeIfAbsent(header.getName(), k -> new ArrayList<>()).add(header.getValue());
        }
        HttpEntity entity = response.getEntity();
        Response.Builder result = Response.builder().status(response.getStatusLine().getStatusCode())
            .reason(response.getStatusLine().getReasonPhrase()).headers(headers).request(request);
        // A reply without an entity, such as a 204, gets no body.
        if (entity != null) {
            // An unknown length (-1) or one beyond int range becomes null, which Feign treats as
            // an unknown length; for example 512 stays 512, while 3000000000 becomes null.
            long length = entity.getContentLength();
            result.body(entity.getContent(), length < 0 || length > Integer.MAX_VALUE ? null : (int) length);
        }
        return result.build();
    }
}
