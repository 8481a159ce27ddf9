/*
 * Drives the node's HTTP entrance directly with HttpURLConnection rather than a Feign client. Each
 * request body is a CommonRpcParam in the default binary codec, and the service method travels in
 * the originalUri header. Responses are decoded with the same codec, error bodies included, so a
 * server exception comes back as an object. The node starts once with no discovery ids, and every
 * test uses the props service.
 */
package kd.bos.mservice.rpc.feign.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import kd.bos.mservice.common.exception.RpcException;
import kd.bos.mservice.common.rpc.param.CommonRpcParam;
import kd.bos.mservice.common.rpc.param.KdFeignContext;
import kd.bos.mservice.context.KdExternalContext;
import kd.bos.mservice.context.KdExternalRequestContext;
import kd.bos.mservice.rpc.NodeTestSupport;
import kd.bos.mservice.serialization.KServiceSerialization;
import kd.bos.mservice.serialization.KServiceSerializationFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Platform service methods through /kdConverterServiceRequest, and the entrance filter's checks, on a started
 * node whose configuration defines the service "props" (java.util.Properties).
 */
class ConverterServiceTest {

    /**
     * This is the same codec the converter uses for bodies, so the requests and responses match
     * what the server reads and writes.
     */
    private static final KServiceSerialization JAVAOBJ = KServiceSerializationFactory.getDefaultBinarySerializer();

    private static ConfigurableApplicationContext node;

    @BeforeAll
    static void start() {
        // No service ids are listed, since every request is sent to this node's port directly.
        node = NodeTestSupport.startNode(new String[0]);
    }

    @AfterAll
    static void stop() {
        node.close();
    }

    private static CommonRpcParam param(Object... params) {
        CommonRpcParam param = new CommonRpcParam();
        param.setParams(params);
        // The base context is what the auth check inspects; the last test swaps it for an external
        // context.
        param.setBaseContext(KdFeignContext.create());
        return param;
    }

    /** POSTs a body to a path; gives the status and the body. */
    private static Object[] post(String path, String originalUri, CommonRpcParam param) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + System.getProperty("server.port") + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/xx-kd-serialization");
        // originalUri names the service method, such as /props/set. It is omitted when posting to
        // a service path directly.
        if (originalUri != null) {
            connection.setRequestProperty("originalUri", originalUri);
        }
        try (OutputStream out = connection.getOutputStream()) {
            // A null param sends an empty body.
            if (param != null) {
                JAVAOBJ.serialize(param, out);
            }
        }
        int status = connection.getResponseCode();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // From status 400 up, the body is read from the error stream. A null stream is allowed by
        // try-with-resources and by the loop guard, and leaves the body empty.
        try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            byte[] buffer = new byte[4096];
            for (int n; in != null && (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
        }
        return new Object[] {status, body.toByteArray()};
    }

    private static Object result(Object[] response) {
        byte[] body = (byte[]) response[1];
        // An empty body, as from a method returning nothing, decodes to null.
        return body.length == 0 ? null : JAVAOBJ.deserialize(new ByteArrayInputStream(body), Object.class);
    }

    @Test
    void definedMethodsAnswerByPostParamsAndByRestTemplateGetQuery() throws IOException {
        // set takes the positional params key and v1 and returns nothing, so the body is empty and
        // the result null.
        Object[] set = post("/kdConverterServiceRequest", "/props/set", param("key", "v1"));
        assertEquals(200, set[0]);
        assertNull(result(set));

        // For a restTemplate GET the single param is a query string. get uses key=key and ignores
        // unused=1, returning the v1 stored just above.
        CommonRpcParam get = param("key=key&unused=1");
        Map<String, String> attachments = get.getAttachments();
        attachments.put("rpcType", "restTemplate");
        attachments.put("rpcRequestMethod", "GET");
        assertEquals("v1", result(post("/kdConverterServiceRequest", "/props/get", get)));
    }

    @Test
    void anUndefinedPathAnswers500WithTheServerException() throws IOException {
        // /props/none is not defined. The 500 body decodes to an RpcServerException whose message
        // names that path.
        Object[] response = post("/kdConverterServiceRequest", "/props/none", param("key"));
        assertEquals(500, response[0]);
        Object error = result(response);
        assertTrue(error instanceof RpcException.RpcServerException);
        assertTrue(((Throwable) error).getMessage().contains("/props/none"));
    }

    @Test
    void anotherPathWithoutRpcContextAnswers500WithTheFiltersMessage() throws IOException {
        // Posting straight to /props/get with no body and no originalUri fails in the filter. The
        // answer is a plain-text message, not an encoded object.
        Object[] response = post("/props/get", null, null);
        assertEquals(500, response[0]);
        assertEquals("The invoke /props/get request rpcContext_header is empty", new String((byte[]) response[1], StandardCharsets.UTF_8));
    }

    @Test
    void withAuthOnAContextWithoutAuthIsRefused() throws IOException {
        System.setProperty("mservice.auth.enable", "true");
        try {
            CommonRpcParam param = param("key", "v2");
            // An external context with a null second argument replaces the Feign context. With
            // auth on, the entrance refuses it with a message containing "auth_context is empty".
            param.setBaseContext(new KdExternalContext(new KdExternalRequestContext("t", "a", "u", "trace-1"), null));
            Object[] response = post("/kdConverterServiceRequest", "/props/set", param);
            assertEquals(500, response[0]);
            assertTrue(new String((byte[]) response[1], StandardCharsets.UTF_8).contains("auth_context is empty"));
        } finally {
            System.clearProperty("mservice.auth.enable");
        }
    }
}
