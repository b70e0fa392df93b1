/*
 * Reads an OpenAPI 3 document with the swagger-parser library and rebuilds it as the gateway's own
 * REST model, returned wrapped in a RESTGatewayAPI. parse drives the flow: it checks a supplied
 * URL against the denied-IP rule, gets the parsed OpenAPI object from convertSwaggerObject, then
 * fills one RestAPI through setInfo, setTags, setComponents and setPaths before copying external
 * docs, servers, security and extensions. The convert methods each turn one swagger type into its
 * gateway counterpart; null sources become null rather than empty containers, and most map
 * conversions drop entries whose value is null. Schema conversion is recursive:
 * convertToGatewaySchema picks the target subtype through createGatewaySchema, then copies the
 * shared fields and descends into properties, items, composed lists, not and additional
 * properties. Top-level paths and callback paths share convertPath and setOperations, so
 * operations inside callbacks are built exactly like top-level ones.
 */
package com.zallador.apigateway.core.importer.impl;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.api.model.ServiceType;
import com.zallador.apigateway.api.model.rest.ExternalDocs;
import com.zallador.apigateway.api.model.rest.OAuth2Definition;
import com.zallador.apigateway.api.model.rest.Path;
import com.zallador.apigateway.api.model.rest.Response;
import com.zallador.apigateway.api.model.rest.RestAPI;
import com.zallador.apigateway.api.model.rest.Xml;
import com.zallador.apigateway.api.model.rest.openapi.Discriminator;
import com.zallador.apigateway.api.model.rest.openapi.component.OAuthFlows;
import com.zallador.apigateway.api.model.rest.openapi.parameter.MediaType;
import com.zallador.apigateway.api.model.rest.openapi.schema.DateSchema;
import com.zallador.apigateway.core.api.apis.RESTGatewayAPI;
import com.zallador.apigateway.core.importer.ImporterContext;
import com.zallador.pg.common.BaseCommonUtils;
import com.zallador.pg.common.CommonUtils;
import com.zallador.pg.common.LogUtils;
import com.zallador.pg.common.ModelConversionUtils;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.provider.ILoggerProvider;

import io.swagger.v3.oas.models.Components;
import io.swagger.v3.oas.models.ExternalDocumentation;
import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.Operation;
import io.swagger.v3.oas.models.PathItem;
import io.swagger.v3.oas.models.Paths;
import io.swagger.v3.oas.models.callbacks.Callback;
import io.swagger.v3.oas.models.examples.Example;
import io.swagger.v3.oas.models.headers.Header;
import io.swagger.v3.oas.models.info.Info;
import io.swagger.v3.oas.models.links.Link;
import io.swagger.v3.oas.models.media.ArraySchema;
import io.swagger.v3.oas.models.media.BinarySchema;
import io.swagger.v3.oas.models.media.BooleanSchema;
import io.swagger.v3.oas.models.media.ByteArraySchema;
import io.swagger.v3.oas.models.media.ComposedSchema;
import io.swagger.v3.oas.models.media.Content;
import io.swagger.v3.oas.models.media.DateTimeSchema;
import io.swagger.v3.oas.models.media.EmailSchema;
import io.swagger.v3.oas.models.media.Encoding;
import io.swagger.v3.oas.models.media.FileSchema;
import io.swagger.v3.oas.models.media.IntegerSchema;
import io.swagger.v3.oas.models.media.MapSchema;
import io.swagger.v3.oas.models.media.NumberSchema;
import io.swagger.v3.oas.models.media.ObjectSchema;
import io.swagger.v3.oas.models.media.PasswordSchema;
import io.swagger.v3.oas.models.media.Schema;
import io.swagger.v3.oas.models.media.StringSchema;
import io.swagger.v3.oas.models.media.UUIDSchema;
import io.swagger.v3.oas.models.media.XML;
import io.swagger.v3.oas.models.parameters.Parameter;
import io.swagger.v3.oas.models.parameters.RequestBody;
import io.swagger.v3.oas.models.responses.ApiResponse;
import io.swagger.v3.oas.models.responses.ApiResponses;
import io.swagger.v3.oas.models.security.OAuthFlow;
import io.swagger.v3.oas.models.security.SecurityRequirement;
import io.swagger.v3.oas.models.security.SecurityScheme;
import io.swagger.v3.oas.models.servers.Server;
import io.swagger.v3.oas.models.tags.Tag;
import io.swagger.v3.parser.OpenAPIV3Parser;
import io.swagger.v3.parser.core.models.AuthorizationValue;
import io.swagger.v3.parser.core.models.ParseOptions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Importer for OpenAPI 3 input. Its only fields are static loggers and a constant, so each parse
 * call works on its own RestAPI and converted objects and shares no per-call state with other
 * calls.
 */
public class OpenAPIImporter extends AbstractAPIImporter {

    /**
     * Shared LogUtils bound to the service-management logging facility; parse uses it to raise the
     * coded, categorised errors, and it also supplies the trace/debug logger below.
     */
    private static LogUtils log = new LogUtils(OpenAPIImporter.class,
            ILoggerProvider.LoggingFacility.SERVICE_MANAGEMENT);

    /**
     * Logger used for the progress messages written after each conversion step.
     */
    private static final PGLogger logger = log.getLogger();
    // Constants for logging traces
    private static final String IS_DONE = " is done";

