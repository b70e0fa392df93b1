/*
 * Tests the importer path that turns an uploaded OpenAPI or Swagger definition into a
 * RESTGatewayAPI. importFile fills an ImporterContext with the text, file name and type, takes the
 * importer for that type from ImporterFactory, and parses. It then deletes temp files named
 * apigateway*.tmp that appeared during the call, found by comparing temp directory listings taken
 * before and after. PETS and importFile are public static so that repository tests reuse them. The
 * other tests cover type detection from URL extensions, rejection of unknown or unreadable input,
 * and a Swagger 2.0 file without definitions.
 */
package com.zallador.apigateway.core.importer.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zallador.apigateway.api.model.rest.RestAPI;
import com.zallador.apigateway.core.api.apis.RESTGatewayAPI;
import com.zallador.apigateway.core.importer.ImporterContext;
import com.zallador.pg.common.LogUtils;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.logging.provider.ILoggerProvider;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

public class ImporterFactoryTest {

    /**
     * The server URL holds a {version} variable, which the import resolves from info.version
     * '2.1'.
     */
    public static final String PETS = "openapi: 3.0.1\n"
            + "info:\n  title: Pets\n  version: '2.1'\n"
            + "servers:\n  - url: http://127.0.0.1:8080/pets/{version}\n"
            + "paths:\n"
            + "  /pets:\n    get:\n      responses:\n        '200':\n          description: ok\n"
            + "  /pets/{id}:\n    delete:\n      parameters:\n        - name: id\n          in: path\n"
            + "          required: true\n          schema:\n            type: string\n"
            + "      responses:\n        '204':\n          description: gone\n";

    /**
     * Imports an uploaded file as the REST create request fills the context (its text, its name and
     * the type part). The importer's temp copy of the definition is removed afterwards.
     */
    public static RESTGatewayAPI importFile(String definition, String fileName, String type) throws Exception {
        ImporterContext ctx = new ImporterContext();
        ctx.setApiDefinition(definition);
        ctx.setFileName(fileName);
        ctx.setType(type);
        File tmp = new File(System.getProperty("java.io.tmpdir"));
        // A snapshot of the names already present, so that only files created by this import are
        // removed.
        Set<String> before = new HashSet<>(Arrays.asList(tmp.list()));
        try {
            return new ImporterFactory().getImporter(ctx.getType()).parse(ctx);
        } finally {
            // Files count as importer copies only by their apigateway prefix and .tmp suffix, and
            // only if they were absent from the snapshot.
            for (File f : tmp.listFiles((d, n) -> n.startsWith("apigateway") && n.endsWith(".tmp") && !before.contains(n))) {
                f.delete();
            }
        }
    }

    @Test
    void importsOpenApiFileAsRestApi() throws Exception {
        RESTGatewayAPI api = importFile(PETS, "pets.yaml", "openapi");

        assertEquals("Pets", api.getApiName());
        assertEquals("2.1", api.getApiVersion());
        assertEquals("REST", api.getType());
        // The referenced files are keyed by the uploaded file name and keep the definition text
        // unchanged.
        assertEquals(PETS, api.getReferencedFiles().get("pets.yaml"));
        assertEquals("http://127.0.0.1:8080/pets/2.1", api.getNativeEndpoint().iterator().next().getUri());
        RestAPI def = (RestAPI) api.getApiDefinition();
        assertEquals(2, def.getPaths().size());
        assertNotNull(def.getPaths().get("/pets").getGet());
        assertNotNull(def.getPaths().get("/pets/{id}").getDelete());
        assertEquals("id", def.getPaths().get("/pets/{id}").getDelete().getParameters().get(0).getName());
    }

    /** The type is taken from the url's extension; unknown types and unreadable files are bad requests. */
    @Test
    void rejectsUnknownTypesAndInvalidFiles() throws Exception {
        LogUtils log = new LogUtils(ImporterFactoryTest.class, ILoggerProvider.LoggingFacility.SERVICE_MANAGEMENT);
        ImporterContext ctx = new ImporterContext();
        // Surrounding spaces and an upper-case .YML extension still give the type "swagger".
        ctx.setUrl(" http://127.0.0.1/specs/orders.YML ");
        ctx.validateAndSetType(log);
        assertEquals("swagger", ctx.getType());
        ImporterContext txt = new ImporterContext();
        txt.setUrl("http://127.0.0.1/specs/orders.txt");
        // A .txt extension is rejected as a bad request.
        assertThrows(BadRequestException.class, () -> txt.validateAndSetType(log));
        ImporterContext soap = new ImporterContext();
        soap.setType("SOAP");
        // A type of SOAP with a file named a.wsdl fails the extension check.
        assertThrows(BadRequestException.class, () -> soap.checkExtension("a.wsdl", log));

        // An unknown type yields a null importer rather than an exception.
        assertNull(new ImporterFactory().getImporter("unknown"));
        // A blank type yields a GatewayImporter.
        assertEquals(GatewayImporter.class, new ImporterFactory().getImporter(" ").getClass());
        // The flow sequence is never closed, so parsing fails as a bad request; importFile still
        // cleans up its temp files.
        assertThrows(BadRequestException.class, () -> importFile("just: [text", "broken.yaml", "openapi"));
    }

    /** A Swagger 2.0 file without definitions and with empty global responses still gets its paths converted. */
    @Test
    void convertsPathsOfSwaggerFileWithoutDefinitions() throws Exception {
        // The file has no definitions section and an empty global responses map.
        String orders = "swagger: '2.0'\n"
                + "info:\n  title: Orders\n  version: '1.0'\n"
                + "host: 127.0.0.1:8080\nbasePath: /orders\n"
                + "paths:\n"
                + "  /orders:\n    post:\n      consumes:\n        - application/json\n      parameters:\n"
                + "        - name: order\n          in: body\n          schema:\n            type: object\n"
                + "      responses:\n        '201':\n          description: created\n"
                + "responses: {}\n";
        RESTGatewayAPI api = importFile(orders, "orders.yaml", "swagger");

        RestAPI def = (RestAPI) api.getApiDefinition();
        // The body parameter of the POST is converted into a request body on the operation.
        assertNotNull(def.getPaths().get("/orders").getPost().getRequestBody());
    }
}
