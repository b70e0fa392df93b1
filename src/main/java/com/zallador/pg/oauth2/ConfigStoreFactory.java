/*
 * Chooses the OAuth2 configuration store for an auth server name and wires the gateway's shared
 * store to its persistence. getConfigStore checks names in a fixed order. The literal "local"
 * gives a LocalConfigStore. An auth-server alias whose server type is EXTERNAL or unset gives a
 * third-party store. Any other name falls back to a RemoteConfigStore.
 * initializeLocalConfigurationPersistor configures the ConfigStore singleton, setting its handlers
 * before installing an Elasticsearch-backed persistor.
 */
package com.zallador.pg.oauth2;

import com.zallador.apigateway.api.model.GatewayEntityType;
import com.zallador.apigateway.api.model.alias.Alias;
import com.zallador.apigateway.api.model.alias.AliasType;
import com.zallador.apigateway.api.model.alias.AuthServerAlias;
import com.zallador.apigateway.api.model.cache.IReverseMapFactory;
import com.zallador.apigateway.core.manager.AliasManager;
import com.zallador.apigateway.core.manager.helper.PassmanStore;
import com.zallador.apigateway.core.persistence.handlers.cluster.ClusterPersistenceHandlerFactory;
import com.zallador.is.oauth.ConfigStore;
import com.zallador.is.oauth.cache.OAuthPersistor;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.oauth2.local.LocalConfigStore;
import com.zallador.pg.oauth2.remote.RemoteConfigStore;
import com.zallador.pg.oauth2.thirdparty.OAuth2ProviderFactory;
import com.zallador.pg.oauth2.thirdparty.OAuthProvider;
import com.zallador.pg.oauth2.thirdparty.ThirdPartyConfigStore;

/**
 * The private constructor keeps this a static-only utility.
 */
public final class ConfigStoreFactory {
    private static final PGLoggingResources LOG_RES = new PGLoggingResources(ConfigStoreFactory.class, ILoggerProvider.LoggingFacility.APPLICATION_MANAGEMENT);

    private ConfigStoreFactory() { }

    /**
     * Example: "local" returns a LocalConfigStore; the name of an EXTERNAL auth-server alias
     * returns a ThirdPartyConfigStore; a name the alias manager does not know returns a
     * RemoteConfigStore built with that name. Each call creates a new store object.
     */
    public static IOAuth2ConfigStore getConfigStore(String authServer) {

        if ("local".equals(authServer)) {
            LOG_RES.logger().debugString("Using Auth Server: LOCAL");
            return new LocalConfigStore();
        }

        // The third-party lookup runs before the remote fallback, so an external alias name is
        // never treated as a remote server.
        IOAuth2ConfigStore thirdPartyStore = getThirdPartyConfigStore(authServer);
        if (thirdPartyStore != null) {
            LOG_RES.logger().debugString("Using Auth Server: 3rd Party " + authServer);
            return thirdPartyStore;
        }

        LOG_RES.logger().debugString("Using Auth Server: REMOTE " + authServer);
        return new RemoteConfigStore(authServer);
    }

    /**
     * @return the store of the gateway's own auth server, the one named "local"
     */
    public static IOAuth2ConfigStore getConfigStore() {
        return getConfigStore("local");
    }

    /**
     * @return a new instance of the local config store
     */
    public static LocalConfigStore getLocalConfigStore() {
        return new LocalConfigStore();
    }

    /**
     * Returns null in three cases: when no alias has this name, when the alias is not an
     * auth-server alias, or when its server type is set to something other than EXTERNAL.
     * getConfigStore relies on that null to fall through to a remote store.
     */
    public static ThirdPartyConfigStore getThirdPartyConfigStore(String aliasName) {

        // The alias manager is fetched from the bean registry on every call.
        AliasManager aliasManager = (AliasManager) BeanConfigUtil.getInstance().getBean("aliasManager");
        Alias alias = aliasManager.getAlias(aliasName);
        if (alias != null && AliasType.authServerAlias == alias.getType()) {
            AuthServerAlias authServerAlias = (AuthServerAlias) alias;
            // In case AuthServerType's value is null then use type EXTERNAL
            if (authServerAlias.getAuthServerType() == null
                    || authServerAlias.getAuthServerType().equals(AuthServerAlias.AuthServerType.EXTERNAL)) {
                // The alias's secrets are retrieved into it before it is handed to the provider
                // factory.
                alias.retrieveSecrets(new PassmanStore.PassmanStoreReader());
                OAuthProvider provider = OAuth2ProviderFactory.getInstance().getOAuth2Provider(authServerAlias);
                return new ThirdPartyConfigStore(provider);
            }
        }

        return null;
    }

    /**
     * Sets the local ElasticSearch as persistence handler in the IS Oauth2 ConfigStore.
     */
    public static void initializeLocalConfigurationPersistor() {
        // The persistor is created first but installed last, after the gateway-specific setup
        // below.
        OAuthPersistor persistor = new ElasticSearchOAuth2Persistor();
        // First set the Secrets Writer in GatewayConfigStore before setting the OAuth Persistor

        if (ConfigStore.getInstance() instanceof GatewayConfigStore) {
            GatewayConfigStore configStore = (GatewayConfigStore) ConfigStore.getInstance();
            configStore.setReverseMapFactory((IReverseMapFactory) BeanConfigUtil.getInstance().getBean("reverseMapFactory"));
            configStore.setSecretsWriter(PassmanStore.unMaskedStore.getWriter());
            // Each of the four entity kinds gets its own cluster persistence handler: client
            // registrations, scope data, materialized tokens and auth codes.
            configStore.setClientRegistrationPersistenceHandler(ClusterPersistenceHandlerFactory.getInstance().getPersistenceHandler(GatewayEntityType.CLIENT_REGISTRATION));
            configStore.setScopeDataPersistenceHandler(ClusterPersistenceHandlerFactory.getInstance().getPersistenceHandler(GatewayEntityType.SCOPE_DATA));
            configStore.setMaterializedTokenPersistenceHandler(ClusterPersistenceHandlerFactory.getInstance().getPersistenceHandler(GatewayEntityType.MATERIALIZED_TOKEN));
            configStore.setAuthCodePersistenceHandler(ClusterPersistenceHandlerFactory.getInstance().getPersistenceHandler(GatewayEntityType.AUTH_CODE));
        }

        ConfigStore.getInstance().setPersistor(persistor);
    }
}
