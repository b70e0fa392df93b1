/*
 * Runs APIGatewayPasswordHandler over its own tenant on the local data store at port 9240. The
 * test creates three empty indices and two portal gateways, pg1 and pg2, whose gateway passwords
 * gw1 and gw2 each have a password-manager entry under the same id. After the handler runs, its
 * status must report success and entries gw1GATEWAY and gw2GATEWAY must appear. The finally block
 * deletes every index of the tenant whether the test passes or fails.
 */
package com.zallador.apigateway.migration.handlers;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

import com.zallador.apigateway.core.datastore.ElasticsearchClient;
import com.zallador.apigateway.is.init.GatewayStart;
import com.zallador.apigateway.migration.core.MigrationContext;
import com.zallador.apigateway.migration.reports.StatusTracker;
import com.zallador.pg.init.BeanConfigUtil;

/** The handler over a data store of its own tenant ("pwdmig"). */
class APIGatewayPasswordHandlerTest {

    @Test
    void rekeysThePasswordEntryOfEveryPortalGateway() throws Exception {
        // Starts the gateway so that the bean configuration can supply the data store client.
        GatewayStart.behindLicenceCheck();
        ElasticsearchClient esClient = BeanConfigUtil.getInstance().getBean("elasticSearchClient");
        MigrationContext context = new MigrationContext();
        context.setEsClient(esClient);
        // "pwdmig" as destination index gives the gateway_pwdmig_ indices used below.
        context.setDestESIndex("pwdmig");
        HttpClient http = HttpClient.newHttpClient();
        try {
            // A PUT on an index path creates the index empty, so each of these exists before the
            // handler runs.
            for (String type : new String[] { "policyactions", "configurations", "outboundproxysettings" }) {
                http.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:9240/gateway_pwdmig_" + type))
                        .PUT(HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString());
            }
            for (String id : new String[] { "1", "2" }) {
                // The gateway password gwN is also the id of the password-manager entry written on
                // the next line, so each entry can be found from its gateway.
                esClient.createDocument("gateway_pwdmig", "portalgateways", "pg" + id, "{\"id\":\"pg" + id + "\",\"gatewayPassword\":\"gw"
                        + id + "\",\"externalPortal\":{\"type\":\"apiportal\",\"endpointPassword\":\"pt" + id + "\"}}", true);
                esClient.createDocument("gateway_pwdmig", "passmanData", "gw" + id, "{\"id\":\"gw" + id + "\"}", true);
            }
            StatusTracker status = new StatusTracker(null);

            new APIGatewayPasswordHandler().execute(status, context);

            assertTrue(status.isSuccess());
            for (String handle : new String[] { "gw1GATEWAY", "gw2GATEWAY" }) {
                // Polls up to 50 × 100 ms, that is five seconds, because a new document may not be
                // readable at once; for example gw1 is looked for as gw1GATEWAY.
                for (int i = 0; i < 50 && esClient.getDocument("gateway_pwdmig_passmandata", "_doc", handle) == null; i++) {
                    Thread.sleep(100);
                }
                assertNotNull(esClient.getDocument("gateway_pwdmig_passmandata", "_doc", handle), handle);
            }
        } finally {
            // The wildcard removes all indices of this tenant, including those the handler may
            // have written.
            http.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:9240/gateway_pwdmig_*")).DELETE().build(),
                    HttpResponse.BodyHandlers.ofString());
        }
    }
}
