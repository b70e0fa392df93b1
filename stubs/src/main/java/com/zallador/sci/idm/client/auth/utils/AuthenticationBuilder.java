// Stand-in for the cloud identity manager client (not served by any registry): only the members this project calls.
package com.zallador.sci.idm.client.auth.utils;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.concurrent.TimeUnit;

import com.zallador.sci.idm.client.auth.SAGCloudIDMAuthenticator;

/** Fluent builder of an authenticator; the token cache settings are kept but unused here. */
public final class AuthenticationBuilder {

    public enum AuthType {
        BasicAuthAndUserProfile
    }

    private AuthType type = AuthType.BasicAuthAndUserProfile;
    private URI url;
    private int tokenStoreSize;
    private long refreshAheadMillis;
    private long clearCacheMillis;

    private AuthenticationBuilder() {
    }

    public static AuthenticationBuilder authenticator() {
        return new AuthenticationBuilder();
    }

    public AuthenticationBuilder ofType(AuthType type) {
        this.type = type;
        return this;
    }

    /** The identity manager's URL; null leaves it unset. */
    public AuthenticationBuilder against(String url) throws URISyntaxException {
        this.url = url == null ? null : new URI(url);
        return this;
    }

    public AuthenticationBuilder withTokenStoreOfSize(int size) {
        this.tokenStoreSize = size;
        return this;
    }

    public AuthenticationBuilder whichRefreshesTokensAheadofTimeBy(long amount, TimeUnit unit) {
        this.refreshAheadMillis = unit.toMillis(amount);
        return this;
    }

    public AuthenticationBuilder whichClearsCachedTokenEvery(long amount, TimeUnit unit) {
        this.clearCacheMillis = unit.toMillis(amount);
        return this;
    }

    public SAGCloudIDMAuthenticator build() {
        return new SAGCloudIDMAuthenticator(url);
    }
}
