/*
 * Exercises API export through the REST handler layer. Each export writes a definition to a temp
 * file, creates an API from that file with POST, and fetches the API with GET and a format
 * parameter. It then deletes the API and the file in nested finally blocks. RestCalls.start runs
 * once before the tests.
 */
package com.zallador.apigateway.core.exporter;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.zallador.apigateway.is.ResourceType;
import com.zallador.apigateway.is.rest.resource.handler.HandlerCall;
import com.zallador.apigateway.is.rest.resource.handler.RestCalls;

/** GET /apis/{id}?format=... as a client exports an API. */
class RestAPIExportTest {

    /**
     * A Swagger 2.0 fixture with a path parameter, a body parameter referring to definition Pet,
     * and a response without headers.
     */
    private static final String PETS_SWAGGER = "swagger: '2.0'\ninfo:\n  title: Pets\n  version: '1.0'\n"
            + "consumes: [application/json]\nproduces: [application/json]\npaths:\n  /pets/{id}:\n    post:\n"
            + "      parameters:\n        - name: id\n          in: path\n          required: true\n          type: integer\n"
            + "        - name: body\n          in: body\n          schema:\n            $ref: '#/definitions/Pet'\n"
            + "      responses:\n        '200':\n          description: ok\n"
            + "definitions:\n  Pet:\n    type: object\n    properties:\n      name:\n        type: string\n";

    /**
     * An OpenAPI 3 fixture with a Pet schema in components whose properties list no required
     * fields.
     */
    private static final String PETS_OPENAPI = "openapi: 3.0.1\ninfo:\n  title: Pets\n  version: '1.0'\n"
            + "components:\n  schemas:\n    Pet:\n      type: object\n      properties:\n        name:\n          type: string\n"
            + "paths:\n  /pets:\n    get:\n      responses:\n        '200':\n          description: ok\n";

    @BeforeAll
    static void start() throws Exception {
        RestCalls.start();
    }

    /** A RAML export holds the API's resources when its responses have no headers. */
    @Test
    void ramlHoldsTheResources() throws Exception {
        String raml = export(PETS_SWAGGER, "swagger", "raml");
        // The RAML text is the failure message, so a failed check shows what was exported.
        assertTrue(raml.contains("/pets/{id}:") && raml.contains("schema: Pet"), raml);
    }

    /** A Swagger export takes a body parameter that refers to a definition, and a definition whose properties say nothing of required. */
    @Test
    void swaggerTakesReferencesAndDefinitions() throws Exception {
        assertTrue(export(PETS_SWAGGER, "swagger", "swagger").contains("\"$ref\" : \"#/definitions/Pet\""));
        // The OpenAPI component schema reaches the Swagger export as a "Pet" definition.
        assertTrue(export(PETS_OPENAPI, "openapi", "swagger").contains("\"Pet\" : {"));
    }

    private static String export(String definition, String type, String format) throws Exception {
        Path file = Files.createTempFile("apitest-export", ".yaml");
        try {
            Files.writeString(file, definition);
            // A random API name avoids clashes with existing APIs; the new id is read from the
            // nested apiResponse, api, id.
            String id = RestCalls.value(RestCalls.call(ResourceType.API, "POST", null, null, "type", type,
                    "url", file.toUri().toString(), "apiName", "apitest-export-" + UUID.randomUUID()), "apiResponse", "api", "id");
            try {
                // HandlerCall returns the raw response body, which is decoded as UTF-8 to keep the
                // exported text as sent.
                return new String(HandlerCall.call(ResourceType.API, "GET", "$resourceID", id, "format", format).body,
                        StandardCharsets.UTF_8);
            } finally {
                // The API is deleted even when the GET fails.
                RestCalls.call(ResourceType.API, "DELETE", id, null);
            }
        } finally {
            Files.delete(file);
        }
    }
}
