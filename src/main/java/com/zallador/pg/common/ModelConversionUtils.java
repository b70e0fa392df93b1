/*
 * Public methods convert one part of an API at a time (parameter lists, API-level parameter maps,
 * request bodies, responses, definitions). All schema work goes through private helpers that turn
 * a model into a Jackson tree with the shared MAPPER, rewrite references in it, and read the tree
 * back as the target class. Conversions into the new form change the given parameter and response
 * objects in place, while convertRequestBodyToParameters and convertFromNewResponse build new
 * objects. Conversion failures are absorbed: the affected schema, item or body becomes null or is
 * dropped, and an optional logger gets a debug line for some of them.
 */
package com.zallador.pg.common;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zallador.apigateway.api.model.rest.BodyParameter;
import com.zallador.apigateway.api.model.rest.FormParameter;
import com.zallador.apigateway.api.model.rest.Model;
import com.zallador.apigateway.api.model.rest.ModelImpl;
import com.zallador.apigateway.api.model.rest.Parameter;
import com.zallador.apigateway.api.model.rest.Property;
import com.zallador.apigateway.api.model.rest.Response;
import com.zallador.apigateway.api.model.rest.RestAPI;
import com.zallador.apigateway.api.model.rest.StringSchemaModel;
import com.zallador.apigateway.api.model.rest.StringSchemaProperty;
import com.zallador.apigateway.api.model.rest.openapi.Components;
import com.zallador.apigateway.api.model.rest.openapi.parameter.MediaType;
import com.zallador.apigateway.api.model.rest.openapi.parameter.RequestBody;
import com.zallador.apigateway.api.model.rest.openapi.schema.GatewaySchema;
import com.zallador.apigateway.api.model.rest.openapi.schema.Schema;
import com.zallador.pg.logging.provider.ILogger;

/**
 * Converts the REST API model between its two forms: the Swagger 2 form (body and formData
 * parameters, typed parameters, response schemas and examples by media type, definitions) and the
 * OpenAPI 3 form (request bodies, parameters with schemas, response content, component schemas).
 * Schemas are converted through their JSON form, with "#/definitions/NAME" references turned into
 * "#/components/schemas/NAME" ones and back.
 */
public final class ModelConversionUtils {

    /**
     * Value of a parameter's in field that marks a Swagger 2 body parameter; it is also the name
     * given to the body parameter rebuilt from a request body.
     */
    public static final String BODY = "body";

    /**
     * Value of the in field for Swagger 2 form parameters; these are not kept as OpenAPI
     * parameters but folded into the request body.
     */
    public static final String FORM_DATA = "formData";

    /**
     * Prefix of Swagger 2 schema references; rewriteRefs swaps it with COMPONENTS_REF and keeps
     * the name, so #/definitions/Pet becomes #/components/schemas/Pet and back.
     */
    public static final String DEFINITIONS_REF = "#/definitions/";

    public static final String COMPONENTS_REF = "#/components/schemas/";

    /**
     * One of the two media types treated as forms: content under it becomes formData parameters,
     * and mediaTypesOf drops it when choosing body or response media types.
     */
    public static final String FORM_URLENCODED = "application/x-www-form-urlencoded";

    public static final String MULTIPART_FORM = "multipart/form-data";

    /**
     * Fallback media type when consumes or produces lists no type other than the two form types.
     */
    public static final String DEFAULT_MEDIA_TYPE = "application/json";

    /**
     * Key under which an old response or body keeps a schema that is not tied to a media type.
     */
    public static final String ANY_MEDIA_TYPE = "schema";

