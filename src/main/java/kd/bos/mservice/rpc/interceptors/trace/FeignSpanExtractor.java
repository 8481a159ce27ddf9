package kd.bos.mservice.rpc.interceptors.trace;

import java.util.Map;

import kd.bos.mservice.common.rpc.param.CommonRpcParam;
import kd.bos.trace.core.InnerFactory;
import kd.bos.trace.core.InnerSpan;

/**
 * Reads the consumer's span from a call's B3 attachments, with the consumer's tags (attachments named
 * "consumer.*").
 */
public class FeignSpanExtractor {

    /**
     * The consumer's span, or null when the call carries no trace.
     */
    public InnerSpan joinTrace(CommonRpcParam params) {
        Map<String, String> attachments = params.getAttachments();
        String traceId = attachments.get("X-B3-TraceId");
        String spanId = attachments.get("X-B3-SpanId");
        // Trace and span id are both needed; either one missing means no trace.
        if (traceId == null || spanId == null) {
            return null;
        }
        InnerSpan span = InnerFactory.getTracer().joinSpan("consumer", traceId, spanId,
            attachments.get("X-B3-ParentSpanId"), !"0".equals(attachments.get("X-B3-Sampled")));
        attachments.forEach((key, value) -> {
            // Keys are tagged with their "consumer." prefix.
            if (key.startsWith("consumer.")) {
                span.tag(key, value);
            }
        });
        return span;
    }
}
