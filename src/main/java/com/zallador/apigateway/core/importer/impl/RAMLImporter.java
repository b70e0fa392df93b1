/*
 * Converts a RAML document, read from a file or a URL, into a RESTGatewayAPI. parse builds the
 * document with the RAML parser and fills one RestAPI in a fixed order: root info, schemas, paths,
 * security schemes, then top-level security. It then passes that RestAPI to getAsAPI to produce
 * the gateway object. Resources are walked recursively into Path objects keyed by their full URI,
 * and each action becomes an Operation with its parameters, body and responses. The RestAPI is the
 * shared state: body and response conversion read the definitions stored by setSchemas to decide
 * whether a schema becomes a reference or an inline model.
 */
package com.zallador.apigateway.core.importer.impl;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.api.model.ServiceType;
import com.zallador.apigateway.api.model.rest.AbstractNumericProperty;
import com.zallador.apigateway.api.model.rest.AbstractProperty;
import com.zallador.apigateway.api.model.rest.AbstractSecuritySchemeDefinition;
import com.zallador.apigateway.api.model.rest.AbstractSerializableParameter;
import com.zallador.apigateway.api.model.rest.ArrayProperty;
import com.zallador.apigateway.api.model.rest.BaseIntegerProperty;
import com.zallador.apigateway.api.model.rest.BodyParameter;
import com.zallador.apigateway.api.model.rest.BooleanProperty;
import com.zallador.apigateway.api.model.rest.DateProperty;
import com.zallador.apigateway.api.model.rest.DecimalProperty;
import com.zallador.apigateway.api.model.rest.ExternalDocs;
import com.zallador.apigateway.api.model.rest.FileProperty;
import com.zallador.apigateway.api.model.rest.HeaderParameter;
import com.zallador.apigateway.api.model.rest.Info;
import com.zallador.apigateway.api.model.rest.Model;
import com.zallador.apigateway.api.model.rest.OAuth1Definition;
import com.zallador.apigateway.api.model.rest.OAuth2Definition;
import com.zallador.apigateway.api.model.rest.Operation;
import com.zallador.apigateway.api.model.rest.Parameter;
import com.zallador.apigateway.api.model.rest.Path;
import com.zallador.apigateway.api.model.rest.PathParameter;
import com.zallador.apigateway.api.model.rest.Property;
import com.zallador.apigateway.api.model.rest.RefModel;
import com.zallador.apigateway.api.model.rest.RefProperty;
import com.zallador.apigateway.api.model.rest.RestAPI;
import com.zallador.apigateway.api.model.rest.SecurityRequirement;
import com.zallador.apigateway.api.model.rest.SecuritySchemeDefinition;
import com.zallador.apigateway.api.model.rest.StringProperty;
import com.zallador.apigateway.core.api.apis.RESTGatewayAPI;
import com.zallador.apigateway.core.importer.ImporterContext;
import com.zallador.pg.common.BaseCommonUtils;
import com.zallador.pg.common.CommonUtils;
import com.zallador.pg.common.LogUtils;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.provider.ILoggerProvider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.raml.model.Action;
import org.raml.model.ActionType;
import org.raml.model.DocumentationItem;
import org.raml.model.MimeType;
import org.raml.model.Protocol;
import org.raml.model.Raml;
import org.raml.model.Resource;
import org.raml.model.Response;
import org.raml.model.SecurityReference;
import org.raml.model.SecurityScheme;
import org.raml.model.SecuritySchemeDescriptor;
import org.raml.model.SecuritySettings;
import org.raml.model.parameter.AbstractParam;
import org.raml.model.parameter.FormParameter;
import org.raml.model.parameter.Header;
import org.raml.model.parameter.QueryParameter;
import org.raml.model.parameter.UriParameter;
import org.raml.parser.visitor.RamlDocumentBuilder;

/**
 * Imports the RAML document and returns the Swagger objects.
 */
public class RAMLImporter extends AbstractAPIImporter
{
	private static LogUtils log = new LogUtils(RAMLImporter.class, ILoggerProvider.LoggingFacility.SERVICE_MANAGEMENT);
	private static final PGLogger logger = log.getLogger();
	/**
	 * Prefix that turns a schema name into a JSON reference, so a schema named User becomes
	 * "#/definitions/User" in bodies and responses.
	 */
	private static final String DEFINITIONS = "#/definitions/";
	/**
	 * Suffix appended to a step's debug message once that step has finished.
	 */
	private static final String IS_DONE = " is done";

