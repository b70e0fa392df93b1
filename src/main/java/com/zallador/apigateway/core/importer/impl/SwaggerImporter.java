/*
 * Turns a Swagger 2.0 definition, given either as inline text or as a URL or extracted file
 * location, into a RESTGatewayAPI of type REST. parse validates the source, obtains a Swagger
 * object from SagSwaggerParser, then copies each top-level section into a RestAPI through the set*
 * helpers before wrapping that RestAPI in a RESTGatewayAPI and calling convertToNewModel. One
 * ObjectMapper per parse call is passed to every helper. Many conversions serialise a Swagger
 * library object to JSON and read it back as the gateway class with matching fields. Nested
 * schemas are converted recursively through convertModel, getProperty and the two getProperties
 * overloads.
 */
package com.zallador.apigateway.core.importer.impl;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.api.model.ServiceType;
import com.zallador.apigateway.api.model.rest.AbstractParameter;
import com.zallador.apigateway.api.model.rest.ApiKeyAuthDefinition;
import com.zallador.apigateway.api.model.rest.ArrayProperty;
import com.zallador.apigateway.api.model.rest.BasicAuthDefinition;
import com.zallador.apigateway.api.model.rest.MethodType;
import com.zallador.apigateway.api.model.rest.OAuth2Definition;
import com.zallador.apigateway.api.model.rest.Response;
import com.zallador.apigateway.api.model.rest.RestAPI;
import com.zallador.apigateway.core.api.apis.RESTGatewayAPI;
import com.zallador.apigateway.core.importer.ImporterContext;
import com.zallador.pg.common.CommonUtils;
import com.zallador.pg.common.LogUtils;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.utils.CollectionUtils;

import io.swagger.models.ArrayModel;
import io.swagger.models.ComposedModel;
import io.swagger.models.ExternalDocs;
import io.swagger.models.HttpMethod;
import io.swagger.models.Info;
import io.swagger.models.Model;
import io.swagger.models.ModelImpl;
import io.swagger.models.Operation;
import io.swagger.models.Path;
import io.swagger.models.RefModel;
import io.swagger.models.Scheme;
import io.swagger.models.SecurityRequirement;
import io.swagger.models.Swagger;
import io.swagger.models.Tag;
import io.swagger.models.auth.AuthorizationValue;
import io.swagger.models.auth.SecuritySchemeDefinition;
import io.swagger.models.parameters.AbstractSerializableParameter;
import io.swagger.models.parameters.BodyParameter;
import io.swagger.models.parameters.FormParameter;
import io.swagger.models.parameters.HeaderParameter;
import io.swagger.models.parameters.Parameter;
import io.swagger.models.parameters.PathParameter;
import io.swagger.models.parameters.QueryParameter;
import io.swagger.models.properties.ComposedProperty;
import io.swagger.models.properties.MapProperty;
import io.swagger.models.properties.ObjectProperty;
import io.swagger.models.properties.Property;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Stateless apart from the static loggers, so one instance can serve many parse calls; all
 * per-call state lives in locals and the ObjectMapper built in parse.
 */
public class SwaggerImporter extends AbstractAPIImporter {

    /**
     * Path-level vendor extension whose value, when present, becomes the gateway path's display
     * name in setPaths.
     */
    private static final String VENDOR_EXT_ZALLADOR_RESOURCE_NAME = "x-zallador-resource-name";
    /**
     * Path-level vendor extension whose value, when present, becomes the gateway path's
     * description in setPaths.
     */
    private static final String VENDOR_EXT_ZALLADOR_RESOURCE_DESCRIPTION = "x-zallador-resource-description";

    /**
     * log is used both to obtain the logger and to report errors through logAndThrowException with
     * message keys, parameters, a level and a category.
     */
    private static LogUtils log = new LogUtils(SwaggerImporter.class, ILoggerProvider.LoggingFacility.SERVICE_MANAGEMENT);
    private static final PGLogger logger = log.getLogger();

