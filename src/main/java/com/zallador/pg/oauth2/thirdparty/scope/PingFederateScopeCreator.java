/*
 * Maintains scopes on a PingFederate-style provider by reading the provider's whole scope settings
 * document, editing its "scopes" list and writing the whole document back with a PUT through
 * StandardScopeCreator. The settings are fetched with an HTTP GET and parsed as JSON into nested
 * maps, and scopes are matched by name ignoring case. create reads from the scope-read endpoint
 * and writes to the scope-create endpoint; delete reads and writes through the scope-delete
 * endpoint. Each operation returns quietly when an endpoint it needs is not configured.
 */
package com.zallador.pg.oauth2.thirdparty.scope;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.api.model.oauth2.ClientMetadataMapping;
import com.zallador.apigateway.api.model.oauth2.OAuth2Endpoint;
import com.zallador.apigateway.api.model.oauth2.OAuth2Endpoints;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.oauth2.thirdparty.OAuthProvider;
import com.zallador.pg.oauth2.thirdparty.ThirdPartyCall;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PingFederateScopeCreator implements ScopeCreator {

	private static PGLoggingResources LOG_RES = new PGLoggingResources(PingFederateScopeCreator.class,
			ILoggerProvider.LoggingFacility.APPLICATION_MANAGEMENT);
	private final static PGLogger logger = LOG_RES.logger();

	private OAuthProvider provider;

	public PingFederateScopeCreator(OAuthProvider provider) {
		this.provider = provider;
	}

	/**
	 * create calls on one instance run one at a time, so their read-modify-write cycles on the
	 * settings document do not interleave.
	 */
	@Override
	public synchronized void create(String name, String desc) throws ThirdPartyCall.ErrorResponseException {

		if (!this.provider.hasEndpoint(OAuth2Endpoints.Type.SCOPE_READ)) {
			logger.debugString("Scope read endpoint not set, ignoring scope creation");
			return;
		}
		OAuth2Endpoints endPoints = this.provider.getEndPoints();
		OAuth2Endpoint endPoint = endPoints.getEndpoint(OAuth2Endpoints.Type.SCOPE_READ);

		Map<String, Object> existingSettings = getScopeSettings(endPoint);

		List<Map<String, Object>> scopes = (List<Map<String, Object>>) existingSettings.get("scopes");

		Map<String, Object> scope = getScope(scopes, name);
		if (scope == null) {
			scope = new HashMap<String, Object>();
			// The new entry is added to the list inside existingSettings, so the PUT below
			// includes it.
			scopes.add(scope);
		}
		scope.put("name", name);
		scope.put("description", desc);
		
		// Only extended values for the SCOPE_CREATE endpoint are copied onto the entry, and a key
		// of "name" or "description" there overrides the values just set.
		for (ClientMetadataMapping.ExtendedValue value : this.provider.getMetadataBuilder().getMetadataMapping()
				.getExtendedValuesV2()) {
			if (value.getEndpointType() == OAuth2Endpoints.Type.SCOPE_CREATE)
				scope.put(value.getKey(), value.getValue());
		}

		// The settings have already been read at this point; without a create endpoint nothing is
		// written back.
		if (!this.provider.hasEndpoint(OAuth2Endpoints.Type.SCOPE_CREATE)) {
			logger.debugString("Scope create endpoint not set, ignoring scope creation");
			return;
		}

		endPoint = this.provider.getEndPoints().getEndpoint(OAuth2Endpoints.Type.SCOPE_CREATE);
		StandardScopeCreator.makePutThirdPartyCall(endPoint, this.provider, existingSettings);

	}

	private Map<String, Object> getScope(List<Map<String, Object>> scopes, String name) {
		for (Map<String, Object> scope : scopes) {
			final Object existingName = scope.get("name");
			// Entries without a name are skipped, and the first case-insensitive match wins, so
			// "Orders" matches a stored "orders".
			if (existingName != null && name.equalsIgnoreCase(existingName.toString()))
				return scope;
		}
		return null;
	}

	@Override
	public void delete(String name) throws ThirdPartyCall.ErrorResponseException {
		if (!this.provider.hasEndpoint(OAuth2Endpoints.Type.SCOPE_DELETE)) {
			logger.debugString("Scope delete endpoint not set, ignoring deletion");
			return;
		}
		OAuth2Endpoints endPoints = this.provider.getEndPoints();
		OAuth2Endpoint endPoint = endPoints.getEndpoint(OAuth2Endpoints.Type.SCOPE_DELETE);

		Map<String, Object> existingSettings = getScopeSettings(endPoint);
		List<Map<String, Object>> scopes = (List<Map<String, Object>>) existingSettings.get("scopes");

		Map<String, Object> scope = getScope(scopes, name);
		// When no scope matches, no PUT is sent.
		if (scope != null) {
			scopes.remove(scope);
			StandardScopeCreator.makePutThirdPartyCall(endPoint, this.provider, existingSettings);
		}

	}

	private Map<String, Object> getScopeSettings(OAuth2Endpoint endPoint) throws ThirdPartyCall.ErrorResponseException {

		ThirdPartyCall<Map<String, Object>> tpCall = ThirdPartyCall.wrapHttpsIfRequired(endPoint,
				new ThirdPartyCall.HttpGet<Map<String, Object>>(endPoint.getEndpoint(), this.provider.getAuthInfo(),
						endPoint.getHeaders()),
				this.provider.getEndPoints());
		// The response body is parsed as a JSON object. A parse failure is logged and rethrown as
		// UncheckedIOException.
		return tpCall.call(bytes -> {
			final ObjectMapper mapper = new ObjectMapper();
			try {
				return (Map<String, Object>) mapper.readValue(bytes, Map.class);
			} catch (IOException e) {
				logger.debugStackTrace("Exception while reading scope settings", e);
				// A body that cannot be parsed is reported to the caller.
				throw new UncheckedIOException("Could not read scope settings", e);
			}
		} , () -> null);
	}
}
