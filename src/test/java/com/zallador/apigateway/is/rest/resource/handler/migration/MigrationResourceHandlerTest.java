/*
 * Runs a reindex migration that uses the local data store as its own source. It seeds a separate
 * source tenant, reindextest, with a version document and one API, names that tenant through
 * system properties, then polls the status until it reads success or failure. It then checks that
 * the API reached the gateway's apis index. The finally block restores everything, including the
 * gateway's own version document, which the reindex copies over. The second test sends requests
 * that must be refused and checks the exception each one raises.
 */
package com.zallador.apigateway.is.rest.resource.handler.migration;

import static com.zallador.apigateway.is.rest.resource.handler.HandlerCall.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.core.datastore.ElasticsearchClient;
import com.zallador.apigateway.core.init.TenantInfoProvider;
import com.zallador.apigateway.is.ResourceType;
import com.zallador.apigateway.is.init.GatewayStart;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.exceptions.NotFoundException;
import com.zallador.pg.init.BeanConfigUtil;

/**
 * /migration: a reindex of a source tenant's core indices from a whitelisted data store (here the local one, on
 * 127.0.0.1) into the gateway's own tenant, followed through /migration/status.
 */
class MigrationResourceHandlerTest {

    @BeforeAll
    static void start() throws Exception {
        GatewayStart.behindLicenceCheck();
    }

    @Test
    void coreIndicesAreReindexedFromTheSource() throws Exception {
        ElasticsearchClient client = BeanConfigUtil.getInstance().getBean("elasticSearchClient");
        // Index names are "gateway_", then the tenant id, then a suffix: a tenant id t gives
        // gateway_t_apis and gateway_t_internalsettings.
        String tenant = "gateway_" + ((TenantInfoProvider) BeanConfigUtil.getInstance().getBean(TenantInfoProvider.BEAN_NAME)).getTenantId();
        String target = tenant + "_apis";
        // The source's version tells the layout of its indices; the reindex copies it over the gateway's own.
        Map<?, ?> version = client.getDocument(tenant + "_internalsettings", "", "apiGatewayVersion", Map.class);
        // The source tenant's indices follow the same naming as the gateway's,
        // gateway_reindextest_*, matching the srcTenantName value set below.
        client.createDocument("gateway_reindextest_internalsettings", "", "apiGatewayVersion", "{\"apiGWSystemVersion\":\"10.15.0.0\"}", true);
        client.createDocument("gateway_reindextest_apis", "", "reindexTest-api", "{\"id\":\"reindexTest-api\",\"apiName\":\"reindexTest\"}", true);
        // The source tenant and the poll interval of the reindex tasks, as migration.properties settings.
        System.setProperty("srcTenantName", "reindextest");
        // Both properties are cleared in finally, so they do not carry over into other tests in
        // the same JVM.
        System.setProperty("reindexStatusCheckSleepInterval", "100");
        try {
            call(ResourceType.MIGRATION, "POST", "json", "{\"action\":\"reindex\",\"indicesType\":\"core\",\"sourceElasticsearch\":"
                    + "{\"url\":\"http://" + client.getEsConfiguration().getHosts().get(0) + "\"}}");
            Object status = null;
            // Polls every 500 ms for at most 240 rounds, about two minutes, and stops early on
            // success or failure. A run still in progress at the end fails the assertion with its
            // last status.
            for (int i = 0; i < 240 && !"success".equals(status) && !"failure".equals(status); i++) {
                Thread.sleep(500);
                status = call(ResourceType.MIGRATION, "GET", "$resourceID", "status", "action", "reindex").get("status");
            }
            assertEquals("success", status);
            assertEquals("reindexTest", client.getDocument(target, "", "reindexTest-api", Map.class).get("apiName"));
        } finally {
            System.clearProperty("srcTenantName");
            System.clearProperty("reindexStatusCheckSleepInterval");
            client.deleteDocument(target, "", "reindexTest-api", true);
            if (version == null) {
                client.deleteDocument(tenant + "_internalsettings", "", "apiGatewayVersion", true);
            } else {
                // The saved map is serialized back to JSON and written over the version document
                // the reindex copied in.
                client.createDocument(tenant + "_internalsettings", "", "apiGatewayVersion", new ObjectMapper().writeValueAsString(version), true);
            }
            // The source tenant's indices are dropped whole, not only the documents the test
            // wrote.
            client.deleteIndex("gateway_reindextest_apis");
            client.deleteIndex("gateway_reindextest_internalsettings");
        }
    }

    @Test
    void badMigrationRequestsAreRefused() {
        // A source the data store does not whitelist; a status without, or with an unknown, action; an action never run.
        assertThrows(BadRequestException.class, () -> call(ResourceType.MIGRATION, "POST", "json", "{\"action\":\"reindex\","
                + "\"indicesType\":\"core\",\"sourceElasticsearch\":{\"url\":\"http://127.0.0.2:9200\"}}"));
        assertThrows(BadRequestException.class, () -> call(ResourceType.MIGRATION, "GET", "$resourceID", "status"));
        assertThrows(BadRequestException.class, () -> call(ResourceType.MIGRATION, "GET", "$resourceID", "status", "action", "move"));
        // backup is a known action that was never run, so its status is not found; move is not a
        // known action, so it is a bad request.
        assertThrows(NotFoundException.class, () -> call(ResourceType.MIGRATION, "GET", "$resourceID", "status", "action", "backup"));
        assertThrows(NotFoundException.class, () -> call(ResourceType.MIGRATION, "GET", "$resourceID", "report"));
    }
}
