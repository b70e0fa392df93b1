/*
 * Response holder for an import of trace data, combining the API's ID and type with two lists. One
 * list holds transaction events; the other holds trace logs grouped under string keys. The class
 * only stores and returns values and does no checking or conversion.
 */
package com.zallador.apigateway.api.model.swaggerDoc.tracer;

import io.swagger.annotations.ApiModelProperty;

import java.util.List;

public class ImportTraceInfoResponse {

	@ApiModelProperty(value = "The ID of the API for which the event(s) was/were generated.")
	private String apiId;

	@ApiModelProperty(value = "The type of the API for which the event(s) was/were generated. Possible values are REST, SOAP, OData.")
	private String apiType;
	
	/**
	 * The getter and setter keep the underscore, so property naming taken from them exposes this
	 * field as "transaction_events", not as a camel-case name.
	 */
	@ApiModelProperty(value = "The list of transaction events that were available in the imported archive.")
	private List<TransactionEventObject> transaction_events;

	/**
	 * Each element is itself a map from a string key to a list of trace logs, per the map type it
	 * extends.
	 */
	@ApiModelProperty(value = "The detailed trace information of each event in the archive with the corresponding correlation ID.")
	private List<TraceInfoByCorrelationIDResponse> traceInfo;

	public String getApiId() {
		return apiId;
	}

	public void setApiId(String apiId) {
		this.apiId = apiId;
	}

	public String getApiType() {
		return apiType;
	}

	public void setApiType(String apiType) {
		this.apiType = apiType;
	}

	public List<TransactionEventObject> getTransaction_events() {
		return transaction_events;
	}

	public void setTransaction_events(List<TransactionEventObject> transaction_events) {
		this.transaction_events = transaction_events;
	}


	public List<TraceInfoByCorrelationIDResponse> getTraceInfo() {
		return traceInfo;
	}

	public void setTraceInfo(List<TraceInfoByCorrelationIDResponse> traceInfo) {
		this.traceInfo = traceInfo;
	}
	
}
