/*
 * Converts gateway model objects into portal model objects through static Function constants, one
 * for each kind of input: category names, endpoint URLs, policy actions, scopes and applications.
 * The mappers drive the builders in the builder package. They fetch managers from BeanConfigUtil
 * by bean name on each call, so the bean context must already be set up. The application mapper
 * combines the API key, OAuth2 and JWT claim mappers into one property list and resolves a portal
 * reference id. Both category mappers share lookupKey, which reuses a stored key for a name or
 * stores a new one.
 */
package com.zallador.apigateway.acdl.base.mapper;

import com.google.common.base.Predicate;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.zallador.apigateway.acdl.base.builder.CategoryBuilder;
import com.zallador.apigateway.acdl.base.builder.EndPointBuilder;
import com.zallador.apigateway.acdl.base.builder.PolicyBuilder;
import com.zallador.apigateway.acdl.base.builder.ScopeBuilder;
import com.zallador.apigateway.acdl.base.template.PolicyHTMLTemplateProcessor;
import com.zallador.apigateway.acdl.utils.SecurityDefnReader;
import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.PolicyEnforcements;
import com.zallador.apigateway.api.model.Scope;
import com.zallador.apigateway.api.model.application.APIAccessKey;
import com.zallador.apigateway.api.model.application.Application;
import com.zallador.apigateway.api.model.application.ApplicationIdentifier;
import com.zallador.apigateway.api.model.application.OAuth2Token;
import com.zallador.apigateway.api.model.application.OAuth2URIInfoMap;
import com.zallador.apigateway.api.model.application.identifier.IdentifierType;
import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.rest.Operation;
import com.zallador.apigateway.api.model.rest.ScopableObject;
import com.zallador.apigateway.core.manager.APIManager;
import com.zallador.apigateway.core.manager.PolicyManager;
import com.zallador.apigateway.core.manager.helper.DefaultOAuth2StrategyHelper;
import com.zallador.apigateway.managers.PortalDeploymentManager;
import com.zallador.apigateway.model.PortalDeploymentEntry;
import com.zallador.apigateway.model.accesstoken.PortalApplication;
import com.zallador.apigateway.model.accesstoken.Property;
import com.zallador.apigateway.model.api.Category;
import com.zallador.apigateway.model.api.EndPoint;
import com.zallador.apigateway.model.api.Policy;
import com.zallador.pg.application.IApplicationManager;
import com.zallador.pg.consumers.oauth2.IOAuth2Manager;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.persistence.IPortalDeploymentManager;
import com.zallador.pg.utils.PGUuidStringGenerator;
import com.wm.util.Config;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

public class PortalObjectMappers {

    /**
     * This is the fixed third argument of every PortalDeploymentEntry that lookupKey creates.
     */
    private final static String CONST = "ad391d94-9164-4bf4-bbdd-8e5e92170a16";

    /**
     * Maps a name to a Category whose key comes from lookupKey, so once an entry for the name is
     * stored, the same name keeps giving the same key; that key must parse as a UUID.
     */
    public static final Function<String, Category> maturityStateMapper = new Function<String, Category>() {
        @Override
        public Category apply(String ms){

            final String key = lookupKey(ms);

            return new CategoryBuilder().withName(ms)
                    .withCentraSiteKey(UUID.fromString(key)).build();
        }

    };

    /**
     * A new key is generated on each call, so mapping the same URL twice gives two endpoints with
     * different keys; createEndPoint also reads the header name from configuration.
     */
    public static final Function<String,EndPoint> endPointMapper = new Function<String, EndPoint>() {
        @Override
        public EndPoint apply(String url){
            return new EndPointBuilder().withKey(PGUuidStringGenerator.generate()).withBaseUrl(url).createEndPoint();

        }
    };

    /**
     * The policy takes the English name of the action, and its long description is HTML rendered
     * by the template generator chosen for that action; the key is generated fresh on each call.
     */
    public static final Function<PolicyAction,Policy> policyActionMapper = new Function<PolicyAction, Policy>() {
        @Override
        public Policy apply(PolicyAction policyAction){
            return new PolicyBuilder().withKey(PGUuidStringGenerator.generate())
                    .withName(policyAction.getName(Locale.ENGLISH))
                    .withLongDescription(PolicyHTMLTemplateProcessor.getGenerator(policyAction).getHTML())
                    .createPolicy();

        }
    };

