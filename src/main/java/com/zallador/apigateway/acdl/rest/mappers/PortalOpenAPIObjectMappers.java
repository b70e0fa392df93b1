/*
 * Converts OpenAPI model objects, namely named schemas, request bodies, response maps, links,
 * callbacks and examples, into the portal's API model objects. A "$ref" found on a link, request
 * body, example or example text is resolved through lookup functions. These lookups read the
 * Components stored for the current thread in ComponentHolder, so setComponents must be called on
 * that thread before any mapping that meets a reference. Schemas become JSON text through
 * resolveSchema, and examples become strings through resolve, generateExamples and resolveExample.
 * portalResponseMapper drives the response path, combining responseMapper and statusCodeMapper
 * with the link, example and schema helpers defined here.
 */
package com.zallador.apigateway.acdl.rest.mappers;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.acdl.base.BinaryArgFunction;
import com.zallador.apigateway.acdl.base.builder.AbstractBuilder;
import com.zallador.apigateway.acdl.rest.builder.CallbackBuilder;
import com.zallador.apigateway.acdl.rest.builder.LinkBuilder;
import com.zallador.apigateway.acdl.rest.builder.ParameterBuilder;
import com.zallador.apigateway.api.model.rest.Response;
import com.zallador.apigateway.api.model.rest.openapi.Components;
import com.zallador.apigateway.api.model.rest.openapi.component.Callback;
import com.zallador.apigateway.api.model.rest.openapi.component.Example;
import com.zallador.apigateway.api.model.rest.openapi.component.Link;
import com.zallador.apigateway.api.model.rest.openapi.parameter.MediaType;
import com.zallador.apigateway.api.model.rest.openapi.parameter.Parameter;
import com.zallador.apigateway.api.model.rest.openapi.parameter.RequestBody;
import com.zallador.apigateway.api.model.rest.openapi.schema.ArraySchema;
import com.zallador.apigateway.api.model.rest.openapi.schema.ComposedSchema;
import com.zallador.apigateway.api.model.rest.openapi.schema.GatewaySchema;
import com.zallador.apigateway.api.model.rest.openapi.schema.Schema;
import com.zallador.apigateway.api.util.CommonUtils;
import com.zallador.apigateway.model.api.JSONType;
import com.zallador.apigateway.model.api.PortalResponse;
import com.zallador.apigateway.model.api.RequestResponse;
import com.zallador.apigateway.model.api.StatusCode;
import com.zallador.pg.utils.PGUuidStringGenerator;

import io.swagger.util.Json;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.stream.Stream;

public class PortalOpenAPIObjectMappers extends PortalRESTObjectMappers {

    // Component name from a reference of the form "#/components/<type>/<name>"
    private static String getKey(String ref) {
        // For example, "#/components/schemas/Pet" splits into "#", "components", "schemas" and
        // "Pet", so index 3 yields "Pet"; a reference with fewer than four segments throws
        // ArrayIndexOutOfBoundsException.
        return ref.split("/")[3];
    }

    /**
     * Every lookup reads the current thread's Components at call time, takes the component name
     * from the reference and gets it from the matching component map; the type segment of the
     * reference is not checked.
     */
    public static final Function<String, Schema> schemaLookup = (s) -> ComponentHolder.getComponents().getSchemas().get(getKey(s));
    public static final Function<String, RequestBody> requestBodyLookup = (s) -> ComponentHolder.getComponents().getRequestBodies().get(getKey(s));
    public static final Function<String, Callback> callbackLookup = (s) -> ComponentHolder.getComponents().getCallbacks().get(getKey(s));
    public static final Function<String, Example> exampleLookup = (s) -> ComponentHolder.getComponents().getExamples().get(getKey(s));
    /**
     * Private because only resolve(Link) uses it.
     */
    private static final Function<String, Link> linkLookup = (s) -> ComponentHolder.getComponents().getLinks().get(getKey(s));
    public static final Function<String, Parameter> parameterLookup = (s) -> ComponentHolder.getComponents().getParameters().get(getKey(s));

    /**
     * The URL is the first argument and the name the second; each call generates a fresh key, so
     * mapping the same callback twice gives two distinct keys.
     */
    public static final BinaryArgFunction<String, String, com.zallador.apigateway.model.api.Callback> callbackMapper = new BinaryArgFunction<String, String, com.zallador.apigateway.model.api.Callback>() {
        @Override
        public com.zallador.apigateway.model.api.Callback apply(String url, String name) {
            return new CallbackBuilder().withKey(PGUuidStringGenerator.generate()).withName(name).withPath(url).createCallback();
        }
    };