    /**
     * The ordering below matters: the URL check and parsing happen before any conversion, and
     * setRootInfo receives the URL so it can derive the host when the definition has none.
     */
    @Override
    public RESTGatewayAPI parse(ImporterContext importerContext) throws IOException, Exception {
        logger.debugString(()-> "Parsing API using swagger importer");
        Swagger swagger = null;
        RestAPI apiDef = new RestAPI();
        ObjectMapper mapper = new ObjectMapper();
        // Unknown-property tolerance lets the JSON round-trips read Swagger library JSON into
        // gateway classes that lack some of its fields; NON_NULL keeps absent values out of the
        // intermediate JSON.
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        // inputType and action only feed the message parameters for key 0001.0085, switching from
        // "file"/"valid" to "url"/"reachable" when a URL is supplied.
        String inputType = "file";
        String action = "valid";
        String url = importerContext.getUrl();
        if(url != null) {
            log.getLogger().debugString(() -> "API to be fetched from URL - " + url);
            inputType = "url";
            action = "reachable";
            // The URL is checked before any fetch; when isIPDenied returns true, key 0001.0152 is
            // reported with the URL as a badRequest.
            if (CommonUtils.isIPDenied(url)) {
                log.logAndThrowException("0001.0152", new Object[]{url}, "info", "badRequest");
            }
        }
        try{
            // Any exception from parsing or fetching is reported under key 0001.0032 with its
            // message, rather than propagated as is.
            swagger = convertSwaggerObject(importerContext, swagger);
        }  catch (Exception e) {
            log.logAndThrowException("0001.0032", new Object[] {e.getMessage() }, "error", "badRequest");
        }
        // A null result means neither an inline definition nor a location was usable, or the
        // parser produced nothing.
        if(swagger == null){
            log.logAndThrowException("0001.0085", new Object[] {importerContext.getOperation(),"swagger " + inputType, action }, "info", "badRequest");
        }
        // The parser can return a SwaggerError, a Swagger subclass carrying the failure, instead
        // of throwing; its exception is passed on to throwInvalidInputException together with the
        // operation and import type.
        if(swagger instanceof SagSwaggerParser.SwaggerError){
            Exception e = ((SagSwaggerParser.SwaggerError)swagger).getException();
            throwInvalidInputException(e, importerContext.getOperation(), "swagger", importerContext.getImportType());
        }
        logger.traceString("Swagger parsed successfully");
        setRootInfo(swagger, apiDef, url);
        setInfo(swagger, apiDef);
        setPaths(swagger, apiDef, mapper);
        setDefinitions(swagger, apiDef, mapper);
        setResponses(swagger, apiDef, mapper);
        setSecurityDefinitions(swagger, apiDef, mapper);
        setSecurityRequirements(swagger, apiDef);
        setTags(swagger, apiDef);
        setExternalDocs(swagger, apiDef);
        apiDef.setVendorExtensions(swagger.getVendorExtensions());

        RESTGatewayAPI api = new RESTGatewayAPI();
        // getAsAPI copies the RestAPI into the gateway API; convertToNewModel runs only after that
        // copy is done.
        getAsAPI(importerContext, apiDef, api);
        api.convertToNewModel();
        api.setType(ServiceType.REST.name());
        return  api;
    }

    /**
     * The swagger argument is only a default: it is returned unchanged when the context has
     * neither an inline definition nor a URL nor an extracted file location.
     */
    protected Swagger convertSwaggerObject(ImporterContext importerContext, Swagger swagger) throws Exception {
        SagSwaggerParser swaggerParser = new SagSwaggerParser();
        String debugParser = System.getProperty("debugParser");
        // Sets a JVM-wide system property only when it is absent, so a value given at startup is
        // kept; the setting stays for later calls and other code.
        if(debugParser == null) {
            System.setProperty("debugParser", "true");
        }
        // Inline definition text takes priority over a URL or extracted file when both are
        // present.
        if(importerContext.getApiDefinition() != null){
            logger.debugString(() -> "Creating Swagger API Definition");
            String apiDefinition = importerContext.getApiDefinition();
            swagger = swaggerParser.parse(apiDefinition);
            logger.debugString(() -> "Swagger definition parsed");
        }
        else if(importerContext.getUrl() !=null || importerContext.getExtractedFileLocation() !=null){
            logger.debugString(() -> "Creating Swagger API Definition from URL");
            // getAsURL resolves either the URL or the extracted file location into the single
            // string the parser reads.
            String url = getAsURL(importerContext);
            AuthorizationValue authValue = importerContext.getAuthorizationValue();
            if(authValue == null) {
                logger.traceString(() -> "Fetching API definition from URL - " + url);
                swagger = swaggerParser.read(url);
            } else {
                logger.traceString(() -> "Fetching API definition from URL - " + url + " with authentication");
                // With credentials the parser gets a one-element list holding the context's
                // AuthorizationValue, plus a true flag.
                swagger = swaggerParser.read(url, Arrays.asList(authValue), true);
            }
        }
        logger.traceString(() -> "Swagger API Definition created");
        return swagger;
    }

    /**
     * Missing external docs leave apiDef untouched; otherwise a single gateway ExternalDocs built
     * from the Swagger one is added.
     */
    private void setExternalDocs(Swagger swagger, RestAPI apiDef) throws IOException {
        ExternalDocs docs = swagger.getExternalDocs();
        if(docs == null){
            return;
        }
        com.zallador.apigateway.api.model.rest.ExternalDocs destExtDocs = new com.zallador.apigateway.api.model.rest.ExternalDocs(docs);
        apiDef.addExternalDocs(destExtDocs);
        logger.traceString(()-> "Swagger to GatewayAPI : setExternalDocs " + docs.getDescription() + " is done");

    }

