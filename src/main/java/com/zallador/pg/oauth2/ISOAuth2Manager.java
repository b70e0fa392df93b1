/*
 * Implements the gateway's OAuth2 operations on top of the server's OAuth configuration. It
 * validates access tokens through remote introspection, manages scopes and client registrations,
 * builds authorize, token and refresh URLs, and registers external introspection endpoints. Most
 * registration calls first resolve an IOAuth2ConfigStore from ConfigStoreFactory by auth server
 * alias, read the existing ClientRegistration, change it, and write it back with
 * storeClientRegistration or registerClient. New registrations are built as an IDataMap pipeline
 * of snake_case keys and passed to the ClientRegistration constructor, while
 * createClientRegistration maps a stored registration back to the API model. Token details such as
 * client id, resource owner and introspection claims come from the current thread's InvokeState,
 * not from the token string.
 */
package com.zallador.pg.oauth2;

import com.zallador.apigateway.api.model.PassmanSecret;
import com.zallador.apigateway.api.model.alias.Alias;
import com.zallador.apigateway.api.model.alias.AliasType;
import com.zallador.apigateway.api.model.alias.AuthServerAlias;
import com.zallador.apigateway.api.model.alias.ThirdPartyOAuth2Alias;
import com.zallador.apigateway.api.model.application.OAuth2AccessToken;
import com.zallador.apigateway.api.model.application.OAuth2Client;
import com.zallador.apigateway.api.model.application.OAuth2ClientConfig;
import com.zallador.apigateway.api.model.application.OAuth2ClientRegistrationOutput;
import com.zallador.apigateway.api.model.application.OAuth2Token;
import com.zallador.apigateway.api.model.application.OAuth2TokenConfig;
import com.zallador.apigateway.api.model.application.OAuth2URIInfoMap;
import com.zallador.apigateway.api.model.configuration.Configuration;
import com.zallador.apigateway.api.model.deployment.oauth2.OAuth2ClientRegistrationInput;
import com.zallador.apigateway.api.model.security.ClaimsSet;
import com.zallador.apigateway.api.model.security.DynamicClientRegistrationConfig;
import com.zallador.apigateway.core.manager.AliasManager;
import com.zallador.apigateway.core.manager.helper.DefaultOAuth2StrategyHelper;
import com.zallador.apigateway.core.manager.helper.PassmanStore;
import com.zallador.apigateway.core.security.oauth2.OAuth2Util;
import com.zallador.apigateway.is.converter.OAuthIntrospectionConverter;
import com.zallador.apigateway.is.deployment.deployer.BasicDeployer;
import com.zallador.is.oauth.ResourceServer;
import com.zallador.is.oauth.config.AllowedGrants;
import com.zallador.is.oauth.config.ClientRegistration;
import com.zallador.is.oauth.config.ExternalAuthServer;
import com.zallador.is.oauth.config.Scope;
import com.zallador.pg.common.CommonUtils;
import com.zallador.pg.common.IAssetManager;
import com.zallador.pg.config.IConfigurationManager;
import com.zallador.pg.consumers.oauth2.IOAuth2Manager;
import com.zallador.pg.consumers.oauth2.VerificationResult;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.exceptions.PGException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.mediators.GatewayTracer;
import com.zallador.pg.oauth2.exceptions.ConfigStoreException;
import com.zallador.pg.pgmen.cache.ehcache.ContextClassLoaderSetter;
import com.zallador.pg.utils.CollectionUtils;
import com.zallador.pg.utils.PGUuidStringGenerator;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;
import com.wm.app.b2b.server.auth.AuthnCacheManager;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.util.Config;
import com.wm.util.Values;
import com.wm.util.coder.JSONCoder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.login.LoginException;

import org.apache.commons.lang.StringUtils;

/**
 * Every field is static, so instances carry no state of their own; collaborators such as the alias
 * manager, asset manager and configuration manager are fetched by bean name from BeanConfigUtil on
 * each call.
 */
public class ISOAuth2Manager implements IOAuth2Manager {
	private static final String WM_SERVER_REMOTE="wm.server.remote";
	/**
	 * getOAuth2URIInfoMap invokes this service to list the configured servers; the reply's SERVERS
	 * record is keyed by alias, with LOCAL naming this server, and getUrl reads SSL, HOST and PORT
	 * from each entry.
	 */
	private static final String SERVER_LIST="serverList";
	private static final String SERVERS="servers";
	private static final String LOCAL="local";
	/**
	 * Relative service paths that getUrl appends to a base URL; the authorize path is always built
	 * from the local server entry.
	 */
	private static final String INVOKE_PUB_APIGATEWAY_OAUTH2_AUTHORIZE="invoke/pub.apigateway.oauth2/authorize";
	private static final String INVOKE_PUB_APIGATEWAY_OAUTH2_GET_ACCESS_TOKEN="invoke/pub.apigateway.oauth2/getAccessToken";
	private static final String INVOKE_PUB_OAUTH_GET_ACCESS_TOKEN="invoke/pub.oauth/getAccessToken";
	private static final String SSL="ssl";
	private static final String YES="yes";
	private static final String HTTPS="https";
	private static final String HTTP="http";
	private static final String HOST="host";
	private static final String PORT="port";
	private static final String INVOKE_PUB_OAUTH_REFRESH_ACCESS_TOKEN="invoke/pub.oauth/refreshAccessToken";
	/**
	 * Default client version, used when a request or config gives none.
	 */
	private static final String VERSION = "1.0";
	private static final String PIPELINE_KEY_CLIENT_ID = "client_id";
	/**
	 * Key in the "extended" configuration that oauth2IsHttps reads to pick the transport for
	 * gateway endpoint ports.
	 */
	private static final String PG_OAUTH2_IS_HTTPS_PROPERTY = "pg_oauth2_isHTTPS";
	public static final String BEAN_NAME = "oAuth2Manager";
    private static PGLoggingResources LOG_RES = new PGLoggingResources(ISOAuth2Manager.class, ILoggerProvider.LoggingFacility.APPLICATION_MANAGEMENT);
    public static final String PIPELINE_KEY_GRANT_TYPE = "grant_type";
    public static final String PIPELINE_VALUE_TOKEN = "token";

