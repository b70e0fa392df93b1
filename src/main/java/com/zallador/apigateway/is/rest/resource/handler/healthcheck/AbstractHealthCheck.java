/*
 * Base for health checks that record the time of their own construction and report the elapsed
 * milliseconds as a string entry in a result map.
 */
package com.zallador.apigateway.is.rest.resource.handler.healthcheck;

import java.util.Map;

public abstract class AbstractHealthCheck implements IHealth {

	protected static final String JSON_ELEMENT_STATUS = "status";
	protected static final String JSON_ELEMENT_ERROR = "error";
	public static final String JSON_ELEMENT_RESPONSE_TIME = "response_time_ms";
	private long timestamp = System.nanoTime();
	
	protected void putResponseTime(Map resultMap) {
		resultMap.put(JSON_ELEMENT_RESPONSE_TIME, getElapsedTime());
	}

	/**
	 * @return response time in milliseconds
	 */
	protected String getElapsedTime() {
		// Integer division truncates, so 2,999,999 ns elapsed gives "2".
		long elapsedTime = ((System.nanoTime() - this.timestamp) / 1000000);
		return String.valueOf(elapsedTime);
	}

}
