package com.zallador.pg.tracer;

import com.zallador.apigateway.api.model.tracer.ServerLogTraceSpan;
import com.zallador.apigateway.persistence.query.GatewayQuery;

import java.util.List;

/**
 * Stores the server log lines written while traced requests were processed.
 */
public interface IServerLogTraceSpanManager {

    void create(ServerLogTraceSpan serverLogTraceSpan);

    void update(ServerLogTraceSpan serverLogTraceSpan);

    void delete(String id);

    List<ServerLogTraceSpan> getServerLogTraceSpans(GatewayQuery.RootQuery<ServerLogTraceSpan> query);
}