    /**
     * Returns true only when the alias passes isRemoteIntrospectionConfigured and
     * ResourceServer.handleToken yields a non-null resource owner. A LoginException from
     * introspection is trace-logged and gives false. Each outcome is written to the gateway tracer
     * under the same label.
     */
    public boolean validateAccessToken(OAuth2AccessToken oauthToken) {
        if (!isRemoteIntrospectionConfigured(oauthToken.getAuthServerAlias())) {
            GatewayTracer.instance.get().output("OAuth2 remote introspection result",
                    () -> "IS does not have remote the introspection configuration applicable for external auth servers");
            return false;
        }
        String ownerId = null;
        // handleToken runs inside a try-with-resources ContextClassLoaderSetter, so the setter is
        // closed whether the call returns or throws LoginException.
        try (ContextClassLoaderSetter classLoaderSetter = new ContextClassLoaderSetter()) {
            ownerId = ResourceServer.handleToken(oauthToken.getAccessToken(), oauthToken.getAccessTokenRequestURI(), oauthToken.getAuthServerAlias());
            // ownerId is assigned twice and so is not effectively final; the lambda below needs
            // this final copy.
            String finalOwnerId = ownerId;
            GatewayTracer.instance.get().output("OAuth2 remote introspection result",
                    () ->  (finalOwnerId != null ? "Resource owner found: " + finalOwnerId : "Could not find the resource owner"));
            
        } catch (LoginException e) {
            LOG_RES.logger().traceString(() -> "Exception in remote introspection, " + e.getLocalizedMessage());
            GatewayTracer.instance.get().output("OAuth2 remote introspection result",
                    () ->  "Remote introspection failed with error " + e.getMessage());
            return false;
        }
        return (ownerId == null) ? false : true;
    }
    /**
     * Only EXTERNAL aliases need an ExternalAuthServer entry under the same name; any other alias
     * type passes. Any failure, such as a failed bean lookup, an empty alias list at get(0) or a
     * failed cast, is caught and reported as not configured.
     */
    private boolean isRemoteIntrospectionConfigured(String authServerName) {
        try {
            AliasManager aliasManager = (AliasManager) BeanConfigUtil.getInstance().getBean("aliasManager");
            List<Alias> aliasList = aliasManager.getAliasByTypeAndName(AliasType.authServerAlias,
                                                                       authServerName);
            AuthServerAlias authServer = (AuthServerAlias) aliasList.get(0);
            if (authServer.getAuthServerType() == AuthServerAlias.AuthServerType.EXTERNAL) {
                if (ExternalAuthServer.getAuthorizationServer(authServerName) == null) {
                    LOG_RES.logger()
                           .traceString("Could not get remote introspection configuration for authServer " +
                                         authServerName);
                    return false;
                }
            }
        } catch (Exception ex) {
            LOG_RES.logger()
                   .traceString("Could not get remote introspection configuration for authServer " + authServerName);
            return false;
        }
        return true;
    }


    public void createOrUpdateScope(String authServerName, AuthServerAlias.AuthServerType authServerType, AuthServerAlias.Scope authServerScope) {
        IOAuth2ConfigStore configStore;
        // REMOTE_IS aliases keep scopes in the store for that alias name; every other type shares
        // the store named LOCAL.
        if (authServerType == AuthServerAlias.AuthServerType.REMOTE_IS) {
            configStore = ConfigStoreFactory.getConfigStore(authServerName);
        }
        else {
            configStore = ConfigStoreFactory.getConfigStore(LOCAL);
        }
        Scope scope = new Scope();
        scope.setName(authServerScope.getName());
        scope.setDescription(authServerScope.getDescription());
        // The stored values are fixed to the single entry ".*" whatever the input scope carries.
        scope.setValues(new String[]{".*"});
        scope.setUpdate(true);
        try {
            configStore.storeScopeMapping(scope.getName(), scope);
            if (LOG_RES.logger().isTraceEnabled()) {
                LOG_RES.logger().traceString("Created scope " + scope.getName());
            }
        } catch (Exception ex) {
            // Any store failure becomes a PGException with code 0003.0037 and the scope name;
            // removeScope uses the same code.
            throw new PGException(this.getClass(), ex, "0003.0037",
                                                                          scope.getName());
        }
    }

    /**
     * Both scope calls delegate to a fresh ISOAuth2ScopeManager per call.
     */
    @Override
    public com.zallador.is.oauth.config.Scope createOrUpdateScope(String name, String description, String[] values) {
        return new ISOAuth2ScopeManager().createOrUpdateScope(name, description, values);
    }

    @Override
    public Set<String> getScopeValues(String scopeName) {
        return new ISOAuth2ScopeManager().getScopeValues(scopeName);
    }


    /**
     * A missing registration is only debug-logged, so a repeated delete returns without error.
     */
    public void removeClientRegistration(String clientId, String authServerAlias) throws Exception {

        IOAuth2ConfigStore configStore = ConfigStoreFactory.getConfigStore(authServerAlias);

        ClientRegistration reg = configStore.getClientRegistration(clientId);
        if (reg == null) {
            LOG_RES.logger().debugString("Client Registration does not exist for client id " + clientId);
            return;
        }

        configStore.removeClientRegistration(clientId);
    }

