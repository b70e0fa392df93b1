package com.zallador.pg.tracer;

import com.zallador.apigateway.api.model.tracer.MediatorTraceSpan;
import com.zallador.apigateway.api.model.tracer.RequestResponseTraceSpan;
import com.zallador.apigateway.runtime.tracer.TraceSource;
import com.zallador.apigateway.runtime.tracer.TraceSpan;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.mediators.GatewayTracer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracing of one request on the current thread, for the duration of a try-with-resources block.
 * Opening it starts the thread's {@link GatewayTracer}; closing it saves the recorded spans under
 * the session's correlation id (unless the session was muted or no API was set) and stops the
 * tracer.
 */
public class GatewayTracerSession implements AutoCloseable {

    private static final PGLoggingResources LOG_RES = new PGLoggingResources(GatewayTracerSession.class,
            ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);

    public static final String TRACE_SPAN_MANAGER_BEAN = "traceSpanManager";

    private final List<TraceSource> sources;

    private final GatewayTracer tracer;

    private String correlationID;

    private boolean muted;

    @SuppressWarnings("unchecked")
    public GatewayTracerSession(List<? extends TraceSource> sources) {
        this.sources = sources != null ? Collections.unmodifiableList(new ArrayList<TraceSource>(sources))
                : Collections.<TraceSource>emptyList();
        this.tracer = GatewayTracer.instance.get();
        this.tracer.start(null);
    }

    public List<TraceSource> getSources() {
        return sources;
    }

    public String getCorrelationID() {
        return correlationID != null ? correlationID : tracer.getCorrelationID();
    }

    public void setCorrelationID(String correlationID) {
        this.correlationID = correlationID;
    }

    public void setApiId(String apiId) {
        tracer.setApiId(apiId);
    }

    /**
     * Stops recording for the rest of the request; nothing of this session is saved.
     */
    public void muteSession() {
        muted = true;
        tracer.mute();
    }

    public boolean isMuted() {
        return muted;
    }

    @Override
    public void close() {
        try {
            if (muted || tracer.getApiId() == null) {
                return;
            }
            List<TraceSpan> spans = tracer.getSpans();
            if (spans.isEmpty()) {
                return;
            }
            String id = getCorrelationID();
            for (TraceSpan span : spans) {
                if (span instanceof MediatorTraceSpan) {
                    ((MediatorTraceSpan) span).setCorrelationID(id);
                } else if (span instanceof RequestResponseTraceSpan) {
                    ((RequestResponseTraceSpan) span).setCorrelationID(id);
                }
            }
            ITraceSpanManager manager = BeanConfigUtil.getInstance().getBean(TRACE_SPAN_MANAGER_BEAN);
            if (manager != null) {
                manager.saveTraceSpans(new ArrayList<TraceSpan>(spans));
            }
        } catch (RuntimeException e) {
            LOG_RES.logger().debugStackTrace("Saving the trace spans failed", e);
        } finally {
            tracer.stop();
        }
    }
}