    private void setTags(Swagger swagger, RestAPI apiDef) throws IOException {
        List<Tag> tags = swagger.getTags();
        if(tags == null){
            return;
        }
        // Tags are added one by one in the order the definition lists them.
        for(Tag tag : tags) {
            com.zallador.apigateway.api.model.rest.Tag destTag = new com.zallador.apigateway.api.model.rest.Tag(tag);
            apiDef.addTag(destTag);
            logger.traceString(()-> "Swagger to GatewayAPI : addTag " + tag.getName() + " is done");
        }
    }

    /**
     * Each top-level security requirement is wrapped in the gateway type; a requirement whose map
     * comes back null is skipped rather than added.
     */
    private void setSecurityRequirements(Swagger swagger, RestAPI apiDef) throws IOException {
        List<SecurityRequirement> secReqs = swagger.getSecurity();
        if(secReqs == null){
            return;
        }
        secReqs.forEach(secReq -> {
            com.zallador.apigateway.api.model.rest.SecurityRequirement securityRequirement = new com.zallador.apigateway.api.model.rest.SecurityRequirement(secReq);
            Map<String, List<String>> requirements = securityRequirement.getRequirements();
            if(requirements != null) {
                apiDef.addSecurity(requirements);
            }
            logger.traceString(()-> "Swagger to GatewayAPI : setSecurityRequirements is done");
        });

    }

    /**
     * Only the three scheme types named below are kept; any other type is logged at trace level
     * and left out of the result map.
     */
    private void setSecurityDefinitions(Swagger swagger, RestAPI apiDef, ObjectMapper mapper) throws IOException {
        final String BASIC_AUTHENTICATION = "basic";
        final String API_KEY = "apiKey";
        final String OAUTH_2 = "oauth2";
        Map<String, SecuritySchemeDefinition> secDefns = swagger.getSecurityDefinitions();
        // The result map is set on apiDef only when the source map exists, so an empty source
        // yields an empty map while a missing one leaves the field unset.
        Map<String, com.zallador.apigateway.api.model.rest.SecuritySchemeDefinition> destSecDefns = new HashMap<>();
        if(secDefns == null){
            return;
        }
        for (Map.Entry<String, SecuritySchemeDefinition> entry : secDefns.entrySet()) {
            String key = entry.getKey();
            SecuritySchemeDefinition secDefn = entry.getValue();
            // Each definition is serialised once and read back as the gateway class chosen by its
            // type string, which must match exactly, including case, for example "apiKey".
            String secDefnStr = mapper.writeValueAsString(secDefn);
            switch (secDefn.getType()) {
                case BASIC_AUTHENTICATION:
                    BasicAuthDefinition basicAuth = mapper.readValue(secDefnStr, BasicAuthDefinition.class);
                    destSecDefns.put(key, basicAuth);
                    break;
                case API_KEY:
                    ApiKeyAuthDefinition apiKeyAuth = mapper.readValue(secDefnStr, ApiKeyAuthDefinition.class);
                    destSecDefns.put(key, apiKeyAuth);
                    break;
                case OAUTH_2:
                    OAuth2Definition oauth2 = mapper.readValue(secDefnStr, OAuth2Definition.class);
                    destSecDefns.put(key, oauth2);
                    break;
                default:
                    logger.traceString("None of the Policies has been executed");
                    break;
            }
            logger.traceString( ()-> "Swagger to GatewayAPI : setSecurityDefinitions " + key + " is done");
        }

        apiDef.setSecurityDefinitions(destSecDefns);

    }

    private void setResponses(Swagger swagger, RestAPI apiDef, ObjectMapper mapper) throws Exception {
        // Top-level reusable responses; operation-level responses go through the same overload
        // from setOperations.
        Map<String, Response> destResponses =  setResponses(swagger.getResponses(), mapper);
        apiDef.setResponses(destResponses);
    }

    /**
     * Returns null for a null map so callers set null rather than an empty map; otherwise each
     * response becomes a gateway Response keyed the same way.
     */
    private Map<String, Response> setResponses(Map<String, io.swagger.models.Response> responses, ObjectMapper mapper) throws Exception {
        if(responses == null){
            return null;
        }
        Map<String, Response> destResponses = new HashMap<>();
        for (Map.Entry<String, io.swagger.models.Response> entry : responses.entrySet()) {
            String key = entry.getKey();
            io.swagger.models.Response response = entry.getValue();
            Response destResponse = new Response();
            Property schema = response.getSchema();
            if(schema != null){
                com.zallador.apigateway.api.model.rest.Property destSchema = getProperty(schema, mapper);
                // The response body schema is stored under the fixed key "schema".
                destResponse.addSchema("schema", destSchema);
            }
            destResponse.setDescription(response.getDescription());
            destResponse.setExamples(response.getExamples());
            if(response.getHeaders() != null) {
                // Header schemas use getProperty too, so a header with no type still gets an
                // entry, holding null.
                for (Map.Entry<String, Property> headers : response.getHeaders().entrySet()) {
                    com.zallador.apigateway.api.model.rest.Property headerProperty = getProperty(headers.getValue(), mapper);
                    destResponse.addHeader(headers.getKey(), headerProperty);
                }
            }
            destResponses.put(key, destResponse);
            logger.traceString(()-> "Swagger to GatewayAPI : setResponses " + key + " is done");
        }
        return destResponses;
    }

