package com.zallador.apigateway.migration.handlers;

import com.zallador.apigateway.api.model.alias.AliasType;
import com.zallador.apigateway.api.model.alias.AuthServerAlias;
import com.zallador.apigateway.api.model.oauth2.ClientMetadataMapping;
import com.zallador.apigateway.api.model.oauth2.OAuth2Endpoints;
import com.zallador.apigateway.core.datastore.query.GatewayQueryHelper;
import com.zallador.apigateway.migration.core.MigrationContext;
import com.zallador.apigateway.migration.reports.StatusTracker;
import com.zallador.apigateway.persistence.query.GatewayQuery;
import com.zallador.pg.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Removes the default PingFederate and OKTA client metadata mappings from the aliases index, but
 * only when no external authorization server alias names the provider and its stored mapping still
 * equals the built-in default.
 */
public class OAuth2ProviderMigrationHandler extends Handler {

	private static final Logger logger = LogManager.getLogger(OAuth2ProviderMigrationHandler.class);
	private boolean handlerEnabled;

	public static final String PING_FEDERATE = "PingFederate";
	public static final String OKTA = "OKTA";
	
	public static final String REDIRECT_URIS = "redirect_uris";
	public static final String GRANT_TYPES = "grant_types";
	public static final String CLIENT_NAME = "client_name";
	public static final String LOGO_URI = "logo_uri";
	public static final String SCOPE = "scope";
	public static final String CLIENT_ID = "client_id";
	public static final String CLIENT_SECRET = "client_secret";

	@Override
	public boolean isHandlerEnabled() {

		return handlerEnabled;
	}

	@Override
	public void setHandlerEnabled(boolean handlerEnabled) {
		this.handlerEnabled = handlerEnabled;
	}

	/**
	 * The method that performs the migration of default OAuth2 providers
	 * (PingFederate and OKTA). It does as follows:
	 * -> Get external auth server aliases
	 * -> Get the oauth providers
	 * -> Iterate over the oauth providers and compare the settings with the defaults.
	 *    -> If no settings have been changed, remove the default OAuth2 provider else do not do anything
 	 * @param status - Status tracker
	 * @param context - migration context
	 */
	@Override
	public void execute(StatusTracker status, MigrationContext context) throws Exception {
		loggerPlusConsoleLog("Migration of default OAuth2 providers started.", status);
		boolean migrationResult = false;
		// Both removal flags start true. An alias naming the provider or a stored mapping that
		// differs from the default clears them, so a provider with no stored mapping at all is
		// still removed.
		boolean removePingFederate = true;
		boolean isPingFederateUsedInAuthServerAlias = false;
		boolean isOktaUsedInAuthServerAlias = false;
		boolean removeOkta = true;

		try {
			List<AuthServerAlias> authServerAliasList = getAuthServerAliases(context);
			if (!CollectionUtils.isEmpty(authServerAliasList)) {
				for (AuthServerAlias authServerAlias : authServerAliasList) {
					// Provider names are matched case-insensitively, so an alias naming "okta"
					// also keeps the OKTA provider.
					if (PING_FEDERATE.equalsIgnoreCase(authServerAlias.getProviderName())) {
						removePingFederate = false;
						isPingFederateUsedInAuthServerAlias = true;
					} else if (OKTA.equalsIgnoreCase(authServerAlias.getProviderName())) {
						removeOkta = false;
						isOktaUsedInAuthServerAlias = true;
					}
				}
			} else {
				loggerPlusConsoleLog("There are no External authorization servers configured.", status);
			}

			List<ClientMetadataMapping> providers = this.getProviders(context);
			if(!CollectionUtils.isEmpty(providers)) {
				for (ClientMetadataMapping provider : providers) {
					// Once an alias references a provider, removal is already ruled out and the
					// default comparison is skipped.
					if (!isPingFederateUsedInAuthServerAlias && PING_FEDERATE.equalsIgnoreCase(provider.getProviderName())) {
						// Any difference that equals reports against a freshly built default
						// counts as a user change and keeps the provider.
						if (!provider.equals(getDefaultPingFederateMapping())) {
							removePingFederate = false;
						}
					} else if (!isOktaUsedInAuthServerAlias && OKTA.equalsIgnoreCase(provider.getProviderName())) {
						if (!provider.equals(getDefaultOKTAMapping())) {
							removeOkta = false;
						}
					}
				}
			} else {
				loggerPlusConsoleLog("There are no OAuth2 providers configured.", status);
			}

			// Remove default providers
			if (removePingFederate) {
				// The provider name is used as the document id, matching the id set in the default
				// mappings.
				this.removeDefaultProvider(PING_FEDERATE, context, status);
			}

			if (removeOkta) {
				this.removeDefaultProvider(OKTA, context, status);
			}
			migrationResult = true;
		} catch (Exception e) {
			// Any exception marks the run failed. The finally block always records the result and
			// logs completion.
			migrationResult = false;
			status.setCauseOfFailure("Exception occurred while migrating default OAuth2 providers. Error : " + e.getMessage());
			logger.error("Exception occurred while migrating default OAuth2 providers. Error : " + e.getMessage(), e);
		} finally {
			status.setSuccess(migrationResult);
			loggerPlusConsoleLog("Migration of default OAuth2 providers completed.", status);
		}
	}

