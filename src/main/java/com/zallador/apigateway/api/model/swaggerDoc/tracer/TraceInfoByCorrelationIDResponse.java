/*
 * Gives a map from string keys to lists of trace logs its own type.
 */
package com.zallador.apigateway.api.model.swaggerDoc.tracer;

import com.zallador.apigateway.runtime.tracer.SimpleTraceTree;

import java.util.HashMap;
import java.util.List;

public class TraceInfoByCorrelationIDResponse extends
		HashMap<String, List<SimpleTraceTree.TraceLog>> {
}
