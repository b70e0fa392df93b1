package com.zallador.pg.common;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zallador.apigateway.api.model.rest.Model;
import com.zallador.apigateway.api.model.rest.RestAPI;
import com.zallador.apigateway.api.model.rest.StringSchemaModel;

/**
 * Resolves the internal references ("$ref": "#/definitions/NAME") of JSON schemas, so that each
 * schema stands alone (e.g. to generate a sample from it).
 * <p>
 * A reference that leads back into itself is cut: for mock APIs it becomes an empty object
 * schema (so a sample stays finite), otherwise the reference is kept as it is.
 */
public final class GatewayAPISchemaResolver {

    private static final String REF = "$ref";

    private static final String DEFINITIONS = "definitions";

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private GatewayAPISchemaResolver() {
    }

    /**
     * @return each definition of the API, by name, as a JSON schema with its references to other
     *         definitions resolved; definitions that cannot be read are left out
     */
    public static Map<String, JsonNode> mapSchemaReferences(RestAPI apiDef, boolean isMockAPI) {
        Map<String, JsonNode> raw = new HashMap<>();
        if (apiDef == null) {
            return raw;
        }
        Map<String, Model> definitions;
        try {
            definitions = apiDef.getDefinitions();
        } catch (IOException e) {
            return raw;
        }
        for (Map.Entry<String, Model> definition : definitions.entrySet()) {
            JsonNode node = toNode(definition.getValue());
            if (node != null) {
                raw.put(definition.getKey(), node);
            }
        }
        Map<String, JsonNode> resolved = new HashMap<>();
        for (Map.Entry<String, JsonNode> entry : raw.entrySet()) {
            Deque<String> path = new ArrayDeque<>();
            path.push(entry.getKey());
            resolved.put(entry.getKey(), resolve(entry.getValue().deepCopy(), raw, path, isMockAPI));
        }
        return resolved;
    }

    /**
     * @return the JSON schema text with its references into its own "definitions" resolved (the
     *         definitions then left out, unless a reference that was kept still points into them);
     *         a text that is not a JSON object is returned as it is
     */
    public static String resolveReferences(String schema, boolean isMockAPI) {
        if (schema == null) {
            return null;
        }
        JsonNode root;
        try {
            root = MAPPER.readTree(schema);
        } catch (IOException e) {
            return schema;
        }
        if (root == null || !root.isObject()) {
            return schema;
        }
        Map<String, JsonNode> definitions = new HashMap<>();
        JsonNode defs = root.get(DEFINITIONS);
        if (defs != null && defs.isObject()) {
            for (Iterator<Map.Entry<String, JsonNode>> fields = defs.fields(); fields.hasNext();) {
                Map.Entry<String, JsonNode> field = fields.next();
                definitions.put(field.getKey(), field.getValue());
            }
        }
        if (definitions.isEmpty()) {
            return schema;
        }
        ObjectNode copy = ((ObjectNode) root).deepCopy();
        copy.remove(DEFINITIONS);
        JsonNode result = resolve(copy, definitions, new ArrayDeque<>(), isMockAPI);
        if (!isMockAPI && result.isObject()) {
            for (JsonNode value : result.findValues(REF)) {
                String name = value.isTextual() ? simpleName(value.asText()) : null;
                if (name != null && definitions.containsKey(name)) {
                    ((ObjectNode) result).set(DEFINITIONS, defs);
                    break;
                }
            }
        }
        try {
            return MAPPER.writeValueAsString(result);
        } catch (IOException e) {
            return schema;
        }
    }

    private static JsonNode toNode(Model model) {
        if (model == null) {
            return null;
        }
        try {
            if (model instanceof StringSchemaModel) {
                String text = ((StringSchemaModel) model).getSchema();
                return text == null ? null : MAPPER.readTree(text);
            }
            return MAPPER.valueToTree(model);
        } catch (IOException | IllegalArgumentException e) {
            return null;
        }
    }

    private static JsonNode resolve(JsonNode node, Map<String, JsonNode> definitions, Deque<String> path,
            boolean isMockAPI) {
        if (node == null) {
            return null;
        }
        if (node.isArray()) {
            ArrayNode array = (ArrayNode) node;
            for (int i = 0; i < array.size(); i++) {
                array.set(i, resolve(array.get(i), definitions, path, isMockAPI));
            }
            return array;
        }
        if (!node.isObject()) {
            return node;
        }
        ObjectNode object = (ObjectNode) node;
        JsonNode ref = object.get(REF);
        if (ref != null && ref.isTextual()) {
            String name = simpleName(ref.asText());
            JsonNode target = name == null ? null : definitions.get(name);
            if (target == null) {
                return object;
            }
            if (path.contains(name)) {
                return isMockAPI ? MAPPER.createObjectNode().put("type", "object") : object;
            }
            path.push(name);
            JsonNode resolved = resolve(target.deepCopy(), definitions, path, isMockAPI);
            path.pop();
            return resolved;
        }
        for (Iterator<Map.Entry<String, JsonNode>> fields = object.fields(); fields.hasNext();) {
            Map.Entry<String, JsonNode> field = fields.next();
            field.setValue(resolve(field.getValue(), definitions, path, isMockAPI));
        }
        return object;
    }

    private static String simpleName(String ref) {
        if (!ref.startsWith("#/")) {
            return null;
        }
        int index = ref.lastIndexOf('/');
        return index < 0 ? null : ref.substring(index + 1);
    }
}
