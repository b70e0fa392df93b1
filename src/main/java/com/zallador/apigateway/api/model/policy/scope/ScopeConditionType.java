/*
 * Names the kinds of scope condition filter with the text value each uses, and maps that text back
 * to a constant.
 */
package com.zallador.apigateway.api.model.policy.scope;

import java.util.Arrays;
import java.util.Optional;

/**
 * It represents the possible scope condition filter types
 * It can be api or httpMethod
 * 
 *
 */
public enum ScopeConditionType {

	API("api"), HTTP_METHOD("httpMethod"), TAGS("tags");

	private final String displayName;

	private ScopeConditionType(String displayName) {
		this.displayName = displayName;
	}

	public String getDisplayName() {
		return displayName;
	}

	/**
	 * Matches ignoring case and returns the first hit, so httpmethod gives HTTP_METHOD; an unknown
	 * or null string gives null rather than an exception.
	 */
	public static final ScopeConditionType getScopeFilterType(String filterType) {
		Optional<ScopeConditionType> ifAny = Arrays.stream(ScopeConditionType.values())
				.filter(x -> x.getDisplayName().equalsIgnoreCase(filterType)).findFirst();
		return ifAny.isPresent() ? ifAny.get() : null;
	}
}
