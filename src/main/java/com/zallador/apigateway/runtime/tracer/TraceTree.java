package com.zallador.apigateway.runtime.tracer;

/**
 * Simple tree representation of trace data for an event.
 *
 */
public interface TraceTree<T extends TraceSpan> {

	/**
	 * SimpleTraceTree also attaches orphan span groups before returning its root.
	 */
	T getRoot();

}