    @Override
    public void updateClientRegistration(OAuth2Token token, String authServerAlias) throws Exception {
        IOAuth2ConfigStore configStore = ConfigStoreFactory.getConfigStore(authServerAlias);

        ClientRegistration reg = configStore.getClientRegistration(token.getClientId());
        if (reg == null) {
            LOG_RES.logger().error("0003.0053", token.getClientId());
            throw new BadRequestException("No client found for client_id " + token.getClientId());
        }

        reg.setClientSecret(token.getClientSecret());
        reg.setTokenLifetime(OAuth2Util.getExpirationInterval(token.getExpirationInterval()));
        reg.setTokenRefreshLimit(OAuth2Util.getRefreshCount(token.getRefreshCount()));
        reg.setType(token.getType());
        if (token.getRedirectUris() != null) {
            reg.setRedirectURIs(token.getRedirectUris().toArray(new String[token.getRedirectUris().size()]));
        }
        if (LOG_RES.logger().isDebugEnabled()) {
            LOG_RES.logger().debugString("Updating client " + reg.getClientId() + " with scopes " + Arrays.toString(token.getScopes()));
        }
        // Scopes are passed as the token holds them, null included.
        reg.setScopes(token.getScopes());
        reg.setUpdate(true);

        configStore.storeClientRegistration(reg.getClientId(), reg, null);
    }

    /**
     * Name and version come from the registration, description and type from inputConfig. Null
     * scope or redirect arrays become empty lists, and redirect URIs are added into the client
     * config's own list.
     */
    private OAuth2Client createOAuth2Client(ClientRegistration clientReg, OAuth2ClientConfig inputConfig) {
        OAuth2ClientConfig clientConfig = new OAuth2ClientConfig(clientReg.getName(), clientReg.getVersion(),
                inputConfig.getDescription(), inputConfig.getType());

        OAuth2TokenConfig tokenConfig = new OAuth2TokenConfig(clientReg.getTokenLifetime(),
                clientReg.getTokenRefreshLimit());

        List<String> scopeNames = (clientReg.getScopes() == null) ? Collections.<String>emptyList() :
                Arrays.asList(clientReg.getScopes());

        List<String> redirectUris = (clientReg.getRedirectURIs() == null) ? Collections.<String>emptyList() :
                Arrays.asList(clientReg.getRedirectURIs());
        clientConfig.getRedirectUris().addAll(redirectUris);
        return new OAuth2Client(clientReg.getClientId(),
                clientReg.getClientSecret(),
                clientConfig,
                tokenConfig,
                scopeNames);
    }

	@Override
	public OAuth2ClientRegistrationOutput createOAuth2Client(OAuth2ClientRegistrationInput inRequest, String authServerAlias) {
		OAuth2ClientRegistrationOutput response = new OAuth2ClientRegistrationOutput();
		IOAuth2ConfigStore configStore = ConfigStoreFactory.getConfigStore(authServerAlias);

		ClientRegistration reg = null;
		String name = inRequest.getKey();
		String version = VERSION;
		if (inRequest.getVersion() != null) {
			version = inRequest.getVersion();
		}
		try {
			reg = configStore.getClientRegUsingClientName(name, version);
			if (reg != null) {
				LOG_RES.logger().info("0030.0392");

				if (inRequest.getTokenRefreshInterval() != null) {
					reg.setTokenLifetime(inRequest.getTokenRefreshInterval());
				}

				List<String> redirectUriList = inRequest.getRedirectUriList();
				if (redirectUriList != null && !redirectUriList.isEmpty()) {
					reg.setRedirectURIs(redirectUriList.toArray(new String[redirectUriList.size()]));
				}

				if (inRequest.getAccessTokenRetryLimit() != null) {
					// Example: "10" gives 10; a non-numeric value throws NumberFormatException,
					// which the catch below turns into a failed response.
					reg.setTokenRefreshLimit(Integer.parseInt(inRequest.getAccessTokenRetryLimit()));
				}
				reg.setUpdate(true);
				configStore.storeClientRegistration(reg.getClientId(), reg, null);

			} else {

				IDataMap pipe = createIDataInput(inRequest);

				reg = new ClientRegistration(pipe);
				reg = configStore.registerClient(reg, null);
			}
			createOAuth2ClientRegOutput(reg, response);

		} catch (Exception e) {
			LOG_RES.logger().error("0030.0390", e);
			// reg is null if the lookup failed and the found registration if its update failed.
			// For a new client whose registerClient throws, reg still holds the object built from
			// the pipeline, so its requested scopes appear in the failed response.
			createFailedResponse(reg, response);
		}
		return response;
	}

	/**
	 * The failed response has a blank name and secret, an empty access-token URI list and FAILED
	 * status; scopes are kept from the registration when one exists.
	 */
	private static void createFailedResponse(ClientRegistration clientReg, OAuth2ClientRegistrationOutput response) {
		String[] scopes = (clientReg != null) ? clientReg.getScopes() : null;

		response.setClientName("");
		response.setClientSecret("");
		response.setAccessTokenRequestUri(new ArrayList<String>());
		response.setOauthScopes(scopes);
		response.setStatusMessage(BasicDeployer.DeployStatusCode.FAILED.toString());
	}
	// Fills the registration response with the client registration details
	private void createOAuth2ClientRegOutput(ClientRegistration clientReg, OAuth2ClientRegistrationOutput response) {

		// A null registration leaves the response untouched, with no status set; client name and
		// secret are never filled here.
		if (clientReg == null)
			return;

		// The description is empty because createOAuth2Client copies only description and type
		// from this config, and the built client is used only for its redirect URIs.
		OAuth2ClientConfig clientConfig = new OAuth2ClientConfig(
				clientReg.getName(), clientReg.getVersion(), "", clientReg.getType());
		OAuth2Client oAuth2Client = createOAuth2Client(clientReg, clientConfig);
		response.setAccessTokenRequestUri(getServiceAccessTokenURI());
		response.setRedirectUris(oAuth2Client.getClientConfig().getRedirectUris());
		response.setStatusMessage(BasicDeployer.DeployStatusCode.OK.toString());

		Object[] params = new Object[]{clientReg.getNotes()};
		LOG_RES.logger().info("0030.0782", params);

	}

