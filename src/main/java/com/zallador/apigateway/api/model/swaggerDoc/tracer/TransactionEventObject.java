/*
 * Carries one transaction event of an imported trace archive as a plain bean. Jackson writes it
 * through its getters and reads it through its setters, and the Swagger annotations describe each
 * property in the API documentation. Null string fields are left out of the JSON. The two long
 * times are primitives, so they are always written, as 0 when never set.
 */
package com.zallador.apigateway.api.model.swaggerDoc.tracer;

import com.fasterxml.jackson.annotation.JsonInclude;
import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@JsonInclude(JsonInclude.Include.NON_NULL)
@ApiModel(value = "TransactionEventObject", description = "A transaction event of an imported trace archive")
public class TransactionEventObject {
	@ApiModelProperty(value = "Correlation ID of the transaction")
	private String correlationID;

	@ApiModelProperty(value = "Id of the API")
	private String apiId;

	@ApiModelProperty(value = "Name of the API")
	private String apiName;

	@ApiModelProperty(value = "Version of the API")
	private String apiVersion;

	@ApiModelProperty(value = "Resource or operation that was called")
	private String operationName;

	@ApiModelProperty(value = "HTTP method of the request")
	private String httpMethod;

	/**
	 * Outcome is free text: the setter accepts any value, null included, and nothing here checks
	 * it against a set of states.
	 */
	@ApiModelProperty(value = "Outcome of the transaction")
	private String status;

	/**
	 * Held as text, so the code is written as a JSON string such as "200" rather than as a number.
	 */
	@ApiModelProperty(value = "HTTP status code of the response")
	private String responseCode;

	@ApiModelProperty(value = "Application that made the call")
	private String applicationName;

	/**
	 * Being a primitive, it reads 0 when never set, which cannot be told apart from a real
	 * zero-length transaction.
	 */
	@ApiModelProperty(value = "Total time of the transaction in milliseconds")
	private long totalTime;

	/**
	 * Also a primitive long in milliseconds, so an event without a time still carries 0 rather
	 * than being left out.
	 */
	@ApiModelProperty(value = "Time of the transaction in milliseconds")
	private long creationDate;

	public String getCorrelationID() {
		return correlationID;
	}

	public void setCorrelationID(String correlationID) {
		this.correlationID = correlationID;
	}

	public String getApiId() {
		return apiId;
	}

	public void setApiId(String apiId) {
		this.apiId = apiId;
	}

	public String getApiName() {
		return apiName;
	}

	public void setApiName(String apiName) {
		this.apiName = apiName;
	}

	public String getApiVersion() {
		return apiVersion;
	}

	public void setApiVersion(String apiVersion) {
		this.apiVersion = apiVersion;
	}

	public String getOperationName() {
		return operationName;
	}

	public void setOperationName(String operationName) {
		this.operationName = operationName;
	}

	public String getHttpMethod() {
		return httpMethod;
	}

	public void setHttpMethod(String httpMethod) {
		this.httpMethod = httpMethod;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getResponseCode() {
		return responseCode;
	}

	public void setResponseCode(String responseCode) {
		this.responseCode = responseCode;
	}

	public String getApplicationName() {
		return applicationName;
	}

	public void setApplicationName(String applicationName) {
		this.applicationName = applicationName;
	}

	public long getTotalTime() {
		return totalTime;
	}

	public void setTotalTime(long totalTime) {
		this.totalTime = totalTime;
	}

	public long getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(long creationDate) {
		this.creationDate = creationDate;
	}
}
