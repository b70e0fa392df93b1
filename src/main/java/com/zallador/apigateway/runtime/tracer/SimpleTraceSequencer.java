package com.zallador.apigateway.runtime.tracer;

import java.util.List;

/**
 * Puts the spans of one request, gathered from several sources, into one sequence: the trees are
 * merged, the spans ordered, and the result flattened into trace log entries.
 */
public class SimpleTraceSequencer {

	@SuppressWarnings("unchecked")
	public List<SimpleTraceTree.TraceLog> sequence(List<TraceTree> trees) {
		SimpleTraceTree merged = new SimpleTraceTree();
		if (trees != null) {
			for (TraceTree tree : trees) {
				merged.merge(tree);
			}
		}
		merged.sequence();
		return merged.flatten();
	}
}
