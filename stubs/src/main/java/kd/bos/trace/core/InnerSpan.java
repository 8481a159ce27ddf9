// Stand-in for the platform's InnerSpan: one timed step of a trace, with its tags and events.
package kd.bos.trace.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class InnerSpan {

    private final String name;
    private final String traceId;
    private final String spanId;
    private final String parentId;
    private final boolean sampled;
    private final long begin = System.currentTimeMillis();
    private final Map<String, Object> tags = new LinkedHashMap<>();
    private final List<String> events = new ArrayList<>();
    private InnerSpan savedSpan;
    private long end;

    InnerSpan(String name, String traceId, String spanId, String parentId, boolean sampled) {
        this.name = name;
        this.traceId = traceId;
        this.spanId = spanId;
        this.parentId = parentId;
        this.sampled = sampled;
    }

    public void tag(String key, String value) {
        if (value != null) {
            tags.put(key, value);
        }
    }

    public Map<String, Object> tags() {
        return tags;
    }

    public void logEvent(String event) {
        events.add(event);
    }

    public List<String> events() {
        return events;
    }

    /** Ends the span once; a sampled span is then reported. */
    public synchronized void stop() {
        if (end == 0) {
            end = System.currentTimeMillis();
            if (sampled) {
                InnerTracer.report(this);
            }
        }
    }

    public String getName() {
        return name;
    }

    public String getTraceId() {
        return traceId;
    }

    public String getSpanId() {
        return spanId;
    }

    public String getParentId() {
        return parentId;
    }

    public boolean isSampled() {
        return sampled;
    }

    InnerSpan getSavedSpan() {
        return savedSpan;
    }

    void setSavedSpan(InnerSpan savedSpan) {
        this.savedSpan = savedSpan;
    }

    @Override
    public String toString() {
        return name + " trace=" + traceId + " span=" + spanId + " parent=" + parentId + " cost=" + (end - begin)
            + "ms tags=" + tags + " events=" + events;
    }
}