    /**
     * Entry point: validates the input source, parses it, converts every top-level section into a
     * RestAPI and wraps the result. Each failure is reported through a message code with category
     * badRequest: 0001.0152 for a denied URL, 0001.0032 for a parser exception and 0001.0085 when
     * no model was produced.
     */
    @Override
    public RESTGatewayAPI parse(ImporterContext importerContext) throws Exception {
        OpenAPI swagger = null;
        RestAPI apiDef = new RestAPI();
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        // These two words only feed message 0001.0085. With a URL they become "openapi url" and
        // "reachable"; without one they stay "openapi file" and "valid", so the message names the
        // input kind that failed.
        String inputType = "file";
        String action = "valid";
        String url = importerContext.getUrl();
        if (url != null) {
            inputType = "url";
            action = "reachable";
            // The denied-IP check runs before convertSwaggerObject, so a denied URL is rejected
            // before the parser is ever asked to read it.
            if (BaseCommonUtils.isIPDenied(url)) {
                log.logAndThrowException("0001.0152", new Object[] { url }, "info", "badRequest");
            }
        }
        // Any exception from the parser is reported under code 0001.0032, carrying only the
        // original exception's message, and is classed as a bad request.
        try {
            swagger = convertSwaggerObject(importerContext);
        } catch (Exception e) {
            log.logAndThrowException("0001.0032", new Object[] { e.getMessage() }, "error", "badRequest");
        }

        // A null model means either no source was set in the context or the parser could not build
        // a model from it. The return null is reached only if the logging call returns instead of
        // throwing.
        if (swagger == null) {
            log.logAndThrowException("0001.0085", new Object[] { importerContext.getOperation(), "openapi " + inputType, action },
                "info", "badRequest");
            return null;
        }
        logger.traceString("Open API parsed successfully");
        // setComponents must run before setPaths, because setPaths reads apiDef.getComponents()
        // and passes that value down into every path and callback conversion.
        setInfo(swagger, apiDef);
        setTags(swagger, apiDef);
        setComponents(swagger, apiDef);
        setPaths(swagger, apiDef);
        // External docs are added only when present, so apiDef is never given a null entry.
        ExternalDocs externalDocs = convertExternalDocs(swagger.getExternalDocs());
        if (externalDocs != null) {
            apiDef.addExternalDocs(externalDocs);
        }
        apiDef.setServers(convertServers(swagger.getServers()));
        // A null security list stays null, while an empty list stays empty, so an absent
        // requirement remains distinct from an explicitly empty one.
        apiDef.setSecurity(convertSecurityRequirements(swagger.getSecurity()));
        apiDef.setVendorExtensions(swagger.getExtensions());
        // getAsAPI fills the gateway API from the context and the converted definition; the type
        // is then set to REST after that call.
        RESTGatewayAPI api = new RESTGatewayAPI();
        getAsAPI(importerContext, apiDef, api);
        api.setType(ServiceType.REST.name());
        return api;
    }

    /**
     * Runs the swagger-parser on whichever source the context provides, in a fixed order of
     * precedence. An inline definition wins; otherwise a URL or an extracted file location is
     * used; with neither, it returns null and parse reports the failure.
     */
    protected OpenAPI convertSwaggerObject(ImporterContext importerContext) throws Exception {

        // debugParser is a JVM-wide system property. It is set to true only when absent, so an
        // explicitly configured value is kept, and once set it stays in place for every later
        // parse in the process.
        String debugParser = System.getProperty("debugParser");

        if (debugParser == null) {
            System.setProperty("debugParser", "true");
        }

        OpenAPIV3Parser swaggerParser = new OpenAPIV3Parser();
        logger.traceString("Starting open api parsing");
        ParseOptions options = new ParseOptions();
        // With resolve enabled, swagger-parser loads remote and relative $ref targets while
        // reading. References internal to the document stay as $ref strings, which the converters
        // copy through set$ref.
        options.setResolve(true);
        if (importerContext.getApiDefinition() != null) {
            String apiDefinition = importerContext.getApiDefinition();
            // The inline text is first turned into a file URI by getAsFileURI, because read takes
            // a location rather than the content itself. It is read with an empty authorization
            // list.
            return swaggerParser.read(getAsFileURI(apiDefinition, null), new ArrayList<>(), options);
        } else if (importerContext.getUrl() != null || importerContext.getExtractedFileLocation() != null) {
            String url = getAsURL(importerContext);
            AuthorizationValue authValue = importerContext.getAuthorizationValueOpenApi();
            // A single authorization value, when present, is wrapped in a one-element list;
            // otherwise null is passed and no authorization is sent.
            return swaggerParser.read(url, authValue == null ? null : Arrays.asList(authValue), options);
        } else {
            return null;
        }
    }

    /**
     * Converts every components section into one gateway Components object. Callbacks are
     * converted last and receive the object under construction. Because apiDef receives the
     * components only at the end, an exception thrown from callback conversion leaves apiDef
     * without any components at all.
     */
    private void setComponents(OpenAPI swagger, RestAPI apiDef) throws Exception {
        Components components = swagger.getComponents();
        if (components == null) {
            return;
        }
        // Schemas
        com.zallador.apigateway.api.model.rest.openapi.Components gatewayComponents = new com.zallador.apigateway.api.model.rest.openapi.Components();
        setSchemas(components, gatewayComponents);
        logger.debugString("OpenAPI to GatewayAPI : set component schemas is done");
        // Parameters
        gatewayComponents.setParameters(convertParameters(components.getParameters()));
        logger.debugString("OpenAPI to GatewayAPI : set component parameters is done");
        // security Schemes
        gatewayComponents.setSecuritySchemes(convertSecuritySchemes(components.getSecuritySchemes()));
        logger.debugString("OpenAPI to GatewayAPI : set component security schemes is done");
        // Request Bodies
        gatewayComponents.setRequestBodies(convertRequestBody(components.getRequestBodies()));
        logger.debugString("OpenAPI to GatewayAPI : set component request bodies is done");
        // Responses
        gatewayComponents.setResponses(convertResponses(components.getResponses()));
        logger.debugString("OpenAPI to GatewayAPI : set component responses is done");
        // Headers
        gatewayComponents.setHeaders(convertHeaders(components.getHeaders()));
        logger.debugString("OpenAPI to GatewayAPI : set component headers is done");
        // Examples
        gatewayComponents.setExamples(convertExamples(components.getExamples()));
        logger.debugString("OpenAPI to GatewayAPI : set component examples is done");
        // Links
        gatewayComponents.setLinks(convertLinks(components.getLinks()));
        logger.debugString("OpenAPI to GatewayAPI : set component links is done");
        // CallBacks
        gatewayComponents.setCallbacks(convertCallbacks(components.getCallbacks(), gatewayComponents));
        logger.debugString("OpenAPI to GatewayAPI : set component callbacks is done");
        apiDef.setComponents(gatewayComponents);
    }

