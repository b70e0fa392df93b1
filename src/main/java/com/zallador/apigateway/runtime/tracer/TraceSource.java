package com.zallador.apigateway.runtime.tracer;

import com.zallador.apigateway.persistence.query.GatewayQuery;

import java.util.List;

/**
 * A store of trace spans of one kind (request/response, mediator, server log): which requests it
 * has spans for, and the spans of a request as a tree.
 *
 * @param <T> the kind of span stored
 */
public interface TraceSource<T extends TraceSpan> {

	String getSourceId();

	/** The correlation ids of the stored spans that match the query. */
	List<CorrelationIDInfo> query(GatewayQuery.RootQuery<T> rootQuery);

	/** The spans of the request as a tree. */
	TraceTree getTraceTree(CorrelationIDInfo correlationIDInfo);

	/** The spans of the request that are not part of the tree. */
	List<TraceSpan> getTraceSpans(CorrelationIDInfo correlationIDInfo);
}