    /**
     * Shared mapper; ignoring unknown properties lets the JSON tree of one model class be read
     * into another class that lacks some of its fields, where a failure would otherwise make the
     * conversion return null.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private ModelConversionUtils() {
    }

    // ----- schemas

    /**
     * @return the OpenAPI schema of the model, or null when it cannot be converted
     */
    public static Schema convertModelToSchema(Model model, ILogger logger) {
        if (model == null) {
            return null;
        }
        // A schema kept as raw text is wrapped as it is, with no JSON round trip and no reference
        // rewriting.
        if (model instanceof StringSchemaModel) {
            return new GatewaySchema(((StringSchemaModel) model).getSchema());
        }
        return toSchema(model, logger);
    }

    private static Schema convertPropertyToSchema(Property property, ILogger logger) {
        if (property == null) {
            return null;
        }
        if (property instanceof StringSchemaProperty) {
            return new GatewaySchema(((StringSchemaProperty) property).getSchema());
        }
        return toSchema(property, logger);
    }

    /**
     * Serializes the value to a JSON tree, rewrites definitions references to components ones, and
     * reads the tree back as a Schema; on failure null is returned and a debug line is logged only
     * when a logger is given.
     */
    private static Schema toSchema(Object value, ILogger logger) {
        try {
            JsonNode node = rewriteRefs(MAPPER.valueToTree(value), DEFINITIONS_REF, COMPONENTS_REF);
            return MAPPER.treeToValue(node, Schema.class);
        } catch (IOException | IllegalArgumentException e) {
            if (logger != null) {
                logger.debugString("Schema not converted: " + e.getMessage());
            }
            return null;
        }
    }

    private static Model convertSchemaToModel(Schema schema) {
        if (schema == null) {
            return null;
        }
        if (schema instanceof GatewaySchema) {
            return new StringSchemaModel(((GatewaySchema) schema).getSchema());
        }
        Model model = fromSchema(schema, Model.class);
        // A ModelImpl read with no type is given type object, so a component schema that has only
        // properties becomes an object definition.
        if (model instanceof ModelImpl && model.getType() == null) {
            model.setType("object");
        }
        return model;
    }

    private static Property convertSchemaToProperty(Schema schema) {
        if (schema == null) {
            return null;
        }
        if (schema instanceof GatewaySchema) {
            return new StringSchemaProperty(((GatewaySchema) schema).getSchema());
        }
        return fromSchema(schema, Property.class);
    }