    /**
     * Every named definition must convert to a supported model kind; a kind convertModel does not
     * handle is reported under key 0001.0019 with POST as its parameter.
     */
    private void setDefinitions(Swagger swagger, RestAPI apiDef, ObjectMapper mapper) throws Exception {
        Map<String, Model> defn = swagger.getDefinitions();
        if(defn == null){
            return;
        }
        for(Map.Entry<String, Model> entry : defn.entrySet()){
            String key = entry.getKey();
            Model model = entry.getValue();
            com.zallador.apigateway.api.model.rest.Model convertedModel = convertModel(mapper, model);
            logger.traceString(() -> "Swagger to GatewayAPI : setDefinitions " + key + " is done");
            if(convertedModel == null){
                log.logAndThrowException("0001.0019", new Object[] {MethodType.POST}, "info", "badRequest");
            }
            apiDef.addDefinition(key, convertedModel);
        }
    }

    /**
     * Chooses the conversion by the model's runtime class, checked in order; a model of any other
     * class yields null, which callers treat differently.
     */
    private com.zallador.apigateway.api.model.rest.Model convertModel(ObjectMapper mapper, Model model) throws Exception {
        if(model instanceof ModelImpl){
            return convertFromSwaggerModel(mapper, model);
        }
        else if(model instanceof ArrayModel){
            com.zallador.apigateway.api.model.rest.ArrayModel destModel = new com.zallador.apigateway.api.model.rest.ArrayModel(model);
            destModel.setProperties(getProperties(mapper, model.getProperties()));
            // The item schema goes through getProperty, so items without a type leave the gateway
            // array model with null items.
            destModel.setItems(getProperty(((ArrayModel) model).getItems(), mapper));
            destModel.setMaxItems(((ArrayModel) model).getMaxItems());
            destModel.setMinItems(((ArrayModel) model).getMinItems());
            return destModel;
        }
        else if(model instanceof ComposedModel){
            ComposedModel composedModel = (ComposedModel)model;
            com.zallador.apigateway.api.model.rest.ComposedModel destModel = new com.zallador.apigateway.api.model.rest.ComposedModel(composedModel);
            // allOf members, child and parent are converted recursively, so a composed model
            // nested inside another is handled at any depth.
            destModel.setAllOf(toModelList(composedModel.getAllOf(), mapper));
            destModel.setChild(convertModel(mapper, composedModel.getChild()));
            destModel.setParent(convertModel(mapper, composedModel.getParent()));
            return destModel;
        } else if(model instanceof RefModel) {
            return new com.zallador.apigateway.api.model.rest.RefModel(model);
        }
        return null;
    }

    /**
     * The caller guarantees model is a ModelImpl; the casts below depend on convertModel's
     * instanceof check.
     */
    private com.zallador.apigateway.api.model.rest.ModelImpl convertFromSwaggerModel(ObjectMapper mapper, Model model) throws Exception {
        com.zallador.apigateway.api.model.rest.ModelImpl modelImpl = new com.zallador.apigateway.api.model.rest.ModelImpl((ModelImpl)model);
        Property property = ((ModelImpl)model).getAdditionalProperties();
        if(property != null){
            // additionalProperties is round-tripped through JSON rather than getProperty, so it is
            // not checked for a type and its nested schemas are not converted one by one.
            String propertyStr = mapper.writeValueAsString(property);
            com.zallador.apigateway.api.model.rest.Property addlProperty =
                    mapper.readValue(propertyStr, com.zallador.apigateway.api.model.rest.Property.class);
            modelImpl.setAdditionalProperties(addlProperty);
        }
        modelImpl.setProperties(getProperties(mapper, model.getProperties()));
        modelImpl.setDefaultValue(((ModelImpl) model).getDefaultValue());
        return modelImpl;
    }

    /**
     * Returns null for a null or empty list. A member whose conversion throws is logged at debug
     * level and skipped, while a member that converts to null is still added as null.
     */
    private List<com.zallador.apigateway.api.model.rest.Model> toModelList(List<Model> models, ObjectMapper mapper){
        if(models == null || models.isEmpty()){
            return null;
        }
        List<com.zallador.apigateway.api.model.rest.Model> result = new ArrayList<>();
        models.forEach(model -> {
            try {
                result.add(convertModel(mapper, model));
            } catch (Exception e) {
                logger.debugString(()-> "Error while converting swagger model to API Gateway model "+ e.getMessage());
            }
        });
        return result;
    }


