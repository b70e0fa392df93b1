/*
 * Holds one request's correlation ID as a mutable bean, with Swagger annotations describing it as
 * an API model.
 */
package com.zallador.apigateway.runtime.tracer;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * The correlation id that ties the trace spans of one request together.
 */
@ApiModel(value = "CorrelationIDInfo", description = "The correlation ID of a traced request")
public class CorrelationIDInfo {

	@ApiModelProperty(value = "The correlation ID of the request")
	private String correlationId;

	/**
	 * Leaves the ID null until setCorrelationId is called.
	 */
	public CorrelationIDInfo() {
		// Default constructor
	}

	public CorrelationIDInfo(String correlationId) {
		this.correlationId = correlationId;
	}

	public String getCorrelationId() {
		return correlationId;
	}

	public void setCorrelationId(String correlationId) {
		this.correlationId = correlationId;
	}

	@Override
	public String toString() {
		// Returns the bare ID with no label, or null when none was set.
		return correlationId;
	}
}