	/**
	 * Only access-token URLs are collected. The active alias comes from the server property
	 * watt.server.oauth.authServer.alias, with LOCAL as the default, and is passed as a
	 * one-element set, so the result holds at most one URL and none when the alias yields no info.
	 */
	private Collection<String> getServiceAccessTokenURI() {
		Collection<String> allServiceURI = new ArrayList<String>();
		String activeServerName = Config.getProperty(LOCAL, "watt.server.oauth.authServer.alias");

		OAuth2URIInfoMap infoMap = getOAuth2URIInfoMap(Collections.singleton(activeServerName));
		Map<String, OAuth2URIInfoMap.OAuth2URIInfo> mapInfo = infoMap.getMap();
		Collection<OAuth2URIInfoMap.OAuth2URIInfo> oAuth2UriInfoCollection = mapInfo.values();
		for (OAuth2URIInfoMap.OAuth2URIInfo info : oAuth2UriInfoCollection) {
			allServiceURI.add(info.getAccessTokenUrl());
		}

		return allServiceURI;
	}

	/**
	 * Every new client from this path gets authorization code, implicit and client credentials
	 * grants, type "confidential" and version "1.0", whatever version the request gave for the
	 * lookup.
	 */
	private static IDataMap createIDataInput(OAuth2ClientRegistrationInput inRequest) {
		DefaultOAuth2StrategyHelper helper = new DefaultOAuth2StrategyHelper();
		// Scope names come from DefaultOAuth2StrategyHelper.getAuthScopes applied to the request's
		// OAuth scope.
		String[] scopes = (helper.getAuthScopes(inRequest.getOauthScope()).toArray(new String[0]));
		List<String> uriList = inRequest.getRedirectUriList();
		String refreshCount = inRequest.getAccessTokenRetryLimit();

		IDataMap pipe = new IDataMap();

		pipe.put(PIPELINE_KEY_CLIENT_ID, inRequest.getClientId());
		pipe.put("client_secret", inRequest.getClientSecret());
		if (refreshCount != null) {
			// Integer.valueOf throws NumberFormatException for a non-numeric limit;
			// createOAuth2Client catches it.
			pipe.put("token_refresh_limit", Integer.valueOf(refreshCount));
		}
		pipe.put("name", inRequest.getKey());

		Integer tokenRefreshInterval = inRequest.getTokenRefreshInterval();
		// Example: an interval of 3600 stores the Integer 3600; null, 0 or -5 store the String
		// "-1" instead, so the value's type differs by case.
		boolean isNeverExpires = true;
		if ((tokenRefreshInterval != null) && (tokenRefreshInterval > 0)) {
			pipe.put("token_lifetime", tokenRefreshInterval);
			isNeverExpires = false;
		}
		if (isNeverExpires) {
			pipe.put("token_lifetime", "-1");
		}

		if (!CollectionUtils.isEmpty(uriList)) {
			pipe.put("redirect_uris", getAsString(uriList));
		} else {
			// With no redirect URIs a single placeholder entry is stored, so the registration
			// always carries at least one redirect URI.
			pipe.put("redirect_uris", new String[]{"https://placeholder_redirect_uri"});
		}
		pipe.put("type", "confidential");
		pipe.put("version", "1.0");
		pipe.put("scopes", scopes);
		pipe.put("enabled", "true");
		pipe.put("authorization_code_allowed", Boolean.valueOf(true));
		pipe.put("implicit_allowed", Boolean.valueOf(true));
		pipe.put("client_credentials_allowed", Boolean.valueOf(true));
		return pipe;
	}

	private static String[] getAsString(List<String> redirectUri) {
		return (redirectUri.toArray(new String[redirectUri.size()]));
	}


    @Override
    public void fetchAccessToken(Object iData) throws Exception {
        // The argument must be an IData or the cast throws; the request always goes to the local
        // config store, never an aliased one.
        IDataMap pipe = new IDataMap((IData) iData);
        IOAuth2ConfigStore configStore = ConfigStoreFactory.getLocalConfigStore();
        configStore.getAccessToken(pipe.getIData());
    }

    /**
     * The accessToken argument is not used; the client id comes from the OAuth runtime data on the
     * current InvokeState, and is null when there is none.
     */
    public String getClientId(String accessToken) {
        InvokeState currentState = InvokeState.getCurrentState();
        if (currentState.getOAuthRuntimeData() != null){
            return currentState.getOAuthRuntimeData().getClientId();
        }
        return null;
    }

    /**
     * As with getClientId, the token argument is ignored and the resource owner comes from the
     * thread's OAuth runtime data.
     */
    public String getResourceOwner(String accessToken) {
        InvokeState currentState = InvokeState.getCurrentState();
        if (currentState.getOAuthRuntimeData() != null){
            return currentState.getOAuthRuntimeData().getResourceOwnerId();
        }
        return null;
    }