    /**
     * Maps each named security scheme field by field, including its OAuth flows. Entries with a
     * null scheme are dropped, and the result is a new HashMap keyed by the original scheme names.
     */
    private Map<String, com.zallador.apigateway.api.model.rest.openapi.component.SecurityScheme> convertSecuritySchemes(
            Map<String, SecurityScheme> securitySchemes) {
        if (securitySchemes == null) {
            return null;
        }
        Map<String, com.zallador.apigateway.api.model.rest.openapi.component.SecurityScheme> gatewaySecuritySchems = new HashMap<>();
        securitySchemes.entrySet().forEach(entry -> {
            SecurityScheme value = entry.getValue();
            if (value != null) {
                com.zallador.apigateway.api.model.rest.openapi.component.SecurityScheme securityScheme = new com.zallador.apigateway.api.model.rest.openapi.component.SecurityScheme();
                securityScheme.setVendorExtensions(value.getExtensions());
                securityScheme.set$ref(value.get$ref());
                securityScheme.setBearerFormat(value.getBearerFormat());
                securityScheme.setDescription(value.getDescription());
                securityScheme.setFlows(convertOAuthFlows(value.getFlows()));
                SecurityScheme.In in = value.getIn();
                if (in != null) {
                    // The location is mapped by the uppercased text of the swagger enum, so
                    // "header" becomes HEADER. Enum.valueOf throws IllegalArgumentException if the
                    // gateway enum has no constant of that name.
                    securityScheme.setIn(com.zallador.apigateway.api.model.rest.openapi.component.SecurityScheme.In.valueOf(in.toString().toUpperCase()));
                }
                securityScheme.setName(value.getName());
                securityScheme.setOpenIdConnectUrl(value.getOpenIdConnectUrl());
                securityScheme.setScheme(value.getScheme());
                SecurityScheme.Type type = value.getType();
                if (type != null) {
                    // The type uses the same uppercasing rule, so "oauth2" becomes OAUTH2 and
                    // "apiKey" becomes APIKEY; a value with no matching gateway constant makes
                    // valueOf throw.
                    securityScheme.setType(com.zallador.apigateway.api.model.rest.openapi.component.SecurityScheme.Type.valueOf(type.toString().toUpperCase()));
                }
                gatewaySecuritySchems.put(entry.getKey(), securityScheme);
            }
        });
        return gatewaySecuritySchems;
    }

    /**
     * Converts each of the four OAuth flow kinds separately. Any flow absent from the source stays
     * null on the gateway side.
     */
    private OAuthFlows convertOAuthFlows(io.swagger.v3.oas.models.security.OAuthFlows flows) {
        if (flows == null) {
            return null;
        }
        OAuthFlows gatewayFlows = new OAuthFlows();
        gatewayFlows.setVendorExtensions(flows.getExtensions());
        gatewayFlows.setAuthorizationCode(convertOAuthFlow(flows.getAuthorizationCode()));
        gatewayFlows.setClientCredentials(convertOAuthFlow(flows.getClientCredentials()));
        gatewayFlows.setImplicit(convertOAuthFlow(flows.getImplicit()));
        gatewayFlows.setPassword(convertOAuthFlow(flows.getPassword()));
        return gatewayFlows;
    }

    /**
     * All flow kinds share the one OAuth2Definition type. The scopes map is passed straight to the
     * setter rather than being rebuilt entry by entry.
     */
    private OAuth2Definition convertOAuthFlow(OAuthFlow flow) {
        if (flow == null) {
            return null;
        }
        OAuth2Definition definition = new OAuth2Definition();
        definition.setVendorExtensions(flow.getExtensions());
        definition.setAuthorizationUrl(flow.getAuthorizationUrl());
        definition.setRefreshUrl(flow.getRefreshUrl());
        definition.setScopes(flow.getScopes());
        definition.setTokenUrl(flow.getTokenUrl());
        return definition;
    }

    /**
     * Component schemas go through the same convertSchemas path that is also used for nested
     * object properties.
     */
    private void setSchemas(Components components, com.zallador.apigateway.api.model.rest.openapi.Components gatewayComponents) {
        gatewayComponents.setSchemas(convertSchemas(components.getSchemas()));
    }

    /**
     * Converts a name-to-schema map by calling convertToGatewaySchema on each value. It serves
     * both component schemas and the properties of a single schema, so it recurses as deep as the
     * schema nesting goes.
     */
    private Map<String, com.zallador.apigateway.api.model.rest.openapi.schema.Schema> convertSchemas(Map<String, Schema> schemas) {
        if (schemas == null) {
            return null;
        }
        Map<String, com.zallador.apigateway.api.model.rest.openapi.schema.Schema> gatewaySchemas = new HashMap<>();
        for (Map.Entry<String, Schema> schema : schemas.entrySet()) {
            Schema value = schema.getValue();
            com.zallador.apigateway.api.model.rest.openapi.schema.Schema gatewaySchema = convertToGatewaySchema(value);
            // convertToGatewaySchema returns null only for a null source schema, so this skip
            // removes null-valued entries from the result.
            if(gatewaySchema == null) {
                continue;
            }
            gatewaySchemas.put(schema.getKey(), gatewaySchema);
        }
        return gatewaySchemas;
    }

    /**
     * Copies the discriminator's property name and its value-to-schema mapping, passing the
     * mapping through unchanged.
     */
    private Discriminator convertDiscriminator(io.swagger.v3.oas.models.media.Discriminator discriminator) {
        if (discriminator == null) {
            return null;
        }
        Discriminator gatewayDiscriminator = new Discriminator();
        gatewayDiscriminator.setMapping(discriminator.getMapping());
        gatewayDiscriminator.setPropertyName(discriminator.getPropertyName());
        return gatewayDiscriminator;
    }