    private void setPaths(Swagger swagger, RestAPI apiDef, ObjectMapper mapper) throws Exception {
        logger.debugString(()-> "Swagger to GatewayAPI: Setting Resource Path");
        Map<String, Path> paths = swagger.getPaths();
        // When the definition declares no top-level consumes, one new empty list is shared by all
        // paths and may be filled by setParameters, so later paths see what earlier body
        // parameters added.
        List<String> consumes = CollectionUtils.isEmpty(swagger.getConsumes()) ? new ArrayList() : swagger.getConsumes();
        if(paths != null) {
            for (Map.Entry<String, Path> entry : paths.entrySet()) {
                logger.traceString(()-> "Swagger to GatewayAPI: Adding Resource Path - " + entry.getKey() );
                String pathKey = entry.getKey();
                Path path = entry.getValue();

                com.zallador.apigateway.api.model.rest.Path destPath = new com.zallador.apigateway.api.model.rest.Path();
                // Every imported path starts enabled.
                destPath.setEnabled(Boolean.TRUE);
                if (path.getParameters() != null) {
                    logger.traceString(()-> "Swagger to GatewayAPI: Adding parameters to resource path -" + entry.getKey() );
                    List<AbstractParameter> destParameters = new ArrayList<>();
                    for (Parameter param : path.getParameters()) {
                       // Parameters declared on the path itself are converted with the top-level
                       // consumes, since a path has no consumes of its own; the path key alone is
                       // used as the warning context.
                       destParameters.add(setParameters(param, mapper, consumes, pathKey));
                    }
                    destPath.setParameters(destParameters);
                }
                Map<String, Object> vendorExtensions = path.getVendorExtensions();
                if(vendorExtensions != null){
                    logger.traceString(()-> "Swagger to GatewayAPI: Adding vendor extension to resource path -" + entry.getKey() );
                    // All vendor extensions are copied first, then the two resource extensions are
                    // also read back as typed values.
                    for(Map.Entry<String, Object> vendorExtensionsEntry : vendorExtensions.entrySet()) {
                        String key = vendorExtensionsEntry.getKey();
                        destPath.addVendorExtension(key, vendorExtensionsEntry.getValue());
                    }
                    // The cast requires a string value; a non-string value for this key fails with
                    // ClassCastException.
                    String resourceName = (String)vendorExtensions.get(VENDOR_EXT_ZALLADOR_RESOURCE_NAME);
                    if(resourceName != null){
                        destPath.setDisplayName(resourceName);
                    }
                    String resourceDescription = (String)vendorExtensions.get(VENDOR_EXT_ZALLADOR_RESOURCE_DESCRIPTION);
                    if(resourceDescription != null){
                        destPath.setDescription(resourceDescription);
                    }
                }
                // paths.get(pathKey) is the same Path as the loop value, so operations are
                // converted for the entry being processed.
                setOperations(paths.get(pathKey), destPath, mapper, pathKey, consumes);
                apiDef.addPath(pathKey, destPath);
                logger.traceString(()-> "Swagger to GatewayAPI : getPath with path " + pathKey + " is done");
            }
        }
    }

    /**
     * Returns the converted item schema only for array parameters whose items carry a type.
     * Non-array types give null without a warning, while a missing type, missing items or untyped
     * items give null with a 0001.0150 warning naming what is missing, where the parameter sits
     * and which path it belongs to.
     */
    private com.zallador.apigateway.api.model.rest.Property checkTypeandGetItems(AbstractSerializableParameter param, ObjectMapper mapper, String pathKey) throws Exception {
        String type = param.getType();
        if(type == null || type.isEmpty()){
            logger.warn("0001.0150", new Object[] {"Type", param.getIn(), param.getName(), pathKey});
            return null;
        }
        if("array".equals(type)){
            Property items = param.getItems();
            if(items == null){
                logger.warn("0001.0150",  new Object[] {"Items", param.getIn(), param.getName(), pathKey});
                return null;
            }
            String propertyType = items.getType();
            if(propertyType == null || propertyType.isEmpty()) {
                logger.warn("0001.0150",  new Object[] {"Type in items", param.getIn(),  param.getName(), pathKey});
                return null;
            }
            logger.traceString("Swagger to GatewayAPI : checkTypeandGetItems is done");
            // For example, a query parameter of type array with string items returns a gateway
            // Property of type string; a type of string returns null.
            return getProperty(items, mapper);
        }
        return null;
    }

