/*
 * Manages the OAuth2 auth strategies the gateway keeps for each application: one remote
 * introspection strategy whose name ends with DEFAULT_OAUTH and, for auth servers other than
 * "local", an HS strategy and an RS strategy whose names add "-hsa" and "-rsa". These strategies
 * are found again only by that name ending, through findStrategy over the ids in the application's
 * auth strategy id list, so the names set at creation or update are what later lookups, updates
 * and deletions depend on. Creation, update and deletion go through the StrategyManager bean, and
 * the persisted ids are added to the application; migrateOAuth2 only builds the objects without
 * persisting them. Token data flows from an application's OAuth2Token into a dynamic client
 * registration config or a ClientRegistration, and getOAuth2Token maps it back. The default auth
 * server comes from a configuration property, and grant types and token expiry come from the
 * matching auth server alias when one exists.
 */
package com.zallador.apigateway.core.manager.helper;

import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.PassmanSecret;
import com.zallador.apigateway.api.model.alias.Alias;
import com.zallador.apigateway.api.model.alias.AliasType;
import com.zallador.apigateway.api.model.alias.AuthServerAlias;
import com.zallador.apigateway.api.model.application.Application;
import com.zallador.apigateway.api.model.application.OAuth2Token;
import com.zallador.apigateway.api.model.oauth2.ClientRegistration;
import com.zallador.apigateway.api.model.oauth2.OAuth2Scope;
import com.zallador.apigateway.api.model.security.DynamicClientRegistrationConfig;
import com.zallador.apigateway.api.model.security.strategy.BaseStrategy;
import com.zallador.apigateway.api.model.solution.GatewayScope;
import com.zallador.apigateway.core.datastore.query.GatewayQueryHelper;
import com.zallador.apigateway.core.exceptions.DataStoreException;
import com.zallador.apigateway.core.manager.AliasManager;
import com.zallador.apigateway.core.manager.ApplicationManager;
import com.zallador.apigateway.core.manager.GatewayScopeManager;
import com.zallador.apigateway.core.manager.StrategyManager;
import com.zallador.apigateway.core.security.oauth2.IDefaultAuthServerHelper;
import com.zallador.apigateway.core.security.oauth2.OAuth2HSAuthStrategy;
import com.zallador.apigateway.core.security.oauth2.OAuth2LocalHSIntrospectionStrategy;
import com.zallador.apigateway.core.security.oauth2.OAuth2LocalRSIntrospectionStrategy;
import com.zallador.apigateway.core.security.oauth2.OAuth2RSAuthStrategy;
import com.zallador.apigateway.core.security.oauth2.OAuth2RemoteIntrospectionAuthStrategy;
import com.zallador.apigateway.core.security.oauth2.OAuth2Util;
import com.zallador.pg.alias.IAliasManager;
import com.zallador.pg.api.IAPIManager;
import com.zallador.pg.application.IApplicationManager;
import com.zallador.pg.common.LogUtils;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.config.IConfig;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.security.IPasswordManager;
import com.zallador.pg.utils.PGUuidStringGenerator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

/**
 * Holds no instance state; every method fetches its managers from BeanConfigUtil or ConfigProvider
 * at call time, so each call sees the beans registered when it runs.
 */
public class DefaultOAuth2StrategyHelper implements IDefaultAuthServerHelper {

    /**
     * Default oauth2 strategy suffix
     */
    private static final String DEFAULT_OAUTH = "-$sys-default-oauth";

    /**
     * Appended to a default strategy's name to name its HS companion; a name such as
     * "Orders-$sys-default-oauth-hsa" ends with DEFAULT_OAUTH + HSA_SUFFIX but not with
     * DEFAULT_OAUTH alone, which keeps the lookups for the remote strategy and its companions
     * apart.
     */
    private static final String HSA_SUFFIX = "-hsa";
    /**
     * Same scheme as HSA_SUFFIX for the RS companion strategy, which, unlike the HS one, is built
     * with no secret.
     */
    private static final String RSA_SUFFIX = "-rsa";

    /**
     * Full set of grant types offered to a dynamic client registration; filterAllowedGrantTypes
     * returns this list unchanged for "local", when no alias manager bean exists or when the alias
     * is unknown, and otherwise narrows it.
     */
    public static final List<DynamicClientRegistrationConfig.GrantType> allowedGrantTypes = Arrays
            .asList(DynamicClientRegistrationConfig.GrantType.implicit,
                    DynamicClientRegistrationConfig.GrantType.client_credentials,
                    DynamicClientRegistrationConfig.GrantType.authorization_code);

    /**
     * Logs under the portal configuration facility; updateAuthStrategyScopes uses the logger to
     * report update failures it swallows.
     */
    private static final LogUtils log = new LogUtils(DefaultOAuth2StrategyHelper.class, ILoggerProvider.LoggingFacility.PORTAL_CONFIGURATION);
    private static final PGLogger logger = log.getLogger();

