/*
 * Declares the storage of mediator trace spans: create, update, delete by id, and lookups by
 * correlation id or by query.
 */
package com.zallador.pg.tracer;

import com.zallador.apigateway.api.model.tracer.MediatorTraceSpan;
import com.zallador.apigateway.persistence.query.GatewayQuery;

import java.util.List;

/**
 * Stores the spans of the mediators that processed traced requests.
 */
public interface IMediatorTraceSpanManager {

    void create(MediatorTraceSpan mediatorTraceSpan);

    void update(MediatorTraceSpan mediatorTraceSpan);

    void delete(String id);

    /**
     * Returns the spans of one request, which GatewayTracerSession.close tags with the same
     * correlation id.
     */
    List<MediatorTraceSpan> getMediatorTraceSpanForCorrelationID(String correlationID);

    List<MediatorTraceSpan> getAllMediatorTraceSpan(GatewayQuery.RootQuery<MediatorTraceSpan> query);
}
