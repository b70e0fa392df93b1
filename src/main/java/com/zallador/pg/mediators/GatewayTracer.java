package com.zallador.pg.mediators;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import com.zallador.apigateway.api.model.tracer.MediatorTraceSpan;
import com.zallador.apigateway.api.model.tracer.RequestResponseTraceSpan;
import com.zallador.apigateway.runtime.tracer.SimpleTraceTree;
import com.zallador.apigateway.runtime.tracer.TraceSpan;

/**
 * Records the trace of the request processed by the current thread: a tree of spans, one per
 * mediator ({@link MediatorTracer}) and one per request/response exchange ({@link RequestResponseTracer}).
 * Nothing is recorded (and no value supplier is called) unless the tracer was started for the request
 * with {@link #start(String)}; the recorded spans are read with {@link #getSpans()} and discarded by
 * {@link #stop()}.
 * <p>
 * Span ids are hierarchical: the first top-level span is "1", its children "1.1", "1.2", and so on;
 * each span refers to its parent and to its previous sibling.
 */
public class GatewayTracer {

    public static final ThreadLocal<GatewayTracer> instance = ThreadLocal.withInitial(GatewayTracer::new);

    private boolean active;

    private String correlationID;

    private String apiId;

    private final List<TraceSpan> spans = new ArrayList<TraceSpan>();

    private final Deque<SimpleTraceTree.SimpleTraceSpan> stack = new ArrayDeque<SimpleTraceTree.SimpleTraceSpan>();

    /** Number of children and last child id of each open span id ("" for the top level). */
    private final Map<String, Integer> childCounts = new HashMap<String, Integer>();

    private final Map<String, String> lastChild = new HashMap<String, String>();

    /**
     * Starts recording for a request; a blank correlation id gets a random one.
     */
    public void start(String correlationID) {
        reset();
        this.correlationID = correlationID == null || correlationID.isEmpty() ? UUID.randomUUID().toString()
                : correlationID;
        this.active = true;
    }

    /**
     * Stops recording and forgets the recorded spans.
     */
    public void stop() {
        reset();
    }

    /** Stops recording for the rest of the request, keeping what was recorded. */
    public void mute() {
        this.active = false;
    }

    private void reset() {
        active = false;
        correlationID = null;
        apiId = null;
        spans.clear();
        stack.clear();
        childCounts.clear();
        lastChild.clear();
    }

    public boolean isActive() {
        return active;
    }

    public String getCorrelationID() {
        return correlationID;
    }

    public String getApiId() {
        return apiId;
    }

    /** Sets the API of the request on the tracer and on the request/response spans recorded so far. */
    public void setApiId(String apiId) {
        this.apiId = apiId;
        for (TraceSpan span : spans) {
            if (span instanceof RequestResponseTraceSpan) {
                ((RequestResponseTraceSpan) span).setApiId(apiId);
            }
        }
    }

    /**
     * @return the spans recorded so far, in the order they were opened
     */
    public List<TraceSpan> getSpans() {
        return Collections.unmodifiableList(new ArrayList<TraceSpan>(spans));
    }

    /**
     * @return the innermost open span, null when none is open
     */
    public SimpleTraceTree.SimpleTraceSpan getCurrentSpan() {
        return stack.peek();
    }

    /**
     * @return the name (mediator) or type (request/response) of the innermost open span, null when
     *         none is open
     */
    public String getCurrentSpanName() {
        return spanName(stack.peek());
    }

    private static String spanName(TraceSpan span) {
        if (span instanceof MediatorTraceSpan) {
            return ((MediatorTraceSpan) span).getName();
        }
        if (span instanceof RequestResponseTraceSpan) {
            return ((RequestResponseTraceSpan) span).getType();
        }
        return null;
    }

    public void input(String key, Supplier<Object> value) {
        MediatorTraceSpan span = currentSpan(MediatorTraceSpan.class, null);
        if (span != null) {
            span.input(key, value.get());
        }
    }

    public void output(String key, Supplier<Object> value) {
        MediatorTraceSpan span = currentSpan(MediatorTraceSpan.class, null);
        if (span != null) {
            span.output(key, value.get());
        }
    }

    /**
     * Adds an output to the innermost open mediator span of that name.
     */
    public void output(String key, Supplier<Object> value, String spanName) {
        MediatorTraceSpan span = currentSpan(MediatorTraceSpan.class, spanName);
        if (span != null) {
            span.output(key, value.get());
        }
    }

    public void config(String key, Supplier<Object> value) {
        MediatorTraceSpan span = currentSpan(MediatorTraceSpan.class, null);
        if (span != null) {
            span.config(key, value.get());
        }
    }

    public void request(String key, Supplier<Object> value) {
        RequestResponseTraceSpan span = currentSpan(RequestResponseTraceSpan.class, null);
        if (span != null) {
            span.request(key, value.get());
        }
    }