    /**
     * Copies the client registration of the application's remote introspection strategy into a new
     * token, so callers get the values the strategy currently holds, not the ones stored on the
     * application.
     */
    public OAuth2Token getOAuth2Token(Application application) {
        OAuth2Token oAuth2Token = new OAuth2Token();
        OAuth2RemoteIntrospectionAuthStrategy strategy = findStrategy(application, DEFAULT_OAUTH,
                OAuth2RemoteIntrospectionAuthStrategy.class);
        if (strategy != null) {
            ClientRegistration clientRegistration = strategy.getClientRegistration();
            oAuth2Token.setClientId(clientRegistration.getClientId());
            // The secret is read in plain form from the registration's PassmanSecret, so the
            // returned token carries the usable secret, not a mask.
            oAuth2Token.setClientSecret(clientRegistration.getClientSecret().getSecret());
            oAuth2Token.setScopes(clientRegistration.getClScopes());
            oAuth2Token.setType(clientRegistration.getType());
            // The registration keeps redirect URIs as an array, which is wrapped as a fixed-size
            // list for the token.
            oAuth2Token.setRedirectUris(Arrays.asList(clientRegistration.getRedirectUris()));
            oAuth2Token.setRefreshCount(String.valueOf(clientRegistration.getTokenRefreshLimit()));
            oAuth2Token.setClientName(clientRegistration.getName());
            // The numeric token lifetime is turned into a string first because OAuth2Util builds
            // the token's interval string from a string argument.
            oAuth2Token.setExpirationInterval(OAuth2Util.getExpirationIntervalString(
                    String.valueOf(clientRegistration.getTokenLifetime())));
        }
        // With no matching strategy the token is returned with every field unset rather than null,
        // so callers cannot use null to detect a missing strategy.
        return oAuth2Token;
    }

    /**
     * Returns the alias stored on the application's remote strategy, or the configured default
     * auth server when the application has none.
     */
    public String getAuthServerAlias(Application application) {
        OAuth2RemoteIntrospectionAuthStrategy strategy = findStrategy(application, DEFAULT_OAUTH,
                OAuth2RemoteIntrospectionAuthStrategy.class);
        return strategy == null ? getDefaultAuthServer() : strategy.getAuthServerAlias();
    }

    @Override
    public String getDefaultAuthServer() {
        // Reads the alias from the "watt.server.oauth.authServer.alias" configuration property;
        // when the property is absent the value "local" is used, which elsewhere turns off HS and
        // RS strategy creation and grant-type filtering.
        IConfig iConfig = (IConfig) ConfigProvider.getInstance().getBeanProvider().getBean("iConfig");
        String authServerAlias = iConfig.getProperty("watt.server.oauth.authServer.alias");
        if (authServerAlias == null)
            authServerAlias = "local";
        return authServerAlias;
    }

    /**
     * Creates and persists a remote introspection strategy from an existing token's client
     * registration and returns the ids to attach to the application. The strategy is named from
     * the token's client name, not the application name, so findStrategy still matches it by the
     * DEFAULT_OAUTH ending.
     */
    private List<String> convertToNewAuthStrategies(OAuth2Token oAuth2Token, String defaultAuthServer) {
        StrategyManager manager = (StrategyManager) BeanConfigUtil.getInstance()
                .getBean("strategyManager");

        // Building the registration also writes the client secret through the password manager
        // bean, so this side effect happens before the strategy itself is created.
        ClientRegistration clientRegistration = convertToClientRegistration(oAuth2Token,
                PassmanStore.getBeanPassmanSupplier());

        OAuth2RemoteIntrospectionAuthStrategy strategy = new OAuth2RemoteIntrospectionAuthStrategy.Builder()
                .withAuthServerAlias(defaultAuthServer)
                .withClientRegistration(clientRegistration)
                .withClientId(clientRegistration.getClientId())
                .withName(oAuth2Token.getClientName() + DEFAULT_OAUTH)
                .build();
        // The manager returns the stored strategy, and only that instance carries the id added to
        // the result.
        strategy = (OAuth2RemoteIntrospectionAuthStrategy) manager.createStrategy(strategy);
        List<String> result = new ArrayList<String>();
        result.add(strategy.getId());

        // HS and RS strategies are only created for non-local auth servers
        if (!defaultAuthServer.equals("local")) {
            // createHSAndRSStrategies returns the remote id again as its first element, so for a
            // non-local server the result is [remote, remote, hs, rs]; callers adding it to a list
            // keep the duplicate.
            result.addAll(createHSAndRSStrategies(strategy));
        }

        return result;
    }

