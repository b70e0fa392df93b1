/*
 * Three health levels with their lowercase JSON names, plus helpers to combine levels and convert
 * between a level and its name.
 */
package com.zallador.apigateway.is.rest.resource.handler.healthcheck;

public enum HealthState {

	GREEN("green"), YELLOW("yellow"), RED("red");

	private final String name;

	private HealthState(String stateName) {
		name = stateName;
	}

	public String getName() {
		return name;
	}

	/**
	 * RED is absorbing; otherwise YELLOW or RED in currentState replaces finalState, and GREEN
	 * leaves it as it was, e.g. (YELLOW, GREEN) stays YELLOW.
	 */
	public static HealthState computeState(HealthState finalState, HealthState currentState) {
		if (!HealthState.RED.equals(finalState)) {
			if (HealthState.YELLOW.equals(currentState)) {
				finalState = HealthState.YELLOW;
			} else if (HealthState.RED.equals(currentState)) {
				finalState = HealthState.RED;
			}
		}
		return finalState;
	}

	/**
	 * Exact, case-sensitive match; any other string gives null.
	 */
	public static HealthState getState(String status) {
		if (HealthState.GREEN.getName().equals(status)) {
			return HealthState.GREEN;
		} else if (HealthState.YELLOW.getName().equals(status)) {
			return HealthState.YELLOW;
		} else if (HealthState.RED.getName().equals(status)) {
			return HealthState.RED;
		}
		return null;
	}

	/**
	 * A null state throws NullPointerException in the switch.
	 */
	public static String getState(HealthState state) {
		switch (state) {
		case GREEN:
			return HealthState.GREEN.getName();
		case YELLOW:
			return HealthState.YELLOW.getName();
		case RED:
			return HealthState.RED.getName();
		default:
			return null;
		}
	}

}
