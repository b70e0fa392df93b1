package com.zallador.apigateway.api.model.security;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zallador.apigateway.api.model.security.openid.NormalClaim;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Claims are read into a raw map and turned into Claim objects only when asked for.
 */
@JsonDeserialize(using = ClaimsSet.ClaimsSetDeserializer.class)
public class ClaimsSet {

	/**
	 * These two keys hold OpenID Connect aggregated and distributed claim metadata and never
	 * become claims themselves.
	 */
	public static final String CLAIM_NAMES = "_claim_names";
	public static final String CLAIM_SOURCES = "_claim_sources";
	private Map<String, Object> rawClaims;
	private Map<String, Claim> claims = new HashMap<>();
	private int rawCached;

	public Map<String, Claim> getClaims() {
		// Raw claims are copied only while the cache holds nothing but claims read from the raw
		// claims. After a withClaim call, other raw keys can still be reached through getClaim but
		// not through this map.
		if (claims.size() == rawCached && rawClaims != null) {
			for (String key : rawClaims.keySet()) {
				if (!CLAIM_NAMES.equals(key) && !CLAIM_SOURCES.equals(key)) {
					claims.putIfAbsent(key, new NormalClaim<>(key, rawClaims.get(key)));
				}
			}
		}
		return claims;
	}

	public Map<String, Object> getRawClaims() {
		return rawClaims;
	}

	public static ClaimsSet buildFrom(String json) throws IOException {
		// Whole numbers are read as Long, as withClaim(String, long) stores them, so equal claims
		// match.
		ObjectMapper mapper = new ObjectMapper().enable(DeserializationFeature.USE_LONG_FOR_INTS);
		// Fails with an IOException if the text is not a JSON object.
		Map<String, Object> claims = mapper.readValue(json, Map.class);
		return buildFrom(claims);
	}

	public static ClaimsSet buildFrom(Map<String, Object> claims) {
		ClaimsSet newSet = new ClaimsSet();
		// The map is kept as given, not copied.
		newSet.rawClaims = claims;
		return newSet;
	}

	public ClaimsSet withClaim(Claim<?> claim) {
		claims.put(claim.getClaimName(), claim);
		return this;
	}

	public ClaimsSet withClaim(String key, long value) {
		claims.put(key, new NormalClaim<>(key, value));
		return this;
	}

	public ClaimsSet withClaim(String key, String value) {
		claims.put(key, new NormalClaim<>(key, value));
		return this;
	}

	public ClaimsSet withArrayClaim(String key, String[] values) {
		// A fixed-size list backed by the array, so later writes to the array show through. A null
		// array fails here.
		claims.put(key, new NormalClaim<>(key, Arrays.asList(values)));
		return this;
	}

	/**
	 * Every claim in this set must be present in the incoming set and equal to it there. Extra
	 * incoming claims are ignored, and an empty set matches anything.
	 */
	public boolean matches(ClaimsSet incoming) {
		Map<String, Claim> claims = getClaims();
		for (Claim appClaim : claims.values()) {
			Claim incomingClaim = incoming.getClaim(appClaim.getClaimName());
			if (incomingClaim == null || !incomingClaim.equals(appClaim)) {
				return false;
			}
		}
		return true;
	}

	private Claim newClaim(String key) {
		if (CLAIM_NAMES.equals(key) || CLAIM_SOURCES.equals(key)) {
			return null;
		} else {
			Claim newClaim = new NormalClaim<>(key, rawClaims.get(key));
			claims.put(key, newClaim);
			rawCached++;
			return newClaim;
		}
	}

	public Claim getClaim(String claimName) {
		Claim claim = claims.get(claimName);
		if (claim == null) {
			// Not yet cached: create it from the raw claims if present there
			if (rawClaims != null && rawClaims.get(claimName) != null) {
				return newClaim(claimName);
			}
		}
		return claim;
	}

	public <T> T getClaimValue(String claimName, Class<T> clazz) {
		Claim claim = getClaim(claimName);
		if (claim == null) {
			return null;
		}
		// Throws ClassCastException if the stored value is not of the requested type, for example
		// a Long read as String.
		return clazz.cast(claim.getClaimValue());
	}

	public static class ClaimsSetDeserializer extends JsonDeserializer<ClaimsSet> {

		@Override
		public ClaimsSet deserialize(JsonParser p, DeserializationContext ctxt) throws IOException, JsonProcessingException {
			// Uses a fresh mapper, so settings of the mapper that called it do not apply to the
			// claims. Whole numbers are read as Long, as in buildFrom.
			ObjectMapper objectMapper = new ObjectMapper().enable(DeserializationFeature.USE_LONG_FOR_INTS);
			Map<String, Object> claims = objectMapper.readValue(p, Map.class);
			ClaimsSet newSet = new ClaimsSet();
			newSet.rawClaims = claims;
			return newSet;
		}
	}

}