    /**
     * Resolves the auth-server scope names an API needs. Example: gateway scope G1 lists API scope
     * "read" and requires auth scope "r1" on alias "local"; if the API exposes OAuth2 scope "read"
     * and the default server is "local", the map is read -> {G1}, the selected names are {G1}, and
     * the result is ["r1"].
     */
    public List<String> getAuthScopes(String apiId) {
        IAPIManager apiManager = (IAPIManager) BeanConfigUtil.getInstance().getBean("apiManager");
        GatewayAPI api = apiManager.getApi(apiId);
        GatewayScopeManager scopeManager = (GatewayScopeManager) BeanConfigUtil.getInstance().getBean("scopeManager");
        Collection<GatewayScope> scopes = scopeManager.getAllByQuery(GatewayQueryHelper.buildGetAllQuery());
        // Inverts the gateway scopes into API-scope name -> names of gateway scopes that contain
        // it, so one API scope shared by several gateway scopes maps to all of them.
        Map<String, Set<String>> scopeMap = new HashMap<String, Set<String>>();
        for (GatewayScope scope : scopes) {
            for (String apiScope : scope.getApiScopes()) {
                Set<String> gatewayScopes = scopeMap.get(apiScope);
                if (gatewayScopes == null) {
                    gatewayScopes = new HashSet<String>();
                    scopeMap.put(apiScope, gatewayScopes);
                }
                gatewayScopes.add(scope.getScopeName());
            }
        }
        // Collects the OAuth2 scopes defined on the API; an API scope with no gateway scope yields
        // an empty set through getScopeMapValue instead of a null.
        Collection<OAuth2Scope> oAuth2Scopes = OAuth2Util.streamOAuth2Scopes(api, apiManager).collect(Collectors.toList());

        // Collected into a set, so a gateway scope reached through several API scopes is selected
        // only once.
        Collection<String> scopeNames = oAuth2Scopes.stream().flatMap(s -> getScopeMapValue(scopeMap, s.getName()).stream())
                .collect(Collectors.toSet());
        Collection<GatewayScope> gatewayScopes = scopes.stream().filter(s -> scopeNames.contains(s.getScopeName()))
                .collect(Collectors.toList());

        // Auth scopes required on other auth servers are dropped, since the application's strategy
        // registers against the default server only.
        String defaultAuthServer = new DefaultOAuth2StrategyHelper().getDefaultAuthServer();

        // The result is a list, so the same auth scope name required by two selected gateway
        // scopes appears twice.
        List<String> authScopes = gatewayScopes.stream()
                .flatMap(s -> s.getRequiredAuthScopes().stream())
                .filter(as -> as.getAuthServerAlias().equals(defaultAuthServer))
                .map(as -> as.getScopeName())
                .collect(Collectors.toList());

        return authScopes;
    }

    /**
     * Returns an empty set for names missing from the map so the flatMap in getAuthScopes can
     * stream it without a null check.
     */
    private Set<String> getScopeMapValue(Map<String, Set<String>> scopeMap, String name) {
        if (scopeMap.get(name) == null) {
            return Collections.emptySet();
        }
        return scopeMap.get(name);
    }

    /**
     * Replaces the application's default strategies with new ones built from the given token. The
     * old ids are only removed from the application's list; the stored strategies themselves are
     * not deleted here, unlike deleteDefaultStrategies.
     */
    public void convertToAuthStrategy(Application application, OAuth2Token oAuth2Token, String defaultAuthServer) {
        BaseStrategy strategy = findStrategy(application, DEFAULT_OAUTH, BaseStrategy.class);
        if (strategy != null)
            application.getAuthStrategyIds().remove(strategy.getId());

        // Each lookup runs against the id list as already changed by the previous removal, which
        // is harmless because the three name endings never match one another.
        BaseStrategy hsa = findStrategy(application, DEFAULT_OAUTH + HSA_SUFFIX, BaseStrategy.class);
        if (hsa != null)
            application.getAuthStrategyIds().remove(hsa.getId());

        BaseStrategy rsa = findStrategy(application, DEFAULT_OAUTH + RSA_SUFFIX, BaseStrategy.class);
        if (rsa != null)
            application.getAuthStrategyIds().remove(rsa.getId());
        // The added list may repeat the remote strategy id, as traced in
        // convertToNewAuthStrategies.
        application.getAuthStrategyIds().addAll(convertToNewAuthStrategies(oAuth2Token, defaultAuthServer));
    }

