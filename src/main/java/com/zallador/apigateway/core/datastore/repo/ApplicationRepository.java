/*
 * Application repository that, after each read, fills in an application's API access key from the
 * secrets store when the stored key is missing or masked.
 */
package com.zallador.apigateway.core.datastore.repo;

import com.zallador.apigateway.api.model.GatewaySecret;
import com.zallador.apigateway.api.model.PassmanSecret;
import com.zallador.apigateway.api.model.alias.SecretsStore;
import com.zallador.apigateway.api.model.application.APIAccessKey;
import com.zallador.apigateway.api.model.application.Application;
import com.zallador.apigateway.api.model.application.ApplicationToken;
import com.zallador.apigateway.core.datastore.GatewayElasticsearchRepository;
import com.zallador.apigateway.persistence.query.GatewayQuery;
import com.zallador.pg.utils.CollectionUtils;

import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * DB layer for the Application
 */
public class ApplicationRepository extends GatewayElasticsearchRepository<Application> {

    //Spring bean mapping name
    public static final String BEAN_NAME = "applicationRepository";

    /**
     * Single lookups also go through retrieveSecrets, so a null result is returned as null.
     */
    @Override
    public Application findOne(String id) {
        Application app = super.findOne(id);
        return retrieveSecrets(app);
    }

    @Override
    public List<Application> findRecords(GatewayQuery.RootQuery<Application> query) {
        List<Application> applications = super.findRecords(query);
        // retrieveSecrets changes each application in place, so its return value can be ignored
        // here.
        applications.forEach(ApplicationRepository::retrieveSecrets);
        return applications;
    }

    /**
     * Returns app unchanged as soon as any link from the access tokens down to the gateway secret
     * is null.
     */
    private static Application retrieveSecrets(Application app) {
        if (app == null)
            return app;
        ApplicationToken accessTokens = app.getAccessTokens();
        if (accessTokens == null)
            return app;
        APIAccessKey apiAccessKey = accessTokens.getApiAccessKey();
        if (apiAccessKey == null)
            return app;
        GatewaySecret gatewaySecret = apiAccessKey.getApiAccessKey();
        if (gatewaySecret == null)
            return app;

        String apiKeyXray = gatewaySecret.getXRAYView();
        SecretsStore secretsStore = PassmanSecret.PassmanSecretDeserializer.secretsStore.get();
        // Reads the real key only when the visible value is null or empty per CollectionUtils or
        // starts with three asterisks: "***ab" or "" triggers a read, while "abc123" keeps the
        // stored secret.
        if (CollectionUtils.eitherNullOrEmpty(apiKeyXray) || apiKeyXray.startsWith("***")) {
            String apiKey = secretsStore.getReader().readSecret(app.getAPIKeyMask().getMaskHandle().handle);
            // A blank secret-store result leaves the existing key in place rather than replacing
            // it.
            if (StringUtils.isNotBlank(apiKey)) {
                PassmanSecret secret = new PassmanSecret(app.getAPIKeyMask(), apiKey);
                app.getAccessTokens().getApiAccessKey().setApiAccessKey(secret);
            }
        }
        return app;
    }
}