    /**
     * Builds the gateway schema in two stages. createGatewaySchema picks the subtype and fills the
     * fields specific to it; the rest of this method then copies the fields every schema shares.
     * Nested schemas, such as not, properties and additional properties, are converted by calling
     * this method again.
     */
    private com.zallador.apigateway.api.model.rest.openapi.schema.Schema convertToGatewaySchema(Schema schema) {

        if (schema == null) {
            return null;
        }
        // The subtype has to exist before the shared setters run, because the DateSchema test
        // below depends on which class createGatewaySchema returned.
        com.zallador.apigateway.api.model.rest.openapi.schema.Schema gatewaySchema = createGatewaySchema(schema);
        gatewaySchema.setVendorExtensions(schema.getExtensions());
        gatewaySchema.setDescription(schema.getDescription());
        gatewaySchema.set$ref(schema.get$ref());
        // additionalProperties may be a schema or a boolean in the swagger model. A schema is
        // converted recursively and a boolean goes to its own setter; null, or any other type,
        // leaves both setters untouched.
        Object additionalProperties = schema.getAdditionalProperties();
        if (additionalProperties instanceof Schema) {
            gatewaySchema.setAdditionalProperties(convertToGatewaySchema((Schema) additionalProperties));
        } else if (additionalProperties instanceof Boolean) {
            gatewaySchema.setAdditionalPropertiesAsBoolean((Boolean) additionalProperties);
        }
        gatewaySchema.setDeprecated(schema.getDeprecated());
        gatewaySchema.setDiscriminator(convertDiscriminator(schema.getDiscriminator()));
        // For date schemas, createGatewaySchema has already stored enum, default and example as
        // strings. Skipping these setters keeps those string forms from being overwritten by the
        // raw values.
        if (!(gatewaySchema instanceof DateSchema)) {
            gatewaySchema.setEnum(schema.getEnum());
            gatewaySchema.setDefault(CommonUtils.convertObjectToString(schema.getDefault()));
            gatewaySchema.setExample(CommonUtils.convertObjectToString(schema.getExample()));
        }
        // Numeric bounds, lengths and item or property counts are copied as given, without
        // checking that they make sense together.
        gatewaySchema.setExclusiveMaximum(schema.getExclusiveMaximum());
        gatewaySchema.setExclusiveMinimum(schema.getExclusiveMinimum());
        gatewaySchema.setExternalDocs(convertExternalDocs(schema.getExternalDocs()));
        // The format is set again here for every subtype. This also gives a format to the subtypes
        // created without one, such as integer and number.
        gatewaySchema.setFormat(schema.getFormat());
        gatewaySchema.setMaximum(schema.getMaximum());
        gatewaySchema.setMaxLength(schema.getMaxLength());
        gatewaySchema.setMaxItems(schema.getMaxItems());
        gatewaySchema.setMaxProperties(schema.getMaxProperties());
        gatewaySchema.setMinimum(schema.getMinimum());
        gatewaySchema.setMinLength(schema.getMinLength());
        gatewaySchema.setMinItems(schema.getMinItems());
        gatewaySchema.setMinProperties(schema.getMinProperties());
        gatewaySchema.setMultipleOf(schema.getMultipleOf());
        gatewaySchema.setName(schema.getName());
        // The not schema is converted recursively; a missing not stays null.
        gatewaySchema.setNot(convertToGatewaySchema(schema.getNot()));
        gatewaySchema.setNullable(schema.getNullable());
        gatewaySchema.setPattern(schema.getPattern());
        // Properties go back through convertSchemas, which recurses into each nested property and
        // drops null-valued ones.
        gatewaySchema.setProperties(convertSchemas(schema.getProperties()));
        gatewaySchema.setReadOnly(schema.getReadOnly());
        gatewaySchema.setRequired(schema.getRequired());
        gatewaySchema.setTitle(schema.getTitle());
        gatewaySchema.setUniqueItems(schema.getUniqueItems());
        gatewaySchema.setWriteOnly(schema.getWriteOnly());
        gatewaySchema.setXml(convertXml(schema.getXml()));
        return gatewaySchema;
    }

    /**
     * Wraps the swagger XML settings in the gateway Xml type; a null source gives null.
     */
    private Xml convertXml(XML xml) {
        if (xml == null) {
            return null;
        }
        return new Xml(xml);
    }

    /**
     * Used for the allOf, anyOf and oneOf lists. Null members are skipped, so the result can be
     * shorter than the source list, while a null list gives null rather than an empty list.
     */
    private List<com.zallador.apigateway.api.model.rest.openapi.schema.Schema> getSchemaList(List<Schema> schemaList) {
        if (schemaList == null) {
            return null;
        }
        List<com.zallador.apigateway.api.model.rest.openapi.schema.Schema> gatewaySchemaList = new ArrayList<>();
        schemaList.forEach(each -> {
            if (each != null) {
                gatewaySchemaList.add(convertToGatewaySchema(each));
            }
        });
        return gatewaySchemaList;
    }

    /**
     * Chooses the gateway schema class from the runtime class of the swagger schema. The checks
     * run in order and the first match wins, and a schema matching none of them, such as a plain
     * Schema holding only a $ref, becomes an ObjectSchema.
     */
    private com.zallador.apigateway.api.model.rest.openapi.schema.Schema createGatewaySchema(Schema schema) {
        String format = schema.getFormat();
        // Composed schemas are tested first. Their three lists are converted through
        // getSchemaList, and the type is set to "composed".
        if(schema instanceof ComposedSchema) {
            ComposedSchema composedSchema = (ComposedSchema) schema;
            return new com.zallador.apigateway.api.model.rest.openapi.schema.ComposedSchema()
                    .allOf(getSchemaList(((ComposedSchema) schema).getAllOf())).anyOf(getSchemaList(composedSchema.getAnyOf()))
                    .oneOf(getSchemaList(composedSchema.getOneOf())).type("composed");
        } else if (schema instanceof ArraySchema) {
            // The array's items schema is converted recursively, so nested arrays produce nested
            // gateway ArraySchemas.
            return new com.zallador.apigateway.api.model.rest.openapi.schema.ArraySchema()
                    .items(convertToGatewaySchema(((ArraySchema) schema).getItems()));
        } else if (schema instanceof UUIDSchema) {
            return new com.zallador.apigateway.api.model.rest.openapi.schema.UUIDSchema().format(format);
        } else if (schema instanceof io.swagger.v3.oas.models.media.DateSchema || schema instanceof DateTimeSchema) {
            // Date and date-time schemas both become the gateway DateSchema, with the source
            // format kept. Default, example and each enum value are stored through toString, and
            // this branch owns those fields because convertToGatewaySchema skips them for
            // DateSchema.
            DateSchema dateSchema = (DateSchema) new DateSchema().format(format);
            if (schema.getDefault() != null) {
                dateSchema.setDefault(schema.getDefault().toString());
            }
            if (schema.getExample() != null) {
                dateSchema.setExample(schema.getExample().toString());
            }
            if (schema.getEnum() != null) {
                List<String> dateEnums = new ArrayList<>();
                schema.getEnum().forEach(x -> dateEnums.add(x.toString()));
                dateSchema.setEnum(dateEnums);
            }
            return dateSchema;
        } else if (schema instanceof BinarySchema || schema instanceof ByteArraySchema) {
            // Binary and byte-array schemas share one gateway type; only the format keeps them
            // apart.
            return new com.zallador.apigateway.api.model.rest.openapi.schema.BinarySchema().format(format);
        } else if (schema instanceof BooleanSchema) {
            return new com.zallador.apigateway.api.model.rest.openapi.schema.BooleanSchema();
        } else if (schema instanceof IntegerSchema) {
            return new com.zallador.apigateway.api.model.rest.openapi.schema.IntegerSchema();
        } else if (schema instanceof NumberSchema) {
            return new com.zallador.apigateway.api.model.rest.openapi.schema.NumberSchema();
        } else if (schema instanceof ObjectSchema) {
            // ObjectSchema is tested before MapSchema, so a schema that passes both checks becomes
            // an ObjectSchema.
            return new com.zallador.apigateway.api.model.rest.openapi.schema.ObjectSchema();
        } else if (schema instanceof MapSchema) {
            return new com.zallador.apigateway.api.model.rest.openapi.schema.MapSchema();
        } else if (schema instanceof StringSchema || schema instanceof EmailSchema || schema instanceof FileSchema
                || schema instanceof PasswordSchema) {
            // String-like schemas (plain, email, file and password) all become a gateway
            // StringSchema, with the source format as the only distinguishing mark.
            return new com.zallador.apigateway.api.model.rest.openapi.schema.StringSchema().format(format);

        }
        // for object schema
        return new com.zallador.apigateway.api.model.rest.openapi.schema.ObjectSchema();
    }