    /**
     * Maps a token onto a new ClientRegistration and stores its secret through the supplied
     * password manager before returning.
     */
    private ClientRegistration convertToClientRegistration(OAuth2Token oAuth2Token,
            Supplier<IPasswordManager> passmanSupplier) {
        ClientRegistration clientRegistration = new ClientRegistration();
        clientRegistration.setClientId(oAuth2Token.getClientId());

        // The mask is read after the client id is set, so the secret is paired with whatever mask
        // the registration reports at that point.
        PassmanSecret secret = new PassmanSecret(clientRegistration.getClientSecretMask(),
                oAuth2Token.getClientSecret());
        // The secret is written to the password store here, as part of building the registration,
        // before any strategy using it is persisted.
        secret.writeSecret(new PassmanStore.PassmanStoreWriter(passmanSupplier));

        clientRegistration.setClientSecret(secret);
        clientRegistration.setClScopes(oAuth2Token.getScopes());
        clientRegistration.setName(oAuth2Token.getClientName());
        if (oAuth2Token.getRedirectUris() != null)
            clientRegistration.setRedirectUris(oAuth2Token.getRedirectUris().toArray(new String[0]));

        clientRegistration.setType(oAuth2Token.getType());
        // The token's interval string and refresh count string are parsed by OAuth2Util into the
        // registration's numeric fields.
        clientRegistration.setTokenLifetime(OAuth2Util.getExpirationInterval(oAuth2Token.getExpirationInterval()));
        clientRegistration.setTokenRefreshLimit(OAuth2Util.getRefreshCount(oAuth2Token.getRefreshCount()));
        // Client credentials are allowed on every registration built here, whatever the token's
        // type or grant settings.
        clientRegistration.setClientCredentialsAllowed(true);
        return clientRegistration;
    }

    /**
     * Creates and persists the HS and RS companions for a persisted remote strategy, copying its
     * client id and auth server alias; the remote strategy must already have an id, because that
     * id is returned first.
     */
    private List<String> createHSAndRSStrategies(OAuth2RemoteIntrospectionAuthStrategy strategy) {
        StrategyManager manager = (StrategyManager) BeanConfigUtil.getInstance()
                .getBean("strategyManager");

        // The HS strategy gets the plain client secret wrapped in a PassmanSecret with a null
        // mask; the result is cast to OAuth2LocalHSIntrospectionStrategy, so the manager must
        // return that type or a ClassCastException is thrown.
        OAuth2LocalHSIntrospectionStrategy hsa = (OAuth2LocalHSIntrospectionStrategy) manager
                .createStrategy(new OAuth2HSAuthStrategy.Builder()
                        .withClientId(strategy.getClientId())
                        .withAuthServerAlias(strategy.getAuthServerAlias())
                        .withSecret(new PassmanSecret(null, strategy.getClientRegistration().getClientSecret().getSecret()))
                        .withName(strategy.getName() + HSA_SUFFIX).build());

        // The RS strategy is given no secret, only the client id and alias.
        OAuth2LocalRSIntrospectionStrategy rsa = (OAuth2LocalRSIntrospectionStrategy) manager
                .createStrategy(new OAuth2RSAuthStrategy.Builder()
                        .withClientId(strategy.getClientId())
                        .withAuthServerAlias(strategy.getAuthServerAlias())
                        .withName(strategy.getName() + RSA_SUFFIX)
                        .build());

        // Returns [remote id, HS id, RS id], in that order.
        return Arrays.asList(strategy.getId(), hsa.getId(), rsa.getId());
    }

    /**
     * Creates a remote introspection strategy that registers a new client on the auth server from
     * a dynamic client registration config, rather than from an existing registration as
     * convertToNewAuthStrategies does, and returns the ids to attach to the application.
     */
    public List<String> createAuthStrategy(List<String> authScopes, String defaultAuthServer, String appName,
            Collection<String> redirectUris) {
        StrategyManager manager = (StrategyManager) BeanConfigUtil.getInstance()
                .getBean("strategyManager");

        // The expiry comes from the alias's token generator config, falling back to 3600 as traced
        // in getTokenExpiryInterval.
        int tokenExpiryInterval = getTokenExpiryInterval(defaultAuthServer);

        // authScopes may be null, as passed by createDefaultAuthStrategy, and is handed to the
        // config builder unchanged.
        OAuth2RemoteIntrospectionAuthStrategy strategy = new OAuth2RemoteIntrospectionAuthStrategy.Builder()
                .withAuthServerAlias(defaultAuthServer)
                .withDcrConfig(new DynamicClientRegistrationConfig.Builder()
                        .withScopes(authScopes)
                        .withRedirectUris(redirectUris)
                        .withExpirationInterval(Integer.toString(tokenExpiryInterval))
                        .withAllowedGrantTypes(filterAllowedGrantTypes(defaultAuthServer))
                        .withClientType(DynamicClientRegistrationConfig.ClientType.CONFIDENTIAL)
                        .build())
                .withName(appName + DEFAULT_OAUTH)
                .build();
        // As in the other create paths, a non-local server adds the HS and RS ids after a second
        // copy of the remote id.
        strategy = (OAuth2RemoteIntrospectionAuthStrategy) manager.createStrategy(strategy);
        List<String> result = new ArrayList<String>();
        result.add(strategy.getId());

        // HS and RS strategies are only created for non-local auth servers
        if (!defaultAuthServer.equals("local")) {
            result.addAll(createHSAndRSStrategies(strategy));
        }

        return result;
    }

