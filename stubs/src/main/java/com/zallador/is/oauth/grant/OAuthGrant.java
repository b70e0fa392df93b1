// Stand-in for the host server's OAuth server (not served by any registry): only the members this project calls.
package com.zallador.is.oauth.grant;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import com.zallador.is.oauth.ConfigStore;
import com.zallador.is.oauth.OAuthClientException;
import com.zallador.is.oauth.OAuthUtil;
import com.zallador.is.oauth.config.AccessToken;
import com.zallador.is.oauth.config.ClientRegistration;
import com.zallador.is.oauth.config.Token;
import com.zallador.util.IDataMap;

/**
 * A token-endpoint grant. This host serves the client_credentials grant: the client authenticates
 * with client_id and client_secret from the request; the requested scopes (space separated
 * "scope") must be among the client's. Other grant types are refused as unsupported.
 */
public abstract class OAuthGrant {

    private static final SecureRandom RANDOM = new SecureRandom();

    public static OAuthGrant getOAuthGrant(String grantType, String parameterName, IDataMap pipe) throws OAuthClientException {
        if (grantType == null || grantType.isEmpty()) {
            throw new OAuthClientException(400, "invalid_request", "missing " + parameterName);
        }
        if ("client_credentials".equals(grantType)) {
            return new ClientCredentials();
        }
        throw new OAuthClientException(400, "unsupported_grant_type", grantType);
    }

    /** Issues the token and writes "access_token", "token_type", "expires_in" and "scope" into the pipe. */
    public abstract void getAccessToken(IDataMap pipe) throws OAuthClientException;

    private static final class ClientCredentials extends OAuthGrant {
        @Override
        public void getAccessToken(IDataMap pipe) throws OAuthClientException {
            String clientId = pipe.getAsString("client_id");
            String secret = pipe.getAsString("client_secret");
            ClientRegistration reg = ConfigStore.getInstance().getClientRegistration(clientId);
            if (reg == null || secret == null || reg.getClientSecret() == null || !MessageDigest.isEqual(
                    secret.getBytes(StandardCharsets.UTF_8), reg.getClientSecret().getBytes(StandardCharsets.UTF_8))) {
                throw new OAuthClientException(401, "invalid_client", "client authentication failed");
            }
            if (!reg.isEnabled() || !reg.getAllowedGrants().isClientCredentialsAllowed()) {
                throw new OAuthClientException(400, "unauthorized_client", "grant not allowed for this client");
            }
            List<String> allowed = reg.getScopes() == null ? new ArrayList<>() : Arrays.asList(reg.getScopes());
            String requested = pipe.getAsString("scope");
            List<String> scopes = new ArrayList<>();
            if (requested == null || requested.trim().isEmpty()) {
                scopes.addAll(allowed);
            } else {
                for (String s : requested.trim().split("\\s+")) {
                    if (!allowed.contains(s)) {
                        throw new OAuthClientException(400, "invalid_scope", s);
                    }
                    scopes.add(s);
                }
            }
            long now = System.currentTimeMillis();
            long lifetime = reg.getTokenLifetime() > 0 ? reg.getTokenLifetime() : OAuthUtil.getAccessTokenLifetimeSeconds();

            Token token = new Token();
            token.setTokenId(UUID.randomUUID().toString());
            token.setClientId(clientId);
            token.setGrantType("client_credentials");
            token.setScopes(scopes.toArray(new String[0]));

            AccessToken at = new AccessToken();
            at.setAccessTokenId(randomToken());
            at.setTokenId(token.getTokenId());
            at.setCreatedTime(now);
            at.setExpireTime(now + lifetime * 1000L);
            at.setBaseToken(token);
            token.setAccessTokenId(at.getAccessTokenId());
            ConfigStore.getInstance().storeAccessToken(at);

            pipe.put("access_token", at.getAccessTokenId());
            pipe.put("token_type", token.getTokenType());
            pipe.put("expires_in", Long.toString(lifetime));
            pipe.put("scope", String.join(" ", scopes));
        }
    }

    private static String randomToken() {
        byte[] b = new byte[32];
        RANDOM.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }
}