    /**
     * Picks the gateway parameter class from the parameter's location, lowercased so that
     * "formData" matches "formdata". Each cast assumes the parser built the class that matches the
     * location, and any other location returns null, which the callers still add to their lists.
     */
    private AbstractParameter setParameters(Parameter param, ObjectMapper mapper, List<String> consumes, String pathKey) throws Exception {
        switch (param.getIn().toLowerCase()) {
            case "header":
                HeaderParameter headParam = (HeaderParameter)param;
                // Header, path, query and form parameters are copied by a JSON round-trip; only
                // the array item schema is converted separately and set afterwards.
                String headParamString = mapper.writeValueAsString(headParam);
                com.zallador.apigateway.api.model.rest.HeaderParameter destHeadParam = mapper.readValue(headParamString, com.zallador.apigateway.api.model.rest.HeaderParameter.class);
                destHeadParam.setItems(checkTypeandGetItems(headParam, mapper, pathKey));
                logger.traceString( ()-> "Swagger to GatewayAPI : Added Header parameter - " + headParam.getName());
                return destHeadParam;
            case "path":
                PathParameter pathParam = (PathParameter) param;
                String pathParamString = mapper.writeValueAsString(pathParam);
                com.zallador.apigateway.api.model.rest.PathParameter destPathParam = mapper.readValue(pathParamString, com.zallador.apigateway.api.model.rest.PathParameter.class);
                destPathParam.setItems(checkTypeandGetItems(pathParam, mapper, pathKey));
                logger.traceString(()-> "Swagger to GatewayAPI : Added Path parameter - " + pathParam.getName());
                return destPathParam;
            case "query":
                QueryParameter queryParam = (QueryParameter) param;
                String queryParamString = mapper.writeValueAsString(queryParam);
                com.zallador.apigateway.api.model.rest.QueryParameter destQueryParam = mapper.readValue(queryParamString, com.zallador.apigateway.api.model.rest.QueryParameter.class);
                destQueryParam.setItems(checkTypeandGetItems(queryParam, mapper, pathKey));
                logger.traceString(()-> "Swagger to GatewayAPI : Swagger to GatewayAPI : Added query parameter - " + queryParam.getName());
                return destQueryParam;
            case "formdata":
                FormParameter formParam = (FormParameter) param;
                String formParamString = mapper.writeValueAsString(formParam);
                com.zallador.apigateway.api.model.rest.FormParameter destFormParam = mapper.readValue(formParamString, com.zallador.apigateway.api.model.rest.FormParameter.class);
                destFormParam.setItems(checkTypeandGetItems(formParam, mapper, pathKey));
                logger.traceString(()-> "Swagger to GatewayAPI : Added form parameter - " + formParam.getName());
                return destFormParam;
            case "body":
                BodyParameter bodyParam = (BodyParameter) param;
                // Body parameters are copied field by field instead, because their schema is a
                // model that is expanded per media type below.
                com.zallador.apigateway.api.model.rest.BodyParameter destBodyParam = new com.zallador.apigateway.api.model.rest.BodyParameter();
                destBodyParam.setAccess(bodyParam.getAccess());
                destBodyParam.setDescription(bodyParam.getDescription());
                Map<String, String> examples = bodyParam.getExamples();
                // When no examples are declared, an x-examples vendor extension is used instead;
                // its value is cast to a string map without checking.
                if (examples == null) {
                    Map<String, Object> vendorExtensions = bodyParam.getVendorExtensions();
                    if (vendorExtensions != null) {
                        examples = (Map<String, String>) vendorExtensions.get("x-examples");
                    }
                }
                destBodyParam.setExamples(examples);
                destBodyParam.setName(bodyParam.getName());
                destBodyParam.setPattern(bodyParam.getPattern());
                destBodyParam.setRequired(bodyParam.getRequired());
                Boolean readOnly = bodyParam.isReadOnly();
                // A missing read-only flag becomes false.
                destBodyParam.setReadOnly(readOnly == null ? false : readOnly.booleanValue());

                Model schema = bodyParam.getSchema();
                // An empty media type list gets application/json added in place. When this is the
                // shared list from setPaths, the addition stays for every later parameter and path
                // in the same parse.
                if (consumes.isEmpty()) {
                    consumes.add("application/json");
                }
                if (schema != null) {
                    // A referenced schema becomes one gateway RefModel holding only the reference,
                    // and that same instance is registered under every media type.
                    if (schema.getReference() != null) {
                        com.zallador.apigateway.api.model.rest.RefModel refModel = new com.zallador.apigateway.api.model.rest.RefModel();
                        refModel.set$ref(schema.getReference());
                        consumes.forEach(mediaType -> destBodyParam.addSchema(mediaType, refModel));
                    } else {
                        // An unsupported model kind falls back to a plain JSON round-trip into the
                        // gateway Model class.
                        com.zallador.apigateway.api.model.rest.Model modelImpl = convertModel(mapper, schema);
                        if (modelImpl == null) {
                            String jsonSchema = mapper.writeValueAsString(schema);
                            modelImpl = mapper.readValue(jsonSchema, com.zallador.apigateway.api.model.rest.Model.class);
                        }
                        for (String key : consumes) {
                            // The same modelImpl instance is used for every media type. Once an
                            // example is moved out for one type it is cleared, so with consumes
                            // [application/json, application/xml] and a JSON-object example, the
                            // example goes under application/json only and neither schema entry
                            // keeps it.
                            Object example = modelImpl.getExample();
                            if (example != null) {
                                // Non-string examples are serialised to JSON before the format
                                // check.
                                String exampleStr = (example instanceof String) ? (String) example : mapper.writeValueAsString(example);
                                if (("application/json".equals(key)
                                        && com.zallador.apigateway.api.util.CommonUtils.isJsonObject(exampleStr))
                                        || ("application/xml".equals(key) && com.zallador.apigateway.api.util.CommonUtils.isXMLObject(exampleStr))) {
                                    destBodyParam.addExample(key, exampleStr);
                                    modelImpl.setExample(null);
                                }
                            }
                            destBodyParam.addSchema(key, modelImpl);
                        }
                    }
                }

                logger.traceString(()-> "Swagger to GatewayAPI : set parameter " + param.getName() + " is done");
                return destBodyParam;
        }
        return null;
    }