    /**
     * Creates a default strategy for an application with no OAuth2 token, using no scopes and a
     * single placeholder redirect URI.
     */
    public List<String> createDefaultAuthStrategy(Application app) {
        List<String> redirectUrisList = Collections.singletonList("https://placeholder_redirect_uri");
        // The name is the application name followed by a generated string and the suffix, for
        // example "Orders" + generated + "-$sys-default-oauth", so two calls for one application
        // create differently named strategies.
        return createAuthStrategy(null, getDefaultAuthServer(), (app.getName()) + PGUuidStringGenerator.generate(),
                redirectUrisList);
    }

    /**
     * Returns the access token expiry for an auth server alias, or 3600 by default. Example: an
     * auth server alias with interval 1800 gives 1800; the same alias with 0, a missing token
     * generator config, an unknown alias or an alias of another type gives 3600.
     */
    public static int getTokenExpiryInterval(String authServer) {
        int defaultExpiryInterval = 3600;
        AliasManager aliasManager = (AliasManager) BeanConfigUtil.getInstance().getBean("aliasManager");
        Alias alias = aliasManager.getAlias(authServer);
        // The type check comes before the cast, so aliases of other types fall back to the default
        // instead of failing.
        if (alias != null && AliasType.authServerAlias == alias.getType()) {
            AuthServerAlias authServerAlias = (AuthServerAlias) alias;
            if (authServerAlias.getTokenGeneratorConfig() != null
                    && authServerAlias.getTokenGeneratorConfig().getAccessTokenExpInterval() != 0) {
                defaultExpiryInterval = authServerAlias.getTokenGeneratorConfig().getAccessTokenExpInterval();
            }
        }
        return defaultExpiryInterval;
    }

    /**
     * Does nothing unless the application has an OAuth2 token; otherwise it updates the existing
     * strategies from that token, the configured default server and the token's redirect URIs.
     */
    public void updateAuthStrategies(Application app) {
        if (app != null && app.getAccessTokens() != null && app.getAccessTokens().getOAuth2Token() != null) {
            updateAuthStrategies(
                    app,
                    app.getAccessTokens().getOAuth2Token(),
                    getDefaultAuthServer(),
                    app.getAccessTokens().getOAuth2Token().getRedirectUris(),
                    getRemoteIntrospectionStrategy(app));
        }
    }

    /**
     * Rewrites the remote strategy's registration config from the token and then brings the HS and
     * RS companions in line with it. A null strategy makes the call a no-op, so applications
     * without a default strategy get none created here.
     */
    public void updateAuthStrategies(Application app, OAuth2Token token,
            String defaultAuthServer,
            Collection<String> redirectUris,
            OAuth2RemoteIntrospectionAuthStrategy strategy) {
        if (strategy == null)
            return;
        StrategyManager manager = (StrategyManager) BeanConfigUtil.getInstance().getBean("strategyManager");

        // The copy builders keep every field of the existing strategy and config not set below. A
        // blank client name becomes a generated one, and a blank type becomes CONFIDENTIAL; any
        // other type is uppercased and looked up with Enum.valueOf, which throws
        // IllegalArgumentException for an unknown name.
        OAuth2RemoteIntrospectionAuthStrategy newStrategy = new OAuth2RemoteIntrospectionAuthStrategy.Builder(strategy)
                .withDcrConfig(new DynamicClientRegistrationConfig.Builder(strategy.getDcrConfig())
                        .withScopes((token.getScopes() == null) ? Collections.emptyList()
                                : Arrays.asList(token.getScopes()))
                        .withRedirectUris(redirectUris)
                        .withExpirationInterval(
                                String.valueOf(OAuth2Util.getExpirationInterval(token.getExpirationInterval())))
                        .withRefreshCount(token.getRefreshCount())
                        .withClientId(token.getClientId())
                        .withClientSecret(token.getClientSecret())
                        .withClientName(
                                StringUtils.isBlank(token.getClientName()) ? PGUuidStringGenerator.generate()
                                        : token.getClientName())
                        .withAllowedGrantTypes(filterAllowedGrantTypes(defaultAuthServer))
                        .withClientType(StringUtils.isBlank(token.getType())
                                ? DynamicClientRegistrationConfig.ClientType.CONFIDENTIAL
                                : DynamicClientRegistrationConfig.ClientType.valueOf(token.getType().toUpperCase()))
                        .build())
                .withAuthServerAlias(defaultAuthServer)
                .withName(app.getName() + DEFAULT_OAUTH)
                .build();

        // The companions are updated only after this call, because their client id, secret and
        // name are read from the strategy the manager returns.
        newStrategy = (OAuth2RemoteIntrospectionAuthStrategy) manager.updateStrategy(newStrategy);

        // The HS companion is looked up through the application's current id list; if it is
        // absent, as for the "local" server, nothing is created in its place.
        OAuth2HSAuthStrategy hsa = findStrategy(app, DEFAULT_OAUTH + HSA_SUFFIX, OAuth2HSAuthStrategy.class);
        if (hsa != null) {
            // The HS name follows the remote strategy's new name, which keeps the name endings
            // that findStrategy relies on.
            manager.updateStrategy(new OAuth2HSAuthStrategy.Builder(hsa)
                    .withClientId(newStrategy.getClientId())
                    .withAuthServerAlias(defaultAuthServer)
                    .withSecret(new PassmanSecret(null,
                            newStrategy.getClientRegistration().getClientSecret().getSecret()))
                    .withName(newStrategy.getName() + HSA_SUFFIX)
                    .build());
        }

        // Updated the same way as the HS companion, without a secret.
        OAuth2RSAuthStrategy rsa = findStrategy(app, DEFAULT_OAUTH + RSA_SUFFIX, OAuth2RSAuthStrategy.class);
        if (rsa != null) {
            manager.updateStrategy(new OAuth2RSAuthStrategy.Builder(rsa)
                    .withClientId(newStrategy.getClientId())
                    .withAuthServerAlias(defaultAuthServer)
                    .withName(newStrategy.getName() + RSA_SUFFIX)
                    .build());
        }
    }

