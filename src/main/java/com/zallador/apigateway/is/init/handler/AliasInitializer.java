/*
 * Runs the alias startup steps in a fixed order. It indexes aliases by name, caches JWT public
 * keys for the listener, sets the trusted-issuer property, and makes sure a "local" auth server
 * alias exists. It then fills empty scope sets on auth server aliases from gateway scopes,
 * initializes the global auth strategy, and re-saves auth server aliases once per tenant so their
 * secrets are stored in masked form. Some steps catch and log their own exceptions.
 * initAliasReverseMap, initJWTListener and the auth strategy call do not, so a failure in any of
 * them stops every later step. Completion of the masking is recorded in an Elasticsearch marker
 * document.
 */
package com.zallador.apigateway.is.init.handler;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.api.model.alias.Alias;
import com.zallador.apigateway.api.model.alias.AliasType;
import com.zallador.apigateway.api.model.alias.AuthServerAlias;
import com.zallador.apigateway.api.model.cache.IReverseMap;
import com.zallador.apigateway.api.model.cache.IReverseMapFactory;
import com.zallador.apigateway.api.model.cache.ReverseIndexType;
import com.zallador.apigateway.api.model.solution.GatewayScope;
import com.zallador.apigateway.core.alias.listeners.AuthServerAliasListener;
import com.zallador.apigateway.core.datastore.ElasticsearchClient;
import com.zallador.apigateway.core.datastore.query.GatewayQueryHelper;
import com.zallador.apigateway.core.init.Initializer;
import com.zallador.apigateway.core.init.TenantInfoProvider;
import com.zallador.apigateway.core.manager.AliasManager;
import com.zallador.apigateway.core.manager.GatewayScopeManager;
import com.zallador.apigateway.is.jwt.JsonWebTokenHelper;
import com.zallador.apigateway.is.security.ActiveAuthorizationServerListener;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.oauth2.ConfigStoreFactory;
import com.zallador.pg.security.GlobalAuthStrategyFactory;
import com.zallador.pg.utils.CollectionUtils;
import com.webmethods.sc.StringUtils;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Load all aliases to cache during startup.
 * 
 *
 */
public class AliasInitializer implements Initializer {

	private static final PGLoggingResources LOG_RES = new PGLoggingResources(AliasInitializer.class, ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);

    /**
     * Used as both the id and the name of the built-in alias. In initLocalAuthServer a local
     * variable hides this field, so it is reached there as this.local.
     */
    private String local = "local";

    @Autowired
    private ElasticsearchClient elasticsearchClient;

	@Autowired
	private TenantInfoProvider tenantInfoProvider;

    private String gatewayIndexName;
	private String internalSettings;
	/**
	 * Document id of the marker that records the secret masking.
	 */
	private static final String AUTH_SERVER_ALIAS_MASK_SECRETS = "authServerAliasMaskSecretsStatus";

    @Override
    public void initialize() throws RuntimeException {
        initAliasReverseMap();
        initJWTListener();
        initThirdpartyOauth2();
        initLocalAuthServer();
        // Move the legacy format of the scope field in authServerAlias
        // to the new format
        changeAuthServerScope();
        GlobalAuthStrategyFactory.initialize(ConfigProvider.getInstance().getSupplierContext());
        maskSecrets();
    }

    /**
     * change password to password mask for authserver alias
     */
    public void maskSecrets() {
        try {
            // These fields are set only here, and isMaskSecretsDone and
            // updateAuthServerMaskSecretStatus both read them, so those calls must come after
            // this.
            gatewayIndexName = MessageFormat.format("gateway_{0}", tenantInfoProvider.getTenantId());
            internalSettings = "internalSettings".toLowerCase();

            // if this method gets executed second time then return
            if (isMaskSecretsDone()) {
                LOG_RES.logger().debugString("Auth server aliases secrets are already masked.");

                return;
            }

            AliasManager aliasManager = (AliasManager) BeanConfigUtil.getInstance().getBean("aliasManager");

            List<Alias> aliasList = aliasManager.getAliasByQuery(null, "type", AliasType.authServerAlias.toString());
            // Iterate over all aliases of type authserver.
            for (Alias alias : aliasList) {
                AuthServerAlias authServerAlias = (AuthServerAlias) alias;
                // if RemoteIntrospectionConfig is not null or DCR endpoint is not null in authserver alias then we need to update and store it in it's masked form.
                if (authServerAlias.getRemoteIntrospectionConfig() != null || authServerAlias.getDcrEndpoint() != null) {
                    LOG_RES.logger().debugString("Masking the password for alias : " + alias.getEntityId());
                    aliasManager.getPersistenceHandler().saveEntity(alias.getEntityId(), alias);
                }
            }

            // The marker is written only after every alias was saved. Any exception skips it, so
            // all aliases are processed again on the next start.
            updateAuthServerMaskSecretStatus();
        } catch (Exception e) {
        	LOG_RES.logger().error("Error while updating the secrets in Auth server alias with the masked value : " + e.getMessage());
        	LOG_RES.logger().debugStackTrace(e.getMessage(), e);
        }
    }

