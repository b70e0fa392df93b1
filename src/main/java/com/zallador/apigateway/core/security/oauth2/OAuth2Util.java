/*
 * Converts a gateway API's scopes into OAuth2Scope values and registers them with an OAuth2
 * manager, with small parsers for token lifetime and refresh count and two list helpers.
 * streamOAuth2Scopes looks up each declared scope's resources through IAPIManager. It gives any
 * scope lacking an OAuth2 name a generated one, writing it into the API's own scope list, and
 * turns each resource path into a regex-style URI pattern. A catch-all default scope keyed by the
 * API id is always appended last. createMissingScopes runs this for every API an application
 * consumes and passes each result to createOrUpdateScope.
 */
package com.zallador.apigateway.core.security.oauth2;

import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.Scope;
import com.zallador.apigateway.api.model.application.Application;
import com.zallador.apigateway.api.model.oauth2.OAuth2Scope;
import com.zallador.pg.api.IAPIManager;
import com.zallador.pg.application.IApplicationManager;
import com.zallador.pg.consumers.oauth2.IOAuth2Manager;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.scope.ScopeInformation;
import com.zallador.pg.scope.ScopeResourceIndex;
import com.zallador.pg.utils.CollectionUtils;
import com.zallador.pg.utils.PGUuidStringGenerator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang.StringUtils;

public class OAuth2Util {
    
    /**
     * Used both as the default scope's short name and as the suffix of its display name, e.g.
     * "orders/v1 - API Scope".
     */
    public static final String DEFAULT_SCOPE_DISPLAY_NAME = "API Scope";
    private static final PGLoggingResources LOG_RES = new PGLoggingResources(OAuth2Util.class,
            ILoggerProvider.LoggingFacility.APPLICATION_MANAGEMENT);

    /**
     * Maps a lifetime setting to seconds: null or non-numeric text gives 3600, "NeverExpires" in
     * any letter case gives -1, and "7200" gives 7200.
     */
    public static int getExpirationInterval(String expirationInterval) {
        if (expirationInterval == null) {
            return 3600;
        }
        if ("NeverExpires".equalsIgnoreCase(expirationInterval)) {
            return -1;
        }
        try {
            return Integer.parseInt(expirationInterval);
        } catch (NumberFormatException ex) {
            return 3600;
        }
    }
    
    /**
     * Null or unparsable input yields 0, so "5" gives 5 and "many" gives 0.
     */
    public static int getRefreshCount(String refreshCount) {
        if (refreshCount == null) {
            return 0;
        }
        try {
            return Integer.parseInt(refreshCount);
        } catch (NumberFormatException ex) {
            return 0;
        }
    }
    
    /**
     * Inverse of the -1 mapping in getExpirationInterval; any other value, null included, is
     * returned unchanged.
     */
    public static String getExpirationIntervalString(String token_lifetime) {
        if ("-1".equals(token_lifetime)) {
            return "NeverExpires";
        }
        return token_lifetime;
    }
    
    /**
     * Old entries equal to a new value are dropped before newValues is appended, so old [a, b, c]
     * and new [b, d] give [a, c, b, d]; duplicates within newValues stay. Neither input is
     * modified, and both must be non-null.
     */
    public static List<String> mergeValues(List<String> oldValues, List<String> newValues) {
        List<String> result = new ArrayList<>();
        result.addAll(oldValues);
        result.removeAll(newValues);
        result.addAll(newValues);
        return result;
    }

    /**
     * Returns a new list of oldValues minus every entry equal to one in newValues, e.g. [a, b, c]
     * less [b, d] gives [a, c].
     */
    public static List<String> removeValues(List<String> oldValues, List<String> newValues) {
        List<String> result = new ArrayList<>();
        result.addAll(oldValues);
        result.removeAll(newValues);
        return result;
    }
    /**
     * The stream is lazy: scope lookups, and the name generation that mutates the API's scopes,
     * run only when it is consumed. A null API or manager gives an empty stream, while an API with
     * null scopes still yields its default scope.
     */
    public static Stream<OAuth2Scope> streamOAuth2Scopes(GatewayAPI api, IAPIManager apiManager) {
        if ((api == null) || (apiManager == null)) {
            return Stream.empty();
        }
        OAuth2Scope defaultScope = getDefaultScope(api);
        Stream<OAuth2Scope> apiScopeScopes = Stream.empty();
        List<Scope> scopes = api.getScopes();
        if (scopes != null) {
            apiScopeScopes = scopes.stream()
                .flatMap(scope -> apiManager.getScopesForAPI(api.getId(), scope.getName()).stream())
                .filter(Objects::nonNull)
                .map(resource -> {
                    // Must run before the name is read on the next line, since it may fill in a
                    // missing name; if the scope is not in the API's list the name stays null.
                    generateOAuth2ScopeName(resource, api);
                    String oAuth2ScopeName = resource.getScope().getoAuth2ScopeName();
                    List<String> scopeUris = getScopeUris(resource.getReferences(), api);
                    String desc = getScopeDescription(resource.getScope());
                    String name = resource.getScope().getName();
                    return new OAuth2Scope(oAuth2ScopeName, getScopeDisplayName(desc, api), scopeUris, new OAuth2Scope.ApiScope(name, desc, oAuth2ScopeName));
                });
        }
        return Stream.concat(apiScopeScopes, Stream.of(defaultScope));
    }
    public static final int SCOPE_DESCRIPTION_LIMIT = 100;
    /**
     * Name, then up to 100 description characters in parentheses: "read" with "Read orders" gives
     * "read ( Read orders )", a 150-character description keeps its first 100 plus "...", and a
     * blank one leaves just the name.
     */
    private static String getScopeDescription(Scope scope) {
        StringBuilder builder = new StringBuilder();
        builder.append(scope.getName());
        if (!StringUtils.isBlank(scope.getDescription())) {
            builder.append(" ( ");
            if (scope.getDescription().length() > SCOPE_DESCRIPTION_LIMIT) {
                builder.append(scope.getDescription().substring(0, SCOPE_DESCRIPTION_LIMIT));
                builder.append("...");
            } else {
                builder.append(scope.getDescription());
            }
            builder.append(" )");
        }
        return builder.toString();
    }
    private static OAuth2Scope getDefaultScope(GatewayAPI api) {
        String apiScopeUri = ".*/" + api.getApiName() + "/" + api.getApiVersion();
        String desc = getScopeDisplayName(DEFAULT_SCOPE_DISPLAY_NAME, api);
        return new OAuth2Scope(api.getId(), desc, Arrays.asList(apiScopeUri), new OAuth2Scope.ApiScope(DEFAULT_SCOPE_DISPLAY_NAME, desc, api.getId()));
    }