    /**
     * Replaces the registration scopes of the application's remote strategy with the union of auth
     * scopes of every API it consumes; duplicates across APIs collapse in the set.
     */
    public void updateAuthStrategyScopes(Application application) {
        ApplicationManager appManager = (ApplicationManager) BeanConfigUtil.getInstance()
                .getBean("applicationManager");
        List<String> apiIdList = appManager.getConsumedAPIs(application.getEntityId());

        // Collect scopes from all APIs to which application subscribes
        Set<String> apiScopes = new HashSet<String>();
        for (String apiId : apiIdList) {
            apiScopes.addAll(getAuthScopes(apiId));
        }
        // The scopes are gathered before this check, so they are computed even when the update is
        // then skipped.
        BaseStrategy oldBaseStrategy = findStrategy(application, DEFAULT_OAUTH, BaseStrategy.class);

        // Use this method only for OAuth2RemoteIntrospectionAuthStrategy
        if (!(oldBaseStrategy instanceof OAuth2RemoteIntrospectionAuthStrategy)) {
            return;
        }

        OAuth2RemoteIntrospectionAuthStrategy oldStrategy = (OAuth2RemoteIntrospectionAuthStrategy) oldBaseStrategy;
        StrategyManager strategyManager = (StrategyManager) BeanConfigUtil.getInstance().getBean("strategyManager");

        // Only the scopes change; all other config and strategy fields are copied from the old
        // strategy.
        DynamicClientRegistrationConfig newDcr = new DynamicClientRegistrationConfig.Builder(
                oldStrategy.getDcrConfig())
                        .withScopes(apiScopes)
                        .build();
        OAuth2RemoteIntrospectionAuthStrategy newStrategy = new OAuth2RemoteIntrospectionAuthStrategy.Builder(oldStrategy)
                .withDcrConfig(newDcr)
                .build();
        // Any exception from the update is logged and swallowed, so callers cannot tell whether
        // the scopes were changed.
        try {
            strategyManager.updateStrategy(newStrategy);
        } catch (Exception e) {
            logger.error("0001.8889",
                    String.format(
                            "Client registration from API Portal. Created the client; ignoring exception raised in client update; %s",
                            e.getMessage()));
            logger.debugStackTrace(
                    "Client registration from API Portal. Created the client; ignoring below exception raised in client update",
                    e);
        }
    }

    /**
     * Creates auth strategies. If the stored application already has default auth strategies,
     * they are deleted before the new ones are created.
     */
    public void createOrOverwriteStrategies(Application app, OAuth2Token token,
            String defaultAuthServer,
            Collection<String> redirectUris) {
        // The stored copy of the application is loaded by id because its strategy ids, not those
        // on the passed object, decide what gets deleted.
        IApplicationManager applicationManager = (IApplicationManager) BeanConfigUtil.getInstance()
                .getBean("applicationManager");
        Application oldApp = applicationManager.getApplication(app.getApplicationID());
        // A new application with nothing stored skips deletion. Deletion removes stored strategies
        // but leaves their ids on the passed application.
        if (oldApp != null)
            deleteDefaultStrategies(oldApp);
        // New strategies are created from the token and their ids added to the passed application,
        // not to the stored copy.
        createAuthStrategies(app, token, defaultAuthServer, redirectUris);
    }