    /**
     * The introspection IDataMap is encoded to JSON with JSONCoder and parsed by
     * ClaimsSet.buildFrom. It returns null when there is no runtime data, no introspection
     * response, or an IOException during encoding, which is debug-logged.
     */
    public ClaimsSet getIntrospectionResponse(String accessToken) {
        InvokeState currentState = InvokeState.getCurrentState();
        if (currentState.getOAuthRuntimeData() != null){
            IDataMap iDataMap = currentState.getOAuthRuntimeData().getIntrospectionResponse();
            if (iDataMap == null) {
                return null;
            }
            JSONCoder coder = new JSONCoder();
            final Values v = Values.use(iDataMap.getIData());
            try {
                byte[] bytes = coder.encodeToBytes(v);
                return ClaimsSet.buildFrom(new String(bytes));
            } catch (IOException e) {
                LOG_RES.logger().debugString(() -> "Exception while reading introspection data " + e.getMessage());
                return null;
            }
        }
        return null;
    }

    @Override
    public OAuth2URIInfoMap getOAuth2URIInfoMap(Set<String> authServerAliases) {

        OAuth2URIInfoMap map = new OAuth2URIInfoMap();

        for (String authserver : authServerAliases) {
            OAuth2URIInfoMap.OAuth2URIInfo uriInfo = null;

            if (!LOCAL.equals(authserver)) {
                uriInfo = getThirdPartyURIInfoMap(authserver);

            } else {
                IData servers = IDataFactory.create();
                {
                    // The listing runs as user "Administrator" and the previous user is restored
                    // in finally, even on failure. If the invoke throws, servers keeps the empty
                    // IData created above.
                    User currentUser = InvokeState.getCurrentUser();
                    try {
                        InvokeState.setCurrentUser(UserManager.getUser("Administrator"));
                        servers = Service.doInvoke(WM_SERVER_REMOTE, SERVER_LIST, servers);
                    } catch (Exception e) {
                        LOG_RES.logger().errorStackTrace("Unable to list oauth servers", e);
                    } finally {
                        InvokeState.setCurrentUser(currentUser);
                    }
                }
                IDataCursor cursor = servers.getCursor();
                servers = IDataUtil.getIData(cursor, SERVERS);
                cursor = servers.getCursor();
                IData localServer = IDataUtil.getIData(cursor, LOCAL);
                IData activeServer = IDataUtil.getIData(cursor, authserver);

                boolean isLocal = false;
                String accessTokenUrl;
                // Inside this branch authserver always equals LOCAL, so isLocal is true, the
                // gateway access-token path is chosen, and localServer and activeServer are the
                // same entry.
                if (LOCAL.equals(authserver)) {
                    isLocal = true;
                    accessTokenUrl = INVOKE_PUB_APIGATEWAY_OAUTH2_GET_ACCESS_TOKEN;
                } else {
                    accessTokenUrl = INVOKE_PUB_OAUTH_GET_ACCESS_TOKEN;
                }

                // The authorize URL comes from the local entry and the token and refresh URLs from
                // the active entry; with isLocal true, each prefers the load balancer base.
                uriInfo = new OAuth2URIInfoMap.OAuth2URIInfo(
                        getUrl(localServer, INVOKE_PUB_APIGATEWAY_OAUTH2_AUTHORIZE, isLocal),
                        getUrl(activeServer, accessTokenUrl, isLocal),
                        getUrl(activeServer, INVOKE_PUB_OAUTH_REFRESH_ACCESS_TOKEN, isLocal));
            }
            if (uriInfo != null) {
                map.putUriInfo(authserver, uriInfo);
            }
        }
        return map;
    }

    /**
     * The base URL comes from the first non-empty source in this order: load balancer HTTPS URLs,
     * load balancer HTTP URLs, then gateway endpoint ports from isAssetManager for the transport
     * chosen by oauth2IsHttps. Only the first entry is used, with a trailing "/" added if missing.
     * It returns null when every source is empty or any step throws, which is debug-logged.
     */
    public String getLoadBalancerURL() {
        try {
            String[] endpoints = CommonUtils.getLoadBalancer("httpsUrls");
            if (endpoints == null || endpoints.length == 0) {
                endpoints = CommonUtils.getLoadBalancer("httpUrls");
            }
            if (endpoints == null || endpoints.length == 0) {
                IAssetManager mgr = (IAssetManager) BeanConfigUtil.getInstance().getBean("isAssetManager");
                String transport = HTTPS;
                if (!oauth2IsHttps()) {
                	transport = HTTP;
                }
                endpoints = CollectionUtils.getAsStringArray(mgr.getGatewayEndpointPorts(transport, true));
            }
            if (endpoints == null || endpoints.length == 0) {
                return null;
            }
            if (!endpoints[0].endsWith("/")) {
                return endpoints[0] + "/";
            } else {
                return endpoints[0];
            }
        } catch (Exception ex) {
            LOG_RES.logger().debugString("Exception while getting gateway endpoint ports " + ex.getMessage());
        }
        return null;
    }

    /**
     * Boolean.parseBoolean makes only "true", in any case, enable HTTPS; a missing "extended"
     * configuration or missing property gives false, so HTTP is then used.
     */
    private static boolean oauth2IsHttps() {
        // default value false for this setting
        IConfigurationManager configuration = (IConfigurationManager) BeanConfigUtil.getInstance()
                .getBean("configManager");
        Configuration extendedConfigurations = configuration.getConfiguration("extended");
        if (extendedConfigurations != null) {
            Map<String, Object> properties = extendedConfigurations.getProperties();
            String property = (String) properties.get(PG_OAUTH2_IS_HTTPS_PROPERTY);
            if (property != null) {
                return Boolean.parseBoolean(property);
            }
        }
        return false;
    }
    