    /**
     * Wraps each top-level tag in the gateway Tag type and adds it to apiDef in list order. A
     * missing tag list leaves apiDef without tags.
     */
    private void setTags(OpenAPI swagger, RestAPI apiDef) {
        List<Tag> tags = swagger.getTags();
        if (tags == null) {
            return;
        }
        for (Tag tag : tags) {
            com.zallador.apigateway.api.model.rest.Tag destTag = new com.zallador.apigateway.api.model.rest.Tag(
                tag);
            apiDef.addTag(destTag);
            logger.traceString(() -> "OpenAPI to GatewayAPI : addTag " + tag.getName() + IS_DONE);
        }
    }

    /**
     * Wraps each security requirement in the gateway type. Shared by the document-level and the
     * operation-level security lists.
     */
    private List<com.zallador.apigateway.api.model.rest.SecurityRequirement> convertSecurityRequirements(
            List<SecurityRequirement> secReqs) {
        if (secReqs == null) {
            return null;
        }
        List<com.zallador.apigateway.api.model.rest.SecurityRequirement> gatewaySecurityRequirements = new ArrayList<>();
        secReqs.forEach(secReq -> {
            com.zallador.apigateway.api.model.rest.SecurityRequirement securityRequirement = new com.zallador.apigateway.api.model.rest.SecurityRequirement(
                secReq);
            // Requirements whose wrapped map is null are left out. An empty source list therefore
            // gives an empty result, while a null source list gives null.
            Map<String, List<String>> requirements = securityRequirement.getRequirements();
            if(requirements != null) {
                gatewaySecurityRequirements.add(securityRequirement);
            }
        });
        logger.traceString(() -> "OpenAPI to GatewayAPI : setting SecurityRequirements" + IS_DONE);
        return gatewaySecurityRequirements;
    }

    /**
     * Converts each path template, for example /pets/{id}, and adds it to apiDef under the same
     * key. The components argument comes from apiDef, which is why parse runs this after
     * setComponents.
     */
    private void setPaths(OpenAPI swagger, RestAPI apiDef) throws Exception {
        Paths paths = swagger.getPaths();
        if (paths == null) {
            return;
        }
        for (Map.Entry<String, PathItem> entry : paths.entrySet()) {
            String pathKey = entry.getKey();
            apiDef.addPath(pathKey, convertPath(pathKey, entry.getValue(), apiDef.getComponents()));
            logger.debugString(() -> "OpenAPI to GatewayAPI : setting path " + pathKey + IS_DONE);
        }
    }

    /**
     * Builds a gateway Path from a swagger PathItem. Path-level fields are copied here, and each
     * HTTP method's operation is attached by setOperations. Callbacks call this same method with
     * their expression keys.
     */
    private Path convertPath(String pathKey, PathItem path,
            com.zallador.apigateway.api.model.rest.openapi.Components components) throws Exception {
        if (path == null) {
            return null;
        }
        Path destPath = new com.zallador.apigateway.api.model.rest.Path();
        // Every imported path starts enabled.
        destPath.setEnabled(Boolean.TRUE);
        destPath.setParameters(convertParameters(path.getParameters()));
        logger.debugString(() -> "OpenAPI to GatewayAPI : setting path level parameters for " + pathKey
                + IS_DONE);
        destPath.setVendorExtensions(path.getExtensions());
        destPath.set$ref(path.get$ref());
        destPath.setSummary(path.getSummary());
        destPath.setServers(convertServers(path.getServers()));
        destPath.setDescription(path.getDescription());
        setOperations(path, destPath, components);
        return destPath;
    }

    /**
     * Converts a parameter list in order. A null element gives a null entry, because setParameters
     * returns null for it, so the result keeps the same length and positions as the source.
     */
    private List<com.zallador.apigateway.api.model.rest.openapi.parameter.Parameter> convertParameters(List<Parameter> parameters) {
        if (parameters == null) {
            return null;
        }
        List<com.zallador.apigateway.api.model.rest.openapi.parameter.Parameter> gatewayParameters = new ArrayList<>();
        // Unlike getSchemaList, null parameters are kept as null entries rather than skipped.
        parameters.forEach(each -> gatewayParameters.add(setParameters(each)));
        return gatewayParameters;
    }

    /**
     * Map form used for component parameters. Null values are kept as null entries here, unlike in
     * most of the other map converters.
     */
    private Map<String, com.zallador.apigateway.api.model.rest.openapi.parameter.Parameter> convertParameters(Map<String, Parameter> parameters) {
        if (parameters == null) {
            return null;
        }
        Map<String, com.zallador.apigateway.api.model.rest.openapi.parameter.Parameter> gatewayParameters = new HashMap<>();
        parameters.entrySet().forEach(entry -> gatewayParameters.put(entry.getKey(), setParameters(entry.getValue())));
        return gatewayParameters;
    }

    /**
     * Converts one parameter. The serialization fields (allowReserved, examples, example, explode
     * and style) are copied only when the parameter has no content map, because a content-based
     * parameter takes its serialization from its media types.
     */
    private com.zallador.apigateway.api.model.rest.openapi.parameter.Parameter setParameters(Parameter param) {
        if (param == null) {
            return null;
        }

        com.zallador.apigateway.api.model.rest.openapi.parameter.Parameter destParam = new com.zallador.apigateway.api.model.rest.openapi.parameter.Parameter();
        destParam.setVendorExtensions(param.getExtensions());
        Boolean allowEmptyValue = param.getAllowEmptyValue();
        // A missing allowEmptyValue is stored as false, so the gateway field never holds null.
        destParam.setAllowEmptyValue(allowEmptyValue != null ? allowEmptyValue : false);
        destParam.setDescription(param.getDescription());
        destParam.setName(param.getName());
        destParam.set$ref(param.get$ref());
        Content content = param.getContent();
        // With content present, each media type is converted through convertContent, and the
        // schema-style fields in the else branch are left unset.
        if (content != null) {
            destParam.setContent(convertContent(content));
        } else {
            destParam.setAllowReserved(param.getAllowReserved());
            destParam.setExamples(convertExamples(param.getExamples()));
            destParam.setExtendedExample(CommonUtils.convertObjectToString(param.getExample()));
            destParam.setExplode(param.getExplode());
            Parameter.StyleEnum style = param.getStyle();
            if (style != null) {
                // The style is mapped by its uppercased text, so "form" becomes FORM and
                // "deepObject" becomes DEEPOBJECT; valueOf throws if the gateway enum has no such
                // constant.
                destParam.setStyle(com.zallador.apigateway.api.model.rest.openapi.parameter.Parameter.StyleEnum.valueOf(style.toString().toUpperCase()));
            }
        }
        destParam.setDeprecated(param.getDeprecated());
        // The schema is converted whether or not content is present; a null schema stays null.
        destParam.setSchema(convertToGatewaySchema(param.getSchema()));
        Boolean required = param.getRequired();
        // A missing required flag becomes false, matching how the headers are treated.
        destParam.setRequired(required != null ? required : false);
        destParam.setIn(param.getIn());

        return destParam;
    }

