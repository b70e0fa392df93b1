package com.zallador.apigateway.core.security.oauth2;

import com.zallador.apigateway.api.model.security.ClaimsSet;
import com.zallador.apigateway.api.model.security.strategy.IdentityContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Reads what OAuth2 validation needs from a request and from token claims.
 */
public final class OAuth2TokenValidator {

    private OAuth2TokenValidator() {
    }

    /**
     * The request as the scope URIs describe it: method, API name, API version and resource path,
     * e.g. "GET/pets/1.0/pets/12". Null without a context.
     */
    public static String getRequestUri(IdentityContext identityContext) {
        if (identityContext == null) {
            return null;
        }
        String resourcePath = identityContext.getResourcePath() == null ? "" : identityContext.getResourcePath();
        if (!resourcePath.startsWith("/")) {
            resourcePath = "/" + resourcePath;
        }
        return identityContext.getMethodType() + "/" + identityContext.getApiName() + "/"
                + identityContext.getApiVersion() + resourcePath;
    }

    /** The scopes of the claims: the space-separated "scope" claim, or the "scp" claim. */
    public static List<String> getScopes(ClaimsSet claimsSet) {
        List<String> scopes = readList(claimsSet, "scope");
        return scopes.isEmpty() ? readList(claimsSet, "scp") : scopes;
    }

    /** The audiences of the claims ("aud", a string or an array). */
    public static List<String> getAudience(ClaimsSet claimsSet) {
        return readList(claimsSet, "aud");
    }

    private static List<String> readList(ClaimsSet claimsSet, String claim) {
        if (claimsSet == null || claimsSet.getRawClaims() == null) {
            return Collections.emptyList();
        }
        Map<String, Object> claims = claimsSet.getRawClaims();
        Object value = claims.get(claim);
        List<String> values = new ArrayList<>();
        if (value instanceof String) {
            for (String part : Arrays.asList(((String) value).trim().split("\\s+"))) {
                if (!part.isEmpty()) {
                    values.add(part);
                }
            }
        } else if (value instanceof Collection) {
            for (Object item : (Collection<?>) value) {
                if (item != null) {
                    values.add(item.toString());
                }
            }
        } else if (value instanceof Object[]) {
            for (Object item : (Object[]) value) {
                if (item != null) {
                    values.add(item.toString());
                }
            }
        }
        return values;
    }
}
