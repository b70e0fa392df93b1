/*
 * Creates an API from a hand-built multipart/form-data POST. The raw body goes into the pipeline
 * as contentStream, and the boundary travels in a Content-Type request header. GET then checks the
 * stored name and definition, and the API is deleted in finally.
 */
package com.zallador.apigateway.is.rest.resource.handler.api;

import static com.zallador.apigateway.is.rest.resource.handler.RestCalls.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.wm.data.IData;
import com.zallador.apigateway.is.ResourceType;
import com.zallador.apigateway.is.rest.resource.handler.RestCalls;

class APIUploadTest {

    private static final String BOUNDARY = "----uploadtestBoundary";

    @BeforeAll
    static void start() throws Exception {
        RestCalls.start();
    }

    /** POST /apis as multipart/form-data: the API is made from the uploaded OpenAPI file and the form's fields. */
    @Test
    void apiFromUploadedOpenApiFile() throws Exception {
        String name = "uploadtest-upload-" + UUID.randomUUID();
        // Two plain fields and one file part follow each other, then the closing delimiter: the
        // boundary with two trailing dashes.
        String body = part("apiName", null, name) + part("type", null, "openapi")
                + part("file", "pets.json", "{\"openapi\":\"3.0.1\",\"info\":{\"title\":\"Pets\",\"version\":\"1.0\"},"
                        + "\"paths\":{\"/pets\":{\"get\":{\"responses\":{\"200\":{\"description\":\"ok\"}}}}}}")
                + "--" + BOUNDARY + "--\r\n";
        // The header: prefix makes HandlerCall set Content-Type on the HTTP request instead of
        // putting it in the pipeline.
        IData created = RestCalls.call(ResourceType.API, "POST", null, null, "header:Content-Type",
                "multipart/form-data; boundary=" + BOUNDARY,
                "contentStream", new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)));
        String id = value(created, "apiResponse", "api", "id");
        try {
            IData api = value(RestCalls.call(ResourceType.API, "GET", id, null), "apiResponse", "api");
            assertEquals(name, value(api, "apiName"));
            assertTrue(value(api, "apiDefinition", "paths", "/pets") instanceof IData);
        } finally {
            RestCalls.call(ResourceType.API, "DELETE", id, null);
        }
    }

    /**
     * Builds one part. For example, part("type", null, "openapi") gives the dashed boundary, CRLF,
     * Content-Disposition: form-data; name="type", a blank line, openapi and CRLF. A file name
     * adds filename and a JSON Content-Type line before the blank line.
     */
    private static String part(String name, String fileName, String content) {
        return "--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + name + "\""
                + (fileName == null ? "" : "; filename=\"" + fileName + "\"\r\nContent-Type: application/json")
                + "\r\n\r\n" + content + "\r\n";
    }
}
