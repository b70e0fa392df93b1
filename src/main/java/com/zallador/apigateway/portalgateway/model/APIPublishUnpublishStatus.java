package com.zallador.apigateway.portalgateway.model;

/**
 * Outcome of publishing or unpublishing one API: the API (id, name, version), status (SUCCESS or FAILURE) and message.
 */
public class APIPublishUnpublishStatus {

	private String apiId;
	private String apiName;
	private String version;
	private String status;
	private String message;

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

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