    public void response(String key, Supplier<Object> value) {
        RequestResponseTraceSpan span = currentSpan(RequestResponseTraceSpan.class, null);
        if (span != null) {
            span.response(key, value.get());
        }
    }

    public void statusCode(String statusCode) {
        RequestResponseTraceSpan span = currentSpan(RequestResponseTraceSpan.class, null);
        if (span != null) {
            span.setStatusCode(statusCode);
        }
    }

    /**
     * @return the innermost open span of that class (and name, when given), null when not recording
     */
    private <T extends TraceSpan> T currentSpan(Class<T> type, String name) {
        if (!active) {
            return null;
        }
        for (SimpleTraceTree.SimpleTraceSpan span : stack) {
            if (type.isInstance(span) && (name == null || name.equals(spanName(span)))) {
                return type.cast(span);
            }
        }
        return null;
    }

    private String[] nextIds() {
        SimpleTraceTree.SimpleTraceSpan parent = stack.peek();
        String parentId = parent == null ? "root" : parent.getSpanId();
        String key = parent == null ? "" : parent.getSpanId();
        int count = childCounts.merge(key, 1, Integer::sum);
        String spanId = parent == null ? String.valueOf(count) : parent.getSpanId() + "." + count;
        String prev = lastChild.put(key, spanId);
        return new String[] { spanId, parentId, prev };
    }

    private void open(SimpleTraceTree.SimpleTraceSpan span) {
        span.setStartTime(System.nanoTime());
        span.setStartDate(System.currentTimeMillis());
        spans.add(span);
        stack.push(span);
    }

    private void close(SimpleTraceTree.SimpleTraceSpan span) {
        if (span == null) {
            return;
        }
        span.setEndTime(System.nanoTime());
        span.setEndDate(System.currentTimeMillis());
        if (stack.contains(span)) {
            while (!stack.isEmpty() && stack.pop() != span) {
                // spans left open inside this one are closed with it
            }
        }
    }

    private MediatorTraceSpan openMediatorSpan(String name) {
        if (!active) {
            return null;
        }
        String[] ids = nextIds();
        MediatorTraceSpan span = new MediatorTraceSpan(name, ids[0], ids[1], ids[2]);
        span.setId(UUID.randomUUID().toString());
        span.setCorrelationID(correlationID);
        open(span);
        return span;
    }

    private RequestResponseTraceSpan openRequestResponseSpan(String type) {
        if (!active) {
            return null;
        }
        String[] ids = nextIds();
        RequestResponseTraceSpan span = new RequestResponseTraceSpan(type, ids[0], ids[1], ids[2]);
        span.setId(UUID.randomUUID().toString());
        span.setCorrelationID(correlationID);
        span.setApiId(apiId);
        open(span);
        return span;
    }

    /**
     * The span of a mediator (policy, stage, sequence) for the duration of a try-with-resources block.
     */
    public static class MediatorTracer implements AutoCloseable {

        private final GatewayTracer tracer;

        private final MediatorTraceSpan span;

        public MediatorTracer(String name) {
            this.tracer = instance.get();
            this.span = tracer.openMediatorSpan(name);
        }

        public MediatorTraceSpan getSpan() {
            return span;
        }

        public void input(String key, Supplier<Object> value) {
            if (span != null && tracer.isActive()) {
                span.input(key, value.get());
            }
        }

        public void output(String key, Supplier<Object> value) {
            if (span != null && tracer.isActive()) {
                span.output(key, value.get());
            }
        }

        public void config(String key, Supplier<Object> value) {
            if (span != null && tracer.isActive()) {
                span.config(key, value.get());
            }
        }

        @Override
        public void close() {
            tracer.close(span);
        }
    }

    /**
     * The span of a request/response exchange (with the client or with a native service) for the
     * duration of a try-with-resources block.
     */
    public static class RequestResponseTracer implements AutoCloseable {

        private final GatewayTracer tracer;

        private final RequestResponseTraceSpan span;

        public RequestResponseTracer(String type) {
            this.tracer = instance.get();
            this.span = tracer.openRequestResponseSpan(type);
        }

        public RequestResponseTraceSpan getSpan() {
            return span;
        }

        public void request(String key, Supplier<Object> value) {
            if (span != null && tracer.isActive()) {
                span.request(key, value.get());
            }
        }

        public void response(String key, Supplier<Object> value) {
            if (span != null && tracer.isActive()) {
                span.response(key, value.get());
            }
        }

        public void statusCode(String statusCode) {
            if (span != null && tracer.isActive()) {
                span.setStatusCode(statusCode);
            }
        }

        @Override
        public void close() {
            tracer.close(span);
        }
    }
}
