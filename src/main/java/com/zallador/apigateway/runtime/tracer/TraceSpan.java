package com.zallador.apigateway.runtime.tracer;

import java.util.List;

/**
 * Simple interface representing a generic span in the trace tree.
 *
 */
public interface TraceSpan {

	String getParentId();

	String getSpanId();

	String getPrevSpanId();

	List<TraceSpan> getChildren();

	List<SimpleTraceTree.TraceLog> flatten();

	/**
	 * Returns the span with the same span ID in this subtree, this one included, or null.
	 */
	TraceSpan findChild(TraceSpan child);

	void merge(TraceSpan otherNode);

	void sequence();
	
	void addChild(TraceSpan span);
	
	long getStartTime();
	
	long getEndTime();
	
	long getStartDate();
	
	long getEndDate();
}