    /**
     * Wraps the key string in an APIKey-typed property and adds an expiry child only when the
     * expiration date parses.
     */
    public static final Function<APIAccessKey,Property> apiAccessKeyMapper = new Function<APIAccessKey, Property>() {
        @Override
        public Property apply(APIAccessKey accessKey) {
            Property apiKeyProperty=new Property();
            apiKeyProperty.setType(Property.Type.APIKey);
            Property keyStringProperty=new Property("apiKeyString",accessKey.getApiAccessKey());
            apiKeyProperty.setProperties(Lists.newArrayList(keyStringProperty));
            // A null or zero-length expiration date skips the expiry child.
            if(!StringUtils.isEmpty(accessKey.getExpirationDate())){
                try {
                    // The text must match yyyy-MM-dd HH:mm:ss followed by a zone name; getTime
                    // gives epoch milliseconds, which are stored as decimal text. A ParseException
                    // is swallowed, so the property is returned with only the key string.
                    long date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z").parse(accessKey.getExpirationDate()).getTime();
                    Property expirtyDateProperty=new Property("expiryDate",String.valueOf(date));
                    apiKeyProperty.getProperties().add(expirtyDateProperty);
                } catch (ParseException p) {
                    //Do nothing;
                }
            }
            return apiKeyProperty;
        }
    };

    /**
     * Builds an OAuth2-typed property with eight children: client id, secret, refresh count,
     * expiration interval under expiryDate, and four JSON arrays of URIs. Redirect URIs come from
     * the token, and the authorization, access-token and refresh-token URIs come from
     * getOAuthURIs, which queries the OAuth2 manager on every call.
     */
    public static final Function<OAuth2Token,Property> oAuthTokenMapper = new Function<OAuth2Token, Property>() {
        @Override
        public Property apply(OAuth2Token oauthToken){
            Property oauthProperty=new Property();
            oauthProperty.setType(Property.Type.OAuth2);
            Property clientId=new Property("clientId",oauthToken.getClientId());
            Property clientSecret=new Property("clientSecret",oauthToken.getClientSecret());
            Property refreshCount=new Property("refreshCount",oauthToken.getRefreshCount());
            Property expiryDate=new Property("expiryDate",oauthToken.getExpirationInterval());
            Property redirect_uris=new Property("redirect_uris",new Gson().toJson(oauthToken.getRedirectUris()));
            // ArrayListMultimap.get returns an empty list for a missing key, so with no server
            // info each URI property holds the JSON text [] rather than null.
            ListMultimap<String,String> oAuthURIs=getOAuthURIs();
            Property authorization_uris=new Property("authorization_uris",new Gson().toJson(oAuthURIs.get("authorization_uris")));
            Property accesstoken_uris=new Property("accesstoken_uris",new Gson().toJson(oAuthURIs.get("accesstoken_uris")));
            Property refreshtoken_uris=new Property("refreshtoken_uris",new Gson().toJson(oAuthURIs.get("refreshtoken_uris")));
            oauthProperty.setProperties(Lists.newArrayList(clientId,clientSecret,refreshCount,expiryDate,redirect_uris,authorization_uris,accesstoken_uris,refreshtoken_uris));
            return oauthProperty;
        }
    };

    /**
     * The claim name/value pairs are serialized to JSON as a single claims child under a JWT-typed
     * property.
     */
    public static final Function<List<ApplicationIdentifier.NamedPair>,Property> jwtClaimsMapper = new Function<List<ApplicationIdentifier.NamedPair>, Property>() {
        @Override
        public Property apply(List<ApplicationIdentifier.NamedPair> jwtClaims){
            Property jwtProperty=new Property();
            jwtProperty.setType(Property.Type.JWT);
            Property claims=new Property("claims",new Gson().toJson(jwtClaims));
            jwtProperty.setProperties(Lists.newArrayList(claims));
            return jwtProperty;
        }
    };

