package com.zallador.apigateway.core.exporter;

import com.zallador.apigateway.api.model.Enforcement;
import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.PolicyEnforcements;
import com.zallador.apigateway.api.model.Scope;
import com.zallador.apigateway.api.model.alias.AuthServerAlias;
import com.zallador.apigateway.api.model.cache.IReverseMap;
import com.zallador.apigateway.api.model.cache.IReverseMapFactory;
import com.zallador.apigateway.api.model.cache.ReverseIndexType;
import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.apigateway.api.model.policy.PolicyEnforcementsWrapper;
import com.zallador.apigateway.api.model.rest.RestAPI;
import com.zallador.apigateway.api.model.solution.GatewayScope;
import com.zallador.apigateway.api.model.solution.IGatewayScopeManager;
import com.zallador.apigateway.core.administration.ISWattPropertyManager;
import com.zallador.apigateway.core.manager.APIManager;
import com.zallador.apigateway.core.manager.PolicyAPIAssociationHandler;
import com.zallador.apigateway.core.manager.PolicyManager;
import com.zallador.pg.alias.IAliasManager;
import com.zallador.pg.common.CommonUtils;
import com.zallador.pg.common.ExtendedSettingsUtils;
import com.zallador.pg.common.IAssetManager;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * The Class RestAPIConverter.
 */
public abstract class RestAPIConverter {
    /**
     * The Constant GET_ACCESS_TOKEN_PATH.
     *
     */
    protected static final String GET_ACCESS_TOKEN_PATH = "invoke/pub.apigateway.oauth2/getAccessToken";
    /**
     * The Constant GET_AUTHORIZATION_URL.
     *
     */
    protected static final String GET_AUTHORIZATION_URL = "invoke/pub.apigateway.oauth2/authorize";
    /**
     * The IDENTIFICATION TYPE STRING.
     */
    protected static final String IDENTIFICATION_TYPE = "identificationType";

    protected static final String HTTP_BASIC_AUTH = "httpBasicAuth";
    protected static final String OPEN_ID_AUTHENTICATION = "openIDAuthentication";
    protected static final String O_AUTH2_TOKEN = "oAuth2Token";
    protected static final String API_KEY = "apiKey";
    protected static final String JWT_CLAIMS = "jwtClaims";
    protected static final String AND = "AND";
    protected static final String IDENTIFICATION_RULE = "IdentificationRule";
    protected static final String EVALUATE_POLICY = "evaluatePolicy";
    protected static final String LOGICAL_CONNECTOR = "logicalConnector";
    protected static final String INBOUND_AUTH_TRANSPORT = "inboundAuthTransport";

    protected APIManager apiManager_;
    protected PolicyManager policyManager_;
    protected GatewayAPI api_;
    protected RestAPI restApi_;
    IGatewayScopeManager scopeManager;
    ISWattPropertyManager wattPropertyManager;
    IAliasManager iAliasManager;

    /**
     * Package-private, so concrete converters must live in this package.
     */
    RestAPIConverter(APIManager apiManager, PolicyManager policyManager, GatewayAPI api) {
        init(apiManager, policyManager, api);
    }

    /**
     * Inits the.
     *
     * @param apiManager    the api manager
     * @param policyManager the policy manager
     * @param api           the api
     */
    private void init(APIManager apiManager,
                      PolicyManager policyManager, GatewayAPI api) {
        this.apiManager_ = apiManager;
        this.policyManager_ = policyManager;
        this.api_ = api;
        // The API definition must be a RestAPI, or construction fails with ClassCastException.
        this.restApi_ = (RestAPI) api_.getApiDefinition();
        // Collaborators are fetched from the bean registry once per converter instance.
        scopeManager = (IGatewayScopeManager) BeanConfigUtil.getInstance().getBean("scopeManager");
        wattPropertyManager = (ISWattPropertyManager) BeanConfigUtil.getInstance().getBean("ISWattPropertyManager");
        iAliasManager = (IAliasManager) BeanConfigUtil.getInstance().getBean("aliasManager");
    }

    /**
     * Gets the api key header.
     *
     * @return the api key header
     */
    protected static String getAPIKeyHeader() {
        return ExtendedSettingsUtils.getApiKeyHeader();
    }