	/**
	 * URIs come from the alias metadata only when the alias exists, is of type authServerAlias,
	 * has a null or EXTERNAL server type, and carries metadata; otherwise it returns null, which
	 * getOAuth2URIInfoMap drops.
	 */
	private OAuth2URIInfoMap.OAuth2URIInfo getThirdPartyURIInfoMap(String aliasName) {
		AliasManager aliasManager = (AliasManager) BeanConfigUtil.getInstance().getBean("aliasManager");
		Alias alias = aliasManager.getAlias(aliasName);
		if (alias != null && AliasType.authServerAlias == alias.getType()) {
			AuthServerAlias oAuth2Alias = (AuthServerAlias) alias;
			if (oAuth2Alias.getAuthServerType() != null
					&& oAuth2Alias.getAuthServerType() != AuthServerAlias.AuthServerType.EXTERNAL)
				return null;

			OAuth2URIInfoMap.OAuth2URIInfo uriInfo = null;
			ThirdPartyOAuth2Alias.Metadata metadata = (oAuth2Alias).getMetadata();
			if (metadata == null) {
				return null;
			}
			uriInfo = new OAuth2URIInfoMap.OAuth2URIInfo(metadata.getAuthorizeURL(), metadata.getAccessTokenURL(),
					metadata.getRefreshTokenURL());
			return uriInfo;
		}
		return null;
	}

	private String getUrl(IData server, String urlSuffix, boolean isLocal) {
		if (isLocal) {
			String loadBalancerURL = getLoadBalancerURL();
			if (loadBalancerURL != null) {
				String url = loadBalancerURL + urlSuffix;
				LOG_RES.logger().debugString("OAuth2 URL: " + url);
				return url;
			}
		}

		IDataCursor activeServerCursor = server.getCursor();
		String scheme = (YES.equalsIgnoreCase(IDataUtil.getString(activeServerCursor, SSL)))
				? HTTPS : HTTP;
		String host = IDataUtil.getString(activeServerCursor, HOST);
		String port = IDataUtil.getString(activeServerCursor, PORT);
		String url = scheme + "://" + host + ":" + port + "/" + urlSuffix;
		LOG_RES.logger().debugString("OAuth2 URL: " + url);
		return url;
	}

	@Override
	public VerificationResult verifyOAuth2Settings(String aliasName) {
		// A new ConfigurationValidator is built for the alias on each call.
		return new ConfigurationValidator(aliasName).validate();
	}

	@Override
	public void createIntrospectionEndpoint(AuthServerAlias authServerAlias) throws Exception {
		if (authServerAlias == null || authServerAlias.getRemoteIntrospectionConfig() == null) {
			return;
		}
		authServerAlias.retrieveSecrets(new PassmanStore.PassmanStoreReader());
		IData authServer = IDataFactory.create();
		IDataCursor idc = authServer.getCursor();
		OAuthIntrospectionConverter introspectionConverter = (OAuthIntrospectionConverter) BeanConfigUtil.getInstance().getBean("oauthIntrospectionConverter");
		introspectionConverter.convertToIData(authServerAlias, idc);
		Service.doInvoke(NSName.create("wm.server.oauth:setExternalAuthorizationServer"), authServer);
	}

	/**
	 * Removal needs only the endpoint name in the input pipeline.
	 */
	public void removeIntrospectionEndpoint(String name) throws Exception {
		IData authServer = IDataFactory.create();
		IDataCursor idc = authServer.getCursor();
		idc.insertAfter("name", name);
		Service.doInvoke(NSName.create("wm.server.oauth:removeExternalAuthorizationServer"), authServer);
	}

	/**
	 * A non-blank config.getAuthServer() overrides the alias argument when choosing the store. A
	 * duplicate name and version is rejected with IllegalArgumentException before anything is
	 * written. PKCE is set on the registration after construction because the pipeline does not
	 * carry it.
	 */
	public com.zallador.apigateway.api.model.oauth2.ClientRegistration create(DynamicClientRegistrationConfig config, String authServerAlias) throws ConfigStoreException {
		IOAuth2ConfigStore configStore = ConfigStoreFactory.getConfigStore(authServerAlias);

		if(config.getAuthServer() != null && !config.getAuthServer().trim().isEmpty()) {
			configStore = ConfigStoreFactory.getConfigStore(config.getAuthServer());
		}
		ClientRegistration reg = configStore.getClientRegUsingClientName(config.getClientName(), config.getClientVersion());
		if(reg != null) {
			throw new IllegalArgumentException("There is already a client with the given name and version");
		}
		IDataMap pipe = createIDataInput(config);

		reg = new ClientRegistration(pipe);
		reg.setRequirePKCE(config.getPkceType().getValue());
		ClientRegistration clientRegistration = configStore.registerClient(reg, config);
		return createClientRegistration(clientRegistration);
	}

