/*
 * Holds a named claim value of any type, compares and hashes claims by name and value, and renders
 * a claim as JSON through Jackson, which reads the public getters. toString reuses that JSON.
 */
package com.zallador.apigateway.api.model.security.openid;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.api.model.security.Claim;

public class NormalClaim<T> implements Claim<T> {
	private String claimName;
	private T claimValue;

	public NormalClaim(String claimName, T claimValue) {
		this.claimName = claimName;
		if (claimValue != null) {
			this.claimValue = claimValue;
		}
	}

	/**
	 * Leaves both fields null, which equals and hashCode handle as matching nulls and zero.
	 */
	public NormalClaim() {

	}

	@Override
	public String getClaimName() {
		return claimName;
	}

	@Override
	public T getClaimValue() {
		return claimValue;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof NormalClaim))
			return false;

		NormalClaim that = (NormalClaim) o;

		// Claims are equal only when both name and value match, with null matching null.
		if (claimName != null ? !claimName.equals(that.claimName)
				: that.claimName != null)
			return false;
		return claimValue != null ? claimValue.equals(that.claimValue)
				: that.claimValue == null;

	}

	@Override
	public int hashCode() {
		// Null fields contribute 0, so a claim with both fields null hashes to 0.
		int result = claimName != null ? claimName.hashCode() : 0;
		result = 31 * result + (claimValue != null ? claimValue.hashCode() : 0);
		return result;
	}

	@Override
	public String asJson() {
		ObjectMapper mapper = new ObjectMapper();
		try {
			return mapper.writeValueAsString(this);
		} catch (JsonProcessingException e) {
			// A serialization failure yields an empty JSON object instead of an exception.
			return "{}";
		}
	}

	@Override
	public String toString() {
		return asJson();
	}
}