    /**
     * Builds HS and RS companions without persisting them, so they have no ids yet; their secret
     * is the plain client secret from the strategy's registration.
     */
    private List<BaseStrategy> createHSandRSStrategiesForMigration(OAuth2RemoteIntrospectionAuthStrategy strategy) {
        OAuth2HSAuthStrategy hsaStrategy = new OAuth2HSAuthStrategy.Builder()
                .withClientId(strategy.getClientId())
                .withAuthServerAlias(strategy.getAuthServerAlias())
                .withSecret(new PassmanSecret(null, strategy.getClientRegistration().getClientSecret().getSecret()))
                .withName(strategy.getName() + HSA_SUFFIX)
                .build();

        OAuth2RSAuthStrategy rsaStrategy = new OAuth2RSAuthStrategy.Builder()
                .withClientId(strategy.getClientId())
                .withAuthServerAlias(strategy.getAuthServerAlias())
                .withName(strategy.getName() + RSA_SUFFIX)
                .build();

        return Arrays.asList(hsaStrategy, rsaStrategy);
    }

    /**
     * Builds, without persisting, a remote strategy plus HS and RS companions from an
     * application's legacy OAuth2 token. An application without a token or client id gets an
     * immutable empty list.
     */
    public List<BaseStrategy> migrateOAuth2(Application app,
            String defaultAuthServer,
            Supplier<IPasswordManager> passmanSupplier) {
        if (app.getAccessTokens() != null && app.getAccessTokens().getOAuth2Token() != null
                && app.getAccessTokens().getOAuth2Token().getClientId() != null) {
            OAuth2Token token = app.getAccessTokens().getOAuth2Token();
            Collection<String> redirectUris = app.getAccessTokens().getOAuth2Token().getRedirectUris();

            // The strategy carries both a registration config and a ClientRegistration built from
            // the token; building the latter writes the secret through passmanSupplier even though
            // nothing is persisted here.
            OAuth2RemoteIntrospectionAuthStrategy strategy = new OAuth2RemoteIntrospectionAuthStrategy.Builder()
                    .withAuthServerAlias(defaultAuthServer)
                    .withDcrConfig(new DynamicClientRegistrationConfig.Builder()
                            .withScopes((token.getScopes() == null) ? Collections.emptyList()
                                    : Arrays.asList(token.getScopes()))
                            .withRedirectUris(redirectUris)
                            .withExpirationInterval(
                                    String.valueOf(OAuth2Util.getExpirationInterval(token.getExpirationInterval())))
                            .withRefreshCount(token.getRefreshCount())
                            .withClientId(token.getClientId())
                            .withClientSecret(token.getClientSecret())
                            .withClientName(
                                    StringUtils.isBlank(token.getClientName()) ? PGUuidStringGenerator.generate()
                                            : token.getClientName())
                            .withAllowedGrantTypes(filterAllowedGrantTypes(defaultAuthServer))
                            .withClientType(StringUtils.isBlank(token.getType())
                                    ? DynamicClientRegistrationConfig.ClientType.CONFIDENTIAL
                                    : DynamicClientRegistrationConfig.ClientType.valueOf(token.getType().toUpperCase()))
                            .build())
                    .withName(app.getName() + DEFAULT_OAUTH)
                    .withClientRegistration(convertToClientRegistration(token, passmanSupplier))
                    .withClientId(token.getClientId())
                    .build();

            List<BaseStrategy> result = new ArrayList<BaseStrategy>();
            result.add(strategy);

            // Companions are always added here, even for the "local" server, unlike the create
            // paths that persist strategies.
            result.addAll(createHSandRSStrategiesForMigration(strategy));
            return result;
        }
        return Collections.emptyList();
    }

    /**
     * Dispatches on whether the application has an OAuth2 token: a token creates strategies from
     * its values; otherwise a default strategy with a generated name is created. A null
     * application is ignored.
     */
    public void createAuthStrategies(Application app) {
        if (app != null && app.getAccessTokens() != null && app.getAccessTokens().getOAuth2Token() != null) {
            createAuthStrategies(app,
                    app.getAccessTokens().getOAuth2Token(),
                    getDefaultAuthServer(),
                    app.getAccessTokens().getOAuth2Token().getRedirectUris());
        } else if (app != null) {
            app.getAuthStrategyIds().addAll(createDefaultAuthStrategy(app));
        }
    }