    /**
     * Converts a media-type map whose keys are content types such as application/json. Null media
     * types are dropped, and each remaining one carries its schema, encoding and examples, all
     * converted recursively.
     */
    private Map<String, MediaType> convertContent(Content content) {
        if (content == null) {
            return null;
        }
        Map<String, MediaType> gatewayContent = new HashMap<>();
        content.entrySet().forEach(each -> {
            io.swagger.v3.oas.models.media.MediaType mediaType = each.getValue();
            if (mediaType != null) {
                MediaType gatewayMediaType = new MediaType();
                gatewayMediaType.setVendorExtensions(mediaType.getExtensions());
                // The example object is turned into a string by CommonUtils.convertObjectToString,
                // because the gateway model holds examples as text.
                gatewayMediaType.setExample(CommonUtils.convertObjectToString(mediaType.getExample()));
                gatewayMediaType.setSchema(convertToGatewaySchema(mediaType.getSchema()));
                gatewayMediaType.setEncoding(convertEncoding(mediaType.getEncoding()));
                gatewayMediaType.setExamples(convertExamples(mediaType.getExamples()));
                gatewayContent.put(each.getKey(), gatewayMediaType);
            }
        });
        return gatewayContent;
    }

    /**
     * Converts per-property encodings for multipart or form bodies. Null entries are dropped, and
     * each encoding's headers go through convertHeaders.
     */
    private Map<String, com.zallador.apigateway.api.model.rest.openapi.parameter.Encoding> convertEncoding(
            Map<String, Encoding> encoding) {
        if (encoding == null) {
            return null;
        }
        Map<String, com.zallador.apigateway.api.model.rest.openapi.parameter.Encoding> gatewayEncodings = new HashMap<>();
        encoding.entrySet().forEach(each -> {
            Encoding value = each.getValue();
            if (value != null) {
                com.zallador.apigateway.api.model.rest.openapi.parameter.Encoding gatewayEncoding = new com.zallador.apigateway.api.model.rest.openapi.parameter.Encoding();
                gatewayEncoding.setVendorExtensions(value.getExtensions());
                gatewayEncoding.setAllowReserved(value.getAllowReserved());
                gatewayEncoding.setContentType(value.getContentType());
                gatewayEncoding.setExplode(value.getExplode());
                Encoding.StyleEnum style = value.getStyle();
                if (style != null) {
                    // The style uses the same uppercasing rule, so "spaceDelimited" becomes
                    // SPACEDELIMITED.
                    gatewayEncoding.setStyle(com.zallador.apigateway.api.model.rest.openapi.parameter.Encoding.StyleEnum.valueOf(style.toString()
                            .toUpperCase()));
                }
                // Headers can contain content, content can contain encodings, and encodings can
                // contain headers, so convertHeaders, convertContent and convertEncoding call one
                // another as deep as the document nests.
                gatewayEncoding.setHeaders(convertHeaders(value.getHeaders()));
                gatewayEncodings.put(each.getKey(), gatewayEncoding);
            }
        });

        return gatewayEncodings;
    }

    /**
     * Converts named headers, dropping null values. Style, content, schema and examples are each
     * converted, and the example is stored as a string.
     */
    private Map<String, com.zallador.apigateway.api.model.rest.openapi.component.Header> convertHeaders(
            Map<String, Header> headers) {
        if (headers == null) {
            return null;
        }
        Map<String, com.zallador.apigateway.api.model.rest.openapi.component.Header> gatewayHeaders = new HashMap<>();
        headers.entrySet().forEach(each -> {
            Header value = each.getValue();
            if (value != null) {
                com.zallador.apigateway.api.model.rest.openapi.component.Header header = new com.zallador.apigateway.api.model.rest.openapi.component.Header();
                header.setVendorExtensions(value.getExtensions());
                Header.StyleEnum style = value.getStyle();
                if(style != null) {
                    // Header styles are mapped onto the gateway Parameter.StyleEnum, since the
                    // gateway Header uses that enum for its style; the value is matched by its
                    // uppercased text.
                    header.setStyle(com.zallador.apigateway.api.model.rest.openapi.parameter.Parameter.StyleEnum.valueOf(style
                            .toString().toUpperCase()));
                }
                header.setExplode(value.getExplode());
                header.set$ref(value.get$ref());
                header.setContent(convertContent(value.getContent()));
                header.setDeprecated(value.getDeprecated());
                header.setDescription(value.getDescription());
                header.setExample(CommonUtils.convertObjectToString(value.getExample()));
                Boolean required = value.getRequired();
                // A missing required flag becomes false.
                header.setRequired(required != null ? required : false);
                header.setSchema(convertToGatewaySchema(value.getSchema()));
                header.setExamples(convertExamples(value.getExamples()));
                gatewayHeaders.put(each.getKey(), header);
            }
        });

        return gatewayHeaders;
    }

    /**
     * Converts named examples, dropping null values. The example value is stored as a string,
     * while externalValue is copied as it stands.
     */
    private Map<String, com.zallador.apigateway.api.model.rest.openapi.component.Example> convertExamples(
            Map<String, Example> examples) {
        if (examples == null) {
            return null;
        }
        Map<String, com.zallador.apigateway.api.model.rest.openapi.component.Example> gatewayExamples = new HashMap<>();
        examples.entrySet().forEach(each -> {
            Example value = each.getValue();
            if (value != null) {
                com.zallador.apigateway.api.model.rest.openapi.component.Example example = new com.zallador.apigateway.api.model.rest.openapi.component.Example();
                example.setVendorExtensions(value.getExtensions());
                example.setDescription(value.getDescription());
                example.set$ref(value.get$ref());
                example.setExternalValue(value.getExternalValue());
                example.setSummary(value.getSummary());
                // Example values can be any parsed object, so they are converted to text by
                // CommonUtils.convertObjectToString.
                example.setValue(CommonUtils.convertObjectToString(value.getValue()));
                gatewayExamples.put(each.getKey(), example);
            }
        });

        return gatewayExamples;
    }

