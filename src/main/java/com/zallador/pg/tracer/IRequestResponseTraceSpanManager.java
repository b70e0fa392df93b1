/*
 * Declares the storage of request/response trace spans: create, update, delete by id, and lookup
 * by query; no lookup by correlation id is declared.
 */
package com.zallador.pg.tracer;

import com.zallador.apigateway.api.model.tracer.RequestResponseTraceSpan;
import com.zallador.apigateway.persistence.query.GatewayQuery;

import java.util.List;

/**
 * Stores the spans of the request/response exchanges of traced requests.
 */
public interface IRequestResponseTraceSpanManager {

    void create(RequestResponseTraceSpan requestResponseTraceSpan);

    void update(RequestResponseTraceSpan requestResponseTraceSpan);

    void delete(String id);

    List<RequestResponseTraceSpan> getRequestResponseTraceSpans(GatewayQuery.RootQuery<RequestResponseTraceSpan> query);
}