    /**
     * Get the base URL from resources configuration.
     *
     * @return the base url as a String
     */
    private static String getBaseUrl() throws Exception {
        // https is tried before http, and the first scheme that yields any endpoint wins.
        List<String> schemes = new ArrayList<>();
        schemes.add("https");
        schemes.add("http");

        String[] endpoints = null;
        // loop through all the available endpoints to see which ones can be used
        for (String scheme : schemes) {
            // Stops after a scheme produced endpoints, so http is consulted only when https gives
            // none.
            if (endpoints != null && endpoints.length != 0) {
                break;
            }

            // Property names looked up are "httpsUrls" and then "httpUrls".
            String propertyUrls = scheme + "Urls";
            endpoints = CommonUtils.getLoadBalancer(propertyUrls);

            // Falls back to the gateway's own endpoint ports for the scheme when no load balancer
            // URL is configured.
            if (endpoints == null || endpoints.length == 0) {
                IAssetManager mgr = (IAssetManager) BeanConfigUtil.getInstance().getBean("isAssetManager");
                endpoints = CollectionUtils.getAsStringArray(mgr.getGatewayEndpointPorts(scheme));
            }
        }
        // Null when neither scheme yields an endpoint.
        if (endpoints == null || endpoints.length == 0) {
            return null;
        }
        // get the first endpoint
        String url = endpoints[0];
        // Guarantees one slash before the appended invoke paths; a first endpoint ending in
        // ":5543" becomes ":5543/".
        if (!url.endsWith("/")) {
            url += "/";
        }

        return url;

    }

    /**
     * Gets the access token uri.
     *
     * @return the access token uri
     */
    static String getAccessTokenUri() throws Exception {
        return getBaseUrl() + GET_ACCESS_TOKEN_PATH;
    }

    /**
     * Gets the authorization url.
     *
     * @return the authorization url
     */
    static String getAuthorizationUrl() throws Exception {
        return getBaseUrl() + GET_AUTHORIZATION_URL;
    }

    /**
     * Visit inbound auth transport.
     *
     * @param api          the api
     * @param policyAction the policy action
     */
    protected abstract void visitInboundAuthTransport(GatewayAPI api, PolicyAction policyAction);

    /**
     * Visit identification rule
     *
     * @param api    Gateway API
     * @param action Action to process
     * @throws Exception
     */
    protected abstract void visitIdentificationRule(GatewayAPI api,
                                                    PolicyActionParameter action) throws Exception;

    /**
     * Visit logical connector
     *
     * @param api    Gateway API
     * @param action Action to process
     */
    protected abstract void visitLogicalConnector(GatewayAPI api,
                                                  PolicyActionParameter action);

    /**
     * Visit IAM policy actions.
     *
     * @param api the api
     * @throws Exception the exception
     */
    protected void visitIAMPolicyActions(GatewayAPI api) throws Exception {
        visitIAMPolicyActions(api, null, null, null);
    }


    /**
     * Returns "" when no scope of the API has this name. apiScopeName must not be null, since
     * equals is called on it; with several matches, findAny may return any of them.
     */
    String getOAuth2ScopeName(String apiScopeName) {
        return api_.getScopes()
                .stream()
                .filter(x -> apiScopeName.equals(x.getName()))
                .map(Scope::getoAuth2ScopeName)
                .findAny()
                .orElse("");
    }

    /**
     * fetches all scopes attached to this API or Any of API Resources and return all of them
     * in a Map, where key will be name and description will be value.
     * @param  api
     * @return HashMap<String, String> scopes
     */
    HashMap<String, String> addOAuthScopes(GatewayAPI api){

        // The reverse map is queried with the API id and with each OAuth2 scope name of the API;
        // each hit yields gateway scope ids.
        IReverseMapFactory factory = (IReverseMapFactory) BeanConfigUtil.getInstance().getBean("reverseMapFactory");
        IReverseMap<GatewayScope> reverseMap = factory.getReverseMap(ReverseIndexType.oAuth2Scopes);
        List<String> apiScopes = new ArrayList<>();
        apiScopes.add(api.getId());
        apiScopes.addAll(api.getScopes()
                .stream()
                .map(Scope::getoAuth2ScopeName)
                .collect(Collectors.toList()));

        // Keys without a reverse entry and ids the scope manager cannot resolve are dropped before
        // collecting into a set.
        Set<GatewayScope> scopes = apiScopes.stream()
                .map(apiScope -> reverseMap.get(apiScope))
                .filter(Objects::nonNull)
                .flatMap(map -> map.stream())
                .map(gsId -> scopeManager.getGatewayScope(gsId))
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());