    /**
     * The entry key becomes the name, and the schema description fills both the long and short
     * descriptions.
     */
    public static final Function<Map.Entry<String, Schema>, JSONType> schemaJSONTypeFunction = new Function<Map.Entry<String, Schema>, JSONType>() {
        @Override
        public JSONType apply(Map.Entry<String, Schema> mapEntry) {
            Schema schema = mapEntry.getValue();
            JSONType jsonType = new JSONType();
            jsonType.setName(AbstractBuilder.createI18NString(mapEntry.getKey()));
            jsonType.setLongDescription(AbstractBuilder.createI18NString(schema.getDescription()));
            jsonType.setShortDescription(AbstractBuilder.createI18NString(schema.getDescription()));
            // A null example stays null here rather than becoming the "" that resolve would
            // return.
            jsonType.setExample(Objects.nonNull(schema.getExample()) ? resolve(schema.getExample()) : null);
            jsonType.setSchema(resolveSchema(schema));
            return jsonType;
        }
    };

    /**
     * A serialization failure yields "" instead of throwing.
     */
    public static String getSchemaAsString(Schema schema) {
        try {
            return Json.pretty().writeValueAsString(schema);
        } catch (JsonProcessingException e) {
            return "";
        }
    }

    /**
     * Used for composed schemas, so the result is a pretty-printed JSON array.
     */
    public static String getSchemaAsString(List<Schema> schema) {
        try {
            return Json.pretty().writeValueAsString(schema);
        } catch (JsonProcessingException e) {
            return "";
        }
    }

    /**
     * The text is parsed as JSON, and a top-level "$ref" is replaced by the referenced component
     * Example. Null input leaves the result as "", and text that fails to parse is returned as is.
     */
    static String resolve(Object exampleNode) {
        String example = "";
        if (exampleNode != null) {
            try {
                // For example, the text {"$ref":"#/components/examples/Sample"} parses to an
                // object with "$ref", so the "Sample" Example component replaces the input; text
                // that is not JSON throws and is handled by the catch.
                JsonNode jsonNode = new ObjectMapper().readTree(exampleNode.toString());
                if (jsonNode != null && jsonNode.get("$ref") != null) {
                    exampleNode = exampleLookup.apply(jsonNode.get("$ref").textValue());
                }

                // This is the text of the looked-up Example when one replaced the input, otherwise
                // the input's own text.
                example = exampleNode.toString();
            } catch (IOException e) {
                example = exampleNode.toString();
            }
        }
        return example;
    }

    public static final BinaryArgFunction<String, Link, com.zallador.apigateway.model.api.Link> linkMapper = new BinaryArgFunction<String, Link, com.zallador.apigateway.model.api.Link>() {
        @Override
        public com.zallador.apigateway.model.api.Link apply(String name, Link link) {
            // A referenced link is replaced by its component before any field is read, so the
            // fields come from the component.
            link = resolve(link);
            // A new key is generated on every call, so the same link mapped twice gets different
            // keys.
            com.zallador.apigateway.model.api.Link portalLink = new LinkBuilder()
                    .withKey(PGUuidStringGenerator.generate()).withName(name).withLongDescription(link.getDescription())
                    .withOpReference(link.getOperationId()).createLink();

            if (Objects.nonNull(link.getRequestBody())) {
                // The link's request body value is stored as the portal link's description, and
                // only when it is present.
                portalLink.setDescription(link.getRequestBody());
            }

            if (Objects.nonNull(link.getParameters())) {
                Map<String, String> parameters = link.getParameters();
                // Each link parameter is appended as a portal parameter: the map key becomes its
                // name and the map value its param type.
                for (Map.Entry<String, String> parameter : parameters.entrySet()) {
                    portalLink.getParameters()
                            .add(new ParameterBuilder().withKey(PGUuidStringGenerator.generate())
                                    .withName(parameter.getKey()).withParamType(parameter.getValue()).createParameter());
                }
            }

            return portalLink;
        }
    };

    /**
     * Only one level of reference is followed; a component that itself holds "$ref" is returned as
     * found.
     */
    private static Link resolve(Link link) {
        if (link.get$ref() != null) {
            return linkLookup.apply(link.get$ref());
        }
        return link;
    }

    private static RequestBody resolve(RequestBody requestBody) {
        if (requestBody.get$ref() != null) {
            return requestBodyLookup.apply(requestBody.get$ref());
        }
        return requestBody;
    }

