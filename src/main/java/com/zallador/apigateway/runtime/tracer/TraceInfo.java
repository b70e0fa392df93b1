package com.zallador.apigateway.runtime.tracer;

/**
 * What a trace span records about an event (server log lines, a mediator's inputs and outputs, a
 * request and its response); the info type names the kind.
 */
public interface TraceInfo {

	String getInfoType();
}
