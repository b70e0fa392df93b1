/*
 * Adapts the server log trace span manager to the TraceSource contract under the id
 * serverLogSource. query runs the caller's root query and maps each returned span that carries a
 * correlation ID to a CorrelationIDInfo, without merging spans that share an ID. getTraceTree
 * takes one such ID, fetches every span stored under it, and adds them to a new tree. The manager
 * is looked up as a bean on each call, and none of the methods keeps state between calls.
 */
package com.zallador.apigateway.core.tracer.sources;

import com.zallador.apigateway.api.model.tracer.ServerLogTraceSpan;
import com.zallador.apigateway.core.datastore.query.GatewayQueryHelper;
import com.zallador.apigateway.persistence.query.GatewayQuery;
import com.zallador.apigateway.runtime.tracer.CorrelationIDInfo;
import com.zallador.apigateway.runtime.tracer.SimpleTraceTree;
import com.zallador.apigateway.runtime.tracer.TraceSource;
import com.zallador.apigateway.runtime.tracer.TraceSpan;
import com.zallador.apigateway.runtime.tracer.TraceTree;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.tracer.IServerLogTraceSpanManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Trace source for the server log lines written while a traced request was processed.
 */
public class ServerLogSource implements TraceSource<ServerLogTraceSpan> {

    @Override
    public String getSourceId() {
        return "serverLogSource";
    }

    @Override
    public List<CorrelationIDInfo> query(GatewayQuery.RootQuery<ServerLogTraceSpan> rootQuery) {
        // A null result from the manager is treated as no match rather than an error.
        List<ServerLogTraceSpan> spans = getManager().getServerLogTraceSpans(rootQuery);
        if (spans == null) {
            return Collections.emptyList();
        }
        // Spans without a correlation ID are dropped; one entry per matching span.
        return spans.stream().map(ServerLogTraceSpan::getCorrelationID)
                .filter(Objects::nonNull)
                .map(CorrelationIDInfo::new)
                .collect(Collectors.toList());
    }

    @Override
    public TraceTree getTraceTree(CorrelationIDInfo correlationIDInfo) {
        SimpleTraceTree traceTree = new SimpleTraceTree();
        // Only one key is matched: an ID such as abc gives the query correlationID = abc.
        Map<String, String> query = new HashMap<>();
        query.put("correlationID", correlationIDInfo.getCorrelationId());
        List<ServerLogTraceSpan> spans = getManager().getServerLogTraceSpans(GatewayQueryHelper.buildKeyValueQuery(query));
        // With no spans found the tree is still returned, empty, rather than null.
        if (spans != null) {
            spans.forEach(traceTree::addSpan);
        }
        return traceTree;
    }

    @Override
    public List<TraceSpan> getTraceSpans(CorrelationIDInfo correlationIDInfo) {
        // The spans are only exposed through getTraceTree.
        return Collections.emptyList();
    }

    /**
     * Nothing is cached, so every call asks the bean registry again, and a bean of another type
     * fails here with ClassCastException.
     */
    private static IServerLogTraceSpanManager getManager() {
        return (IServerLogTraceSpanManager) BeanConfigUtil.getInstance().getBean("serverLogTraceSpanManager");
    }
}