	/**
	 * Blank client id or name, and a null or empty secret, are replaced: id and secret by
	 * PGUuidStringGenerator values, name by the client id. The secret check does not trim, so a
	 * whitespace-only secret is kept. Example: grants {client_credentials} with no id or name give
	 * a generated id used as the name too, no redirect_uris key, and only
	 * client_credentials_allowed true. Refresh limit and lifetime are put as given, null included;
	 * scopes only when non-empty.
	 */
	public static IDataMap createIDataInput(DynamicClientRegistrationConfig config) {
		List<String> uriList = config.getRedirectUris();
		IDataMap pipe = new IDataMap();
		String clientId;
		if(config.getClientId() != null && !config.getClientId().trim().isEmpty()) {
			clientId = config.getClientId();
		} else  {
			clientId = PGUuidStringGenerator.generate();
		}
		pipe.put("token_refresh_limit", config.getRefreshCount());
		pipe.put("client_id", clientId);

		if(config.getClientSecret() != null && !config.getClientSecret().isEmpty()) {
			pipe.put("client_secret", config.getClientSecret());
		} else  {
			pipe.put("client_secret", PGUuidStringGenerator.generate());
		}

		if(config.getClientName() != null && !config.getClientName().trim().isEmpty()) {
			pipe.put("name", config.getClientName());
		} else  {
			pipe.put("name", clientId);
		}
		pipe.put("token_lifetime", config.getExpirationInterval());

		if (config.getAllowedGrantTypes().contains(DynamicClientRegistrationConfig.GrantType.authorization_code)
				|| config.getAllowedGrantTypes().contains(DynamicClientRegistrationConfig.GrantType.implicit)) {
			if (!CollectionUtils.isEmpty(uriList)) {
				pipe.put("redirect_uris", uriList.toArray(new String[uriList.size()]));
			} else {
				pipe.put("redirect_uris", new String[]{"https://placeholder_redirect_uri"});
			}
		}

		if (config.getClientType() == null) {
			pipe.put("type", "confidential");
		} else {
			// The client type is stored as the lower-cased enum name, defaulting to "confidential"
			// when none is given.
			pipe.put("type", config.getClientType().name().toLowerCase());
		}

		if (config.getClientVersion() != null && !config.getClientVersion().trim().isEmpty()) {
			pipe.put("version", config.getClientVersion());
		} else {
			pipe.put("version", VERSION);
		}
		pipe.put("enabled", "true");
		pipe.put("authorization_code_allowed", Boolean.valueOf(config.getAllowedGrantTypes().contains(DynamicClientRegistrationConfig.GrantType.authorization_code)));
		pipe.put("implicit_allowed", Boolean.valueOf(config.getAllowedGrantTypes().contains(DynamicClientRegistrationConfig.GrantType.implicit)));
		pipe.put("client_credentials_allowed", Boolean.valueOf(config.getAllowedGrantTypes().contains(DynamicClientRegistrationConfig.GrantType.client_credentials)));
		pipe.put("owner_credentials_allowed", Boolean.valueOf(config.getAllowedGrantTypes().contains(DynamicClientRegistrationConfig.GrantType.password)));
		if ((config.getScopes() != null) && (!config.getScopes().isEmpty())) {
		  pipe.put("scopes", config.getScopes().toArray(new String[config.getScopes().size()]));
		}
		return pipe;
	}

	/**
	 * Uses the same store choice as create. A missing client is logged with code 0003.0053 and
	 * thrown as BadRequestException. The secret changes only when the new one is not blank, and
	 * the type defaults to "confidential". Allowed grants are rebuilt entirely from the config
	 * set, so a grant left out of it is turned off. The name is taken from the config as given,
	 * and the config is passed to storeClientRegistration.
	 */
	public com.zallador.apigateway.api.model.oauth2.ClientRegistration update(DynamicClientRegistrationConfig config, String clientId, String authServerAlias)
			throws ConfigStoreException {
		IOAuth2ConfigStore configStore = ConfigStoreFactory.getConfigStore(authServerAlias);
		if(config.getAuthServer() != null && !config.getAuthServer().trim().isEmpty()) {
			configStore = ConfigStoreFactory.getConfigStore(config.getAuthServer());
		}

		ClientRegistration reg = configStore.getClientRegistration(clientId);
		if (reg == null) {
			LOG_RES.logger().error("0003.0053", clientId);
			throw new BadRequestException("No client found for client_id " + clientId);
		}

		if(!StringUtils.isBlank(config.getClientSecret())) {
			reg.setClientSecret(config.getClientSecret());
		}
		reg.setTokenLifetime(OAuth2Util.getExpirationInterval(config.getExpirationInterval()));
		reg.setTokenRefreshLimit(OAuth2Util.getRefreshCount(config.getRefreshCount()));

		if (config.getClientType() != null) {
			reg.setType(config.getClientType().name().toLowerCase());
		} else {
			reg.setType(DynamicClientRegistrationConfig.ClientType.CONFIDENTIAL.name().toLowerCase());
		}

		if (config.getRedirectUris() != null) {
			reg.setRedirectURIs(config.getRedirectUris().toArray(new String[config.getRedirectUris().size()]));
		}
		if (LOG_RES.logger().isDebugEnabled()) {
			LOG_RES.logger().debugString("Updating client " + reg.getClientId() + " with scopes " + config.getScopes());
		}
		reg.setScopes(config.getScopes().toArray(new String[config.getScopes().size()]));
		reg.setUpdate(true);
		reg.setAllowedGrants(new AllowedGrants(
				config.getAllowedGrantTypes().contains(DynamicClientRegistrationConfig.GrantType.authorization_code),
				config.getAllowedGrantTypes().contains(DynamicClientRegistrationConfig.GrantType.implicit),
				config.getAllowedGrantTypes().contains(DynamicClientRegistrationConfig.GrantType.client_credentials),
				config.getAllowedGrantTypes().contains(DynamicClientRegistrationConfig.GrantType.password)));
		reg.setName(config.getClientName());
		reg.setRequirePKCE(config.getPkceType().getValue());
		configStore.storeClientRegistration(reg.getClientId(), reg, config);

		return createClientRegistration(reg);
	}

	/**
	 * Returns null for an unknown client instead of throwing, unlike update.
	 */
	public com.zallador.apigateway.api.model.oauth2.ClientRegistration getClientRegistration(
			DynamicClientRegistrationConfig config, String clientId, String authServerAlias) throws Exception {
		IOAuth2ConfigStore configStore = ConfigStoreFactory.getConfigStore(authServerAlias);
		if(config.getAuthServer() != null && !config.getAuthServer().trim().isEmpty()) {
			configStore = ConfigStoreFactory.getConfigStore(config.getAuthServer());
		}
		ClientRegistration reg = configStore.getClientRegistration(clientId);

		if (reg != null) {
			return createClientRegistration(reg);
		} else {
			return null;
		}

	}

