/*
 * Registers three internal services on every start and, once per tenant, brings OAuth2 scope data
 * in line with the scopes declared on auth server aliases. initialize first sets the tenant index
 * name and the settings name that both marker methods use, so those methods depend on it running
 * first. An Elasticsearch marker document records that the scope pass is done; if the marker is
 * found, only service registration happens. Otherwise each auth server alias goes through
 * initializeScopeMapping, and the marker is written afterwards.
 */
package com.zallador.apigateway.is.init.handler;

import com.zallador.apigateway.api.model.alias.Alias;
import com.zallador.apigateway.api.model.alias.AliasType;
import com.zallador.apigateway.api.model.alias.AuthServerAlias;
import com.zallador.apigateway.api.model.oauth2.ScopeData;
import com.zallador.apigateway.core.datastore.ElasticsearchClient;
import com.zallador.apigateway.core.datastore.query.GatewayQueryHelper;
import com.zallador.apigateway.core.init.Initializer;
import com.zallador.apigateway.core.init.TenantInfoProvider;
import com.zallador.apigateway.core.manager.AliasManager;
import com.zallador.apigateway.core.manager.OAuth2Manager;
import com.zallador.apigateway.is.internalapi.jwt.GetJWTService;
import com.zallador.apigateway.is.internalapi.openid.ExchangeIDTokenService;
import com.zallador.apigateway.is.internalapi.openid.GetGatewayScopesService;
import com.zallador.apigateway.runtime.provider.service.internal.InternalServiceManager;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

public class APIInitializer implements Initializer {

	private static final PGLoggingResources LOG_RES = new PGLoggingResources(APIInitializer.class, ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);

	@Autowired
	private ElasticsearchClient elasticsearchClient;

	@Autowired
	private TenantInfoProvider tenantInfoProvider;

	/**
	 * Document id of the marker that records the scope pass.
	 */
	private static final String OAUTH_SCOPE = "OAuth2Scope";

	private String gatewayIndexName;
	private String internalSettings;

	/**
	 * Registers the internal services and updates the OAuth2 scopes once.
	 */
	@Override
	public void initialize() {
		// For tenant id "t1" this gives "gateway_t1".
		gatewayIndexName = MessageFormat.format("gateway_{0}", tenantInfoProvider.getTenantId());
		// This gives "internalsettings".
		internalSettings = "internalSettings".toLowerCase();
		// Registration comes before the marker check, so these services are available even when
		// the scope pass is skipped.
		InternalServiceManager.registerService("post:getJsonWebToken", new GetJWTService());
		InternalServiceManager.registerService("post:exchangeIDToken", new ExchangeIDTokenService());
		InternalServiceManager.registerService("get:getGatewayScopes", new GetGatewayScopesService());

		LOG_RES.logger().debugString("Checking if old OAuth2Scope is processed or not");
		if (isOAuth2ScopesProcessed()) {
			LOG_RES.logger().debugString("OAuth2Scope is already processed so returning.");
			return;
		} else {
			LOG_RES.logger().debugString("OAuth2Scope is not processed so going to update OAuth2Scopes.");
		}

		AliasManager aliasManager = new AliasManager();
		Collection<Alias> aliases = aliasManager.getPersistenceHandler().getAllByQuery(GatewayQueryHelper.buildGetAllQuery());
		// The cast relies on every alias of type authServerAlias being an AuthServerAlias
		// instance.
		aliases.stream().filter(alias -> alias.getType() == AliasType.authServerAlias)
				.forEach(authServerAlias -> initializeScopeMapping((AuthServerAlias) authServerAlias));

		// This is reached only if no alias threw, so a failed scope pass runs again on the next
		// start.
		markOAuth2ScopesAsProcessed();
		LOG_RES.logger().traceString("APIInitializer.initialize()");

	}

	/**
	 * fetch information from authServer alias in gateway and compare scopes
	 * existing on Authorization server. If a scope in gateway-authserver is not
	 * found on Authorization server, create scope on Authorization server.
	 * 
	 * @param authServer
	 */
	public void initializeScopeMapping(AuthServerAlias authServer) {
		OAuth2Manager oAuth2Manager = (OAuth2Manager) BeanConfigUtil.getInstance().getBean("coreOAuth2Manager");
		// alias scopes present in gateway
		Set<AuthServerAlias.Scope> authServerScopeObjectsInGateway = new HashSet<AuthServerAlias.Scope>(authServer.getScopes());
		// Maps scope name to description. If two scopes share a name, the one iterated last wins,
		// and HashSet order is not defined.
		Map<String, String> authServerScopesInGatewayMap = new HashMap<String, String>();
		for (AuthServerAlias.Scope authServerScope : authServerScopeObjectsInGateway) {
			authServerScopesInGatewayMap.put(authServerScope.getName(), authServerScope.getDescription());
		}
		Set<String> authServerScopesInGateway = authServerScopesInGatewayMap.keySet();
		// alias scopes present in integration server
		Set<String> authServerScopesInIS = oAuth2Manager.getAllScopeData().stream()
				.map(oauth2ScopeData1 -> oauth2ScopeData1.getName()).collect(Collectors.toSet());

		// These are the gateway scopes that are missing from scope data. With gateway {read,
		// write} and existing {read}, the result is {write}.
		Set<String> extraScopesInGateway = new HashSet(authServerScopesInGateway);
		extraScopesInGateway.removeAll(authServerScopesInIS);

		// update oauth2ScopeData with {".*"}
		for (ScopeData oauth2ScopeData : oAuth2Manager.getAllScopeData()) {
			oauth2ScopeData.setValues(new String[] { ".*" });
			oAuth2Manager.saveScopeData(oauth2ScopeData);
		}
		// add extra gateway scopes in Authorization server
		for (String scopeName : extraScopesInGateway) {
			ScopeData oauth2ScopeData = new ScopeData();
			oauth2ScopeData.setName(scopeName);
			oauth2ScopeData.setDescription(authServerScopesInGatewayMap.get(scopeName));
			oauth2ScopeData.setValues(new String[] { ".*" });
			oAuth2Manager.saveScopeData(oauth2ScopeData);
		}

	}

	/**
	 * Marks the OAuth2Scopes to be processed by creating doc in ES.
	 */
	public void markOAuth2ScopesAsProcessed() {
		try {
			// The existence check looks only at the document id, so this content is not read back
			// by this class.
			String sourceJson = "{ \"processed\" : \"yes\" }";
			elasticsearchClient.updateDocument(gatewayIndexName, internalSettings, OAUTH_SCOPE, sourceJson, true);
		} catch (Exception e) {
			LOG_RES.logger().errorString("Error while checking creating doc fpr OAuth2Scope in INTERNAL_SETTINGS");
			LOG_RES.logger().debugStackTrace(e.getMessage(), e);
		}
	}

	/**
	 * Checks whether the OAuth2Scopes have already been processed.
	 */
	public boolean isOAuth2ScopesProcessed() {
		try {
			return elasticsearchClient.documentExists(gatewayIndexName + "_" + internalSettings,
					"_doc", OAUTH_SCOPE);
		} catch (Exception e) {
			LOG_RES.logger().errorString("Error while checking INTERNAL_SETTINGS for OAuth2Scope");
			LOG_RES.logger().debugStackTrace(e.getMessage(), e);
		}
		// Any error counts as not processed, so the scope pass is run rather than skipped.
		return false;
	}

}
