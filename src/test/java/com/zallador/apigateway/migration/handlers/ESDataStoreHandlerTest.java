/*
 * Restores a snapshot of the "default" tenant's indices into the gateway's tenant and expects the
 * handler to report failure. The migration context takes its clients and tenant from the gateway's
 * beans once the gateway has started. The handler is limited to the templates gateway_{0} and
 * gateway_{0}_rsttest. The test snapshots a one-shard source index and pre-creates the destination
 * index with two shards, so that index cannot be restored. The snapshot, the repository and all
 * three indices are removed afterwards, whatever the outcome.
 */
package com.zallador.apigateway.migration.handlers;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.zallador.apigateway.core.init.TenantInfoProvider;
import com.zallador.apigateway.is.init.GatewayStart;
import com.zallador.apigateway.migration.core.MigrationContext;
import com.zallador.apigateway.migration.progressbar.ProgressBar;
import com.zallador.apigateway.migration.reports.StatusTracker;
import com.zallador.apigateway.migration.utils.MigrationProperties;
import com.zallador.pg.init.BeanConfigUtil;

/**
 * A restore from a snapshot of the "default" tenant into the gateway's own tenant, over one index of its own
 * ("rsttest").
 */
class ESDataStoreHandlerTest {

    private static final HttpClient HTTP = HttpClient.newHttpClient();

    /**
     * The response is not read and HttpClient does not throw on error statuses, so a refused call
     * does not by itself fail the test.
     */
    private static void send(String method, String path, String body) throws Exception {
        HTTP.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:9240" + path)).header("Content-Type", "application/json")
                .method(method, HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void restoreFailsWhenAGatewayIndexCannotBeRestored() throws Exception {
        GatewayStart.behindLicenceCheck();
        BeanConfigUtil beans = BeanConfigUtil.getInstance();
        TenantInfoProvider tenant = beans.getBean(TenantInfoProvider.BEAN_NAME);
        MigrationContext context = new MigrationContext();
        context.setEsClient(beans.getBean("elasticSearchClient"));
        context.setAnalyticsDSClient(beans.getBean("analyticsDataStoreClient"));
        context.setTenantInfoProvider(tenant);
        context.setMigrationProperties(new MigrationProperties(null));
        ESDataStoreHandler handler = new ESDataStoreHandler();
        // The {0} in each template lines up with the names created below: gateway_default and
        // gateway_default_rsttest on the source side, and gateway_<tenant id>_rsttest on the
        // destination.
        handler.setGatewayDefaultIndex("gateway_{0}");
        handler.setGatewayIndicesList(List.of("gateway_{0}_rsttest"));
        handler.setTypesMap(Map.of("gateway_{0}", "rsttest"));
        // The snapshot repository is named after the tenant id, so its name follows whatever
        // tenant the gateway runs under.
        String repo = "/_snapshot/" + tenant.getTenantId();
        try {
            // The destination's index has another shard count than the backed up one.
            send("PUT", "/gateway_default", "{}");
            send("PUT", "/gateway_default_rsttest", "{\"settings\":{\"number_of_shards\":1}}");
            send("PUT", "/gateway_" + tenant.getTenantId() + "_rsttest", "{\"settings\":{\"number_of_shards\":2}}");
            // A file system repository at the relative location "rsttest".
            send("PUT", repo, "{\"type\":\"fs\",\"settings\":{\"location\":\"rsttest\"}}");
            // With wait_for_completion=true the PUT returns only after the snapshot is taken, so
            // the snapshot exists before the handler runs.
            send("PUT", repo + "/rst1?wait_for_completion=true", "{\"indices\":\"gateway_default,gateway_default_rsttest\"}");
            StatusTracker status = new StatusTracker(new ProgressBar("restore", 100));

            handler.execute(status, context);

            assertFalse(status.isSuccess());
        } finally {
            // The snapshot is deleted while its repository is still registered, then the
            // repository, then the three indices in one comma-separated call.
            send("DELETE", repo + "/rst1", "");
            send("DELETE", repo, "");
            send("DELETE", "/gateway_default,gateway_default_rsttest,gateway_" + tenant.getTenantId() + "_rsttest", "");
        }
    }
}