    public void initAliasReverseMap() {
        AliasManager aliasManager = (AliasManager) BeanConfigUtil.getInstance().getBean("aliasManager");
        Collection<Alias> aliases = aliasManager.getAliases();
        // Null or empty means there is nothing to index.
        if (aliases == null || aliases.isEmpty()) {
            return;
        } else {
            IReverseMapFactory reverseMapFactory = (IReverseMapFactory) BeanConfigUtil.getInstance()
                    .getBean("reverseMapFactory");

            IReverseMap<Alias> aliasReverseMap = reverseMapFactory.getReverseMap(ReverseIndexType.aliasName);

            for (Alias alias : aliases) {
                // The alias is indexed when its name has no entry, or when the entry lacks this
                // alias id. Two aliases named "x" are therefore checked one id at a time.
                if (aliasReverseMap.get(alias.getName()) == null
                        || !aliasReverseMap.get(alias.getName()).contains(alias.getId())) {
                    // reverse map has no entry for this alias
                    aliasReverseMap.index(alias.getId(), null, alias);
                }
            }
        }

    }

    /**
     * change scope of authServer to new format
     */
    private void changeAuthServerScope() {
        try {
            AliasManager aliasManager = (AliasManager) BeanConfigUtil.getInstance().getBean("aliasManager");

            List<Alias> aliases = aliasManager.getAliasByType(AliasType.authServerAlias);

            Map<String, Map<String, String>> scopeByAuthServer = collectGatewayScopeByAuthServer();
            // authserver aliases without scopes get them from the gateway scopes
            for (Alias alias : aliases) {
                // The type is checked again before the cast, even though the query already selects
                // by type.
                if (alias.getType() == AliasType.authServerAlias) {
                    AuthServerAlias authServerAlias = (AuthServerAlias) alias;
                    // Only aliases with null or empty scopes are changed, so an alias that already
                    // has scopes keeps them on every start.
                    if (CollectionUtils.eitherNullOrEmpty(authServerAlias.getScopes())) {
                        // create new scope format
                        Set<AuthServerAlias.Scope> scopes = new HashSet<>();
                        // for  existing scope create new Scope object with name
                        // as description if description is empty or null
                        Map<String, String> scopeMap = scopeByAuthServer.get(authServerAlias.getName());
                        // With no gateway scopes for this server, an empty set is saved. The set
                        // stays empty, so the alias is updated again on each start.
                        if (scopeMap == null) {
                            scopeMap = new HashMap<String, String>();
                        }
                        for (Map.Entry<String, String> entry : scopeMap.entrySet()) {
                            // A blank description falls back to the scope name: ("read", "")
                            // becomes Scope("read", "read"), while ("read", "Read access") is kept
                            // as it is.
                            String description = StringUtils.isEmpty(entry.getValue()) ? entry.getKey() : entry.getValue();
                            scopes.add(new AuthServerAlias.Scope(entry.getKey(), description));
                        }
                        authServerAlias.setScopes(scopes);
                        aliasManager.updateAlias(authServerAlias);
                    }
                }
            }
        } catch (Exception e) {
        	// The exception itself is not logged, and a failure on one alias stops the aliases
        	// after it.
        	LOG_RES.logger().errorString("Error in updating the alias with the changed authserver scopes");
        }
    }