    /**
     * Converts each HTTP operation of one path and attaches it to the matching setter on destPath.
     * Operation-level consumes, when not empty, replace the inherited list for that operation's
     * body parameters.
     */
    private void setOperations(Path path, com.zallador.apigateway.api.model.rest.Path destPath, ObjectMapper mapper, String pathKey, List<String> consumes) throws Exception {
        Map<HttpMethod, Operation> operations = path.getOperationMap();
        if(operations == null || operations.isEmpty()){
            return;
        }
        for(Map.Entry<HttpMethod, Operation> operation : operations.entrySet()) {
            logger.traceString(()-> "Swagger to GatewayAPI : Adding operation - " + operation.getKey() + " for resource - " + pathKey);
            String jsonString = mapper.writeValueAsString(operation.getValue());
            // The round-trip copies the operation's plain fields; its parameters and responses are
            // then replaced with the converted versions built below.
            com.zallador.apigateway.api.model.rest.Operation destOperation = mapper.readValue(jsonString, com.zallador.apigateway.api.model.rest.Operation.class);
            destOperation.setEnabled(Boolean.TRUE);
            List<Parameter> parameters = operation.getValue().getParameters();
            List<AbstractParameter> destParameters = new ArrayList<>();
            List<String> finalConsumes = CollectionUtils.isEmpty(operation.getValue().getConsumes()) ? consumes : operation.getValue().getConsumes();
            for (Parameter param : parameters) {
               // The warning context becomes the path key, a colon and the method, for example
               // "/items:GET", so parameter warnings name the operation.
               destParameters.add(setParameters(param, mapper, finalConsumes, pathKey + ":" + operation.getKey()));
            }
            destOperation.setParameters(destParameters);

            //setResponses
            Map<String, Response> responses =  setResponses(operation.getValue().getResponses(), mapper);
            destOperation.setResponses(responses);

            // The method name is lowercased and matched against the seven names below; any other
            // value is logged at trace level and not attached.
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
                default:
                    logger.traceString("Swagger to GatewayAPI : set operation : No HTTP method has been executed");
                    break;
            }
            logger.traceString( ()-> "Swagger to GatewayAPI : set operation " + operation.getKey() + " is done");
        }

    }

    /**
     * Copies host, base path, schemes, consumes, produces and vendor extensions. When the
     * definition has no host and a URL was given, the host is taken from that URL.
     */
    private void setRootInfo(Swagger swagger, RestAPI apiDef, String url) {
        logger.traceString(()-> "Swagger to GatewayAPI : Setting Host, Base path, consumes, produces and vendor extension information");
        String host = swagger.getHost();
        if(StringUtils.isEmpty(host) && url != null) {
            try {
                URI uri = new URI(url);
                host = uri.getHost();
                // getPort returns -1 when the URL has no explicit port, so a URL with host h and
                // port 8443 gives "h:8443" while one without a port gives "h".
                int port = uri.getPort();
                if(port != -1) {
                    host = host + ":" + port;
                }
            } catch (URISyntaxException e) {
            }
        }
        apiDef.setHost(host);
        apiDef.setBasePath(swagger.getBasePath());
        List<String> destSchemes = new ArrayList<>();
        List<Scheme> schemes = swagger.getSchemes();
        if(schemes!= null){
            for(Scheme scheme : schemes){
                String value = scheme.toValue();
                // Only http and https are kept, compared case-insensitively: [ws, https] gives
                // [https].
                if("http".equals(value.toLowerCase()) || "https".equals(value.toLowerCase())) {
                    destSchemes.add(value);
                }
            }
            apiDef.setSchemes(destSchemes);
        }
        // When the definition lists no schemes, or none of them is http or https, "http" is added
        // as the only scheme.
        if(destSchemes.isEmpty()) {
            apiDef.addScheme("http");
        }
        apiDef.setConsumes(swagger.getConsumes());
        apiDef.setProduces(swagger.getProduces());
        apiDef.setVendorExtensions(swagger.getVendorExtensions());
        logger.traceString(() -> "Swagger to GatewayAPI : set root info is done");
    }

    /**
     * A missing info block leaves apiDef's info unset.
     */
    private void setInfo(Swagger swagger, RestAPI apiDef) throws IOException {
        logger.traceString(()-> "Swagger to GatewayAPI : Setting info");
        Info info = swagger.getInfo();
        if(info != null){
            com.zallador.apigateway.api.model.rest.Info destInfo = new com.zallador.apigateway.api.model.rest.Info(info);
            apiDef.setInfo(destInfo);
            logger.traceString(()-> "Swagger to GatewayAPI : Setting info is done");
        }
    }

    /**
     * get the properties.
     *
     * @param mapper
     * @param properties
     * @return Map of string key and Property value
     * @throws Exception
     */
    public Map<String, com.zallador.apigateway.api.model.rest.Property> getProperties(ObjectMapper mapper, Map<String, Property> properties) throws Exception {
        // Entries whose schema converts to null, such as an untyped property, are dropped. The
        // required flag comes from the source property after conversion, so it is kept even if the
        // JSON copy loses it.
        if (properties == null) {
            return null;
        }
        Map<String, com.zallador.apigateway.api.model.rest.Property> destProperty = new HashMap<>();
        for (Map.Entry<String, Property> propsEntry : properties.entrySet()) {
            String propKey = propsEntry.getKey();
            Property eachProp = propsEntry.getValue();
            com.zallador.apigateway.api.model.rest.Property eachProperty = getProperty(eachProp, mapper);
            if(eachProperty == null){
                continue;
            }
            eachProperty.setRequired(eachProp.getRequired());
            destProperty.put(propKey, eachProperty);
        }
        return destProperty;
    }

    /**
     * Get list of properties.
     *
     * @param allOf
     * @return List of converted properties.
     */
    private List<com.zallador.apigateway.api.model.rest.Property> getProperties(List<Property> allOf, ObjectMapper mapper) throws Exception {
        // Used for composed-property allOf lists: null or empty input gives null, and members that
        // convert to null are dropped, so the result can be an empty list.
        if (CollectionUtils.isEmpty(allOf)) {
            return null;
        }
        List<com.zallador.apigateway.api.model.rest.Property> properties = new ArrayList();
        for (Property property : allOf) {
            com.zallador.apigateway.api.model.rest.Property gatewayProperty = getProperty(property, mapper);
            if (gatewayProperty != null) {
                properties.add(gatewayProperty);
            }
        }
        return properties;
    }




    /**
     * Get property from items
     *
     * @param property
     * @param mapper
     * @return the converted property, or null
     * @throws Exception
     */
    public com.zallador.apigateway.api.model.rest.Property getProperty(Property property, ObjectMapper mapper) throws Exception {
        // Converts one schema by its declared type string, recursing through array items and
        // object members. It returns null when the property or its type is missing or the type is
        // not handled.
        com.zallador.apigateway.api.model.rest.Property result  = null;

        if (property == null) {
            logger.debugString("Items field is not provided");
            return result;
        }

        if(property.getType() == null){
            logger.debugString("Mandatory field type is not provided");
            return result;
        }
        switch (property.getType()) {
            case "string":
            case "boolean":
            case "number":
            case "ref":
            case "integer":
                // Scalar and reference types are copied whole by a JSON round-trip, including any
                // format and constraints the gateway class has fields for.
                String itemsString = mapper.writeValueAsString(property);
                result = mapper.readValue(itemsString, com.zallador.apigateway.api.model.rest.Property.class);
                break;
            case "array":
                // The item schema is converted recursively, so nested arrays become nested
                // ArrayProperty values.
                result = new ArrayProperty((io.swagger.models.properties.ArrayProperty) property);
                ((ArrayProperty) result)
                        .setItems(getProperty(((io.swagger.models.properties.ArrayProperty) property).getItems(), mapper));
                break;

            case "object":
                // A map property is changed in place to type "map" before serialising, so the
                // caller's Swagger object is altered. Converting the same instance again sees
                // "map", falls to the default branch and returns null.
                if (property instanceof MapProperty && "object".equals(property.getType())) {
                    ((MapProperty) property).setType("map");
                    String mapString = mapper.writeValueAsString(property);
                    result = mapper.readValue(mapString, com.zallador.apigateway.api.model.rest.Property.class);
                } else if (property instanceof ObjectProperty) {
                    // Member schemas are converted recursively; the map overload drops untyped
                    // members and copies each member's required flag.
                    result = new com.zallador.apigateway.api.model.rest.ObjectProperty(property);
                    ((com.zallador.apigateway.api.model.rest.ObjectProperty) result)
                            .setProperties(getProperties(mapper, ((ObjectProperty) property).getProperties()));
                } else if (property instanceof ComposedProperty) {
                    result = new com.zallador.apigateway.api.model.rest.ComposedProperty(property);
                    ((com.zallador.apigateway.api.model.rest.ComposedProperty) result)
                            .setAllOf(getProperties(((ComposedProperty) property).getAllOf(), mapper));
                } else {
                    // If type value is invalid
                    logger.warn("0001.0020", new Object[] {MethodType.POST, property.getType()});
                }
                break;
            default:
                // If type value is invalid
                logger.warnString("Invalid value for type (in items) in swagger file");
                break;
        }

        // Logged for every handled case, including those that end with a null result.
        logger.traceString(() -> "Swagger to GatewayAPI : getProperty with name " + property.getName() + " is done");
        return result;
    }

}