	/**
	 * An unknown client is only debug-logged and the call returns normally.
	 */
	public void delete(DynamicClientRegistrationConfig config, String clientId, String authServerAlias)
			throws ConfigStoreException {
		IOAuth2ConfigStore configStore = ConfigStoreFactory.getConfigStore(authServerAlias);
		if(config.getAuthServer() != null && !config.getAuthServer().trim().isEmpty()) {
			configStore = ConfigStoreFactory.getConfigStore(config.getAuthServer());
		}
		ClientRegistration reg = configStore.getClientRegistration(clientId);

		if (reg == null) {
			LOG_RES.logger().debugString("Client Registration does not exist for client id " + clientId);
			return;
		}
		configStore.removeClientRegistration(clientId);
	}

	/**
	 * Failures are logged with their stack trace and not rethrown, so callers cannot tell whether
	 * the settings were saved.
	 */
	public void setOAuthSetting(AuthServerAlias.TokenGeneratorConfig config, String authServerAlias) {
		try {
			IOAuth2ConfigStore configStore = ConfigStoreFactory.getConfigStore(authServerAlias);
			configStore.setOAuthSettings(config);
		} catch (Exception e) {
			LOG_RES.logger().errorStackTrace("Exception occured while saving oauth settings. Reason: " + e.getMessage(), e);
		}
	}

	/**
	 * Copies fields one by one into the API model. The secret is wrapped in a PassmanSecret keyed
	 * by the new model's getClientSecretMask and written through the unmasked store's writer
	 * before being attached. Enabled is true only when getEnabledAsInt() is exactly 1, and PKCE is
	 * mapped back through PKCEType.getPKCEType.
	 */
	public static com.zallador.apigateway.api.model.oauth2.ClientRegistration createClientRegistration(
			ClientRegistration clientReg) {
		com.zallador.apigateway.api.model.oauth2.ClientRegistration clientRegistration = new com.zallador.apigateway.api.model.oauth2.ClientRegistration();

		clientRegistration.setClientId(clientReg.getClientId());
		clientRegistration.setName(clientReg.getName());
		clientRegistration.setVersion(clientReg.getVersion());

		clientRegistration.setType(clientReg.getType());
		clientRegistration.setTokenLifetime(clientReg.getTokenLifetime());
		clientRegistration.setTokenRefreshLimit(clientReg.getTokenRefreshLimit());

		PassmanSecret secret = new PassmanSecret(clientRegistration.getClientSecretMask(),
				clientReg.getClientSecret());
		secret.writeSecret(PassmanStore.unMaskedStore.getWriter());
		clientRegistration.setClientSecret(secret);
		clientRegistration.setEnabled(clientReg.getEnabledAsInt() == 1);
		clientRegistration.setNotes(clientReg.getNotes());
		clientRegistration.setApprovalpgTitle(clientReg.getApprovalPageTitle());
		clientRegistration.setApprovalpgHeading(clientReg.getApprovalPageHeading());
		clientRegistration.setApprovalpgLogoFilename(clientReg.getApprovalPageLogoFilename());
		clientRegistration.setApprovalpgFooter(clientReg.getApprovalPageFooter());
		clientRegistration.setApprovalpgFilename(clientReg.getApprovalPageFilename());
		clientRegistration.setRedirectUris(clientReg.getRedirectURIs());
		clientRegistration.setClScopes(clientReg.getScopes());
		clientRegistration.setAuthCodeAllowed(clientReg.getAllowedGrants().isAuthCodeAllowed());
		clientRegistration.setImplicitAllowed(clientReg.getAllowedGrants().isImplicitAllowed());
		clientRegistration.setClientCredentialsAllowed(clientReg.getAllowedGrants().isClientCredentialsAllowed());
		clientRegistration.setResourceOwnerAllowed(clientReg.getAllowedGrants().isOwnerCredentialsAllowed());
		clientRegistration.setPkceType(DynamicClientRegistrationConfig.PKCEType.getPKCEType(clientReg.getRequirePKCE()));

		return clientRegistration;

	}

	/**
	 * REMOTE_IS aliases are skipped; every other type removes the scope from the local store,
	 * matching where createOrUpdateScope stores it. Failures are debug-logged and rethrown as
	 * PGException with code 0003.0037.
	 */
	public void removeScope(AuthServerAlias.AuthServerType authServerType, String scopeName) {
		if (authServerType == AuthServerAlias.AuthServerType.REMOTE_IS) {
			return;
		}
		IOAuth2ConfigStore configStore = ConfigStoreFactory.getLocalConfigStore();
		try {
			LOG_RES.logger().debugString("Going to delete scope : " + scopeName);
			configStore.removeScopeMapping(scopeName);
		} catch (Exception e) {
			LOG_RES.logger().debugStackTrace("Error while deleting scope", e);
			throw new PGException(this.getClass(), e, "0003.0037", scopeName);
		}
	}

	/**
	 * A blank id returns false at once. The auth cache entry for the id is cleared before the user
	 * lookup, so it is cleared even when no such user exists. It returns true only after
	 * deleteUser succeeds; a missing user or any exception gives false.
	 */
	public boolean removeClientIdUserInIS(String clientID) {
		try {
			if (CollectionUtils.isBlank(clientID)) {
				return false;
			}
			LOG_RES.logger().infoString("Removing clientID user from IS for clientID :" + clientID);
			AuthnCacheManager.getInstance().clearCache(clientID);
			User user = UserManager.getUser(clientID);
			if (user == null) {
				LOG_RES.logger().infoString("ClientId : " + clientID + " not present in IS");
				return false;
			}
			UserManager.deleteUser(clientID);

			return true;
		} catch (Exception e) {
			LOG_RES.logger().errorString("Error while removing clientId user from IS . Error message : " + e.getMessage());
			LOG_RES.logger().debugStackTrace(e.getMessage(), e);
		}
		return false;
	}
}
