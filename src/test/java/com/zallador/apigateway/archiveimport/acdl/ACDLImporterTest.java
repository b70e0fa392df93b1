/*
 * Exports gateway entities to an archive with the archive manager, deletes them, imports the bytes
 * back and checks what the data store holds. The first test round-trips an application. The second
 * exports version 2.0 of an API and imports it twice, once for each closeVersionGaps value,
 * checking that the first version's next-version link comes back.
 */
package com.zallador.apigateway.archiveimport.acdl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import com.zallador.apigateway.api.model.application.Application;
import com.zallador.apigateway.core.acdl.ACDLGenerator;
import com.zallador.apigateway.core.manager.APIManager;
import com.zallador.apigateway.core.manager.ApplicationManager;
import com.zallador.apigateway.core.manager.ArchiveManager;
import com.zallador.apigateway.core.search.impl.SearchFactory;
import com.zallador.apigateway.is.ResourceType;
import com.zallador.apigateway.is.init.GatewayStart;
import com.zallador.apigateway.is.rest.resource.handler.RestCalls;
import com.zallador.pg.init.BeanConfigUtil;

/**
 * An archive exported as the archive service exports it is imported back.
 */
class ACDLImporterTest {

    @Test
    void importsAnExportedApplication() throws Exception {
        GatewayStart.behindLicenceCheck();
        BeanConfigUtil beans = BeanConfigUtil.getInstance();
        ApplicationManager applications = beans.getBean("applicationManager");
        ArchiveManager archives = beans.getBean("archiveManager");
        Application app = new Application();
        app.setApplicationID("archived-app");
        app.setName("Archived app");
        applications.saveApplication(app, false, true);

        // The archive is built for this one application, found by its id and type, with default
        // include options.
        byte[] archive = archives.getACDLZipFile(ArchiveManager.getEntities("archived-app", "Application", SearchFactory.TYPES.APPLICATION),
                new ACDLGenerator.IncludeOptions()).getZipFile().getZipFileDataAsByteArray();
        applications.deleteEntities(List.of("archived-app"));
        // Confirms the application is gone, so the later lookup can only succeed through the
        // import.
        assertNull(applications.getApplication("archived-app"));

        archives.importArchive(new ByteArrayInputStream(archive), "applications", "Administrator", false);

        assertEquals("Archived app", applications.getApplication("archived-app").getName());
    }

    /** A newer version imported, with version gaps closed or not, is linked from the older version in the data store. */
    @Test
    void importStoresTheOlderVersionsLink() throws Exception {
        GatewayStart.behindLicenceCheck();
        BeanConfigUtil beans = BeanConfigUtil.getInstance();
        ArchiveManager archives = beans.getBean("archiveManager");
        APIManager apis = beans.getBean("apiManager");
        // A random suffix keeps the API name unique across runs.
        String first = RestCalls.createApi("Archived-chain-" + UUID.randomUUID());
        // The new version's id is read from the response at apiResponse.api.id.
        String second = RestCalls.value(RestCalls.call(ResourceType.API, "POST", first, "versions", "newApiVersion", "2.0"),
                "apiResponse", "api", "id");
        byte[] archive = archives.getACDLZipFile(ArchiveManager.getEntities(second, "API", SearchFactory.TYPES.API),
                new ACDLGenerator.IncludeOptions()).getZipFile().getZipFileDataAsByteArray();
        for (boolean closeVersionGaps : new boolean[] { true, false }) {
            // Deleting the second version must clear the first version's next-version link, so the
            // assertion after the import can only pass if the import sets the link again.
            RestCalls.call(ResourceType.API, "DELETE", second, null);
            assertNull(apis.getPersistenceHandler().load(first).getNextVersion());

            archives.importArchive(new ByteArrayInputStream(archive), "apis", "Administrator", closeVersionGaps);

            // The message names the flag value, so a failure shows which pass broke.
            assertEquals(second, apis.getPersistenceHandler().load(first).getNextVersion(), "closeVersionGaps " + closeVersionGaps);
        }
        // The second version is deleted before the first, the reverse of the order they were
        // created in.
        RestCalls.call(ResourceType.API, "DELETE", second, null);
        RestCalls.call(ResourceType.API, "DELETE", first, null);
    }
}
