/*
 * Holds one external destination's health: a state that starts GREEN and a payload seeded with the
 * destination type name and a display name, which the setters update together.
 */
package com.zallador.apigateway.is.rest.resource.handler.healthcheck;

public class CommonExternalHealthCheck extends AbstractHealthCheck {

	public static final String RESOURCE_NOT_CONFIGURED = "not configured";
	private HealthState state = HealthState.GREEN;
	private CommonExternalPayload payload;

	public CommonExternalHealthCheck(DestinationType type, String name) {
		payload = new CommonExternalPayload(type.getName(), name);
	}

	/**
	 * Uses the type's own name as the display name as well.
	 */
	public CommonExternalHealthCheck(DestinationType typeAndName) {
		this(typeAndName,typeAndName.getName());
	}

	public boolean isSuccess() {
		return HealthState.GREEN.equals(state);
	}

	public boolean isYellow() {
		return HealthState.YELLOW.equals(state);
	}

	public boolean isRed() {
		return HealthState.RED.equals(state);
	}

	public HealthState getState() {
		return state;
	}

	public void setState(HealthState state) {
		this.state = state;
	}

	public CommonExternalPayload getPayload() {
		return payload;

	}

	/**
	 * Changes only the payload status; the state stays as it was.
	 */
	public void setNotConfigured() {
		payload.setStatus(RESOURCE_NOT_CONFIGURED);
	}

	public void setWarning(String warningMessage) {
		payload.setError(warningMessage);
		payload.setStatus(HealthState.YELLOW.getName());
		setState(HealthState.YELLOW);
	}

	/**
	 * Works like setWarning but prefixes "Error: ". Both leave the state YELLOW, not RED.
	 */
	public void setError(String errorMessage) {
		payload.setError("Error: " + errorMessage);
		payload.setStatus(HealthState.YELLOW.getName());
		setState(HealthState.YELLOW);
	}

	/**
	 * Only this setter turns the state RED, and it writes the message into the payload status
	 * rather than its error field.
	 */
	public void setFatalError(String errorMessage) {
		payload.setStatus("Error: "+ errorMessage);
		setState(HealthState.RED);

	}

	public void setResponseTime() {
		payload.setResponseTimeMsec(getElapsedTime());
	}

}
