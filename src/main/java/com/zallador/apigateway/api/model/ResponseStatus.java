/*
 * Fixed set of response outcomes, each bound at construction to a display text that getMessage
 * returns unchanged; NO_CONTENT, for instance, yields Deleted.
 */
package com.zallador.apigateway.api.model;

import java.io.Serializable;

/**
 * Response status messages
 */
public enum ResponseStatus implements Serializable {

	CREATED(" Created"),SUCCESS("Success"),ERROR("Error"),UNEXPECTED_ERROR("Unexpected Error"),NOT_FOUND("Not Found"),NO_CONTENT("Deleted"),LOCKED("Locked"),
	UPDATED("Updated"),ACTIVATED("Activated"),DEACTIVATED("Deactivated"),PUBLISHED("Published"),UNPUBLISHED("Unpublished");

	private String message;

	ResponseStatus(String message) {

		this.message=message;

	}

	public String getMessage() {

		return this.message;

	}

	
}