    /**
     * Converts each named callback, skipping null ones. A callback maps runtime expressions to
     * path items, and each path item goes through convertPath, so nested callbacks recurse through
     * setOperations back into this method.
     */
    private Map<String, com.zallador.apigateway.api.model.rest.openapi.component.Callback> convertCallbacks(
            Map<String, Callback> callbacks, com.zallador.apigateway.api.model.rest.openapi.Components components)
            throws Exception {
        if (callbacks == null) {
            return null;
        }
        Map<String, com.zallador.apigateway.api.model.rest.openapi.component.Callback> gatewayCallbacks = new HashMap<>();
        for (Map.Entry<String, Callback> callbackEntry : callbacks.entrySet()) {
            Callback value = callbackEntry.getValue();
            if (value == null) {
                continue;
            }
            com.zallador.apigateway.api.model.rest.openapi.component.Callback callback = new com.zallador.apigateway.api.model.rest.openapi.component.Callback();
            callback.setVendorExtensions(value.getExtensions());
            // Callback keys are runtime expressions rather than path templates, but they are
            // stored through addPath exactly as paths are.
            for (Map.Entry<String, PathItem> entry : value.entrySet()) {
                String pathKey = entry.getKey();
                callback.addPath(pathKey, convertPath(pathKey, entry.getValue(), components));
            }
            gatewayCallbacks.put(callbackEntry.getKey(), callback);
        }
        return gatewayCallbacks;
    }

    /**
     * Map form used for component request bodies. Null values are dropped, and each remaining body
     * goes through the single-body overload.
     */
    private Map<String, com.zallador.apigateway.api.model.rest.openapi.parameter.RequestBody> convertRequestBody(
            Map<String, RequestBody> requestBodies) {
        if (requestBodies == null) {
            return null;
        }
        Map<String, com.zallador.apigateway.api.model.rest.openapi.parameter.RequestBody> gatewayRequestBodies = new HashMap<>();
        requestBodies.entrySet().forEach(entry -> {
            RequestBody value = entry.getValue();
            if (value != null) {
                gatewayRequestBodies.put(entry.getKey(), convertRequestBody(value));
            }
        });
        return gatewayRequestBodies;
    }

    /**
     * Converts one request body, with its content converted through convertContent.
     */
    private com.zallador.apigateway.api.model.rest.openapi.parameter.RequestBody convertRequestBody(RequestBody requestBody) {
        if (requestBody == null) {
            return null;
        }
        com.zallador.apigateway.api.model.rest.openapi.parameter.RequestBody gatewayRequestBody = new com.zallador.apigateway.api.model.rest.openapi.parameter.RequestBody();
        gatewayRequestBody.setDescription(requestBody.getDescription());
        gatewayRequestBody.setVendorExtensions(requestBody.getExtensions());
        gatewayRequestBody.set$ref(requestBody.get$ref());
        gatewayRequestBody.setContent(convertContent(requestBody.getContent()));
        // required is copied as it stands and may be null, unlike parameters and headers, which
        // default it to false.
        gatewayRequestBody.setRequired(requestBody.getRequired());
        return gatewayRequestBody;
    }

    /**
     * Converts named links, skipping null values. Link parameters are passed through unchanged,
     * and the request body is stored as JSON text.
     */
    private Map<String, com.zallador.apigateway.api.model.rest.openapi.component.Link> convertLinks(Map<String, Link> links) {
        if (links == null) {
            return null;
        }
        Map<String, com.zallador.apigateway.api.model.rest.openapi.component.Link> gatewayLinks = new HashMap<>();
        for (Map.Entry<String, Link> entry : links.entrySet()) {
            Link value = entry.getValue();
            if (value == null) {
                continue;
            }
            com.zallador.apigateway.api.model.rest.openapi.component.Link gatewayLink = new com.zallador.apigateway.api.model.rest.openapi.component.Link();
            gatewayLink.setHeaders(convertHeaders(value.getHeaders()));
            gatewayLink.setVendorExtensions(value.getExtensions());
            gatewayLink.set$ref(value.get$ref());
            gatewayLink.setDescription(value.getDescription());
            gatewayLink.setOperationId(value.getOperationId());
            gatewayLink.setOperationRef(value.getOperationRef());
            gatewayLink.setParameters(value.getParameters());
            Object requestBody = value.getRequestBody();
            // The request body defaults to an empty string, so the gateway link always holds a
            // string, even when the source has no body.
            String requestBodyStr = "";
            if (requestBody != null) {
                try {
                    // A fresh ObjectMapper with default settings serializes the body, so a string
                    // body such as $request.body is stored quoted as "\"$request.body\"". Any
                    // serialization failure falls back to the empty string.
                    requestBodyStr = new ObjectMapper().writeValueAsString(requestBody);
                } catch (JsonProcessingException e) {
                    requestBodyStr = "";
                }
            }

            gatewayLink.setRequestBody(requestBodyStr);
            Server server = value.getServer();
            if (server != null) {
                // A server is wrapped only when present, so the gateway link's server otherwise
                // stays unset.
                gatewayLink.setServer(new com.zallador.apigateway.api.model.rest.openapi.Server(server));
            }
            gatewayLinks.put(entry.getKey(), gatewayLink);
        }

        return gatewayLinks;
    }

    /**
     * Map form used for component responses; null gives null and everything else goes to the
     * shared Set-based converter.
     */
    private Map<String, Response> convertResponses(Map<String, ApiResponse> responses) {
        if (responses == null) {
            return null;
        }
        return convertResponses(responses.entrySet());
    }

    /**
     * Shared by both public overloads. Its callers pass a non-null entry set, so there is no null
     * check here. Null responses are skipped, and each one keeps its description, content, headers
     * and links.
     */
    private Map<String, Response> convertResponses(Set<Map.Entry<String, ApiResponse>> responses) {
        Map<String, Response> gatewayResponses = new HashMap<>();
        for (Map.Entry<String, ApiResponse> entry : responses) {
            ApiResponse value = entry.getValue();
            if(value == null) {
                continue;
            }
            Response gatewayResponse = new Response();
            gatewayResponse.setDescription(value.getDescription());
            gatewayResponse.setContent(convertContent(value.getContent()));
            gatewayResponse.setVendorExtensions(value.getExtensions());
            gatewayResponse.set$ref(value.get$ref());
            gatewayResponse.setHeadersV3(convertHeaders(value.getHeaders()));
            gatewayResponse.setLinks(convertLinks(value.getLinks()));
            // Results go into a HashMap, so keys such as "200" or "default" keep their values, but
            // the source's order is not carried over.
            gatewayResponses.put(entry.getKey(), gatewayResponse);
        }
        return gatewayResponses;
    }