    private static void generateOAuth2ScopeName(ScopeResourceIndex resource, GatewayAPI api) {
        if (resource.getScope().getoAuth2ScopeName() == null) {
            List<Scope> apiScopes = api.getScopes();
            if (apiScopes == null) {
                return;
            }
            // The lookup relies on Scope equality; when found, one generated UUID string is stored
            // on both the resource's scope and the API's list entry, so later calls reuse it.
            int index = apiScopes.indexOf(resource.getScope());
            if (index != -1) {
                resource.getScope().setoAuth2ScopeName(PGUuidStringGenerator.generate());
                apiScopes.get(index).setoAuth2ScopeName(resource.getScope().getoAuth2ScopeName());
            }
        }
    }

    private static List<String> getScopeUris(List<ScopeInformation> scopeInfo, GatewayAPI api) {
        Stream<String> scopeUris = scopeInfo
            .stream()
            .flatMap(
                (info) -> {
                    // With no supported operations, one pattern with ".*" as the operation is
                    // produced; otherwise there is one pattern per operation.
                    if (CollectionUtils.eitherNullOrEmpty(info.getSupportedOperations())) {
                        return Stream.of(getScopeUri(info, api, ".*"));
                    } else {
                        return info.getSupportedOperations().stream().map(op -> getScopeUri(info, api, op));
                    }
                });
        return scopeUris.collect(Collectors.toList());
    }

    private static String getScopeDisplayName(String scopeName, GatewayAPI api) {
        return api.getApiName() + "/" + api.getApiVersion() + " - " + scopeName;
    }

    private static String getScopeUri(ScopeInformation info, GatewayAPI api, String op) {
        // Braces are escaped, ':' becomes '.', and a leading '/' is ensured: op GET, API orders v1
        // and path items/{id} give GET/orders/v1/items/\{id\}$.
        String resourcePath = info.getResourcePath().replaceAll("\\{([^\\}]*)\\}", "\\\\{$1\\\\}");
        if (!resourcePath.startsWith("/")) {
            resourcePath = "/" + resourcePath;
        }
        resourcePath = resourcePath.replaceAll(":", ".");
        return op + "/" + api.getApiName() + "/" + api.getApiVersion() + resourcePath + "$";
    }
    
    public static void clearOAuth2ScopeNames(GatewayAPI clonedApi) {
        if (clonedApi == null || CollectionUtils.eitherNullOrEmpty(clonedApi.getScopes())) {
            return;
        }
        for (Scope scope : clonedApi.getScopes()) {
            scope.setoAuth2ScopeName(null);
        }
    }
    
	/**
	 * Create any missing OAuth2 Scopes for an Application
	 */
	public static void createMissingScopes(IOAuth2Manager oAuth2Manager,
			Application app) {
		// Both managers come from the bean container on each call; an application with no consumed
		// APIs returns before the API manager is fetched.
		final IApplicationManager appManager = (IApplicationManager) BeanConfigUtil.getInstance().getBean("applicationManager");
		List<String> apiIds = appManager.getConsumedAPIs(app.getApplicationID());
		if (apiIds == null || apiIds.isEmpty()) {
			return;
		}
		final IAPIManager apiManager = (IAPIManager) BeanConfigUtil.getInstance().getBean("apiManager");
		// getApi runs twice per id, once to drop unknown ids and once to map; each known API
		// yields at least its default scope, so createOrUpdateScope runs one or more times per
		// API.
		apiIds.stream()
			.filter(x -> apiManager.getApi(x) != null)
			.map(apiId -> apiManager.getApi(apiId))
			.flatMap(api -> OAuth2Util.streamOAuth2Scopes(api, apiManager))
			.forEach(oAuth2Scope -> oAuth2Manager.createOrUpdateScope(oAuth2Scope.getName(),
					oAuth2Scope.getDescription(), oAuth2Scope.getValues().toArray(new String[0])));
	}
}