    /**
     * Reverse of toSchema: component references go back to definitions; failures give null with no
     * logging, since no logger is passed in.
     */
    private static <T> T fromSchema(Schema schema, Class<T> type) {
        try {
            JsonNode node = rewriteRefs(MAPPER.valueToTree(schema), COMPONENTS_REF, DEFINITIONS_REF);
            return MAPPER.treeToValue(node, type);
        } catch (IOException | IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Walks the tree depth first and changes it in place: an object's textual $ref starting with
     * from has that prefix replaced by to, then every field value and every array element is
     * visited. References with another prefix, such as #/components/parameters/X, are left alone.
     * The same node is returned.
     */
    private static JsonNode rewriteRefs(JsonNode node, String from, String to) {
        if (node instanceof ObjectNode) {
            ObjectNode object = (ObjectNode) node;
            JsonNode ref = object.get("$ref");
            if (ref != null && ref.isTextual() && ref.asText().startsWith(from)) {
                // E.g. with from #/definitions/ and to #/components/schemas/, the text
                // #/definitions/Pet becomes #/components/schemas/Pet.
                object.put("$ref", to + ref.asText().substring(from.length()));
            }
            // The rewritten $ref is itself visited as a text node, which changes nothing.
            for (Iterator<Map.Entry<String, JsonNode>> fields = object.fields(); fields.hasNext();) {
                rewriteRefs(fields.next().getValue(), from, to);
            }
        } else if (node instanceof ArrayNode) {
            for (JsonNode each : node) {
                rewriteRefs(each, from, to);
            }
        }
        return node;
    }

    /**
     * Fills the old definitions of the API from its component schemas (when it has any).
     */
    public static void setDefinitions(RestAPI apiDef) {
        // With no components or no component schemas the existing definitions are left untouched.
        if (apiDef == null || apiDef.getComponents() == null || apiDef.getComponents().getSchemas() == null) {
            return;
        }
        // Insertion order keeps the definitions in the same order as the component schemas.
        Map<String, Object> definitions = new LinkedHashMap<>();
        for (Map.Entry<String, Schema> schema : apiDef.getComponents().getSchemas().entrySet()) {
            Model model = convertSchemaToModel(schema.getValue());
            // Schemas that fail to convert are dropped instead of being stored as null.
            if (model != null) {
                definitions.put(schema.getKey(), model);
            }
        }
        // Replaces any earlier definitions map as a whole.
        apiDef.setDefinitions(definitions);
    }

    // ----- parameters

    /**
     * @return the path, query, header and cookie parameters, each with a schema built from its
     *         type when it has none; body and formData parameters are left out
     */
    public static List<Parameter> convertToNewParametersList(List<Parameter> parameters, ILogger logger) {
        // A null list gives an empty list, never null.
        List<Parameter> result = new ArrayList<>();
        if (parameters == null) {
            return result;
        }
        for (Parameter parameter : parameters) {
            // Null entries are dropped; body and formData parameters are skipped because
            // convertParametersToRequestBody turns them into the request body.
            if (parameter == null || BODY.equals(parameter.getIn()) || FORM_DATA.equals(parameter.getIn())) {
                continue;
            }
            // Only OpenAPI-typed parameters get a schema; the others pass through unchanged. The
            // returned list holds the same objects, changed in place.
            if (parameter instanceof com.zallador.apigateway.api.model.rest.openapi.parameter.Parameter) {
                toNewParameter((com.zallador.apigateway.api.model.rest.openapi.parameter.Parameter) parameter, logger);
            }
            result.add(parameter);
        }
        return result;
    }

    /**
     * Builds a schema from the Swagger 2 fields type, format, items, enum, default and pattern and
     * sets it on the parameter. Nothing is done when the parameter already has a schema, is a
     * reference, or has no type. E.g. type integer with format int64 gives a schema {type:
     * integer, format: int64}.
     */
    private static void toNewParameter(com.zallador.apigateway.api.model.rest.openapi.parameter.Parameter parameter,
            ILogger logger) {
        if (parameter.getSchema() != null || parameter.get$ref() != null || parameter.getType() == null) {
            return;
        }
        ObjectNode node = MAPPER.createObjectNode();
        node.put("type", parameter.getType());
        if (parameter.getFormat() != null) {
            node.put("format", parameter.getFormat());
        }
        if (parameter.getItems() != null) {
            // Item references are rewritten too, so items pointing at #/definitions/X end up
            // pointing at #/components/schemas/X.
            node.set("items", rewriteRefs(MAPPER.valueToTree(parameter.getItems()), DEFINITIONS_REF, COMPONENTS_REF));
        }
        if (parameter.getEnum() != null) {
            node.set("enum", MAPPER.valueToTree(parameter.getEnum()));
        }
        if (parameter.getDefault() != null) {
            node.put("default", parameter.getDefault());
        }
        if (parameter.getPattern() != null) {
            node.put("pattern", parameter.getPattern());
        }
        // If the tree cannot be read as a Schema, the parameter stays without a schema and the
        // error only reaches debug logging when a logger is given.
        try {
            parameter.setSchema(MAPPER.treeToValue(node, Schema.class));
        } catch (IOException | IllegalArgumentException e) {
            if (logger != null) {
                logger.debugString("Parameter schema not built for " + parameter.getName() + ": " + e.getMessage());
            }
        }
    }

    /**
     * @return the parameters with their type, format and items taken from their schema (a
     *         parameter reference resolved through the components first)
     */
    public static List<Parameter> convertToOldParametersList(List<Parameter> parameters, Components components) {
        List<Parameter> result = new ArrayList<>();
        if (parameters == null) {
            return result;
        }
        for (Parameter parameter : parameters) {
            Parameter resolved = parameter;
            if (parameter instanceof com.zallador.apigateway.api.model.rest.openapi.parameter.Parameter) {
                com.zallador.apigateway.api.model.rest.openapi.parameter.Parameter openApi =
                        (com.zallador.apigateway.api.model.rest.openapi.parameter.Parameter) parameter;
                // A reference is resolved by its last path segment, e.g.
                // #/components/parameters/limit looks up limit; when the name is not found the
                // reference parameter itself is kept.
                if (openApi.get$ref() != null && components != null && components.getParameters() != null) {
                    String name = openApi.get$ref().substring(openApi.get$ref().lastIndexOf('/') + 1);
                    Parameter target = components.getParameters().get(name);
                    if (target != null) {
                        resolved = target;
                    }
                }
                // The resolved component parameter is itself passed to toOldParameter, so the
                // object stored in the components gains the old-style fields as well.
                if (resolved instanceof com.zallador.apigateway.api.model.rest.openapi.parameter.Parameter) {
                    toOldParameter((com.zallador.apigateway.api.model.rest.openapi.parameter.Parameter) resolved);
                }
            }
            // resolved is null only when the list held a null entry, and such entries are dropped.
            if (resolved != null) {
                result.add(resolved);
            }
        }
        return result;
    }

    /**
     * Fills each Swagger 2 field that is still unset from the schema's JSON; fields already set on
     * the parameter win over the schema. Raw-text schemas are skipped, as they have no tree to
     * read.
     */
    private static void toOldParameter(com.zallador.apigateway.api.model.rest.openapi.parameter.Parameter parameter) {
        Schema schema = parameter.getSchema();
        if (schema == null || schema instanceof GatewaySchema) {
            return;
        }
        // References are rewritten first so that items pointing at components point at definitions
        // again.
        JsonNode node = rewriteRefs(MAPPER.valueToTree(schema), COMPONENTS_REF, DEFINITIONS_REF);
        if (parameter.getType() == null && node.hasNonNull("type")) {
            parameter.setType(node.get("type").asText());
        }
        if (parameter.getFormat() == null && node.hasNonNull("format")) {
            parameter.setFormat(node.get("format").asText());
        }
        if (parameter.getItems() == null && node.hasNonNull("items")) {
            try {
                // A failure here leaves items unset without logging; the other fields are still
                // filled.
                parameter.setItems(MAPPER.treeToValue(node.get("items"), Property.class));
            } catch (IOException | IllegalArgumentException e) {
                // the items stay unset
            }
        }
        // Enum values are turned into text, so a schema enum [1, 2] becomes the strings "1" and
        // "2".
        if (parameter.getEnum() == null && node.has("enum") && node.get("enum").isArray()) {
            List<String> values = new ArrayList<>();
            node.get("enum").forEach(value -> values.add(value.asText()));
            parameter.setEnum(values);
        }
        if (parameter.getDefault() == null && node.hasNonNull("default")) {
            // The default is also taken as text, whatever JSON type it has in the schema.
            parameter.setDefault(node.get("default").asText());
        }
    }

    /**
     * @return the API-level parameters, each converted as by {@link #convertToNewParametersList}
     *         (body and formData ones left out)
     */
    @SuppressWarnings("rawtypes")
    public static Map<String, Parameter> convertToNewAPILevelParametersMap(Map parameters, ILogger logger) {
        Map<String, Parameter> result = new LinkedHashMap<>();
        if (parameters == null) {
            return result;
        }
        for (Object entry : parameters.entrySet()) {
            Map.Entry each = (Map.Entry) entry;
            // Entries whose value is null or not a Parameter are skipped.
            if (!(each.getValue() instanceof Parameter)) {
                continue;
            }
            // Each value goes through the list method alone so the same skip rules apply; an empty
            // result means a body or formData parameter, which is left out of the map.
            List<Parameter> converted = convertToNewParametersList(
                    java.util.Collections.singletonList((Parameter) each.getValue()), logger);
            if (!converted.isEmpty()) {
                // Keys of any type are stored by their String.valueOf form.
                result.put(String.valueOf(each.getKey()), converted.get(0));
            }
        }
        return result;
    }

    // ----- request bodies

    /**
     * @return the request body made of the body and formData parameters of the operation and of
     *         its resource (the operation's win on a name clash), or null when there are none
     */
    public static RequestBody convertParametersToRequestBody(List<Parameter> parameters,
            List<Parameter> resourceLevelParameters, ILogger logger, List<String> consumes) {
        // Operation parameters are added first, so on a name clash the operation's form parameter
        // is kept by putIfAbsent, and the operation's body schema for a media type is kept because
        // later ones only fill empty entries.
        List<Parameter> all = new ArrayList<>();
        if (parameters != null) {
            all.addAll(parameters);
        }
        if (resourceLevelParameters != null) {
            all.addAll(resourceLevelParameters);
        }
        Map<String, MediaType> content = new LinkedHashMap<>();
        // Becomes true when any body parameter is required or any form field is required.
        boolean required = false;
        String description = null;
        Map<String, FormParameter> formParameters = new LinkedHashMap<>();
        for (Parameter parameter : all) {
            if (parameter instanceof BodyParameter) {
                BodyParameter body = (BodyParameter) parameter;
                required |= body.getRequired();
                // The first non-null description among the body parameters is kept.
                description = description == null ? body.getDescription() : description;
                addBodyContent(body, content, consumes, logger);
            } else if (parameter instanceof FormParameter) {
                formParameters.putIfAbsent(parameter.getName(), (FormParameter) parameter);
            }
        }
        // All form parameters become properties of one object schema; e.g. form fields name
        // (required) and age give {type: object, properties: {name, age}, required: [name]}.
        if (!formParameters.isEmpty()) {
            ObjectNode schema = MAPPER.createObjectNode().put("type", "object");
            ObjectNode properties = schema.putObject("properties");
            ArrayNode requiredNames = MAPPER.createArrayNode();
            for (FormParameter form : formParameters.values()) {
                // toNewParameter first gives each form field a schema from its type, changing the
                // field in place; a field with neither type nor schema falls back to a string
                // property.
                toNewParameter(form, logger);
                JsonNode property = form.getSchema() == null ? MAPPER.createObjectNode().put("type", "string")
                        : MAPPER.valueToTree(form.getSchema());
                properties.set(form.getName(), property);
                if (form.getRequired()) {
                    requiredNames.add(form.getName());
                    required = true;
                }
            }
            if (requiredNames.size() > 0) {
                schema.set("required", requiredNames);
            }
            Schema formSchema;
            try {
                // If the tree cannot be read as a Schema, the form media types are still added but
                // with no schema.
                formSchema = MAPPER.treeToValue(schema, Schema.class);
            } catch (IOException | IllegalArgumentException e) {
                formSchema = null;
            }
            // Form content goes under each form media type listed in consumes, in that order, or
            // under application/x-www-form-urlencoded when consumes lists neither form type.
            List<String> formTypes = new ArrayList<>();
            if (consumes != null) {
                for (String type : consumes) {
                    if (FORM_URLENCODED.equalsIgnoreCase(type) || MULTIPART_FORM.equalsIgnoreCase(type)) {
                        formTypes.add(type);
                    }
                }
            }
            if (formTypes.isEmpty()) {
                formTypes.add(FORM_URLENCODED);
            }
            for (String type : formTypes) {
                // put replaces any body content already stored under the same form media type.
                content.put(type, new MediaType().schema(formSchema));
            }
        }
        // With no body or form parameters, or body parameters that had no schemas or examples,
        // there is no request body and null is returned.
        if (content.isEmpty()) {
            return null;
        }
        RequestBody requestBody = new RequestBody().content(content).required(required);
        requestBody.setDescription(description);
        return requestBody;
    }

    /**
     * Adds one content entry per media type found in the body's schemas or examples; an existing
     * entry keeps its schema and example, so earlier parameters win.
     */
    private static void addBodyContent(BodyParameter body, Map<String, MediaType> content, List<String> consumes,
            ILogger logger) {
        Map<String, Model> schemas = body.getSchema() == null ? new LinkedHashMap<>() : body.getSchema();
        Map<String, String> examples = body.getExamples() == null ? new LinkedHashMap<>() : body.getExamples();
        Set<String> mediaTypes = new LinkedHashSet<>(schemas.keySet());
        mediaTypes.addAll(examples.keySet());
        for (String mediaType : mediaTypes) {
            Schema schema = convertModelToSchema(schemas.get(mediaType), logger);
            // The media-type-free schema is spread over every non-form consumes type, or
            // application/json when there is none; an example stored under this key is not copied.
            if (ANY_MEDIA_TYPE.equals(mediaType)) {
                for (String type : mediaTypesOf(consumes)) {
                    MediaType each = content.computeIfAbsent(type, k -> new MediaType());
                    if (each.getSchema() == null) {
                        each.setSchema(schema);
                    }
                }
                continue;
            }
            MediaType each = content.computeIfAbsent(mediaType, k -> new MediaType());
            if (each.getSchema() == null) {
                each.setSchema(schema);
            }
            if (examples.get(mediaType) != null && each.getExample() == null) {
                each.setExample(examples.get(mediaType));
            }
        }
    }

    /**
     * Keeps the types other than the two form types, in order: [application/xml,
     * multipart/form-data] gives [application/xml], and null or only form types gives
     * [application/json].
     */
    private static List<String> mediaTypesOf(List<String> types) {
        List<String> result = new ArrayList<>();
        if (types != null) {
            for (String type : types) {
                if (!FORM_URLENCODED.equalsIgnoreCase(type) && !MULTIPART_FORM.equalsIgnoreCase(type)) {
                    result.add(type);
                }
            }
        }
        if (result.isEmpty()) {
            result.add(DEFAULT_MEDIA_TYPE);
        }
        return result;
    }

    /**
     * @return the body parameter (its schema and example by media type) and the formData
     *         parameters (one per property of a form schema) the request body holds
     */
    public static List<Parameter> convertRequestBodyToParameters(RequestBody requestBody, Components components,
            boolean withBody, boolean withForm) {
        List<Parameter> result = new ArrayList<>();
        // A $ref body is looked up in the component request bodies; an unknown name gives null and
        // so an empty list.
        RequestBody body = resolve(requestBody, components);
        if (body == null || body.getContent() == null) {
            return result;
        }
        BodyParameter bodyParameter = null;
        Set<String> formNames = new LinkedHashSet<>();
        for (Map.Entry<String, MediaType> entry : body.getContent().entrySet()) {
            String mediaType = entry.getKey();
            MediaType value = entry.getValue();
            Schema schema = value == null ? null : value.getSchema();
            // Form types are matched without regard to case, so Multipart/Form-Data also counts as
            // a form.
            boolean form = FORM_URLENCODED.equalsIgnoreCase(mediaType) || MULTIPART_FORM.equalsIgnoreCase(mediaType);
            if (form) {
                // Each property of a form schema becomes one formData parameter, required when
                // listed in the schema's required names; a name already seen under the other form
                // media type is not added twice.
                if (withForm && schema != null && schema.getProperties() != null) {
                    List<String> required = schema.getRequired();
                    for (Map.Entry<String, Schema> property : schema.getProperties().entrySet()) {
                        if (!formNames.add(property.getKey())) {
                            continue;
                        }
                        FormParameter parameter = new FormParameter();
                        parameter.setName(property.getKey());
                        parameter.setSchema(property.getValue());
                        parameter.setRequired(required != null && required.contains(property.getKey()));
                        // Copies type, format, items, enum and default from the property schema
                        // into the new form parameter.
                        toOldParameter(parameter);
                        result.add(parameter);
                    }
                }
                continue;
            }
            // All non-form media types feed one shared body parameter, created on the first such
            // type with the body's description and required flag (null counts as false).
            if (!withBody) {
                continue;
            }
            if (bodyParameter == null) {
                bodyParameter = new BodyParameter();
                bodyParameter.setName(BODY);
                bodyParameter.setDescription(body.getDescription());
                bodyParameter.setRequired(Boolean.TRUE.equals(body.getRequired()));
            }
            // A schema that fails to convert leaves that media type without a schema, but its
            // example is still added.
            Model model = convertSchemaToModel(schema);
            if (model != null) {
                bodyParameter.addSchema(mediaType, model);
            }
            if (value != null && value.getExample() != null) {
                bodyParameter.addExample(mediaType, value.getExample());
            }
        }
        if (bodyParameter != null) {
            // The body parameter goes first, ahead of the form ones: content {application/json: S,
            // application/x-www-form-urlencoded: properties a, b} with both flags gives [body, a,
            // b].
            result.add(0, bodyParameter);
        }
        return result;
    }

    /**
     * Takes the name after the last slash, e.g. #/components/requestBodies/Pet looks up Pet;
     * without a reference or without component request bodies the body is returned as it is.
     */
    private static RequestBody resolve(RequestBody requestBody, Components components) {
        if (requestBody == null || requestBody.get$ref() == null || components == null
                || components.getRequestBodies() == null) {
            return requestBody;
        }
        String ref = requestBody.get$ref();
        return components.getRequestBodies().get(ref.substring(ref.lastIndexOf('/') + 1));
    }

    /**
     * @return the media types of the request body, or null when it has none
     */
    public static List<String> getConsumesFromRequestBody(RequestBody requestBody) {
        if (requestBody == null || requestBody.getContent() == null || requestBody.getContent().isEmpty()) {
            return null;
        }
        // A new list of the content keys in their map order.
        return new ArrayList<>(requestBody.getContent().keySet());
    }

    // ----- responses

    /**
     * Moves the schemas and examples of each response into its content by media type (a schema
     * under "schema" goes to each produced media type, JSON when none).
     *
     * @return the responses
     */
    public static Map<String, Response> convertResponses(Map<String, Response> responses, ILogger logger,
            List<String> produces) {
        if (responses == null) {
            return null;
        }
        for (Response response : responses.values()) {
            // Reference responses are left untouched, old fields included.
            if (response == null || response.get$ref() != null) {
                continue;
            }
            // Working copy of any existing content; entries already there keep their schema and
            // example over the converted ones.
            Map<String, MediaType> content = response.getContent() == null ? new LinkedHashMap<>()
                    : new LinkedHashMap<>(response.getContent());
            Map<String, Property> schemas = response.getSchema() == null ? new LinkedHashMap<>() : response.getSchema();
            Map<String, Object> examples = response.getExamples() == null ? new LinkedHashMap<>()
                    : response.getExamples();
            Set<String> mediaTypes = new LinkedHashSet<>(schemas.keySet());
            mediaTypes.addAll(examples.keySet());
            for (String mediaType : mediaTypes) {
                Schema schema = convertPropertyToSchema(schemas.get(mediaType), logger);
                // A schema under the media-type-free key goes to each non-form produces type,
                // application/json by default: produces [application/xml] with {schema: S} gives
                // content {application/xml: S}.
                List<String> targets = ANY_MEDIA_TYPE.equals(mediaType) ? mediaTypesOf(produces)
                        : java.util.Collections.singletonList(mediaType);
                for (String target : targets) {
                    MediaType each = content.computeIfAbsent(target, k -> new MediaType());
                    if (each.getSchema() == null) {
                        each.setSchema(schema);
                    }
                    // Unlike the request body, an example stored under the media-type-free key is
                    // copied to each target type too.
                    Object example = examples.get(mediaType);
                    if (example != null && each.getExample() == null) {
                        // Examples are stored as strings through
                        // CommonUtils.convertObjectToString.
                        each.setExample(CommonUtils.convertObjectToString(example));
                    }
                }
            }
            // Empty content is not set, so a response with no schemas, examples or content keeps
            // its content unset.
            if (!content.isEmpty()) {
                response.setContent(content);
            }
            // The old fields are cleared in every case, so each converted response ends in the new
            // form; the same map is returned.
            response.setSchema(null);
            response.setExamples(null);
        }
        return responses;
    }

    /**
     * @return a copy of the response (a reference resolved through the components) in the old
     *         form: its schemas and examples by media type taken from its content
     * @param keepContent true to keep the content in the copy as well
     */
    public static Response convertFromNewResponse(Response response, Components components, boolean keepContent) {
        Response resolved = response == null ? null : response.resolveResponse(components);
        Response result = new Response();
        // When there is no response to convert, an empty Response is returned, never null.
        if (resolved == null) {
            return result;
        }
        result.setDescription(resolved.getDescription());
        result.setHeaders(resolved.getHeaders());
        result.setHeadersV3(resolved.getHeadersV3());
        // Old-form maps already on the response are copied first, and entries from the content are
        // then added to them.
        if (resolved.getSchema() != null) {
            result.setSchema(new LinkedHashMap<>(resolved.getSchema()));
        }
        if (resolved.getExamples() != null) {
            result.setExamples(new LinkedHashMap<>(resolved.getExamples()));
        }
        if (resolved.getContent() != null) {
            for (Map.Entry<String, MediaType> entry : resolved.getContent().entrySet()) {
                MediaType mediaType = entry.getValue();
                if (mediaType == null) {
                    continue;
                }
                // A content schema that fails to convert adds no schema for that media type, but
                // its example is still added.
                Property property = convertSchemaToProperty(mediaType.getSchema());
                if (property != null) {
                    result.addSchema(entry.getKey(), property);
                }
                if (mediaType.getExample() != null) {
                    result.addExample(entry.getKey(), mediaType.getExample());
                }
            }
            // The content is carried over only on request, so by default the copy is purely in the
            // old form.
            if (keepContent) {
                result.setContent(resolved.getContent());
            }
        }
        return result;
    }

    /**
     * @return the responses in the old form (see {@link #convertFromNewResponse})
     */
    public static Map<String, Response> convertFromNewResponses(Map<String, Response> responses,
            Components components) {
        if (responses == null) {
            return null;
        }
        // Keys keep their order; each response is converted without its content, and a null value
        // becomes an empty Response.
        Map<String, Response> result = new LinkedHashMap<>();
        for (Map.Entry<String, Response> entry : responses.entrySet()) {
            result.put(entry.getKey(), convertFromNewResponse(entry.getValue(), components, false));
        }
        return result;
    }

    /**
     * @return the media types of the content of the responses, or null when there are none
     */
    public static List<String> getProducesFromResponses(Map<String, Response> responses) {
        // Union of media types across all responses in first-seen order without duplicates: 200
        // {json} and 400 {json, xml} give [json, xml].
        Set<String> produces = new LinkedHashSet<>();
        if (responses != null) {
            for (Response response : responses.values()) {
                if (response != null && response.getContent() != null) {
                    produces.addAll(response.getContent().keySet());
                }
            }
        }
        return produces.isEmpty() ? null : new ArrayList<>(produces);
    }

    static Collection<String> keys(Map<String, ?> map) {
        // A null map reads as having no keys, so callers can iterate without a null check.
        return map == null ? java.util.Collections.emptyList() : map.keySet();
    }
}
