/*
 * Lists the three origins an access entry can record.
 */
package com.zallador.apigateway.api.model.team;

public enum AccessControlSource {
	USER,
	GLOBAL_ASSIGNMENT,
	SYSTEM
}
