package com.zallador.apigateway.acdl.utils;

import com.fasterxml.jackson.databind.JsonNode;
import com.zallador.apigateway.api.model.rest.RestAPI;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;

/**
 * The schema definitions of one REST API, with their references substituted, looked up by name.
 */
public class SchemaDefnResolver {

    private final Map<String, JsonNode> schemas;

    public SchemaDefnResolver(RestAPI restAPI) throws IOException {
        Map<String, JsonNode> resolved = GatewayAPISchemaResolver.mapSchemaReferences(restAPI);
        this.schemas = resolved == null ? Collections.emptyMap() : resolved;
    }

    /** The resolved schema of the named definition, or null. */
    public JsonNode getSchema(String definitionName) {
        return schemas.get(definitionName);
    }
}