    /**
     * Produces one RequestResponse per content type of the resolved body, in the content map's
     * iteration order. For example, a body with application/json and application/xml gives two
     * entries that share the same description.
     */
    public static final Function<RequestBody, List<RequestResponse>> requestBodyMapper = new Function<RequestBody, List<RequestResponse>>() {
        @Override
        public List<RequestResponse> apply(RequestBody requestBody) {
            requestBody = resolve(requestBody);
            Map<String, MediaType> contentMap = requestBody.getContent();
            List<RequestResponse> requestResponseList = new ArrayList<>();
            for (Map.Entry<String, MediaType> entry : contentMap.entrySet()) {
                requestResponseList.add(requestResponseMapper(requestBody, entry.getKey(), entry.getValue()));
            }

            return requestResponseList;
        }
    };

    /**
     * Produces one PortalResponse per content type of each status code. For example, "200" with
     * two content types and "404" with none gives three entries. A null map gives an empty list.
     */
    public static final Function<Map<String, Response>, List<PortalResponse>> portalResponseMapper = new Function<Map<String, Response>, List<PortalResponse>>() {
        @Override
        public List<PortalResponse> apply(Map<String, Response> responseMap) {
            List<PortalResponse> responses = new ArrayList<>();
            if (Objects.nonNull(responseMap)) {
                responseMap.entrySet().stream().forEach(entry -> {
                    String responseCode = entry.getKey();
                    Response response = entry.getValue();

                    // A response without content gets an empty key set and takes the else branch
                    // below.
                    Set<String> contentKeys = response.getContent() != null ? response.getContent().keySet() : new TreeSet<>();
                    String[] keys = contentKeys.toArray(new String[contentKeys.size()]);

                    if (keys != null && keys.length > 0) {
                        for (String key : keys) {
                            // responseMapper and generateLinks run again for each content type, so
                            // every entry is a separate object and its links get fresh keys.
                            PortalResponse portalResponse = responseMapper.apply(response);
                            portalResponse.setLinks(generateLinks(response.getLinks()));
                            portalResponse.setOutputContentType(key);
                            // Content is non-null here, because a null content map produced no
                            // keys.
                            MediaType mediaType = response.getContent().get(key);
                            portalResponse.setResponse(generateExamples(mediaType));
                            StatusCode statusCode = statusCodeMapper.apply(responseCode, response);
                            portalResponse.setStatusCodes(Arrays.asList(statusCode));
                            portalResponse.setSchema(resolveSchema(mediaType.getSchema()));
                            responses.add(portalResponse);
                        }
                    } else {
                        // A response without content gets no output content type, example or
                        // schema, only its links and status code.
                        PortalResponse portalResponse = responseMapper.apply(response);
                        portalResponse.setLinks(generateLinks(response.getLinks()));
                        StatusCode statusCode = statusCodeMapper.apply(responseCode, response);
                        portalResponse.setStatusCodes(Arrays.asList(statusCode));
                        responses.add(portalResponse);
                    }
                });
            }
            return responses;
        }
    };

    /**
     * Returns schema as string
     */
    private static String resolveSchema(Schema schema) {
        String schemaString = "";
        if (Objects.nonNull(schema)) {
            // A GatewaySchema already holds its text, which is returned as is. Every other kind is
            // pretty-printed with Json, and a null schema gives "".
            if (schema instanceof GatewaySchema) {
                schemaString = ((GatewaySchema)schema).getSchema();
            } else if (schema instanceof ArraySchema) {
                schemaString = getSchemaAsString(schema);
            } else if (schema instanceof ComposedSchema) {
                // The allOf, anyOf and oneOf lists that are set are serialized together as one
                // JSON array, in that order.
                List<Schema> parts = new ArrayList<>();
                // For example, allOf [A, B] with anyOf null and oneOf [C] serializes as the array
                // [A, B, C]; any other fields of the composed schema are not written.
                Stream.of(((ComposedSchema) schema).getAllOf(), ((ComposedSchema) schema).getAnyOf(), ((ComposedSchema) schema).getOneOf())
                        .filter(Objects::nonNull).forEach(parts::addAll);
                schemaString = getSchemaAsString(parts);
            } else {
                schemaString = getSchemaAsString(schema);
            }
        }

        // A GatewaySchema whose text is null still yields "".
        return schemaString != null ? schemaString : "";
    }