    /**
     * Operation-level responses arrive as ApiResponses, which is itself a map of status key to
     * response, so it reuses the Set-based converter.
     */
    private Map<String, Response> convertResponses(ApiResponses responses) {
        if (responses == null) {
            return null;
        }
        return convertResponses(responses.entrySet());
    }

    /**
     * Wraps external documentation in the gateway type and logs its description. Callers get null
     * when the source has none.
     */
    private ExternalDocs convertExternalDocs(ExternalDocumentation docs) {
        if (docs == null) {
            return null;
        }
        logger.traceString(() -> "Swagger to GatewayAPI : setExternalDocumentation " + docs.getDescription()
                + IS_DONE);
        return new ExternalDocs(docs);
    }

    /**
     * Builds one gateway Operation for each HTTP method present on the path item and attaches it
     * to the matching setter on destPath. Operations are enabled by default, and nested callbacks
     * recurse through convertCallbacks.
     */
    private void setOperations(PathItem path, Path destPath,
            com.zallador.apigateway.api.model.rest.openapi.Components components) throws Exception {
        // readOperationsMap returns only the methods that actually have an operation, keyed by the
        // HttpMethod enum.
        Map<PathItem.HttpMethod, Operation> operations = path.readOperationsMap();
        if (operations == null || operations.isEmpty()) {
            return;
        }
        for (Map.Entry<PathItem.HttpMethod, Operation> operation : operations.entrySet()) {
            Operation value = operation.getValue();
            if(value == null) {
                continue;
            }
            com.zallador.apigateway.api.model.rest.Operation destOperation = new com.zallador.apigateway.api.model.rest.Operation();
            destOperation.setEnabled(Boolean.TRUE);
            // Operation-level parameters are converted separately from the path-level ones set in
            // convertPath; the two lists are not merged here.
            destOperation.setParameters(convertParameters(value.getParameters()));
            logger.debugString(() -> "OpenAPI to GatewayAPI : setting operation level parameters for "
                    + operation.getKey() + IS_DONE);
            destOperation.setVendorExtensions(value.getExtensions());
            destOperation.setCallbacks(convertCallbacks(value.getCallbacks(), components));
            logger.debugString(() -> "OpenAPI to GatewayAPI : setting callbacks for " + operation.getKey()
                    + IS_DONE);
            destOperation.setDescription(value.getDescription());
            destOperation.setServers(convertServers(value.getServers()));
            destOperation.setDeprecated(value.getDeprecated());
            destOperation.setExternalDocs(convertExternalDocs(value.getExternalDocs()));
            destOperation.setOperationId(value.getOperationId());
            destOperation.setRequestBody(convertRequestBody(value.getRequestBody()));
            logger.debugString(() -> "OpenAPI to GatewayAPI : setting operation level request body for "
                    + operation.getKey() + IS_DONE);
            // Consumes is derived from the gateway request body just stored, so it must come after
            // setRequestBody; moving it earlier would derive it from null.
            destOperation.setConsumes(ModelConversionUtils.getConsumesFromRequestBody(destOperation.getRequestBody()));
            destOperation.setResponses(convertResponses(value.getResponses()));
            logger.debugString(
                    () -> "OpenAPI to GatewayAPI : setting responses for " + operation.getKey() + IS_DONE);
            // Produces is derived from the converted responses, so it must run after setResponses
            // for the same reason.
            destOperation.setProduces(ModelConversionUtils.getProducesFromResponses(destOperation.getResponses()));
            destOperation.setSummary(value.getSummary());
            destOperation.setTags(value.getTags());
            destOperation.setSecurity(convertSecurityRequirements(value.getSecurity()));
            logger.debugString(() -> "OpenAPI to GatewayAPI : setting security requirements for "
                    + operation.getKey() + IS_DONE);
            // The HttpMethod name is lowercased to pick the destPath setter; GET, for example,
            // goes to setGet.
            switch (operation.getKey().toString().toLowerCase()) {
                case "get":
                    destPath.setGet(destOperation);
                    break;
                case "put":
                    destPath.setPut(destOperation);
                    break;
                case "post":
                    destPath.setPost(destOperation);
                    break;
                case "delete":
                    destPath.setDelete(destOperation);
                    break;
                case "patch":
                    destPath.setPatch(destOperation);
                    break;
                case "head":
                    destPath.setHead(destOperation);
                    break;
                case "options":
                    destPath.setOptions(destOperation);
                    break;
                case "trace":
                    destPath.setTrace(destOperation);
                    break;
                // Any method without a setter here is only logged, and its converted operation is
                // discarded.
                default:
                    logger.traceString(
                            "OpenAPI to GatewayAPI : ignored not supported HTTP method");
                    break;
            }
            logger.traceString(() -> "OpenAPI to GatewayAPI : set operation " + operation.getKey() + IS_DONE);
        }
    }

    /**
     * Wraps the document's info block in the gateway Info type; a missing info leaves apiDef
     * without one.
     */
    private void setInfo(OpenAPI swagger, RestAPI apiDef) {
        Info info = swagger.getInfo();
        if (info == null) {
            return;
        }
        com.zallador.apigateway.api.model.rest.Info destInfo = new com.zallador.apigateway.api.model.rest.Info(
            info);
        apiDef.setInfo(destInfo);
        logger.debugString("OpenAPI to GatewayAPI : set info is done");
    }

    /**
     * Wraps each server in the gateway Server type, keeping list order. It is used for the
     * document-, path- and operation-level server lists.
     */
    private List<com.zallador.apigateway.api.model.rest.openapi.Server> convertServers(List<Server> servers) {
        if (servers == null) {
            return null;
        }

        List<com.zallador.apigateway.api.model.rest.openapi.Server> gatewayServers = new ArrayList<>();
        servers.forEach(eachServer -> {
            com.zallador.apigateway.api.model.rest.openapi.Server server = new com.zallador.apigateway.api.model.rest.openapi.Server(
                eachServer);
            gatewayServers.add(server);
        });
        logger.debugString("OpenAPI to GatewayAPI : set servers is done");
        return gatewayServers;
    }
}