	/**
	 * Remove the default provider from the aliases.
	 *
	 * @param providerName - name of the provider to be removed
	 * @param context - migration context
	 * @param status - status tracker
	 */
	public void removeDefaultProvider(String providerName, MigrationContext context, StatusTracker status) {
		loggerPlusConsoleLog("Going to remove the default OAuth2 provider : " + providerName, status);
		try {
			// A failed delete is only logged here, so execute still reports success.
			MigrationHandlersUtil.deleteDocument(context, "aliases", providerName);
			loggerPlusConsoleLog("Successfully removed default OAuth2 provider : " + providerName, status);

		} catch (Exception e) {
			logger.error("Exception while removing default OAuth2 providers. providerName : " + providerName + " Error : "+e.getMessage(), e);
		}
	}

	/**
	 * Returns the list of OAuth2 providers configured.
	 *
	 * @param context - migration context
	 * @return - OAuth2 provider list
	 */
	public List<ClientMetadataMapping> getProviders(MigrationContext context) {
		// A failed query is rethrown, so execute reports the run as failed and removes nothing.
		List<ClientMetadataMapping> providers = new ArrayList<>();
		try {
			Map<String, String> query = new HashMap<>();
			query.put("type", AliasType.clientMetadataMapping.toString());
			GatewayQuery.RootQuery<ClientMetadataMapping> rootQuery = GatewayQueryHelper.buildKeyValueQuery(query);
			providers = MigrationHandlersUtil.searchESDocuments(context, "aliases", rootQuery, ClientMetadataMapping.class);

		} catch (Exception e) {
			logger.error("Error while querying reverse map entries for locale.Error: " + e.getMessage(), e);
			throw new IllegalStateException("Error while querying OAuth2 providers. Error: " + e.getMessage(), e);
		}
		return providers;
	}

	/**
	 * This method will return the list of External Authorization servers configured.
	 *
	 * @param context - the migrationContext
	 * @return - the list of External Authorization servers
	 */
	public List<AuthServerAlias> getAuthServerAliases(MigrationContext context) {
		// A failed query is rethrown, so execute reports the run as failed and removes nothing.
		List<AuthServerAlias> authServerAliasList = new ArrayList<>();
		try {
			Map<String, String> query = new HashMap<>();
			query.put("type", AliasType.authServerAlias.toString());
			GatewayQuery.RootQuery<AuthServerAlias> rootQuery = GatewayQueryHelper.buildKeyValueQuery(query);
			authServerAliasList = MigrationHandlersUtil.searchESDocuments(context, "aliases", rootQuery,
					AuthServerAlias.class);

		} catch (Exception e) {
			logger.error("Error while querying reverse map entries for locale.Error: " + e.getMessage(), e);
			throw new IllegalStateException("Error while querying authorization server aliases. Error: " + e.getMessage(), e);
		}
		return authServerAliasList;
	}

	/**
	 * Returns a default PingFederate provider object.
	 * @return - default PingFederate provider
	 */
	public static ClientMetadataMapping getDefaultPingFederateMapping() {
		// Every field set here takes part in the equals check in execute. Changing one changes
		// which stored PingFederate mappings count as untouched.
		ClientMetadataMapping.Builder builder = new ClientMetadataMapping.Builder();
		builder.withId(PING_FEDERATE);
		builder.withProviderName(PING_FEDERATE);
		builder.withName(PING_FEDERATE);
		Map<String, String> implNames = new HashMap<>();
		implNames.put(CLIENT_NAME, "name");
		implNames.put(CLIENT_ID, "clientId");
		implNames.put(CLIENT_SECRET, "secret");
		implNames.put(REDIRECT_URIS, "redirectUris");
		implNames.put(LOGO_URI, "logoUrl");
		implNames.put(SCOPE, "restrictedScopes");
		implNames.put(GRANT_TYPES, "grantTypes");
		builder.withExtendedValuesV2(Arrays.asList(
				new ClientMetadataMapping.ExtendedValue(OAuth2Endpoints.Type.CLIENT_REGISTRATION, "restrictScopes", Boolean.TRUE.toString()),
				new ClientMetadataMapping.ExtendedValue(OAuth2Endpoints.Type.CLIENT_UPDATE, "restrictScopes", Boolean.TRUE.toString())));
		builder.withImplNames(implNames);
		builder.withSupportedApplicationTypes(Arrays.asList("web", "native", "user-agent-based"));
		builder.withGenerateCredentials(true);
		return builder.build();
	}

	/**
	 * Returns a default OKTA provider object.
	 * @return - default OKTA provider
	 */
	public static ClientMetadataMapping getDefaultOKTAMapping() {
		// The OKTA default sets no impl names and no extended values, so a stored OKTA mapping
		// that has either is kept.
		ClientMetadataMapping.Builder builder = new ClientMetadataMapping.Builder();
		builder.withId(OKTA);
		builder.withProviderName(OKTA);
		builder.withName(OKTA);
		builder.withSupportedApplicationTypes(Arrays.asList("web", "native", "browser", "service"));
		builder.withGenerateCredentials(false);
		return builder.build();
	}

	@Override
	public List<String> getDependentFiles() {

		// This handler declares no dependent files.
		return null;
	}

	@Override
	public void setDependentFiles(List<String> fileList) {

	}

	private void loggerPlusConsoleLog(String logMessage, StatusTracker status) {
		logger.info(logMessage);
		status.addConsoleLog(logMessage);
	}
}
