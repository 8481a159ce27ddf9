/*
 * Copies a trace span's ids into the RPC parameter's attachment map under the B3 names, changing
 * that map in place.
 */
package kd.bos.mservice.rpc.interceptors.trace;

import java.util.Map;

import kd.bos.mservice.common.rpc.param.CommonRpcParam;
import kd.bos.trace.core.InnerSpan;

/**
 * Writes a span into a call's attachments as B3 trace headers.
 */
public class FeignSpanInjector {

    public void inject(InnerSpan span, CommonRpcParam params) {
        Map<String, String> attachments = params.getAttachments();
        attachments.put("X-B3-TraceId", span.getTraceId());
        attachments.put("X-B3-SpanId", span.getSpanId());
        // Without a parent id the key is left out rather than mapped to null.
        if (span.getParentId() != null) {
            attachments.put("X-B3-ParentSpanId", span.getParentId());
        }
        attachments.put("X-B3-Sampled", span.isSampled() ? "1" : "0");
    }
}