    /**
     * The OAuth2 scope name is used as the key, so it must be a UUID string or withKey throws; the
     * access token is the comma-joined list of security definitions from the scope's policies.
     */
    public static final Function<Scope,com.zallador.apigateway.model.api.Scope> scopeMapper = new Function<Scope, com.zallador.apigateway.model.api.Scope>() {
        @Override
        public com.zallador.apigateway.model.api.Scope apply(Scope t) {
            return new ScopeBuilder()
                    .withName(t.getName())
                    .withLongDescription(t.getDescription())
                    .withKey(t.getoAuth2ScopeName())
                    .withAccessToken(getAccessTokens(t))
                    .build();
        }

        // Looks up each policy id through the policyManager bean and collects the security
        // definitions read from the policy's enforcements.
        private String getAccessTokens(ScopableObject t)
        {
            final PolicyManager policyManager = (PolicyManager) BeanConfigUtil.getInstance().getBean("policyManager");
            List<String> policies = t.getPolicies();
            Set<String> securityDefinitions = new HashSet<>();

            for(String policyId : policies){
                // Each id in the list is expected to resolve to a policy, because the result is
                // used without a check.
                com.zallador.apigateway.api.model.policy.Policy policy = policyManager.getPolicy(policyId);
                List<PolicyEnforcements> policyEnforcements = policy.getPolicyEnforcements();
                List<String> securityDefinitionsForPolicy = SecurityDefnReader.getSecurityDefinitions(policyEnforcements);
                securityDefinitions.addAll(securityDefinitionsForPolicy);
            }
            // The HashSet removes a definition shared by several policies, but its iteration order
            // is not fixed, so the order of the joined names can vary; with no policies the result
            // is an empty string.
            return String.join(",", securityDefinitions);

        }
    };

    /**
     * Reads the active authorization server alias from the local server config and asks the OAuth2
     * manager for URI info on that single alias.
     */
    private static ListMultimap<String, String> getOAuthURIs() {
        IOAuth2Manager oAuth2Manager = (IOAuth2Manager) BeanConfigUtil.getInstance().getBean("oAuth2Manager");
        String activeServerName = Config.getProperty("local", "watt.server.oauth.authServer.alias");
        OAuth2URIInfoMap infoMap = oAuth2Manager.getOAuth2URIInfoMap(Collections.singleton(activeServerName));
        Map<String, OAuth2URIInfoMap.OAuth2URIInfo> mapInfo = infoMap.getMap();
        Collection<OAuth2URIInfoMap.OAuth2URIInfo> oAuth2UriInfoCollection=mapInfo.values();
        ListMultimap<String,String> oAuthURIs= ArrayListMultimap.create();
        // Each info entry adds one value under each of the three keys, so two entries would give
        // each key a two-item list.
        for(OAuth2URIInfoMap.OAuth2URIInfo info :oAuth2UriInfoCollection){
            oAuthURIs.put("authorization_uris",info.getAuthorizeUrl());
            oAuthURIs.put("accesstoken_uris",info.getAccessTokenUrl());
            oAuthURIs.put("refreshtoken_uris",info.getRefreshTokenUri());
        }
        return oAuthURIs;
    }

