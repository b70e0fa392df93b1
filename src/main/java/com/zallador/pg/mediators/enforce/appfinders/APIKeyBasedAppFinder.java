/*
 * Produces the lookup keys of an application from its API access key, through one stateless
 * instance shared by getInstance. index walks the chain from access tokens to API access key to
 * key object and yields at most one key, the value of getXRAYView.
 */
package com.zallador.pg.mediators.enforce.appfinders;

import java.util.Collection;
import java.util.Collections;

import com.zallador.apigateway.api.model.application.Application;
import com.zallador.apigateway.api.model.cache.Mapper;

/**
 * Finds applications by their API key: indexes the stored form of the application's API access key.
 */
public final class APIKeyBasedAppFinder implements Mapper<Application> {

    private static final APIKeyBasedAppFinder INSTANCE = new APIKeyBasedAppFinder();

    private APIKeyBasedAppFinder() {
    }

    public static APIKeyBasedAppFinder getInstance() {
        return INSTANCE;
    }

    @Override
    public Collection<String> index(Application application) {
        // Each link of the chain is checked for null, so an application without an API key gets an
        // empty collection and no NullPointerException.
        if (application == null || application.getAccessTokens() == null
                || application.getAccessTokens().getApiAccessKey() == null
                || application.getAccessTokens().getApiAccessKey().getApiAccessKey() == null) {
            return Collections.emptyList();
        }
        String key = application.getAccessTokens().getApiAccessKey().getApiAccessKey().getXRAYView();
        // A null or empty value gives no key, so no application is ever indexed under the empty
        // string.
        return key == null || key.isEmpty() ? Collections.<String>emptyList() : Collections.singletonList(key);
    }
}
