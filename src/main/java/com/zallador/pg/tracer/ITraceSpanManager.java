package com.zallador.pg.tracer;

import com.zallador.apigateway.runtime.tracer.TraceSpan;

import java.util.Collection;

/**
 * Saves the spans recorded for a traced request.
 */
public interface ITraceSpanManager {

    void saveTraceSpans(Collection<TraceSpan> traceSpans);
}