        HashMap<String,String> finalScopes = new HashMap<>();
        for (GatewayScope scope : scopes){
            for(GatewayScope.AuthServerScope authServerScope :scope.getRequiredAuthScopes()){
                // If two gateway scopes require the same auth server scope name, the one visited
                // later overwrites the description, so which one wins depends on set iteration
                // order.
                finalScopes.put(authServerScope.getScopeName(),scope.getScopeDescription());
            }
        }
    return finalScopes;
    }


    List<String> getOAuthSupportedGrantTypes(PGLogger logger) {
        // get from settings
        // look up the alias
        // take out all the grant types
        // convert to the others
        String authServerAliasName =
                wattPropertyManager.getWattProperty("watt.server.oauth.authServer.alias", "local", logger);
        AuthServerAlias authServerAlias = (AuthServerAlias) iAliasManager.getAliasById(authServerAliasName);
        List<String> supportedGrantTypes = authServerAlias.getSupportedGrantTypes();
        List<String> oauthGrantTypes = new ArrayList<>();
        // Maps OAuth2 grant names to Swagger 2.0 flow names: authorization_code becomes
        // accessCode, client_credentials becomes application, and password and implicit are kept
        // as is. Any other grant, such as refresh_token, is dropped.
        supportedGrantTypes.forEach(
                x -> {
                    if ("authorization_code".equals(x)){
                        oauthGrantTypes.add("accessCode");
                    }else if ("client_credentials".equals(x)){
                        oauthGrantTypes.add("application");
                    }else if ("password".equals(x) || "implicit".equals(x)){
                        oauthGrantTypes.add(x);
                    }
                }
        );
        return oauthGrantTypes;
    }

    /**
     * Visit IAM policy actions.
     *
     * @param api          the api
     * @param resourcePath the resource path
     * @param method       the method
     * @param secuMech     the secu mech
     * @throws Exception the exception
     */
    protected void visitIAMPolicyActions(GatewayAPI api,
                                         String resourcePath, String method, String secuMech) throws Exception {
        // Without a policy manager nothing is visited, so subclasses receive no IAM callbacks.
        if (policyManager_ == null) {
            return;
        }

        PolicyEnforcementsWrapper policyEnforcement =
                PolicyAPIAssociationHandler.getPolicyEnforcementsForAPI(api.getId(),
                        resourcePath, method, secuMech);
        for (PolicyEnforcements enforcements : policyEnforcement
                .getPolicyEnforcements()) {
            // Only the "IAM" stage is inspected; enforcements in other stages are ignored.
            if ("IAM".equals(enforcements.getStageKey())) {
                for (Enforcement enforcement : enforcements.getEnforcements()) {
                    PolicyAction action = policyManager_
                            .getPolicyAction(enforcement.getEnforcementObjectId());
                    // An inboundAuthTransport action is passed whole to the subclass, while an
                    // evaluatePolicy action is walked parameter by parameter.
                    if (INBOUND_AUTH_TRANSPORT.equals(action.getTemplateKey())) {
                        this.visitInboundAuthTransport(api, action);
                    } else if (EVALUATE_POLICY.equals(action.getTemplateKey())) {
                        for (PolicyActionParameter parameter : action
                                .getParameters()) {
                            // Connectors and identification rules are visited in the order the
                            // parameters are stored, so subclasses see them interleaved in that
                            // order.
                            if (LOGICAL_CONNECTOR.equals(parameter.getTemplateKey()))
                                this.visitLogicalConnector(api, parameter);
                            if (IDENTIFICATION_RULE.equals(parameter.getTemplateKey())) {
                                for (PolicyActionParameter alternative : parameter
                                        .getParameters()) {
                                    // Only identificationType children of an IdentificationRule
                                    // reach visitIdentificationRule; other children are skipped.
                                    if (IDENTIFICATION_TYPE.equals(alternative.getTemplateKey())) {
                                        this.visitIdentificationRule(api, alternative);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

}
