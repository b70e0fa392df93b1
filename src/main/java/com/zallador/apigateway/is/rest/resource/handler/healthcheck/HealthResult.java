/*
 * Pairs a component's JSON payload with its HealthState and an optional error message.
 */
package com.zallador.apigateway.is.rest.resource.handler.healthcheck;

import java.util.HashMap;
import java.util.Map;

public class HealthResult {

	private HealthState state;
	private String errorMessage;
	private Object jsonPayload;

	public HealthResult(Object jsonPayload, HealthState state) {
		this.jsonPayload = jsonPayload;
		this.state = state;
	}

	public HealthResult(Object jsonPayload) {
		this(jsonPayload, HealthState.GREEN);
	}

	/**
	 * Package-private constructor used for errors; it always sets RED.
	 */
	HealthResult(Object jsonPayload, String errorMessage) {
		this.jsonPayload = jsonPayload;
		this.errorMessage = errorMessage;
		this.state = HealthState.RED;
	}

	/**
	 * True only for GREEN; YELLOW counts as not successful.
	 */
	public boolean isSuccess() {
		return HealthState.GREEN.equals(state);
	}

	public void setState(HealthState state) {
		this.state = state;
	}

	public HealthState getState() {
		return state;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	/**
	 * Without a payload a map is built instead, {"status": "red", "error": message}, whatever the
	 * stored state is.
	 */
	public Object getJsonPayload() {
		if (jsonPayload != null) {
			return jsonPayload;
		}
		Map<String, String> errorMap = new HashMap<String, String>();
		errorMap.put(HealthResponse.STATUS_KEY_NAME, HealthState.RED.getName());
		errorMap.put("error", this.errorMessage);

		return errorMap;
	}
}