	/**
	 * Entry point: validates the source, builds the RAML model, converts it into a RestAPI and
	 * wraps the result in a RESTGatewayAPI typed as REST. Bad-request exceptions pass through
	 * unchanged, and any other exception is logged and reported through
	 * throwInvalidInputException.
	 */
	@Override
	public RESTGatewayAPI parse(ImporterContext importerContext) throws Exception 
	{
		logger.debugString("Raml to GatewayAPI : Creating API Definition from importerContext");

		// These two words only feed error messages, giving for example "raml file ... valid" for
		// file input or "raml url ... reachable" when a URL was supplied.
		String inputType = "file";
		String action = "valid"; 
		String inputUrl = importerContext.getUrl();

		if(inputUrl != null) {
			inputType = "url";
			action = "reachable";
			// The denied-range check runs before the document is fetched, so a denied URL is
			// rejected without any request to it.
			if(BaseCommonUtils.isIPDenied(inputUrl)) {
        		// Represents that the IP is in denied range
        		log.logAndThrowException("0001.0152", new Object[] { inputUrl }, "info", "badRequest");
        	}
		}

		try {
			RestAPI apiDef = new RestAPI();

			ObjectMapper mapper = new ObjectMapper();
			// The mapper is used only for the security descriptor round-trip. Ignoring unknown
			// properties lets fields that exist only in the RAML type be dropped, and NON_NULL
			// leaves unset fields out of the intermediate JSON.
			mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
			mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);

			String url = getAsURL(importerContext);
			// The regex "\\\\" matches one backslash, so a Windows-style location such as a\b.raml
			// becomes a/b.raml before it reaches the RAML builder.
			url = url.replaceAll("\\\\", "/");

			RamlDocumentBuilder ramlDocumentBuilder = new RamlDocumentBuilder();
	        Raml raml = ramlDocumentBuilder.build(url);
			// A null model means the builder produced nothing, which is reported as a bad request
			// naming the operation and the input kind.
			if(raml == null) {
				log.logAndThrowException("0001.0085", new Object[]{importerContext.getOperation(), "raml "+inputType, action}, "info", "badRequest");
			}	
			
			logger.debugString("Raml parsed successfully");

			// Order matters: setRootInfo sets the default schemes that splitBaseUri extends.
			// setSchemas must run before setPaths, because body and response conversion look up
			// apiDef's definitions to decide between a reference and an inline schema.
			setRootInfo(raml, apiDef, inputType);
			setSchemas(raml, apiDef);
			setPaths(raml, apiDef);
			setSecuritySchemes(raml, apiDef, mapper);
			setSecuredBy(raml, apiDef);

			RESTGatewayAPI api = new RESTGatewayAPI();
			getAsAPI(importerContext, apiDef, api);
			// The model is converted and typed only after getAsAPI has copied the RestAPI into the
			// gateway object.
			api.convertToNewModel();
			api.setType(ServiceType.REST.name());

			logger.debugString("Raml to GatewayAPI : Creating API Definition from importerContext is done");
			return api;
		} catch (BadRequestException t) {
			throw t;
		} catch (Exception e) {
			logger.errorString("RAMLImporter parse problem: " + e);
			Object[] args = new Object[]{importerContext.getOperation() + " raml API", (e == null ? "" : e.getMessage())};
			logger.error("0001.0002", args);
			// The exception is cleaned before the invalid-input error is raised for the operation
			// and input type.
			removeFilePathFromException(e, importerContext);
			throwInvalidInputException(null,importerContext.getOperation(), "raml", inputType);
		}
		// Reached only if throwInvalidInputException returns without throwing.
		return null;
	}
	
	/**
	 * Applies the document-level securedBy list as the API's top-level security requirements.
	 */
	private void setSecuredBy(Raml raml, RestAPI apiDef) {
		apiDef.setSecurity(setSecuredBy(raml.getSecuredBy()));
	}

	/**
	 * Shared by the document, resource and action levels. It returns an empty list rather than
	 * null when nothing is declared, and copies each reference's name and parameters into one
	 * SecurityRequirement in the same order.
	 */
	private List<SecurityRequirement> setSecuredBy(List<SecurityReference> securedBy) {
		List<SecurityRequirement> destSecuredBy = new ArrayList<SecurityRequirement>();
		if(securedBy == null) {
			return destSecuredBy;
		}
		for(SecurityReference reference : securedBy) {
			logger.debugString("Raml to GatewayAPI : Setting security references for "+ reference.getName());
			SecurityRequirement secReq = new SecurityRequirement();
			secReq.setName(reference.getName());
			secReq.setParameters(reference.getParameters());
			
			destSecuredBy.add(secReq);
			
			logger.debugString("Raml to GatewayAPI : Setting security references for "+ reference.getName() + IS_DONE);
		}
		return destSecuredBy;
	}

	/**
	 * Turns each named RAML security scheme into a security definition stored under its name. The
	 * type string picks the definition class, and OAuth settings are copied only when present.
	 */
	private void setSecuritySchemes(Raml raml, RestAPI apiDef, ObjectMapper mapper) throws JsonParseException, JsonMappingException, IOException {	
		final String BASIC_AUTHENTICATION = "Basic Authentication";
		final String OAUTH_10 = "OAuth 1.0";
		final String OAUTH_20 = "OAuth 2.0";
		final String DIGEST_AUTHENTICATION = "Digest Authentication";

		// RAML holds schemes as a list of single-name maps, so both levels are walked and every
		// entry becomes one definition keyed by its name.
		List<Map<String, SecurityScheme>> secSchemes = raml.getSecuritySchemes();
		if(secSchemes == null) {
			return;
		}
		for(Map<String, SecurityScheme> schemes : secSchemes) {
			for(Map.Entry<String, SecurityScheme> entry : schemes.entrySet()) {
				String key = entry.getKey();

				logger.debugString("Raml to GatewayAPI : setting security definition with key " + key);

				SecurityScheme scheme = entry.getValue();
				SecuritySchemeDefinition securityDefinition = null; 

				String type = scheme.getType();

				SecuritySettings settings = scheme.getSettings();

				// A scheme with no type gets no definition at all.
				if(type == null) {
					continue;
				}

				// Matching is exact and case-sensitive: "basic authentication" is not the Basic
				// case, does not start with "x-", and is therefore dropped.
				switch(type){
					case BASIC_AUTHENTICATION :
						securityDefinition = new AbstractSecuritySchemeDefinition();
						break;

					case OAUTH_10:
						securityDefinition = new OAuth1Definition();
						if(settings != null){
							((OAuth1Definition)securityDefinition).setAuthorizationUri(settings.getAuthorizationUri());
							((OAuth1Definition)securityDefinition).setRequestTokenUri(settings.getRequestTokenUri());
							((OAuth1Definition)securityDefinition).setTokenCredentialsUri(settings.getTokenCredentialsUri());
						}
						break;

					case OAUTH_20:
						securityDefinition = new OAuth2Definition();
						if(settings != null){
							((OAuth2Definition)securityDefinition).setAuthorizationGrants(settings.getAuthorizationGrants());
							((OAuth2Definition)securityDefinition).setAuthorizationUrl(settings.getAuthorizationUri());
							((OAuth2Definition)securityDefinition).setTokenUrl(settings.getAccessTokenUri());
							List<String> scopes = settings.getScopes(); 

							if(scopes != null){
								for(String scope : scopes){
									((OAuth2Definition)securityDefinition).addScope(scope, "");
								}
							}
						}
						break;

					case DIGEST_AUTHENTICATION:
						securityDefinition = new AbstractSecuritySchemeDefinition();
						break;

					default:
						// Of the unrecognised types, only those with the "x-" prefix are kept. Any
						// other type leaves securityDefinition null and is dropped below.
						if(type.startsWith("x-")) {
							securityDefinition = new AbstractSecuritySchemeDefinition();
						}
						break;
				}

				// Only unrecognised types without the "x-" prefix reach this point with no
				// definition and are skipped.
				if(securityDefinition == null) {
					continue;
				}

				securityDefinition.setDescription(scheme.getDescription());
				securityDefinition.setType(type);

				SecuritySchemeDescriptor describedBy = scheme.getDescribedBy();
				// describedBy is copied into the gateway's descriptor type by writing it to JSON
				// and reading it back, matching fields by name between the two classes.
				String jsonString = mapper.writeValueAsString(describedBy);
				com.zallador.apigateway.api.model.rest.SecuritySchemeDescriptor destDescribedBy = mapper.readValue(jsonString, com.zallador.apigateway.api.model.rest.SecuritySchemeDescriptor.class);
				securityDefinition.setSecuritySchemeDescriptor(destDescribedBy);
				apiDef.addSecurityDefinition(key, securityDefinition);

				logger.debugString("Raml to GatewayAPI : security definition with key " + key + IS_DONE);
			}
		}

	}

	/**
	 * Registers every parseable RAML schema as a named definition. Unparseable schemas yield a
	 * null model and are skipped, so later references to that name are treated as inline schema
	 * text instead.
	 */
	private void setSchemas(Raml raml, RestAPI apiDef) {
		List<Map<String, String>> schemas = raml.getSchemas();
		if(schemas == null)  {
			return;
		}
		for(Map<String, String> schema : schemas) {
			for(Map.Entry<String, String> entry : schema.entrySet()) {
				Model model = CommonUtils.convertStringToModel(entry.getValue(), logger);
				if(model == null) {
					continue;
				}
				String key = entry.getKey();
				apiDef.addDefinition(key, model);
				// The lambda form defers building the message until debug logging needs it.
				logger.debugString(()-> "Raml to GatewayAPI : setting schema with key " + key + IS_DONE);
			}
		}
	}

	/**
	 * Builds one Operation per action of the resource and attaches it to the path by HTTP method.
	 * Resources without actions leave the path untouched.
	 */
	private void setOperations(Resource resource, Path path, RestAPI apiDef) throws Exception {
		Map<ActionType, Action> actions = resource.getActions();
		if(actions == null || actions.isEmpty()) {
			return;
		}
		for(Map.Entry<ActionType, Action> entry : actions.entrySet()) {
			ActionType actionType = entry.getKey();
			logger.debugString("Raml to GatewayAPI : setting methods " + actionType);
			Action action = entry.getValue();
			Operation operation = new Operation();
			operation.setDescription(action.getDescription());
			// getSchemes falls back to "http", so every operation carries at least one scheme even
			// when the action lists no protocols.
			operation.setSchemes(getSchemes(action.getProtocols()));
			operation.setSecurity(setSecuredBy(action.getSecuredBy()));
			operation.setEnabled(Boolean.TRUE);
			setQueryParameters(action, operation);
			setHeaders(action, operation);
			setBaseUriParameters(action, operation);
			// Body and responses read the definitions collected by setSchemas, so named schemas
			// turn into references here.
			setBody(apiDef, action, operation);
			addResponses(action, operation, apiDef.getDefinitions());
			// The operation is attached only after all its parts are set.
			addOperations(path, action, operation);
			logger.debugString("Raml to GatewayAPI : setting methods " + actionType + IS_DONE);
		}
	}

	/**
	 * Adds one gateway Response per RAML response, keyed by the same key, with its description,
	 * body schemas, examples and headers.
	 */
	private void addResponses(Action action, Operation operation, Map<String, Model> definitions) {
		Map<String, Response> responses = action.getResponses();
		if(responses != null) {
			for(Map.Entry<String, Response> entry : responses.entrySet()) {
				String key = entry.getKey();
				logger.debugString("Raml to GatewayAPI : setting responses " + key);
				Response response = entry.getValue();
				com.zallador.apigateway.api.model.rest.Response destResponse = new com.zallador.apigateway.api.model.rest.Response();
				destResponse.setDescription(response.getDescription());
				setResponseBody(response, destResponse, definitions);
				setResponseHeaders(response, destResponse);
				operation.addResponse(key, destResponse);
				logger.debugString("Raml to GatewayAPI : setting responses " + key + IS_DONE);
			}
		}
	}

	/**
	 * Places the operation in the slot matching the lower-cased action type. Types outside the
	 * seven listed are not attached to the path.
	 */
	private void addOperations(Path path, Action action, Operation operation) {
		String type = action.getType().toString().toLowerCase();
		logger.debugString("Raml to GatewayAPI : adding operation " + type);
		if("get".equals(type)) {
			path.setGet(operation);
		} else if("post".equals(type)) {
			path.setPost(operation);
		} else if("delete".equals(type)) {
			path.setDelete(operation);
		} else if("put".equals(type)) {
			path.setPut(operation);
		} else if("head".equals(type)) {
			path.setHead(operation);
		} else if("options".equals(type)) {
			path.setOptions(operation);
		} else if("patch".equals(type)) {
			path.setPatch(operation);
		}
		logger.debugString("Raml to GatewayAPI : adding operation " + type + IS_DONE);
	}

	/**
	 * Response headers become Properties rather than Parameters. findProperty picks the class from
	 * the lower-cased type, and the facets copied depend on that class.
	 */
	private void setResponseHeaders(Response response, com.zallador.apigateway.api.model.rest.Response destResponse) {
		Map<String, Header> responseHeaders = response.getHeaders();
		if(responseHeaders != null) {
			for(Map.Entry<String, Header> entry : responseHeaders.entrySet()) {
				String headerKey = entry.getKey();
				logger.debugString("Raml to GatewayAPI : adding response headers " + headerKey);

				AbstractParam param = entry.getValue();
				String type = param.getType().toString().toLowerCase();
				AbstractProperty baseUriParam = null;
				// For a non-repeating header whose type findProperty does not map, baseUriParam
				// stays null and that null is still passed to addHeader below.
				if(!param.isRepeat()) {
					baseUriParam = (AbstractProperty) findProperty(type);
					if(baseUriParam != null) {
						baseUriParam.setType(type);
					}
				} else {
					// A repeating header becomes an array whose items come from findProperty.
					// Because the array is neither a StringProperty nor numeric, a repeating
					// string header keeps its name, description, example, required and default
					// values, but not its enum, pattern or length limits.
					baseUriParam = new ArrayProperty();
					baseUriParam.setType("array");
					Property items = findProperty(type);
					((ArrayProperty)baseUriParam).setItems(items);
				}

				if(baseUriParam != null) {
					baseUriParam.setName(param.getDisplayName());
					baseUriParam.setDescription(param.getDescription());
					// String facets apply only to StringProperty, and minimum or maximum only to
					// number or integer properties.
					if("string".equals(type) && baseUriParam instanceof StringProperty) {
						((StringProperty)baseUriParam).setEnum(param.getEnumeration());
						((StringProperty)baseUriParam).setPattern(param.getPattern());
						((StringProperty)baseUriParam).setMinLength(param.getMinLength());
						((StringProperty)baseUriParam).setMaxLength(param.getMaxLength());
					} else if(("number".equals(type) || "integer".equals(type)) && baseUriParam instanceof AbstractNumericProperty) {
						((AbstractNumericProperty)baseUriParam).setMinimum(param.getMinimum());
						((AbstractNumericProperty)baseUriParam).setMaximum(param.getMaximum());
					}
					baseUriParam.setExample(param.getExample());
					baseUriParam.setRequired(param.isRequired());
					baseUriParam.setDefault(param.getDefaultValue());
				}
				destResponse.addHeader(headerKey, baseUriParam);
				logger.debugString("Raml to GatewayAPI : adding response headers " + headerKey + IS_DONE);
			}
		}
	}

	/**
	 * For each media type, stores a schema under the type and an example under the body key. A
	 * schema name found in definitions becomes a RefProperty, and any other schema text is parsed
	 * into a Property.
	 */
	private void setResponseBody(Response response, com.zallador.apigateway.api.model.rest.Response destResponse, Map<String, Model> definitions) {
		Map<String, MimeType> responseBody = response.getBody();
		if(responseBody != null) {
			for(Map.Entry<String, MimeType> entry : responseBody.entrySet()) {
				String bodyKey = entry.getKey();
				logger.debugString("Raml to GatewayAPI : adding responseBody " + bodyKey);

				MimeType mimeType = entry.getValue();
				// For example, a schema value "User" that setSchemas registered yields a reference
				// to "#/definitions/User" rather than a parsed copy.
				if(definitions != null && definitions.containsKey(mimeType.getSchema())) {
					RefProperty model = new RefProperty(DEFINITIONS + mimeType.getSchema());
					destResponse.addSchema(mimeType.getType(), model);
				} else if(mimeType.getSchema() != null){
					Property property = CommonUtils.convertStringToProperty(mimeType.getSchema(), logger);
					destResponse.addSchema(mimeType.getType(), property);
				}
				// The example is added even when the media type has no schema.
				destResponse.addExample(bodyKey, mimeType.getExample());
				logger.debugString("Raml to GatewayAPI : adding responseBody " + bodyKey + IS_DONE);
			}
		}
	}

	/**
	 * Splits request bodies by media type. Form types produce one form parameter per declared
	 * field, and every other media type contributes a schema and example to a single shared body
	 * parameter.
	 */
	private void setBody(RestAPI apiDef, Action action, Operation operation) {
		Map<String, MimeType> body = action.getBody();
		if(body != null) {
			for(Map.Entry<String, MimeType> entry : body.entrySet()) {
				String key = entry.getKey();
				MimeType mimeType = entry.getValue();
				if(!"application/x-www-form-urlencoded".equals(key) && !"multipart/form-data".equals(key)) {
					logger.debugString("Raml to GatewayAPI : setting body parameter");
					List<BodyParameter> bodyParams = operation.getParameters("body");
					BodyParameter bodyParam;
					// Only one BodyParameter exists per operation: the first non-form media type
					// creates it and later ones reuse it, each adding entries under its own
					// media-type key.
					if(bodyParams.isEmpty()) {
						bodyParam = new BodyParameter();
						operation.addParameter(bodyParam);
					} else {
						bodyParam = bodyParams.get(0); 
					}
					bodyParam.addExample(key, mimeType.getExample());
					String schema = mimeType.getSchema();
					try {
						Map<String, Model> definitions = apiDef.getDefinitions();
						// A schema value that names a registered definition is referenced, and
						// anything else, including a null schema, is handed to
						// convertStringToModel as inline text.
						if(definitions != null && definitions.containsKey(schema)) {
							RefModel model = new RefModel(DEFINITIONS + schema);
							bodyParam.addSchema(key, model);
						} else {
							Model model = CommonUtils.convertStringToModel(schema, logger);
							bodyParam.addSchema(key, model);    
						}
					} catch (IOException e) {
						// A schema that fails to parse is logged and skipped, and the rest of the
						// body is still converted.
						logger.error("0001.0073", new Object[] { e.getMessage() });
					}
					logger.debugString("Raml to GatewayAPI : body parameter is done");
				} else {
					// Form fields map to lists, so one key can yield several form parameters, all
					// sharing that key as their name.
					Map<String, List<FormParameter>> formParameters = mimeType.getFormParameters();
					if(formParameters != null) {
						for(Map.Entry<String, List<FormParameter>> formParametersEntry : formParameters.entrySet()) {
							String formParamKey = formParametersEntry.getKey();
							for(FormParameter formParam : formParametersEntry.getValue()) {
								logger.debugString("Raml to GatewayAPI : setting form parameter " + formParamKey);
								AbstractSerializableParameter formParameter = new com.zallador.apigateway.api.model.rest.FormParameter();
								convertParameter(formParam, formParamKey, formParameter);
								operation.addParameter(formParameter);
								logger.debugString("Raml to GatewayAPI : setting form parameter " + formParamKey + IS_DONE);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Copies action-level base URI parameters onto the operation as path parameters, one per list
	 * element under the same name.
	 */
	private void setBaseUriParameters(Action action, Operation operation) {
		Map<String, List<UriParameter>> baseUriParams = action.getBaseUriParameters();
		if(baseUriParams != null) {
			for(Map.Entry<String, List<UriParameter>> entry : baseUriParams.entrySet()) {
				String paramKey = entry.getKey();
				for(UriParameter eachParam : entry.getValue()) {
					logger.debugString("Raml to GatewayAPI : adding base uri parameter " + paramKey);
					AbstractSerializableParameter baseUriParam = new PathParameter();
					convertParameter(eachParam, paramKey, baseUriParam);
					operation.addParameter(baseUriParam); 
					logger.debugString("Raml to GatewayAPI : adding base uri parameter " + paramKey + IS_DONE);
				}
			}
		}
	}

	/**
	 * Each action header becomes a header parameter named by its map key.
	 */
	private void setHeaders(Action action, Operation operation) {
		Map<String, Header> headers = action.getHeaders();
		if(headers != null) {
			for(Map.Entry<String, Header> entry : headers.entrySet()) {
				String key = entry.getKey();
				logger.debugString("Raml to GatewayAPI : header parameter " + key);
				AbstractSerializableParameter headerParam = new HeaderParameter();
				convertParameter(entry.getValue(), key, headerParam);
				operation.addParameter(headerParam);
				logger.debugString("Raml to GatewayAPI : header parameter " + key + IS_DONE);
			}
		}
	}

	/**
	 * Each query parameter becomes a gateway query parameter named by its map key, with facets
	 * copied by convertParameter.
	 */
	private void setQueryParameters(Action action, Operation operation) {
		Map<String, QueryParameter> queryParameters = action.getQueryParameters();
		if(queryParameters != null) {
			for(Map.Entry<String, QueryParameter> entry : queryParameters.entrySet()) {
				String key = entry.getKey();
				logger.debugString("Raml to GatewayAPI : query parameter " + key);
				AbstractSerializableParameter queryParam = new com.zallador.apigateway.api.model.rest.QueryParameter();
				convertParameter(entry.getValue(), key, queryParam);
				operation.addParameter(queryParam);
				logger.debugString("Raml to GatewayAPI : query parameter " + key + IS_DONE);
			}
		}
	}

	/**
	 * Recursively turns a resource and its nested resources into paths, concatenating keys so that
	 * "/users" with child "/{id}" is stored under "/users/{id}". parentPathParams carries the
	 * ancestors' path-level parameters down the tree.
	 */
	private void convertResourceToPath(Resource resource, Path path, String key, List<Parameter> parentPathParams, RestAPI apiDef) throws Exception {
		logger.debugString("Raml to GatewayAPI : setting path " + key);
		path.setDisplayName(resource.getDisplayName());
		path.setDescription(resource.getDescription());
		// Resource-level security is set on the path, separately from each operation's own
		// security.
		path.setSecurity(setSecuredBy(resource.getSecuredBy()));
		path.setEnabled(Boolean.TRUE);
		setBaseUriParameters(resource, path);
		addParameters(resource, path);
		setOperations(resource, path, apiDef);
		// Only resources with at least one action are registered as paths, but an action-less
		// parent still passes its parameters down to its children.
		if(resource.getActions() != null && !resource.getActions().isEmpty()) {
			apiDef.addPath(key, path);
		}
		// Inherited parameters are added after the resource's own. Because this Path object was
		// already registered, those additions also appear on the stored path.
		if(parentPathParams != null) {
			for(Parameter param : parentPathParams) {
				path.addParameter(param);
			}
		}
		logger.debugString("Raml to GatewayAPI : setting path " + key + IS_DONE);
		Map<String, Resource> nestedResources = resource.getResources();
		if(nestedResources != null && !nestedResources.isEmpty()) {
			for(Map.Entry<String, Resource> entry : nestedResources.entrySet()) {
				String resourceKey = entry.getKey();
				Resource nestedResource = entry.getValue();
				Path nestedPath = new Path();
				// The child receives this path's full parameter list, its own plus its inherited
				// ones, so parameters accumulate down each branch.
				convertResourceToPath(nestedResource, nestedPath, key + resourceKey, path.getParameters(), apiDef);
			}
		}
		else if(resource.getActions() == null || resource.getActions().isEmpty()){
			// A resource that has neither actions nor nested resources has nothing to expose and
			// is rejected as a bad request.
			Object[] args = new Object[]{"create API", "Path " + key + " does not have any operation"};
			log.logAndThrowException("0001.0002", args, "info", "badRequest");
		}
	}

	/**
	 * Adds the resource's declared URI parameters to the path as path parameters.
	 */
	private void addParameters(Resource resource, Path path) throws Exception {
		Map<String, UriParameter> uriParams = resource.getUriParameters();
		if(uriParams != null) {
			for(Map.Entry<String, UriParameter> entry : uriParams.entrySet()) {
				String uriParamKey = entry.getKey();

				// Every URI parameter declared on the resource must appear in its URI.
				String uri = resource.getUri();
				if(uri != null && !uri.contains("{" + uriParamKey + "}")) {
					log.logAndThrowException("0001.0153", new Object[] { uriParamKey, uri }, "info", "badRequest");
				}

				logger.debugString("Raml to GatewayAPI : adding uri parameter in path level " + uriParamKey);
				AbstractSerializableParameter uriParam = new PathParameter();
				convertParameter(entry.getValue(), uriParamKey, uriParam);
				path.addParameter(uriParam); 
				logger.debugString("Raml to GatewayAPI : adding uri parameter in path level " + uriParamKey);

			}
		}
	}

	/**
	 * Copies resource-level base URI parameters onto the path, one path parameter per list
	 * element, named by the map key.
	 */
	private void setBaseUriParameters(Resource resource, Path path) {
		Map<String, List<UriParameter>> baseUriParams = resource.getBaseUriParameters();
		if(baseUriParams != null) {
			for(Map.Entry<String, List<UriParameter>> entry : baseUriParams.entrySet()) {
				String paramKey = entry.getKey();
				for(UriParameter eachParam : entry.getValue()) {
					logger.debugString("Raml to GatewayAPI : adding base uri parameter in path level " + paramKey);
					AbstractSerializableParameter baseUriParam = new PathParameter();
					convertParameter(eachParam, paramKey, baseUriParam);
					path.addParameter(baseUriParam); 
					logger.debugString("Raml to GatewayAPI : adding base uri parameter in path level " + paramKey + IS_DONE);
				}
			}
		}
	}

	/**
	 * Starts the recursive resource walk at each top-level resource, with an empty list of
	 * inherited parameters.
	 */
	private void setPaths(Raml raml, RestAPI apiDef) throws Exception {
		Map<String, Resource> resources = raml.getResources();
		if(resources == null) {
			return;
		}
		for(Map.Entry<String, Resource> entry : resources.entrySet()) {
			String key = entry.getKey();
			Resource resource = entry.getValue();
			Path path = new Path();
			convertResourceToPath(resource, path, key, new ArrayList<>(), apiDef);
		}
	}

	/**
	 * Maps a lower-cased RAML type name to a new empty Property of the matching class, and returns
	 * null for any other name.
	 */
	private Property findProperty(String type) {
		Property property = null;
		if("string".equals(type)) {
			property = new StringProperty();
		} else if("number".equals(type)) {
			property = new DecimalProperty();
		} else if("integer".equals(type)) {
			property = new BaseIntegerProperty();
		} else if("boolean".equals(type)) {
			property = new BooleanProperty();
		} else if("date".equals(type)) {
			property = new DateProperty();
		} else if("file".equals(type)) {
			property = new FileProperty();
		}
		return property;
	}

	/**
	 * Fills a gateway parameter from a RAML parameter. A repeating parameter becomes type "array"
	 * with items from findProperty, so a repeating "integer" gives an array of integer properties,
	 * and an unmapped item type leaves the items null.
	 */
	private void convertParameter(AbstractParam param, String name, AbstractSerializableParameter baseUriParam) {
		baseUriParam.setName(name);
		baseUriParam.setDisplayName(param.getDisplayName());
		baseUriParam.setDescription(param.getDescription());
		String type = param.getType().toString().toLowerCase();
		if(!param.isRepeat()) {
			baseUriParam.setType(type);
		} else {
			baseUriParam.setType("array");
			Property items = findProperty(type);
			baseUriParam.setItems(items);
		}
		baseUriParam.setEnum(param.getEnumeration());
		baseUriParam.setPattern(param.getPattern());
		baseUriParam.setMinLength(param.getMinLength());
		baseUriParam.setMaxLength(param.getMaxLength());
		// Minimum and maximum are set only when present, while enum, pattern and the length limits
		// above are copied even when null.
		if(param.getMinimum() != null) {
			baseUriParam.setMinimum(param.getMinimum());
		}
		if(param.getMaximum() != null) {
			baseUriParam.setMaximum(param.getMaximum());
		}
		baseUriParam.setExample(param.getExample());
		baseUriParam.setRequired(param.isRequired());
		baseUriParam.setDefault(param.getDefaultValue());
	}

	/**
	 * Lower-cases each protocol, so HTTPS becomes "https", and returns ["http"] when no protocols
	 * are given.
	 */
	private List<String> getSchemes(List<Protocol> protocols) {
		List<String> schemes = new ArrayList<>();
		if(protocols != null) {
			for(Protocol protocol : protocols) {
				schemes.add(protocol.toString().toLowerCase());
			}
		}
		if(schemes.isEmpty()) {
			schemes.add("http");
		}
		logger.debugString("Raml to GatewayAPI : schemes added");
		return schemes;
	}

	/**
	 * Copies the title, version, schemes, base URI parts, media type, documentation and
	 * document-level base URI parameters onto the RestAPI.
	 */
	private void setRootInfo(Raml raml, RestAPI apiDef, String inputType) throws Exception {
		Info info = new Info();
		info.setTitle(raml.getTitle());
		info.setVersion(raml.getVersion());
		apiDef.setInfo(info);
		apiDef.setSchemes(getSchemes(raml.getProtocols()));
		// The base URI's version placeholder is resolved before splitting, so the host and base
		// path hold the final values.
		if(!StringUtils.isBlank(raml.getBaseUri())){
			String baseUri = getResolvedBaseUrl(raml.getBaseUri(), raml.getVersion());
			splitBaseUri(baseUri, apiDef, inputType);
		}
		String mediaType = raml.getMediaType();
		if(mediaType != null) {
			// One document-wide media type is used for both request and response content.
			apiDef.addConsumes(mediaType);
			apiDef.addProduces(mediaType);
		}
		if(raml.getDocumentation() != null){
			for(DocumentationItem doc : raml.getDocumentation()) {
				ExternalDocs docs = new ExternalDocs();
				// Each documentation item's content goes into the URL field and its title into the
				// description.
				docs.setUrl(doc.getContent());
				docs.setDescription(doc.getTitle());
				apiDef.addExternalDocs(docs);
			}
		}

		// Root base URI parameters are stored on the API itself, separately from those on
		// resources or actions.
		Map<String, UriParameter> baseUriParams = raml.getBaseUriParameters();
		for(Map.Entry<String, UriParameter> entry : baseUriParams.entrySet()) {
			String key = entry.getKey();
			AbstractSerializableParameter baseUriParam = new PathParameter();
			convertParameter(entry.getValue(), key, baseUriParam);
			apiDef.addBaseUriParameter(baseUriParam);
		}
		logger.debugString("Raml to GatewayAPI : set root info is done");
	}

	private void splitBaseUri(String baseUri, RestAPI apiDef, String inputType) throws Exception {
		int start = baseUri.indexOf("//");
		if(start != -1){
			// The character just before "//" is assumed to be the colon, so it is cut off along
			// with the slashes.
			String protocol = baseUri.substring(0, start - 1);

			// The scheme is appended only if absent. With no declared protocols the list is
			// already ["http"], so an https base URI makes it ["http", "https"].
			if(!apiDef.getSchemes().contains(protocol)) {
				apiDef.addScheme(protocol);
			}

			// The host runs from just after "//" to the next slash, or to the end when there is no
			// path part.
			int hostEndIndex = baseUri.indexOf('/', start + 2);
			if(hostEndIndex == -1) {
				hostEndIndex = baseUri.length();
			}
			apiDef.setHost(baseUri.substring(start+2, hostEndIndex));
			
			if(StringUtils.isBlank(apiDef.getHost())) {
				log.logAndThrowException("0001.0011", new Object[]{ "host part", "raml "+ inputType }, "info", "badRequest");
			}
			
			// No base path is set when the URI ends at the host.
			if(hostEndIndex != baseUri.length()){
				apiDef.setBasePath(baseUri.substring(hostEndIndex));
			}
		}
	}

	/**
	 * Substitutes every "{version}" with the document version, so "/api/{version}" with version
	 * "v2" becomes "/api/v2". Without a version the URI is returned unchanged.
	 */
	private String getResolvedBaseUrl(String baseUrl,String version){
		if(version!=null){
		   if(baseUrl.contains("{version}")){
			   return baseUrl.replace("{version}", version);
		   }		
		}		
		return baseUrl;
	}
}