    /**
     * Creates and persists a remote strategy from the token and, for non-local servers, its HS and
     * RS companions, then adds their ids to the application.
     */
    public void createAuthStrategies(Application app, OAuth2Token token,
            String defaultAuthServer,
            Collection<String> redirectUris) {
        StrategyManager manager = (StrategyManager) BeanConfigUtil.getInstance().getBean("strategyManager");

        OAuth2RemoteIntrospectionAuthStrategy strategy = new OAuth2RemoteIntrospectionAuthStrategy.Builder()
                .withAuthServerAlias(defaultAuthServer)
                .withDcrConfig(new DynamicClientRegistrationConfig.Builder()
                        .withScopes((token.getScopes() == null) ? Collections.emptyList()
                                : Arrays.asList(token.getScopes()))
                        .withRedirectUris(redirectUris)
                        .withExpirationInterval(String.valueOf(OAuth2Util.getExpirationInterval(token.getExpirationInterval())))
                        .withRefreshCount(token.getRefreshCount())
                        .withClientId(token.getClientId())
                        .withClientSecret(token.getClientSecret())
                        .withClientName(StringUtils.isBlank(token.getClientName()) ? PGUuidStringGenerator.generate()
                                : token.getClientName())
                        .withAllowedGrantTypes(filterAllowedGrantTypes(defaultAuthServer))
                        .withClientType(StringUtils.isBlank(token.getType())
                                ? DynamicClientRegistrationConfig.ClientType.CONFIDENTIAL
                                : DynamicClientRegistrationConfig.ClientType.valueOf(token.getType().toUpperCase()))
                        .build())
                .withName(app.getName() + DEFAULT_OAUTH)
                .build();
        // The persisted instance replaces the built one so its id is available.
        strategy = (OAuth2RemoteIntrospectionAuthStrategy) manager.createStrategy(strategy);

        List<String> result = new ArrayList<String>();
        result.add(strategy.getId());

        // HS and RS strategies are only created for non-local auth servers
        if (!defaultAuthServer.equals("local")) {
            // The result holds the remote id twice for non-local servers; wrapping it in a HashSet
            // drops that duplicate before the ids are added.
            result.addAll(createHSAndRSStrategies(strategy));
        }

        // Added strategies if not previously present.
        app.getAuthStrategyIds().addAll(new HashSet<String>(result));
    }

    /**
     * Returns the application's persisted remote introspection strategy, or null when it has none.
     */
    public OAuth2RemoteIntrospectionAuthStrategy getRemoteIntrospectionStrategy(Application app) {
        return findStrategy(app, DEFAULT_OAUTH, OAuth2RemoteIntrospectionAuthStrategy.class);
    }

    /**
     * Returns the first strategy among the application's ids whose name ends with suffix, or null.
     * Ids the manager cannot resolve are skipped; a match of another class makes clazz.cast throw
     * a ClassCastException rather than moving on to later ids.
     */
    public <T extends BaseStrategy<?, T>> T findStrategy(Application app, String suffix, Class<T> clazz) {
        StrategyManager manager = (StrategyManager) BeanConfigUtil.getInstance().getBean("strategyManager");
        // An application whose id list is null has no strategies to search.
        if (app.getAuthStrategyIds() == null)
            return null;

        // findFirst follows the iteration order of the id list, so with two matching strategies
        // the one listed first wins.
        Optional<T> strategy = app.getAuthStrategyIds().stream()
                .map(id -> manager.getStrategy(id))
                .filter(Objects::nonNull)
                .filter(s -> s.getName().endsWith(suffix))
                .map(s -> clazz.cast(s))
                .findFirst();

        if (strategy.isPresent())
            return strategy.get();
        return null;
    }

    /**
     * Deletes the stored strategy matching suffix; a missing strategy is a no-op, and a
     * DataStoreException from the deletion is ignored while other exceptions propagate.
     */
    private void deleteStrategy(Application application, String suffix) {
        StrategyManager manager = (StrategyManager) BeanConfigUtil.getInstance().getBean("strategyManager");
        BaseStrategy strategy = findStrategy(application, suffix, BaseStrategy.class);
        if (strategy == null)
            return;

        try {
            manager.deleteStrategy(strategy);
        } catch (DataStoreException e) {
            // Do nothing
        }
    }

    /**
     * Each deletion runs on its own, so a missing or failing one does not stop the rest. The
     * application's id list is left unchanged.
     */
    public void deleteDefaultStrategies(Application application) {
        deleteStrategy(application, DEFAULT_OAUTH);
        deleteStrategy(application, DEFAULT_OAUTH + HSA_SUFFIX);
        deleteStrategy(application, DEFAULT_OAUTH + RSA_SUFFIX);
    }

    /**
     * Narrows allowedGrantTypes to those the auth server alias supports, keeping their order.
     * Example: an alias supporting "client_credentials" and "password" yields
     * [client_credentials]; an alias with no supported types yields an empty list.
     */
    private Collection<DynamicClientRegistrationConfig.GrantType> filterAllowedGrantTypes(String authServerAlias) {
        if ("local".equals(authServerAlias)) {
            return allowedGrantTypes;
        }

        IAliasManager aliasManager = (IAliasManager) BeanConfigUtil.getInstance().getBean("aliasManager");
        if (aliasManager == null) {
            return allowedGrantTypes;
        }
        // The result is cast to AuthServerAlias without a type check, so an alias of another type
        // makes this throw a ClassCastException.
        AuthServerAlias alias = (AuthServerAlias) aliasManager.getAlias(authServerAlias);
        if (alias != null) {
            // Grant types are matched by enum constant name, so the alias's supported names must
            // match those names exactly.
            return allowedGrantTypes.stream().filter((gt) -> alias.getSupportedGrantTypes().contains(gt.name()))
                    .collect(Collectors.toList());
        }

        return allowedGrantTypes;
    }
}