    private static List<com.zallador.apigateway.model.api.Link> generateLinks(Map<String, Link> linkMap) {
        List<com.zallador.apigateway.model.api.Link> links = new ArrayList<>();
        // A null map gives an empty list; each entry goes through linkMapper, so referenced links
        // are resolved.
        if (Objects.nonNull(linkMap)) {
            for (Map.Entry<String, Link> mapEntry : linkMap.entrySet()) {
                com.zallador.apigateway.model.api.Link link = linkMapper.apply(mapEntry.getKey(), mapEntry.getValue());
                links.add(link);
            }
        }
        return links;
    }

    public static String generateExamples(MediaType mediaType) {

        List<String> schemaExamples = new ArrayList<>();

        // A single example takes precedence over the examples map, and an empty-string example
        // falls through to the map. mediaType must be non-null.
        if (Objects.nonNull(mediaType.getExample()) && !mediaType.getExample().equals("")) {
            Optional.ofNullable(mediaType.getExample()).map(PortalOpenAPIObjectMappers::resolveExample).ifPresent(schemaExamples::add);
        } else if(Objects.nonNull(mediaType.getExamples())){
            Optional.ofNullable(mediaType.getExamples()).map(PortalOpenAPIObjectMappers::resolveExample).ifPresent(schemaExamples::add);
        }

        // The list holds at most one entry, so the result is that entry, or "" when nothing
        // resolved.
        return Optional.ofNullable(schemaExamples).get().isEmpty() ? "" : schemaExamples.get(0);
    }

    static String resolveExample(Object exampleNode) {
        // Null or "" input returns null.
        if (exampleNode != null && !exampleNode.equals("")) {
            try {
                // Only a String example is checked for a JSON object; any other type is returned
                // as its text.
                if(exampleNode instanceof String && CommonUtils.isJsonObject((String)exampleNode)){
                    // For example, {"value":{"id":1},"summary":"s"} yields {"id":1} re-serialized
                    // as compact JSON; a JSON object without "value" is returned as its original
                    // text.
                    Map<String,Object> map = new ObjectMapper().readValue((String)exampleNode, Map.class);
                    if(map.keySet().contains("value")){
                        return new ObjectMapper().writeValueAsString(map.get("value"));
                    }
                }
                return exampleNode.toString();
            } catch (IOException e) {
                // On a parse failure the stack trace is printed and null is returned.
                e.printStackTrace();
            }
        }
        return null;
    }

    static String resolveExample(Map<String, Example> exampleHashMap) {
        if (!exampleHashMap.isEmpty()) {
            // Only the first entry in the map's iteration order is used, and any others are
            // ignored.
            Map.Entry<String, Example> mapEntry = exampleHashMap.entrySet().iterator().next();
            Example e = mapEntry.getValue();
            e = e.get$ref() != null ? exampleLookup.apply(e.get$ref()) : e;
            // The value's text is preferred; otherwise the external value is returned, which may
            // be null.
            return e.getValue() != null ? e.getValue().toString() : e.getExternalValue();
        }

        return null;
    }

    /**
     * The body description fills both the long and short descriptions; the schema and the request
     * are only set when the media type supplies them.
     */
    private static RequestResponse requestResponseMapper(RequestBody requestBody, String contentType, MediaType mediaType)  {
        RequestResponse requestResponse = new RequestResponse();
        requestResponse.setLongDescription(AbstractBuilder.createI18NString(requestBody.getDescription()));
        requestResponse.setShortDescription(AbstractBuilder.createI18NString(requestBody.getDescription()));
        requestResponse.setInputContentType(contentType);
        if(mediaType.getSchema() != null) {
            requestResponse.setSchema(resolveSchema(mediaType.getSchema()));
        }
        // The request is filled when a single example or an examples map is present.
        if(mediaType.getExample() != null || mediaType.getExamples() != null) {
            requestResponse.setRequest(generateExamples(mediaType));
        }
        return requestResponse;
    }

    // Per-thread components used to resolve $ref lookups
    public static class ComponentHolder {
        /**
         * The field is static, but each thread sees its own value, which stays until that thread
         * sets it again; a thread that never set it gets null.
         */
        private static ThreadLocal<Components> threadLocal = new ThreadLocal<>();

        public static Components getComponents() {
            return threadLocal.get();
        }

        /**
         * Must be called on the same thread that later runs the mappers, before any lookup is
         * made.
         */
        public static void setComponents(Components components) {
            threadLocal.set(components);
        }
    }

}
