/*
 * Runs the application strategy migration handler against the "strategymig" tenant's data store
 * while the static secrets store is cleared. The test stores one application holding an API key,
 * runs the handler and reads the document back. It then checks that the handler succeeded, added
 * an empty strategy list and kept the key. Cleanup restores the store and drops the tenant's
 * indices.
 */
package com.zallador.apigateway.migration.handlers;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.zallador.apigateway.api.model.PassmanSecret;
import com.zallador.apigateway.api.model.alias.SecretsStore;
import com.zallador.apigateway.core.datastore.ElasticsearchClient;
import com.zallador.apigateway.is.init.GatewayStart;
import com.zallador.apigateway.migration.core.MigrationContext;
import com.zallador.apigateway.migration.reports.StatusTracker;
import com.zallador.pg.init.BeanConfigUtil;

/**
 * The handler over a data store of its own tenant ("strategymig"), with the password store of an installation in a
 * temporary folder, in a process where no earlier step has set up the secrets store (as the migration tool starts).
 */
class ApplicationStrategyMigrationHandlerTest {

    @Test
    void migratesAnApplicationHoldingAnAPIKeyWhenNoSecretsStoreIsSetYet(@TempDir Path install) throws Exception {
        GatewayStart.behindLicenceCheck();
        ElasticsearchClient esClient = BeanConfigUtil.getInstance().getBean("elasticSearchClient");
        MigrationContext context = new MigrationContext();
        context.setEsClient(esClient);
        context.setDestESIndex("strategymig");
        context.setIsDestLoc(install.toString());
        context.setDestInstanceName("default");
        // Keep the holder the gateway start put here, so the finally block can put it back for
        // later tests in this process.
        ThreadLocal<SecretsStore> gatewayStore = PassmanSecret.PassmanSecretDeserializer.secretsStore;
        // Clearing the static field makes the handler run as the migration tool does, before any
        // step has set up a secrets store.
        PassmanSecret.PassmanSecretDeserializer.secretsStore = null;
        try {
            esClient.createDocument("gateway_strategymig", "applications", "app1", "{\"applicationID\":\"app1\",\"name\":\"shop\","
                    + "\"accessTokens\":{\"apiAccessKey\":{\"apiAccessKey\":\"key1\"}}}", true);
            StatusTracker status = new StatusTracker(null);

            new ApplicationStrategyMigrationHandler().execute(status, context);

            assertTrue(status.isSuccess());
            String app = esClient.getDocument("gateway_strategymig_applications", "_source", "app1");
            // An application with only an access key gets an empty authStrategyIds list, while its
            // key stays in accessTokens.
            assertTrue(app.contains("\"authStrategyIds\":[]"), app);
            assertTrue(app.contains("\"apiAccessKey\":\"key1\""), app);
        } finally {
            PassmanSecret.PassmanSecretDeserializer.secretsStore = gatewayStore;
            // Deletes every gateway_strategymig_* index straight over the data store's HTTP port,
            // so a rerun starts with no app1.
            HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:9240/gateway_strategymig_*"))
                    .DELETE().build(), HttpResponse.BodyHandlers.ofString());
        }
    }
}
