// Stand-in for the host server's OAuth server (not served by any registry): only the members this project calls.
package com.zallador.is.oauth;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.security.auth.login.LoginException;

import com.zallador.is.oauth.config.AccessToken;
import com.zallador.is.oauth.config.Scope;
import com.zallador.is.oauth.config.Token;

/** Checks bearer access tokens issued by this host's authorization server. */
public final class ResourceServer {

    private ResourceServer() {
    }

    /**
     * The resource owner of a valid token (its client when the grant had no owner). The token must
     * be known and unexpired, and, when it has scopes, one of their values (regular expressions)
     * must match the request URI.
     */
    public static String handleToken(String accessToken, String requestURI, String authServerAlias) throws LoginException {
        AccessToken at = ConfigStore.getInstance().getAccessToken(accessToken);
        if (at == null || at.isExpired(System.currentTimeMillis())) {
            throw new LoginException("invalid_token");
        }
        Token base = at.getBaseToken() != null ? at.getBaseToken() : ConfigStore.getInstance().getToken(at.getTokenId());
        if (base == null) {
            throw new LoginException("invalid_token");
        }
        String[] granted = base.getScopes();
        if (granted != null && granted.length > 0 && requestURI != null && !scopeMatches(granted, requestURI)) {
            throw new LoginException("insufficient_scope");
        }
        return base.getOwnerId() != null ? base.getOwnerId() : base.getClientId();
    }

    private static boolean scopeMatches(String[] granted, String requestURI) {
        for (String name : granted) {
            Scope s = ConfigStore.getInstance().getScopeMapping(name);
            if (s == null || s.getValues() == null) {
                continue;
            }
            for (String v : s.getValues()) {
                try {
                    if (Pattern.compile(v).matcher(requestURI).find()) {
                        return true;
                    }
                } catch (PatternSyntaxException e) {
                    if (requestURI.contains(v)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
