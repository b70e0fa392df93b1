/*
 * Checks the administration settings resource. A GET with a comma-separated $resourceID exports
 * the data store settings and the licence under apigw. A PUT that carries a licence path is
 * refused with the handler's message. Requests go straight through HandlerCall, which rethrows the
 * handler's exception, so refusals reach the test as exceptions.
 */
package com.zallador.apigateway.is.rest.resource.handler.administration;

import static com.zallador.apigateway.is.rest.resource.handler.HandlerCall.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.wm.data.IDataFactory;
import com.zallador.apigateway.is.ResourceType;
import com.zallador.apigateway.is.init.GatewayStart;
import com.zallador.apigateway.is.rest.resource.handler.HandlerCall;
import com.zallador.pg.exceptions.BadRequestException;

class AdministrationResourceHandlerTest {

    @BeforeAll
    static void start() throws Exception {
        GatewayStart.behindLicenceCheck();
    }

    @Test
    void exportsTheDataStoreSettingsAndTheLicence() throws Exception {
        Properties settings = new Properties();
        // The expected host list comes from the data store config file under the directory named
        // by the watt.server.packages.dir system property, so the test needs that property set.
        try (InputStream in = new FileInputStream(System.getProperty("watt.server.packages.dir")
                + "/WmAPIGateway/config/resources/elasticsearch/config.properties")) {
            settings.load(in);
        }
        HandlerCall export = call(ResourceType.ADMINISTRATION_SETTINGS, "GET", "$resourceID", "elasticsearch,license");
        assertEquals(settings.getProperty("pg.gateway.elasticsearch.hosts"),
                export.get("apigw", "elasticsearch", "hosts"));
        assertEquals("no", export.get("apigw", "license", "TerracottaLicenseInformation", "BigMemory"));
    }

    @Test
    void licenceCannotBeImported() {
        // The pipeline key apigw holds a document whose license entry names a key file;
        // assertThrows sees the BadRequestException that HandlerCall rethrows from the server
        // thread.
        BadRequestException refused = assertThrows(BadRequestException.class,
                () -> call(ResourceType.ADMINISTRATION_SETTINGS, "PUT", "apigw", IDataFactory.create(new Object[][] {
                    {"license", IDataFactory.create(new Object[][] {{"APIGatewayLicensePath", "/tmp/key.xml"}})}})));
        assertEquals("The licence key cannot be changed on this server", refused.getMessage());
    }
}