    /**
     * Builds the PortalApplication for an application: it trims the owner, loads secrets, gathers
     * the API key, OAuth2 and optional JWT properties, and resolves the portal reference id.
     */
    public static final Function<Application, PortalApplication> accessTokenMapper = new Function<Application, PortalApplication>() {
        @Override
        public PortalApplication apply(Application application) {
            // owner must not be null, because indexOf is called on it.
            String owner=application.getOwner();
            // keep only the part after the last ':' of a prefixed owner
            owner=owner.indexOf(':')!=-1 ? StringUtils.substringAfterLast(owner, ":"):owner;
            IApplicationManager applicationManager=(IApplicationManager) BeanConfigUtil.getInstance().getBean("applicationManager");
            // retrieveSecrets runs on a new Application built from the argument, and every later
            // step reads that new object.
            application = new Application(application);
            applicationManager.retrieveSecrets(application);
            // The access key and OAuth2 token are read only after retrieveSecrets, so both come
            // from the object it filled in.
            APIAccessKey accessKey=application.getAccessTokens().getApiAccessKey();
            Property apiKeyProperty=apiAccessKeyMapper.apply(accessKey);
            DefaultOAuth2StrategyHelper strategyHelper=new DefaultOAuth2StrategyHelper();
            OAuth2Token oAuth2Token=strategyHelper.getOAuth2Token(application);
            Property oauthProperty=oAuthTokenMapper.apply(oAuth2Token);
            // The list holds the API key, then OAuth2, then the optional JWT property, so the
            // initial capacity of 3 covers every case.
            List<Property> properties=new ArrayList<Property>(3);
            properties.add(apiKeyProperty);
            properties.add(oauthProperty);
            // The JWT property is added only when the application has a jwtClaims identifier.
            ApplicationIdentifier appIdentifier=application.getIdentifier(IdentifierType.jwtClaims);
            if(appIdentifier!=null) {
                List<ApplicationIdentifier.NamedPair> namePair = appIdentifier.getNamedValues();
                Property jwtProperty = jwtClaimsMapper.apply(namePair);
                properties.add(jwtProperty);
            }
            IPortalDeploymentManager portalDeploymentManager = (IPortalDeploymentManager)BeanConfigUtil.getInstance().getBean("portalDeploymentMapManager");
            String appId = application.getApplicationID();
            // Each portal id stored for the application is turned into its external reference id
            // through the same deployment manager.
            List<String> portalRefIds = portalDeploymentManager.findPortalId(appId)
                    .stream()
                    .map( id -> portalDeploymentManager.getExternalRefId(appId, id))
                    .collect(Collectors.toList());
            // Only the first reference id becomes the token id; with no portal ids the id is set
            // to the empty string.
            return
                    new AccessTokenBuilder()
                            .withId(portalRefIds !=null && portalRefIds.size()>0?portalRefIds.get(0):"")
                            .withName(application.getName())
                            .withDescription(application.getDescription())
                            .withAppId(application.getApplicationID())
                            .withType("Application")
                            .withOwner(owner)
                            .withAccessTokenDetails(properties)
                            .buildToken();
        }
    };

    public static Predicate<Map.Entry<String, Operation>> enabledOpFilter = new Predicate<Map.Entry<String, Operation>>() {
        @Override
        public boolean apply(Map.Entry<String, Operation> e){
            return false;
        }
    };


    /**
     * Follows previous-version links recursively and returns the id of the oldest API in the
     * chain; for C pointing to B pointing to A, where A has no previous version, the result is A's
     * id.
     */
    protected static String getVersionFamily(GatewayAPI api) {
        String prevVersionID = api.getPrevVersion();
        APIManager mgr = (APIManager) BeanConfigUtil.getInstance().getBean("apiManager");

        // A null previous id, or one the manager resolves to null, ends the walk at the current
        // API.
        GatewayAPI prevVersion = prevVersionID != null ? mgr.getApi(prevVersionID) : null;

        return prevVersion==null ? api.getId() : getVersionFamily(prevVersion);
    }



    // reuses the stored key for the name, or creates and stores a new entry
    private static String lookupKey(String ms) {

        // The same portalDeploymentMapManager bean holds the name-to-key entries that persist
        // across calls.
        final PortalDeploymentManager deploymentManager = (PortalDeploymentManager)BeanConfigUtil.getInstance().getBean("portalDeploymentMapManager");

        String key = "";

        // Entries are found by the name itself, so a second call with the same name returns the
        // stored id instead of generating a new one.
        PortalDeploymentEntry deploymentEntry = deploymentManager.getDeploymentEntry(ms);
        if (deploymentEntry == null) {
            key = PGUuidStringGenerator.generate();
            // The new entry pairs the generated key with the name and CONST, and storing it lets
            // later lookups reuse the key.
            deploymentEntry = new PortalDeploymentEntry(key, ms, CONST);
            deploymentManager.store(deploymentEntry);
        } else {
            key = deploymentEntry.getApigatewayId();
        }
        return key;
    }


    /**
     * Follows the same steps as maturityStateMapper through the shared lookupKey, so a name mapped
     * by either mapper gets the same key from the stored entries.
     */
    public static final Function<String, Category> apiGroupMapper = new Function<String, Category>() {
        @Override
        public Category apply(String ms){



            final String key = lookupKey(ms);

            return new CategoryBuilder().withName(ms)
                    .withCentraSiteKey(UUID.fromString(key)).build();
        }

    };

}