    /**
     * get map of authServer to its scope in Gateway
     * 
     * @return
     */
    private Map<String, Map<String, String>> collectGatewayScopeByAuthServer() {
        Map<String, Map<String, String>> scopesByAuthServer = new HashMap<>();
        GatewayScopeManager scopeManager = (GatewayScopeManager) BeanConfigUtil.getInstance().getBean("scopeManager");
        Collection<GatewayScope> scopes = scopeManager.getAllByQuery(GatewayQueryHelper.buildGetAllQuery());
        for (GatewayScope scope : scopes) {
            // One gateway scope may require scopes on several auth servers. The result is keyed by
            // alias name, then scope name, with the gateway scope's description as the value. If
            // two gateway scopes need the same scope on the same server, the last one read sets
            // the description.
            for (GatewayScope.AuthServerScope authServerScope : scope.getRequiredAuthScopes()) {
                if (scopesByAuthServer.get(authServerScope.getAuthServerAlias()) == null) {
                    scopesByAuthServer.put(authServerScope.getAuthServerAlias(), new HashMap<String, String>());
                }
                scopesByAuthServer.get(authServerScope.getAuthServerAlias()).put(authServerScope.getScopeName(),
                        scope.getScopeDescription());
            }
        }
        return scopesByAuthServer;
    }

    /**
     * create local auth server for Gateway as an authorization server if not
     * present
     */
    private void initLocalAuthServer() {
        try {
            AliasManager aliasManager = (AliasManager) BeanConfigUtil.getInstance().getBean("aliasManager");
            Alias alias = aliasManager.getAliasById(local);
            if (alias == null) {
                AuthServerAlias local = new AuthServerAlias();
                local.setType("authServerAlias");
                local.setId(this.local);
                local.setName(this.local);
                local.setAuthServerType(AuthServerAlias.AuthServerType.LOCAL_IS);
                local.setDescription("API Gateway as an Authorization server.");
                local.setTokenGeneratorConfig(ConfigStoreFactory.getLocalConfigStore().getOAuthSettings());
                aliasManager.createAlias(local);
            } else {
                AuthServerAlias.TokenGeneratorConfig config = ConfigStoreFactory.getLocalConfigStore().getOAuthSettings();
                AuthServerAlias local = (AuthServerAlias) alias;
                if (local.getTokenGeneratorConfig() != null) {
                    // Only the access token and auth code expiry intervals are compared. A
                    // difference in any other config field does not cause an update.
                    if (local.getTokenGeneratorConfig().getAccessTokenExpInterval() != config.getAccessTokenExpInterval()
                            || local.getTokenGeneratorConfig().getAuthCodeExpInterval() != config.getAuthCodeExpInterval()) {
                        aliasManager.updateAlias(local);
                    }
                } else {
                    // An alias with no token config gets the local OAuth settings.
                    local.setTokenGeneratorConfig(ConfigStoreFactory.getLocalConfigStore().getOAuthSettings());
                    aliasManager.updateAlias(local);
                }
            }
        } catch (Exception e) {
            LOG_RES.logger().errorStackTrace(e.getMessage(), e);
        }
    }

    /**
     * Add required watt property for configuring trusted issuers.
     */
    private void initThirdpartyOauth2() {
        try {
            // A failure here is logged and startup goes on.
            ActiveAuthorizationServerListener.setWattProperty();
        } catch (Exception e) {
            LOG_RES.logger().errorStackTrace(e.getMessage(), e);
        }
    }

    /**
     * Caching public keys at the start of application for JWT listener
     */
    private void initJWTListener() {
        // The key map is fetched once, at startup.
        AuthServerAliasListener.JWTListener.setPublicKeyMap(JsonWebTokenHelper.getPublicKeyMap());
    }

    /**
     * Checks whether the mask secret task is completed or not.
     * 
     * @throws IOException
     */
    private boolean isMaskSecretsDone() throws IOException {
        // An IOException here is caught in maskSecrets, which logs it and skips the masking for
        // this start.
        return elasticsearchClient.documentExists(gatewayIndexName + "_" + internalSettings, "_doc", AUTH_SERVER_ALIAS_MASK_SECRETS);
    }

    /**
     * Update the status of the mask secret task after completing it.
     */
    public void updateAuthServerMaskSecretStatus() throws Exception {
        ObjectMapper objectMapper = new ObjectMapper();

        Map<String, String> gatewayEndpointSetupStatus = new HashMap<>();
        gatewayEndpointSetupStatus.put("status", "processed");
        // The stored content is {"status":"processed"}; the existence check looks only at the
        // document id.
        elasticsearchClient.updateDocument(gatewayIndexName, internalSettings, AUTH_SERVER_ALIAS_MASK_SECRETS, objectMapper.writeValueAsString(gatewayEndpointSetupStatus), true);
        LOG_RES.logger().infoString("Auth server mask secretes status : completed.");
    }

}
