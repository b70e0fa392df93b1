/*
 * Request body naming an API, its type and the correlation-ID entries whose traces are to be
 * archived. The annotations only describe the fields for Swagger documentation and enforce no
 * values.
 */
package com.zallador.apigateway.api.model.swaggerDoc.tracer;

import com.zallador.apigateway.api.model.swaggerDoc.CorrelationIDInfo;

import io.swagger.annotations.ApiModelProperty;

import java.util.List;

public class ArchiveTraceInfoRequest {

	@ApiModelProperty(value = "The UUID of the API from which the tracer events are exported.")
	private String apiId;
	
	/**
	 * Stored as free text; nothing here restricts it to the values the description lists.
	 */
	@ApiModelProperty(value = "The type of the API. Possible values are SOAP, REST, ODATA")
	private String apiType;

	@ApiModelProperty(value = "Specifies the list of Correlation ID data for which trace information should be archived.")
	private List<CorrelationIDInfo> correlationIDs;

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

	public List<CorrelationIDInfo> getCorrelationIDs() {
		return correlationIDs;
	}

	/**
	 * Keeps the caller's list reference as given; the field stays null if never set.
	 */
	public void setCorrelationIDs(List<CorrelationIDInfo> correlationIDs) {
		this.correlationIDs = correlationIDs;
	}
	
	
}
