/*
 * Converts the gateway's REST API model into a Swagger v3 OpenAPI object. toOpenAPI fills info,
 * tags, components and paths through a tree of small converters. Each converter copies fields from
 * one gateway model type to its Swagger counterpart and returns null for null input, recursing
 * into schemas, content, headers, callbacks and links. It then adds server URLs from the API
 * manager. Last, toOpenAPISecurityDefinitions resets the shared scheme map, requirement sets and
 * AND flag, runs visitIAMPolicyActions so the overridden visit callbacks can fill that state, and
 * turns it into top-level security requirements.
 */
package com.zallador.apigateway.core.exporter;

import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.apigateway.api.model.rest.ExternalDocs;
import com.zallador.apigateway.api.model.rest.Licence;
import com.zallador.apigateway.api.model.rest.OAuth2Definition;
import com.zallador.apigateway.api.model.rest.Operation;
import com.zallador.apigateway.api.model.rest.Path;
import com.zallador.apigateway.api.model.rest.Response;
import com.zallador.apigateway.api.model.rest.Xml;
import com.zallador.apigateway.api.model.rest.openapi.component.Callback;
import com.zallador.apigateway.api.model.rest.openapi.component.Example;
import com.zallador.apigateway.api.model.rest.openapi.component.Header;
import com.zallador.apigateway.api.model.rest.openapi.component.Link;
import com.zallador.apigateway.api.model.rest.openapi.parameter.Encoding;
import com.zallador.apigateway.api.model.rest.openapi.parameter.MediaType;
import com.zallador.apigateway.api.model.rest.openapi.parameter.Parameter;
import com.zallador.apigateway.api.model.rest.openapi.parameter.RequestBody;
import com.zallador.apigateway.api.model.rest.openapi.schema.ArraySchema;
import com.zallador.apigateway.api.model.rest.openapi.schema.BinarySchema;
import com.zallador.apigateway.api.model.rest.openapi.schema.BooleanSchema;
import com.zallador.apigateway.api.model.rest.openapi.schema.ComposedSchema;
import com.zallador.apigateway.api.model.rest.openapi.schema.DateSchema;
import com.zallador.apigateway.api.model.rest.openapi.schema.GatewaySchema;
import com.zallador.apigateway.api.model.rest.openapi.schema.IntegerSchema;
import com.zallador.apigateway.api.model.rest.openapi.schema.MapSchema;
import com.zallador.apigateway.api.model.rest.openapi.schema.NumberSchema;
import com.zallador.apigateway.api.model.rest.openapi.schema.ObjectSchema;
import com.zallador.apigateway.api.model.rest.openapi.schema.Schema;
import com.zallador.apigateway.api.model.rest.openapi.schema.StringSchema;
import com.zallador.apigateway.api.model.rest.openapi.schema.UUIDSchema;
import com.zallador.apigateway.core.manager.APIManager;
import com.zallador.apigateway.core.manager.PolicyManager;
import com.zallador.pg.common.CommonUtils;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.utils.CollectionUtils;

import io.swagger.v3.oas.models.Components;
import io.swagger.v3.oas.models.ExternalDocumentation;
import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.PathItem;
import io.swagger.v3.oas.models.Paths;
import io.swagger.v3.oas.models.info.Contact;
import io.swagger.v3.oas.models.info.Info;
import io.swagger.v3.oas.models.info.License;
import io.swagger.v3.oas.models.media.ByteArraySchema;
import io.swagger.v3.oas.models.media.Content;
import io.swagger.v3.oas.models.media.DateTimeSchema;
import io.swagger.v3.oas.models.media.Discriminator;
import io.swagger.v3.oas.models.media.XML;
import io.swagger.v3.oas.models.responses.ApiResponse;
import io.swagger.v3.oas.models.responses.ApiResponses;
import io.swagger.v3.oas.models.security.OAuthFlow;
import io.swagger.v3.oas.models.security.OAuthFlows;
import io.swagger.v3.oas.models.security.Scopes;
import io.swagger.v3.oas.models.servers.Server;
import io.swagger.v3.oas.models.servers.ServerVariable;
import io.swagger.v3.oas.models.servers.ServerVariables;
import io.swagger.v3.oas.models.tags.Tag;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * The restApi_, api_ and apiManager_ fields, plus the policy-visiting and OAuth helpers used here,
 * are inherited from RestAPIConverter. This class supplies the OpenAPI mapping and the visit
 * callbacks that record security schemes.
 */
public class RestAPIToOpenAPIConverter extends RestAPIConverter implements IOpenAPIConverter {

	private static final PGLoggingResources LOG_RES =
			new PGLoggingResources(RestAPIToOpenAPIConverter.class, ILoggerProvider.LoggingFacility.ARCHIVE_EXPORT_IMPORT);
	
	private static final PGLogger logger = LOG_RES.logger();
	
	/**
	 * Security schemes keyed by name: "apiKey", "oAuth2Token", "httpBasicAuth", "jwtClaims" or
	 * "inboundAuthTransport". toOpenAPISecurityDefinitions replaces this with a new map on each
	 * call, so a map already placed into an earlier OpenAPI result is not altered by a later call.
	 */
	private java.util.Map<java.lang.String,io.swagger.v3.oas.models.security.SecurityScheme> securitySchemes;
	
	/**
	 * Top-level requirements built from INBOUND_AUTH_REQS and EVALUATE_REQS once the policy visit
	 * has finished. They are set on the OpenAPI object only when the list is non-empty.
	 */
	private List<io.swagger.v3.oas.models.security.SecurityRequirement> securityRequirements_;
	
	/**
	 * Names of schemes recorded by visitInboundAuthTransport. Every top-level requirement built in
	 * toOpenAPISecurityDefinitions includes all of them.
	 */
	private Set<String> INBOUND_AUTH_REQS;
	
	/**
	 * Names of schemes recorded by visitIdentificationRule. Under OR each one becomes a separate
	 * alternative requirement. Under AND they are merged into one requirement.
	 */
	private Set<String> EVALUATE_REQS;
	
	/**
	 * Set by visitLogicalConnector when a connector holds "AND". It is reset to false before each
	 * policy visit, so a value from a previous conversion never carries over.
	 */
	private boolean andConditionDetected;
	
	public boolean isAndConditionDetected() {
		return andConditionDetected;
	}

	public void setAndConditionDetected(boolean andConditionDetected) {
		this.andConditionDetected = andConditionDetected;
	}

	public RestAPIToOpenAPIConverter(APIManager apiManager, PolicyManager policyManager, GatewayAPI api) {
		super(apiManager, policyManager, api);
		logger.debugString("RestAPIToOpenAPIConverter() " + api.getApiName() + ":" +api.getId());
		// Gives the security state its empty collections before any visit callback can write to
		// them.
		init();
	}
	
	/**
	 * Starts with empty collections. toOpenAPISecurityDefinitions resets them again before each
	 * use.
	 */
	private void init() {
		logger.debugString("init()");
		securitySchemes = new HashMap<>(); 
		securityRequirements_ = new ArrayList<>();
		
		INBOUND_AUTH_REQS = new HashSet<>();
		EVALUATE_REQS = new HashSet<>();
	}
	
	@Override
	public OpenAPI toOpenAPI(List<String> endPointsToPublish) throws Exception {
		// Uses the "consumer" audience. Any audience other than "provider" drops disabled paths
		// and lists the gateway servers.
		return toOpenAPI(endPointsToPublish, "consumer");
	}

	@Override
	public OpenAPI toOpenAPI(List<String> endPointsToPublish, String specAudienceType) throws Exception {
		logger.debugString("toOpenAPI()");
		OpenAPI openAPI = new OpenAPI();
		
		// Any exception is logged as a warning and passed on to the caller.
		try {
			
		    // Components are converted before toOpenAPISecurityDefinitions runs. Any schemes
		    // derived from policies are then written over the component security schemes further
		    // down.
		    openAPI.setInfo(toOpenAPIInfo(restApi_.getInfo()));
		    openAPI.setTags(toOpenAPITags(restApi_.getTags()));
		    openAPI.setComponents(toOpenAPIComponents(restApi_.getComponents()));
		    openAPI.setPaths(toOpenAPIPaths(restApi_.getPaths(), specAudienceType));
		    // Only the first external documentation entry is used, because an OpenAPI document
		    // holds a single externalDocs object.
		    List<ExternalDocs> externalDocs = restApi_.getExternalDocs();
		    if(!externalDocs.isEmpty()) {
		    	openAPI.setExternalDocs(toOpenAPIExtenalDocs(externalDocs.get(0)));
		    }
		    
		    List<URI> endpoints = apiManager_.getGatewayEndPointUris(api_);
		    // Custom endpoints are appended to the list returned by getGatewayEndPointUris, so
		    // that list must be mutable. URI.create throws on a malformed string, which lands in
		    // the catch below and is passed on.
		    apiManager_.getCustomGatewayEndPoints(api_).forEach(uriString -> endpoints.add(URI.create(uriString)));
		    // Example: with audience "Provider", no servers are added even when endpoints exist.
		    // With "consumer" and endPointsToPublish null, one Server is added per URI.
		    if(!endpoints.isEmpty() && !"provider".equalsIgnoreCase(specAudienceType)) {
		    	logger.debugString("Converting to open api server uris");
		    	endpoints.forEach(endpoint -> {
		    		if(endPointsToPublish == null || endPointsToPublish.contains(endpoint.toString())) {
		    			openAPI.addServersItem(new Server().url(endpoint.toString()));
		    		}
		    	});
		    	
		    }
		    openAPI.setExtensions(restApi_.getVendorExtensions());
		    // Must run after the components are set, because it fills securitySchemes and
		    // securityRequirements_, which are read in the next lines.
		    toOpenAPISecurityDefinitions(api_);
		    if(!securitySchemes.isEmpty()) {
		    	// Components can still be null here when the API model has none, so an empty
		    	// Components is created to hold the policy-derived schemes.
		    	if(openAPI.getComponents() == null) {
		    		openAPI.setComponents(new Components());
		    	}
		    	// This replaces the whole security scheme map converted from the API's own
		    	// components with the policy-derived one.
		    	openAPI.getComponents().setSecuritySchemes(securitySchemes);
		    }
		    if(!securityRequirements_.isEmpty()) {
		    	openAPI.setSecurity(securityRequirements_);
		    }
	    
   	    }catch(Exception e) {
   	    	// Only the message is logged before the same exception is rethrown to the caller.
   	    	logger.warnString(e.getMessage());
   	    	throw e;
   	    }
	    return openAPI;
	}

	@Override
	protected void visitIdentificationRule(GatewayAPI api,PolicyActionParameter identificationRule) throws Exception {
			
			if(identificationRule.getValues().contains("apiKey")) {
				// An API key scheme sent in a header, whose header name comes from
				// getAPIKeyHeader.
				securitySchemes.put("apiKey", new io.swagger.v3.oas.models.security.SecurityScheme()
				.type(io.swagger.v3.oas.models.security.SecurityScheme.Type.APIKEY)
				.name(getAPIKeyHeader())
				.in(io.swagger.v3.oas.models.security.SecurityScheme.In.HEADER));
				
				EVALUATE_REQS.add("apiKey");
			} else if (identificationRule.getValues().contains("oAuth2Token")) {
				List<String> oAuth2GrantTypes = getOAuthSupportedGrantTypes(logger);
				String tokenUrl = getAccessTokenUri();
				String authorizationUrl = getAuthorizationUrl();
				
				Scopes scopes = new Scopes();
				// Every entry returned by addOAuthScopes is copied into one Scopes object, and
				// that object is shared by each flow built below.
				HashMap<String,String> finalScopes = addOAuthScopes(api);
				finalScopes.entrySet().forEach(entity -> scopes.put(entity.getKey(), entity.getValue()));
				io.swagger.v3.oas.models.security.SecurityScheme securityScheme = new io.swagger.v3.oas.models.security.SecurityScheme();
				securityScheme = securityScheme.type(io.swagger.v3.oas.models.security.SecurityScheme.Type.OAUTH2);
				OAuthFlows oAuthFlows = new OAuthFlows();
				// one flow per supported grant type, all sharing the same scopes
				oAuth2GrantTypes.forEach(grantType ->{
					OAuthFlow oAuthFlow = new OAuthFlow();
					oAuthFlow.setScopes(scopes);
					if("accessCode".equals(grantType)) {
						oAuthFlow.setAuthorizationUrl(authorizationUrl);
						oAuthFlow.setTokenUrl(tokenUrl);
						oAuthFlows.setAuthorizationCode(oAuthFlow);
					} else if ("implicit".equals(grantType)) {
						oAuthFlow.setAuthorizationUrl(authorizationUrl);
						oAuthFlows.setImplicit(oAuthFlow);
					} else if ("password".equals(grantType)) {
						oAuthFlow.setTokenUrl(tokenUrl);
						oAuthFlows.setPassword(oAuthFlow);
					} else if ("application".equals(grantType)) {
						oAuthFlow.setTokenUrl(tokenUrl);
						oAuthFlows.setClientCredentials(oAuthFlow);
					}
				});
				securityScheme.setFlows(oAuthFlows);
				securitySchemes.put("oAuth2Token", securityScheme);
				EVALUATE_REQS.add("oAuth2Token");
			} else if (identificationRule.getValues().contains("httpBasicAuth")) {
				securitySchemes.put("httpBasicAuth",new io.swagger.v3.oas.models.security.SecurityScheme()
				.type(io.swagger.v3.oas.models.security.SecurityScheme.Type.HTTP)
				.scheme("basic"));
				EVALUATE_REQS.add("httpBasicAuth");
			} else if (identificationRule.getValues().contains("jwtClaims")) {
				// A bearer HTTP scheme with the JWT format hint.
				securitySchemes.put("jwtClaims",new io.swagger.v3.oas.models.security.SecurityScheme()
				.type(io.swagger.v3.oas.models.security.SecurityScheme.Type.HTTP)
				.scheme("bearer")
				.bearerFormat("JWT"));
				EVALUATE_REQS.add("jwtClaims");
			} 
			
	}

	@Override
	protected void visitInboundAuthTransport(GatewayAPI api, PolicyAction inboundAuthAction) {
		
		List<PolicyActionParameter> parameters = inboundAuthAction.getParameters();
		for(PolicyActionParameter parameter : parameters) {
			String templateKey = parameter.getTemplateKey();
			if("httpBasicAuth".equals(templateKey)) {
				List<String> values = parameter.getValues();
				if(!values.isEmpty() && "true".equals(values.get(0))) {
					// The distinct key "inboundAuthTransport" keeps this basic-auth scheme
					// separate from the "httpBasicAuth" identification scheme, even though both
					// are HTTP basic.
					securitySchemes.put( "inboundAuthTransport" ,new io.swagger.v3.oas.models.security.SecurityScheme()
					.type(io.swagger.v3.oas.models.security.SecurityScheme.Type.HTTP)
					.scheme("basic"));
					INBOUND_AUTH_REQS.add("inboundAuthTransport");
					
				}
			} else if("openIDAuthentication".equals(templateKey)) {
				List<String> values = parameter.getValues();
				if(!values.isEmpty() && "true".equals(values.get(0))) {
					// Open ID authentication is not mapped to a security scheme
				}
			}
		}
	}

	@Override
	protected void visitLogicalConnector(GatewayAPI api, PolicyActionParameter logicalConnector) {
		if(logicalConnector.getValues().contains("AND")) {
			setAndConditionDetected(true);
		}
	}
	
	/**
	 * Title, version and description come from the GatewayAPI, not from info. Info supplies terms
	 * of service, contact, license and extensions. A null info yields no Info at all, even though
	 * the API has a name.
	 */
	private Info toOpenAPIInfo(com.zallador.apigateway.api.model.rest.Info info) {
		if(info == null) return null;
		logger.debugString("Converting to open api info");
		io.swagger.v3.oas.models.info.Info destInfo = new Info();
		
		destInfo.setDescription(api_.getApiDescription());
		destInfo.setVersion(api_.getApiVersion());
		destInfo.setTitle(api_.getApiName());
		destInfo.setTermsOfService(info.getTermsOfService());
		destInfo.setContact(toOpenAPIContact(info.getContact()));
		destInfo.setExtensions(info.getVendorExtensions());
		destInfo.setLicense(toOpenAPILicense(info.getLicense()));
		
		return destInfo;
	}
	
	/**
	 * Each sub-converter returns null for a null input section, so that section is left absent in
	 * the output components.
	 */
	private io.swagger.v3.oas.models.Components toOpenAPIComponents(
			com.zallador.apigateway.api.model.rest.openapi.Components gatewayComponents) throws Exception{
		if(gatewayComponents == null) return null;
		
		io.swagger.v3.oas.models.Components destComponents = new Components();
		
		logger.debugString("Converting to open api component schemas");
		destComponents.setSchemas(convertSchemas(gatewayComponents.getSchemas()));
		logger.debugString("Converting to open api component parameters");
		destComponents.setParameters(convertParameters(gatewayComponents.getParameters()));
		logger.debugString("Converting to open api component security schemes");
		destComponents.setSecuritySchemes(toOpenAPISecuritySchema(gatewayComponents.getSecuritySchemes()));
		logger.debugString("Converting to open api component request bodies");
		destComponents.setRequestBodies(toOpenAPIRequestBody(gatewayComponents.getRequestBodies()));
		logger.debugString("Converting to open api component responses");
		destComponents.setResponses(toOpenAPIResponse(gatewayComponents.getResponses()));
		logger.debugString("Converting to open api component headers");
		destComponents.setHeaders(toOpenAPIHeaders(gatewayComponents.getHeaders()));
		logger.debugString("Converting to open api component examples");
		destComponents.setExamples(toOpenAPIExamples(gatewayComponents.getExamples()));
		logger.debugString("Converting to open api component links");
		destComponents.setLinks(toOpenAPILinks(gatewayComponents.getLinks()));
		logger.debugString("Converting to open api component callbacks");
		destComponents.setCallbacks(toOpenAPICallbacks(gatewayComponents.getCallbacks()));
		 
		return destComponents;
	}

	private Contact toOpenAPIContact(com.zallador.apigateway.api.model.rest.Contact contact) {
		if(contact == null) return null;
		logger.debugString("Converting to open api contact");
		Contact destContact = new Contact();

		destContact.setName(contact.getName());
		destContact.setUrl(contact.getUrl());
		destContact.setEmail(contact.getEmail());

		return destContact;
	}
	
	private License toOpenAPILicense(Licence gatewayLicense) {
		if(gatewayLicense == null) return null;
		logger.debugString("Converting to open api license");
		License destLicense = new License();

		destLicense.setName(gatewayLicense.getName());
		destLicense.setUrl(gatewayLicense.getUrl());
		destLicense.setExtensions(gatewayLicense.getVendorExtensions());

		return destLicense;
	}
	
	/**
	 * A null gateway tag still produces an empty Tag rather than being skipped, so the output list
	 * has the same length as the input.
	 */
	private Tag toOpenAPITag(com.zallador.apigateway.api.model.rest.Tag gatewayTag) {
		
		Tag destTag = new Tag();
		if(gatewayTag != null) {
			logger.debugString("Converting to open api tag");
			destTag.setDescription(gatewayTag.getDescription());
			destTag.setName(gatewayTag.getName());
			destTag.setExtensions(gatewayTag.getVendorExtensions());
			destTag.setExternalDocs(toOpenAPIExtenalDocs(gatewayTag.getExternalDocs()));
		}
		return destTag;
	}
	
	private List<Tag> toOpenAPITags(List<com.zallador.apigateway.api.model.rest.Tag> gatewayTags) {
		if(gatewayTags == null) return null;
		List<Tag> destTags = new ArrayList<>();
		gatewayTags.forEach(tag -> destTags.add(toOpenAPITag(tag)));
		return destTags ;
	}

	private ExternalDocumentation toOpenAPIExtenalDocs(ExternalDocs gatewayExtenalDocs) {
		if(gatewayExtenalDocs == null) return null;
		io.swagger.v3.oas.models.ExternalDocumentation destExternalDocs = new ExternalDocumentation();
		
		destExternalDocs.setDescription(gatewayExtenalDocs.getDescription());
		destExternalDocs.setUrl(gatewayExtenalDocs.getUrl());
		destExternalDocs.setExtensions(gatewayExtenalDocs.getVendorExtensions());
		
		return destExternalDocs;
	}
	
	/**
	 * Null elements are dropped, so the output may be shorter than the input. A null list gives
	 * null, which leaves that allOf, anyOf or oneOf list unset.
	 */
	private java.util.List<io.swagger.v3.oas.models.media.Schema>  getSchemaList(List<Schema> schemaList){
		if(schemaList == null) return null;
		
		List<io.swagger.v3.oas.models.media.Schema> gatewaySchemaList = new ArrayList<>();
		schemaList.forEach(each -> {
			
			if(each != null) {
				gatewaySchemaList.add(toOpenAPISchema(each));
			}
		});
		
		
		return gatewaySchemaList;
	}

	/**
	 * Picks the Swagger schema subclass from the gateway schema's class; the first matching
	 * instanceof wins, and anything unmatched becomes a plain Schema. Only the type-specific parts
	 * are set here, and toOpenAPISchema copies the common fields afterwards.
	 */
	private io.swagger.v3.oas.models.media.Schema createOpenAPISchema(Schema schema) {
		String format = schema.getFormat();
		if(schema instanceof ComposedSchema) {
			ComposedSchema composedSchema = (ComposedSchema) schema;
			io.swagger.v3.oas.models.media.ComposedSchema  composedSchema1 = new io.swagger.v3.oas.models.media.ComposedSchema();
			composedSchema1.allOf(getSchemaList(composedSchema.getAllOf()));
			composedSchema1.anyOf(getSchemaList(composedSchema.getAnyOf()));
			composedSchema1.oneOf(getSchemaList(composedSchema.getOneOf()));
			return composedSchema1;
		}else if(schema instanceof ArraySchema) {
			return new io.swagger.v3.oas.models.media.ArraySchema().
					items(toOpenAPISchema(((ArraySchema) schema).getItems()));
		}else if(schema instanceof UUIDSchema) {
			return new io.swagger.v3.oas.models.media.UUIDSchema().format(format);
		}else if(schema instanceof DateSchema) {
			// A format of "date" gives a DateSchema. Any other format, including null, gives a
			// DateTimeSchema.
			io.swagger.v3.oas.models.media.Schema dateSchema = "date".equals(format)
					? new io.swagger.v3.oas.models.media.DateSchema()
					: new DateTimeSchema();
			// Date enums are added one at a time through addEnumItemObject. toOpenAPISchema skips
			// setEnum for DateSchema, so this list is not overwritten later.
			if(schema.getEnum() != null) {
				schema.getEnum().forEach(x -> dateSchema.addEnumItemObject(x));
			}
			return dateSchema;

		}else if(schema instanceof BinarySchema) {
			// A format of "binary" gives a BinarySchema. Any other format gives a ByteArraySchema.
			return "binary".equals(format) ? new io.swagger.v3.oas.models.media.BinarySchema(): 
				new ByteArraySchema();
		}else if(schema instanceof StringSchema) {
			return new io.swagger.v3.oas.models.media.StringSchema();
		}else if(schema instanceof BooleanSchema) {
			return new io.swagger.v3.oas.models.media.BooleanSchema();
		}else if(schema instanceof IntegerSchema) {
			return new io.swagger.v3.oas.models.media.IntegerSchema();

		}else if(schema instanceof NumberSchema) {
			return new io.swagger.v3.oas.models.media.NumberSchema();

		}else if(schema instanceof ObjectSchema) {
			return new io.swagger.v3.oas.models.media.ObjectSchema();
		}else if(schema instanceof MapSchema) {
			return new io.swagger.v3.oas.models.media.MapSchema();
		}else {
			return new io.swagger.v3.oas.models.media.Schema();
		}

	}

	/**
	 * Converts one gateway schema and, through convertSchemas, getSchemaList and the items, not
	 * and additionalProperties fields, all of its nested schemas. References held as $ref strings
	 * are copied, not followed.
	 */
	private io.swagger.v3.oas.models.media.Schema toOpenAPISchema(Schema schema) {
		if(schema == null) return null;
		
		Schema gatewaySchema = schema;
		// A GatewaySchema holds its definition as a string, which is parsed here first. If parsing
		// yields null or another GatewaySchema, a blank Schema is returned instead of converting
		// any further.
		if(schema instanceof GatewaySchema) {
			gatewaySchema = CommonUtils.convertStringToSchema(((GatewaySchema)schema).getSchema(), null);
			if(gatewaySchema == null || gatewaySchema instanceof GatewaySchema) {
				return new io.swagger.v3.oas.models.media.Schema();
			}
		}
		
		io.swagger.v3.oas.models.media.Schema destSchema = createOpenAPISchema(gatewaySchema);
		
		destSchema.setExtensions(gatewaySchema.getVendorExtensions());
		destSchema.setDescription(gatewaySchema.getDescription());
		
		destSchema.set$ref(gatewaySchema.get$ref());
		
		// additionalProperties is either a nested schema, which is converted, or a boolean, which
		// is copied when no schema is present.
		Schema additionalProperties = gatewaySchema.getAdditionalProperties();
		if(additionalProperties != null) {
			destSchema.setAdditionalProperties(toOpenAPISchema(additionalProperties));
		}else {
			destSchema.setAdditionalProperties(gatewaySchema.getAdditionalPropertiesAsBoolean());
		}
		
		destSchema.setDefault(gatewaySchema.getDefault());
		destSchema.setDeprecated(gatewaySchema.getDeprecated());
		
		destSchema.setDiscriminator(toOpenAPIDiscriminator(gatewaySchema.getDiscriminator()));
		if(!(gatewaySchema instanceof DateSchema)) {
			destSchema.setEnum(gatewaySchema.getEnum());
		}
		destSchema.setExample(gatewaySchema.getExample());
		destSchema.setExclusiveMaximum(gatewaySchema.getExclusiveMaximum());
		destSchema.setExclusiveMinimum(gatewaySchema.getExclusiveMinimum());
		destSchema.setExternalDocs(toOpenAPIExtenalDocs(gatewaySchema.getExternalDocs()));
		destSchema.setMaximum(gatewaySchema.getMaximum());
		destSchema.setFormat(gatewaySchema.getFormat());
		destSchema.setMaxItems(gatewaySchema.getMaxItems());
		destSchema.setMaxLength(gatewaySchema.getMaxLength());
		destSchema.setMaxProperties(gatewaySchema.getMaxProperties());
		destSchema.setMinimum(gatewaySchema.getMinimum());
		destSchema.setMinLength(gatewaySchema.getMinLength());
		destSchema.setMinItems(gatewaySchema.getMinItems());
		destSchema.setMinProperties(gatewaySchema.getMinProperties());
		destSchema.setMultipleOf(gatewaySchema.getMultipleOf());
		destSchema.setName(gatewaySchema.getName());
		destSchema.setNot(toOpenAPISchema(gatewaySchema.getNot()));
		destSchema.setNullable(gatewaySchema.getNullable());
		destSchema.setPattern(gatewaySchema.getPattern());
		destSchema.setProperties(convertSchemas(gatewaySchema.getProperties()));
		destSchema.setReadOnly(gatewaySchema.getReadOnly());
		destSchema.setRequired(gatewaySchema.getRequired());
		destSchema.setTitle(gatewaySchema.getTitle());
		// A schema with a $ref gets no type, so only the reference is emitted. Otherwise the
		// gateway type overrides whatever type the Swagger subclass set. For example, "composed"
		// becomes "object" and "string" stays "string".
		if(gatewaySchema.get$ref() != null) {
			destSchema.setType(null);
		}else {
			String type = gatewaySchema.getType();
			destSchema.setType("composed".equals(type)?"object":type);
		}
		destSchema.setUniqueItems(gatewaySchema.getUniqueItems());
		destSchema.setWriteOnly(gatewaySchema.getWriteOnly());
		destSchema.setXml(convertXml(gatewaySchema.getXml()));
		
		return destSchema;
	}
	
	private io.swagger.v3.oas.models.media.Discriminator toOpenAPIDiscriminator(
			com.zallador.apigateway.api.model.rest.openapi.Discriminator gatewayDiscriminator) {
		if(gatewayDiscriminator== null) return null;
		
		io.swagger.v3.oas.models.media.Discriminator destDiscriminator = new Discriminator();
		destDiscriminator.setMapping(gatewayDiscriminator.getMapping());
		destDiscriminator.setPropertyName(gatewayDiscriminator.getPropertyName());
		
		return destDiscriminator;
	}

	/**
	 * Entries whose value converts to null are left out. The result is a HashMap, so the original
	 * key order is not kept in the output.
	 */
	private Map<String, io.swagger.v3.oas.models.media.Schema> convertSchemas(
			Map<String, Schema> gatewaySchemas) { 
		if(gatewaySchemas == null) return null;

		Map<String, io.swagger.v3.oas.models.media.Schema> openAPISchema = new HashMap<>();
		
		for (Map.Entry<String, Schema> schema : gatewaySchemas.entrySet()) {
			io.swagger.v3.oas.models.media.Schema destSchema = toOpenAPISchema(schema.getValue());
			if(destSchema == null) continue;
			openAPISchema.put(schema.getKey(), destSchema);
		}
			 
		return openAPISchema;
	}

	private XML convertXml(Xml xml) {
		if(xml != null) {
			io.swagger.v3.oas.models.media.XML destXml = new XML();

			destXml.setName(xml.getName());
			destXml.setNamespace(xml.getNamespace());
			destXml.setPrefix(xml.getPrefix());
			destXml.setWrapped(xml.getWrapped());
			destXml.setAttribute(xml.getAttribute());
			destXml.setExtensions(xml.getVendorExtensions());

			return destXml;
		}
		return null;
	}

	private Map<String, io.swagger.v3.oas.models.parameters.Parameter> convertParameters(
			Map<String, Parameter> gatewayParameters) {
		if(gatewayParameters == null) return null;

		Map<String, io.swagger.v3.oas.models.parameters.Parameter> destParameters = new HashMap<String, io.swagger.v3.oas.models.parameters.Parameter>();
		
		gatewayParameters.entrySet()
			.forEach(entry -> destParameters.put(entry.getKey(), setParameter(entry.getValue())));
		
		return destParameters;
	}
	
	/**
	 * Null elements become null elements, so list positions match the input.
	 */
	private final List<io.swagger.v3.oas.models.parameters.Parameter> convertParameters(List<Parameter> gatewayParameters) {
		if(gatewayParameters == null) return null;
		
		List<io.swagger.v3.oas.models.parameters.Parameter> destParameters = new ArrayList<>();
		
		gatewayParameters.forEach(each -> destParameters.add(setParameter(each)));
		
		return destParameters;
	}

	/**
	 * Copies every field of a gateway parameter, converting its content, examples and schema
	 * recursively. A null input gives null.
	 */
	private io.swagger.v3.oas.models.parameters.Parameter setParameter(Parameter gatewayParameter) {
		
		if(gatewayParameter == null) return null;

		io.swagger.v3.oas.models.parameters.Parameter destParam = new io.swagger.v3.oas.models.parameters.Parameter();

		destParam.setExtensions(gatewayParameter.getVendorExtensions());
		destParam.setAllowEmptyValue(gatewayParameter.isAllowEmptyValue());
		destParam.setDescription(gatewayParameter.getDescription());
		destParam.setName(gatewayParameter.getName());
		destParam.set$ref(gatewayParameter.get$ref());
		destParam.setAllowReserved(gatewayParameter.getAllowReserved());
		destParam.setContent(toOpenAPIContent(gatewayParameter.getContent()));
		destParam.setExamples(toOpenAPIExamples(gatewayParameter.getExamples()));
		// The single example is taken from getExtendedExample.
		destParam.setExample(gatewayParameter.getExtendedExample());
		destParam.setDeprecated(gatewayParameter.getDeprecated());
		destParam.setExplode(gatewayParameter.getExplode());
		destParam.setSchema(toOpenAPISchema(gatewayParameter.getSchema()));
		destParam.setRequired(gatewayParameter.getRequired());

		Parameter.StyleEnum style = gatewayParameter.getStyle();
		// The upper-cased style name must equal a Swagger constant. For example, "spaceDelimited"
		// becomes SPACEDELIMITED. Otherwise valueOf throws IllegalArgumentException, which reaches
		// the caller of toOpenAPI.
		if(style != null) {
			destParam.setStyle(io.swagger.v3.oas.models.parameters.Parameter.StyleEnum
					.valueOf(style.toString().toUpperCase()));
		}
		
		destParam.setIn(gatewayParameter.getIn());
		
		return destParam;
	}

	/**
	 * Keys are media type strings, copied unchanged. Entries with a null media type are skipped.
	 */
	private Content toOpenAPIContent(Map<String, MediaType> gatewayContent) {
		if(gatewayContent == null ) return null;
		
		Content destContent = new Content();
		
		gatewayContent.entrySet()
			.forEach(each -> {
				
				MediaType gatewayMediaType = each.getValue();
				if(gatewayMediaType == null) return;
				
				io.swagger.v3.oas.models.media.MediaType destMediaType  = new io.swagger.v3.oas.models.media.MediaType();
				destMediaType.setExtensions(gatewayMediaType.getVendorExtensions());
				destMediaType.setExample(gatewayMediaType.getExample());
				destMediaType.setSchema(toOpenAPISchema(gatewayMediaType.getSchema()));
				destMediaType.setEncoding(toOpenAPIEncoding(gatewayMediaType.getEncoding()));
				
				// a single example takes precedence over the examples map
				if(gatewayMediaType.getExample() == null) {
					destMediaType.setExamples(toOpenAPIExamples(gatewayMediaType.getExamples()));
				}
				
				destContent.put(each.getKey(), destMediaType);
			});
		
		return destContent;
 	}

	private Map<String, io.swagger.v3.oas.models.media.Encoding> toOpenAPIEncoding(
			Map<String, Encoding> gatewayEncodingMap) {
		if(gatewayEncodingMap == null) return null;
		
		Map<String, io.swagger.v3.oas.models.media.Encoding> destEncodingMap = new HashMap<>();
		gatewayEncodingMap.entrySet()
			.forEach(each -> {
				Encoding gatewayEncoding = each.getValue();
				if(gatewayEncoding == null) return;
				
				io.swagger.v3.oas.models.media.Encoding destEncoding = new io.swagger.v3.oas.models.media.Encoding();
				destEncoding.setExtensions(gatewayEncoding.getVendorExtensions());
				destEncoding.setAllowReserved(gatewayEncoding.getAllowReserved());
				destEncoding.setContentType(gatewayEncoding.getContentType());
				destEncoding.setExplode(gatewayEncoding.getExplode());
				Encoding.StyleEnum style = gatewayEncoding.getStyle();
				// The style maps by upper-cased name, as for parameters. A name with no matching
				// Swagger constant makes valueOf throw.
				if(style != null) {
					destEncoding.setStyle(io.swagger.v3.oas.models.media.Encoding.StyleEnum
							.valueOf(style.toString().toUpperCase()));
				}
				destEncoding.setHeaders(toOpenAPIHeaders(gatewayEncoding.getHeaders()));
				
				destEncodingMap.put(each.getKey(), destEncoding);
				
			});
		
		return destEncodingMap;
	}

	/**
	 * Null header values are skipped. Each header's style, content, schema and examples are
	 * converted recursively.
	 */
	private Map<String,io.swagger.v3.oas.models.headers.Header> toOpenAPIHeaders(
			Map<String, Header> gatewayHeaders) {
		
		if(gatewayHeaders == null) return null;

		Map<String, io.swagger.v3.oas.models.headers.Header> destHeaders = new HashMap<>();
		
		gatewayHeaders.entrySet()
			.forEach(each -> {
				Header value = each.getValue();
				if(value != null) {
					io.swagger.v3.oas.models.headers.Header header = new io.swagger.v3.oas.models.headers.Header();
					header.setExtensions(value.getVendorExtensions());
					Parameter.StyleEnum style = value.getStyle();
					// The gateway's parameter style is mapped onto Swagger's header style enum by
					// name. A style with no header constant makes valueOf throw.
					if(style != null) {
						header.setStyle(io.swagger.v3.oas.models.headers.Header.StyleEnum.valueOf(style.toString().toUpperCase()));
					}
					header.setExplode(value.getExplode());
					header.set$ref(value.get$ref());
					header.setContent(toOpenAPIContent(value.getContent()));
					header.setDeprecated(value.getDeprecated());
					header.setDescription(value.getDescription());
					header.setExample(value.getExample());
					Boolean required = value.getRequired();
					header.setRequired(required);
					header.setSchema(toOpenAPISchema(value.getSchema()));
					header.setExamples(toOpenAPIExamples(value.getExamples()));
					
					destHeaders.put(each.getKey(), header);
				}
				
			});
		
		return destHeaders;
	}

	/**
	 * Copies examples field by field and skips null values.
	 */
	private Map<String, io.swagger.v3.oas.models.examples.Example> toOpenAPIExamples(
			Map<String, Example> gatewayExamples) {
		
		if(gatewayExamples == null) return null;

		Map<String, io.swagger.v3.oas.models.examples.Example> destExamples = new HashMap<>();
		
		gatewayExamples.entrySet()
			.forEach(each -> {
				Example value = each.getValue();
				if(value != null) {
					io.swagger.v3.oas.models.examples.Example example = new io.swagger.v3.oas.models.examples.Example();
					example.setExtensions(value.getVendorExtensions());
					example.setDescription(value.getDescription());
					example.set$ref(value.get$ref());
					example.setExternalValue(value.getExternalValue());
					example.setSummary(value.getSummary());
					example.setValue(value.getValue());
					destExamples.put(each.getKey(), example);
				}
				
			});
		
		return destExamples;
	}
	
	/**
	 * Converts security schemes declared in the API's own components. The In and Type enums are
	 * mapped by upper-cased name, for example "apiKey" to APIKEY or "oauth2" to OAUTH2.
	 */
	private Map<String, io.swagger.v3.oas.models.security.SecurityScheme> toOpenAPISecuritySchema(
			Map<String, com.zallador.apigateway.api.model.rest.openapi.component.SecurityScheme> gatewaySecuritySchemas) {
		if(gatewaySecuritySchemas == null) return null;

		Map<String, io.swagger.v3.oas.models.security.SecurityScheme> destSecuritySchems = new HashMap<>();
		
		gatewaySecuritySchemas.entrySet()
			.forEach(entry -> {
				com.zallador.apigateway.api.model.rest.openapi.component.SecurityScheme value = entry.getValue();
				if(value != null) {
					io.swagger.v3.oas.models.security.SecurityScheme securityScheme = new io.swagger.v3.oas.models.security.SecurityScheme();
					
					securityScheme.setExtensions(value.getVendorExtensions());
					securityScheme.set$ref(value.get$ref());
					securityScheme.setBearerFormat(value.getBearerFormat());
					securityScheme.setDescription(value.getDescription());
					securityScheme.setFlows(toOpenAPIOauthFlows(value.getFlows()));
					
					com.zallador.apigateway.api.model.rest.openapi.component.SecurityScheme.In in = value.getIn();
					if(in != null) {
						securityScheme.setIn(io.swagger.v3.oas.models.security.SecurityScheme.In
								.valueOf(in.toString().toUpperCase()));
					}
					
					securityScheme.setName(value.getName());
					securityScheme.setOpenIdConnectUrl(value.getOpenIdConnectUrl());
					securityScheme.setScheme(value.getScheme());
					
					com.zallador.apigateway.api.model.rest.openapi.component.SecurityScheme.Type type = value.getType();
					if(type != null) {
						securityScheme.setType(io.swagger.v3.oas.models.security.SecurityScheme.Type.valueOf(type.toString().toUpperCase()));
					}
					destSecuritySchems.put(entry.getKey(), securityScheme);
				}
			});
		
		return destSecuritySchems;
	}

	/**
	 * Each of the four flow kinds is converted separately. An absent flow stays null.
	 */
	private OAuthFlows toOpenAPIOauthFlows(
			com.zallador.apigateway.api.model.rest.openapi.component.OAuthFlows gatewayOauthFlows) {
		
		if(gatewayOauthFlows == null) return null;
	
		OAuthFlows destFlows = new OAuthFlows();
		destFlows.setExtensions(gatewayOauthFlows.getVendorExtensions());
		destFlows.setAuthorizationCode(toOpenAPIOauthFlow(gatewayOauthFlows.getAuthorizationCode()));
		destFlows.setClientCredentials(toOpenAPIOauthFlow(gatewayOauthFlows.getClientCredentials()));
		destFlows.setImplicit(toOpenAPIOauthFlow(gatewayOauthFlows.getImplicit()));
		destFlows.setPassword(toOpenAPIOauthFlow(gatewayOauthFlows.getPassword()));
		
		return destFlows;
	}

	private OAuthFlow toOpenAPIOauthFlow(OAuth2Definition gatewayOauthFlow) {
		
		if(gatewayOauthFlow == null) return null;
		
		OAuthFlow definition = new OAuthFlow();
		
		definition.setExtensions(gatewayOauthFlow.getVendorExtensions());
		definition.setAuthorizationUrl(gatewayOauthFlow.getAuthorizationUrl());
		
		definition.setRefreshUrl(gatewayOauthFlow.getRefreshUrl());
		definition.setScopes(toOpenAPIScopes(gatewayOauthFlow.getScopes()));
		
		definition.setTokenUrl(gatewayOauthFlow.getTokenUrl());
		
		return definition;
	}

	/**
	 * Each scope name and its description are added in the input map's iteration order.
	 */
	private Scopes toOpenAPIScopes(Map<String, String> gatewayScopes) {
		if(gatewayScopes == null) return null;
		
		Scopes scopes = new Scopes();
		gatewayScopes.entrySet().forEach(x -> scopes.addString(x.getKey(), x.getValue()));
		
		return scopes;
	}

	/**
	 * Null request bodies are skipped. The rest are converted through the single-body overload.
	 */
	private Map<String, io.swagger.v3.oas.models.parameters.RequestBody> toOpenAPIRequestBody(
			Map<String, RequestBody> gatewayRequestBody) {
		if(gatewayRequestBody == null) return null;

		Map<String, io.swagger.v3.oas.models.parameters.RequestBody> destRequestBodies = new HashMap<>();
		gatewayRequestBody.entrySet()
			.forEach(entry -> {
				RequestBody value = entry.getValue();
				if(value != null) {
					destRequestBodies.put(entry.getKey(), toOpenAPIRequestBody(value));
				}
			});
		
		return destRequestBodies;
	}

	private io.swagger.v3.oas.models.parameters.RequestBody toOpenAPIRequestBody(
			RequestBody gatewayRequestBody) {
		if(gatewayRequestBody == null) return null;
		
		io.swagger.v3.oas.models.parameters.RequestBody destRequestBody = new io.swagger.v3.oas.models.parameters.RequestBody();
		
		destRequestBody.setDescription(gatewayRequestBody.getDescription());
		destRequestBody.setExtensions(gatewayRequestBody.getVendorExtensions());
		destRequestBody.set$ref(gatewayRequestBody.get$ref());
		destRequestBody.setContent(toOpenAPIContent(gatewayRequestBody.getContent()));
		destRequestBody.setRequired(gatewayRequestBody.getRequired());
		
		return destRequestBody;
	}

	private Map<String, ApiResponse> toOpenAPIResponse(Map<String, Response> gatewayResponse) {
		if(gatewayResponse == null) return null;
		
		return toOpenAPIResponse(gatewayResponse.entrySet());
	}

	/**
	 * Keys are response codes such as "200" or "default". Null responses are skipped.
	 */
	private Map<String, ApiResponse> toOpenAPIResponse(Set<Entry<String, Response>> response) {
		
		if(response == null) return null;
		
		Map<String, ApiResponse> destResponses = new HashMap<>();
		
		for(Entry<String, Response> entry : response) {
			
			Response value = entry.getValue();
			if(value == null) continue;
			
			ApiResponse destResponse = new ApiResponse();
				
			// An empty string replaces a missing description, because OpenAPI requires every
			// response object to have a description.
			destResponse.setDescription(value.getDescription() == null? "": value.getDescription());
			destResponse.setContent(toOpenAPIContent(value.getContent()));
			destResponse.setExtensions(value.getVendorExtensions());
			destResponse.set$ref(value.get$ref());
			destResponse.setHeaders(toOpenAPIHeaders(value.getHeadersV3()));
			destResponse.setLinks(toOpenAPILinks(value.getLinks()));
			
			destResponses.put(entry.getKey(), destResponse);
		}
		
		return destResponses;
	}
	
	/**
	 * Null links are skipped. A link's parameters map is passed through as-is, and its headers and
	 * server are converted.
	 */
	private Map<String, io.swagger.v3.oas.models.links.Link> toOpenAPILinks(
			Map<String, Link> gatewayLinks) {
		if(gatewayLinks == null) return null;
		Map<String, io.swagger.v3.oas.models.links.Link> destLinks = new HashMap<>();
		
		for(Entry<String,Link> entry : gatewayLinks.entrySet()) {
			
			Link value = entry.getValue();
			if(value == null)continue;
			
			io.swagger.v3.oas.models.links.Link destLink = new io.swagger.v3.oas.models.links.Link();
			destLink.setHeaders(toOpenAPIHeaders(value.getHeaders()));
			destLink.setExtensions(value.getVendorExtensions());
			destLink.set$ref(value.get$ref());
			destLink.setDescription(value.getDescription());
			destLink.setOperationId(value.getOperationId());
			destLink.setOperationRef(value.getOperationRef());
			destLink.setParameters(value.getParameters());
			destLink.setServer(toOpenAPIServer(value.getServer()));
			
			destLinks.put(entry.getKey(), destLink);
		}
		
		return destLinks;
	}
	
	private Server toOpenAPIServer(com.zallador.apigateway.api.model.rest.openapi.Server gatewayServer) {
		
		if(gatewayServer == null) return null;
		
		Server destServer = new Server();
		destServer.setUrl(gatewayServer.getUrl());
		destServer.setDescription(gatewayServer.getDescription());
		destServer.setExtensions(gatewayServer.getVendorExtensions());
		destServer.setVariables(toOpenAPIServerVariables(gatewayServer.getVariables()));
		
		return destServer;
	}
	
	/**
	 * Null servers become null elements, since toOpenAPIServer returns null for them.
	 */
	private List<Server> toOpenAPIServers(
			List<com.zallador.apigateway.api.model.rest.openapi.Server> gatewayServers) {
		if(gatewayServers == null) return null;
		
		List<Server> destServers = new ArrayList<>();
		gatewayServers.forEach(eachServer -> destServers.add(toOpenAPIServer(eachServer)));
		logger.traceString("GatewayAPI to OpenAPI : set servers is done");
		return destServers;
	}
	
	/**
	 * Each variable is converted, with null values kept as null entries, and then the extensions
	 * are copied.
	 */
	private ServerVariables toOpenAPIServerVariables(
			com.zallador.apigateway.api.model.rest.openapi.ServerVariables gatewayServerVariables) {
		if(gatewayServerVariables == null) return null;
		
		ServerVariables destServerVariables = new ServerVariables();
		gatewayServerVariables.entrySet()
			.forEach(variable -> {
				destServerVariables.put(variable.getKey(), toOpenAPIServerVariable(variable.getValue()));
			});
		destServerVariables.setExtensions(gatewayServerVariables.getExtensions());
		
		return destServerVariables;
	}

	private ServerVariable toOpenAPIServerVariable(
			com.zallador.apigateway.api.model.rest.openapi.ServerVariable gatewayServerVariable) {
		if(gatewayServerVariable == null) return null;
		
		ServerVariable destServerVariable = new ServerVariable();
		
		destServerVariable.setEnum(gatewayServerVariable.getEnum());
		destServerVariable.setDefault(gatewayServerVariable.getDefault());
		destServerVariable.setExtensions(gatewayServerVariable.getVendorExtensions());
		destServerVariable.setDescription(gatewayServerVariable.getDescription());
		
		return destServerVariable;
	}
	
	/**
	 * Each callback maps expressions to path items. These go through the same path conversion as
	 * top-level paths, so callback operations also drop disabled operations and get scope-based
	 * security. Operations can in turn contain callbacks, so the two methods recurse.
	 */
	private Map<String, io.swagger.v3.oas.models.callbacks.Callback> toOpenAPICallbacks(
			Map<String, Callback> gatewayCallbacks) throws Exception{
		if(gatewayCallbacks == null) return null;
		Map<String, io.swagger.v3.oas.models.callbacks.Callback> destCallbacks = new HashMap<>();
		
		for(Entry<String, Callback> callbackEntry : gatewayCallbacks.entrySet()) {
			Callback value = callbackEntry.getValue();
			if(value == null)continue;
			
			io.swagger.v3.oas.models.callbacks.Callback callback = new io.swagger.v3.oas.models.callbacks.Callback();
			
			callback.setExtensions(value.getVendorExtensions());
			
			Map<String, Path> callbacksMap = value.getCallbacksMap();
			if(callbacksMap != null) {
				for(Entry<String, Path> entry: callbacksMap.entrySet()) {
					String pathKey = entry.getKey();
					callback.addPathItem(pathKey, toOpenAPICallbackPath(pathKey, entry.getValue()));
				}
			}
			
			destCallbacks.put(callbackEntry.getKey(), callback);
		}
		
		return destCallbacks;
	}

	/**
	 * Used for both top-level paths and callback paths. Path-level parameters, servers and
	 * operations are converted here.
	 */
	private PathItem toOpenAPICallbackPath(String pathKey, Path gatewayPath) throws Exception {
		if(gatewayPath == null) return null;
		PathItem destPath = new PathItem();
		destPath.setParameters(convertParameters(gatewayPath.getParameters(null)));
		destPath.setExtensions(gatewayPath.getVendorExtensions());
		destPath.set$ref(gatewayPath.get$ref());
		String summary = gatewayPath.getSummary();
		// Falls back to the display name when the summary is null or empty.
		destPath.setSummary(StringUtils.isEmpty(summary)? gatewayPath.getDisplayName():summary );
		destPath.setServers(toOpenAPIServers(gatewayPath.getServers()));
		destPath.setDescription(gatewayPath.getDescription());
		
		setOperations(destPath, gatewayPath, pathKey);
		
		return destPath;
	}
	
	/**
	 * Returns an empty Paths rather than null, so the document always has a paths object.
	 */
	private Paths toOpenAPIPaths(Map<String, Path> gatewayPaths, String specAudienceType) throws Exception {
		Paths destPaths = new Paths();
		if(gatewayPaths == null) return destPaths;
		
		for (Entry<String, Path> entry : gatewayPaths.entrySet()) {
			logger.debugString(() -> "Converting to open api path " + entry.getKey());
			String relPath = entry.getKey();
			Path path = entry.getValue();
			// disabled paths are only exported for the provider audience
			if("provider".equalsIgnoreCase(specAudienceType)
					|| path.getEnabled()) {
				destPaths.addPathItem(relPath, toOpenAPICallbackPath(relPath, path));
			}
		}
		
		return destPaths;
	}
	
	/**
	 * Each of the eight HTTP methods is converted only when it is present and enabled. This filter
	 * ignores the audience, so disabled operations are dropped even for "provider".
	 */
	private void setOperations(PathItem destPath, Path gatewayPath, String pathKey) throws Exception {
		if(gatewayPath == null) return;
		Operation operationGet = gatewayPath.getGet();

		if(operationGet != null && operationGet.getEnabled()) {
			logger.debugString("Converting to get operation");
			io.swagger.v3.oas.models.Operation destOperation = new io.swagger.v3.oas.models.Operation();
			addOperation(destOperation, operationGet, "get");
			destPath.setGet(destOperation);
		}

		Operation operationPut = gatewayPath.getPut();
		if(operationPut != null && operationPut.getEnabled()) {
			logger.debugString("Converting to put operation");
			io.swagger.v3.oas.models.Operation destOperation = new io.swagger.v3.oas.models.Operation();
			addOperation(destOperation, operationPut, "put");
			destPath.setPut(destOperation);
		}
		Operation operationPost = gatewayPath.getPost();
		if(operationPost != null && operationPost.getEnabled()) {
			logger.debugString("Converting to post operation");
			io.swagger.v3.oas.models.Operation destOperation = new io.swagger.v3.oas.models.Operation();
			addOperation(destOperation, operationPost, "post");
			destPath.setPost(destOperation);
		}
		Operation operationDelete = gatewayPath.getDelete();
		if(operationDelete != null && operationDelete.getEnabled()) {
			logger.debugString("Converting to delete operation");
			io.swagger.v3.oas.models.Operation destOperation = new io.swagger.v3.oas.models.Operation();
			addOperation(destOperation, operationDelete, "delete");
			destPath.setDelete(destOperation);
		}
		Operation operationPatch = gatewayPath.getPatch();
		if(operationPatch != null && operationPatch.getEnabled()) {
			logger.debugString("Converting to patch operation");
			io.swagger.v3.oas.models.Operation destOperation = new io.swagger.v3.oas.models.Operation();
			addOperation(destOperation, operationPatch, "patch");
			destPath.setPatch(destOperation);
		}
		Operation operationHead = gatewayPath.getHead();
		if(operationHead != null && operationHead.getEnabled()) {
			logger.debugString("Converting to head operation");
			io.swagger.v3.oas.models.Operation destOperation = new io.swagger.v3.oas.models.Operation();
			addOperation(destOperation, operationHead, "head");
			destPath.setHead(destOperation);
		}
		Operation operationOptions = gatewayPath.getOptions();
		if(operationOptions != null && operationOptions.getEnabled()) {
			logger.debugString("Converting to options operation");
			io.swagger.v3.oas.models.Operation destOperation = new io.swagger.v3.oas.models.Operation();
			addOperation(destOperation, operationOptions, "options");
			destPath.setOptions(destOperation);
		}
		Operation operationTrace = gatewayPath.getTrace();
		if(operationTrace != null && operationTrace.getEnabled()) {
			logger.debugString("Converting to trace operation");
			io.swagger.v3.oas.models.Operation destOperation = new io.swagger.v3.oas.models.Operation();
			addOperation(destOperation, operationTrace, "trace");
			destPath.setTrace(destOperation);
		}
		
		// path level scopes override the security of every operation on the path
		List<io.swagger.v3.oas.models.security.SecurityRequirement> securityRequirements = readSecuritySchemes(gatewayPath.getScopes());
		// A null result means the path has no scopes, so the security set by addOperation stays.
		// Example: if the path has scopes [a] and its get operation has [b], get ends up with only
		// the requirement derived from a.
		if(securityRequirements != null) {
			destPath.readOperationsMap().forEach((httpMethod,op) ->{
				op.setSecurity(securityRequirements);
			});
		}
		
		logger.traceString(() -> "GatewayAPI to OpenAPI : set operation " + pathKey + " is done");
	}
	
	/**
	 * Returns null rather than an empty list when there are no scopes. Callers then leave security
	 * unset, whereas an empty list would declare the operation open in OpenAPI.
	 */
	private List<io.swagger.v3.oas.models.security.SecurityRequirement> readSecuritySchemes(List<String> operationScopes) {
		List<io.swagger.v3.oas.models.security.SecurityRequirement> securityRequirements = 
				new ArrayList<io.swagger.v3.oas.models.security.SecurityRequirement>();
		if (CollectionUtils.isEmpty(operationScopes)) {
			return null;
		}
		// The authorization server alias comes from a server property and defaults to "local". It
		// picks which server's scope names the API scopes are mapped to.
		String authServerAlias = wattPropertyManager.getWattProperty("watt.server.oauth.authServer.alias", "local", logger);		
		// One requirement is built per scope, each naming the oAuth2Token scheme with the mapped
		// scope. The scopes are therefore alternatives: [s1, s2] gives two requirements, and
		// either one satisfies the operation.
		operationScopes.forEach(scope->{
			io.swagger.v3.oas.models.security.SecurityRequirement securityItem = new io.swagger.v3.oas.models.security.SecurityRequirement();
			securityItem.addList("oAuth2Token", scopeManager.getMappedAuthServerScopeForAPiScope(getOAuth2ScopeName(scope), authServerAlias)); 
			securityRequirements.add(securityItem);
		});
		
		return securityRequirements;
	}
	
	/**
	 * Fills destOperation from the gateway operation. It is called by setOperations for each
	 * enabled method, with operationType set to the lower-case method name.
	 */
	private void addOperation(io.swagger.v3.oas.models.Operation destOperation, Operation gatewayOperation,String operationType) throws Exception{
		
		if(gatewayOperation != null){
			List<Parameter> gatewayParameters = new ArrayList<>();
			// Each element is cast to Parameter so the list overload of convertParameters can be
			// used.
			gatewayOperation.getParameters(null).stream().forEach(param -> gatewayParameters.add((Parameter) param));
			logger.debugString("Converting to operation level parameters");
			destOperation.setParameters(convertParameters(gatewayParameters));
			destOperation.setExtensions(gatewayOperation.getVendorExtensions());
			logger.debugString("Converting to operation level callbacks");
			destOperation.setCallbacks(toOpenAPICallbacks(gatewayOperation.getCallbacks()));
			destOperation.setDescription(gatewayOperation.getDescription());
			logger.debugString("Converting to operation level server uris");
			destOperation.setServers(toOpenAPIServers(gatewayOperation.getServers()));
			destOperation.setDeprecated(gatewayOperation.isDeprecated());
			destOperation.setExternalDocs(toOpenAPIExtenalDocs(gatewayOperation.getExternalDocs()));
			destOperation.setOperationId(gatewayOperation.getOperationId());
			
			// Request bodies are dropped for get and delete. Post, put, patch, head, options and
			// trace keep theirs.
			if(!"get".equalsIgnoreCase(operationType)
					&& !"delete".equalsIgnoreCase(operationType)) {
				logger.debugString("Converting to operation level request body");
				destOperation.setRequestBody(toOpenAPIRequestBody(gatewayOperation.getRequestBody()));
			}
			
			ApiResponses destApiResponses = new ApiResponses();
			logger.debugString("Converting to operation level responses");
			// Responses are keyed by status code in an ApiResponses map.
			destApiResponses.putAll(toOpenAPIResponse(gatewayOperation.getResponses()));
			destOperation.setResponses(destApiResponses);
			destOperation.setSummary(gatewayOperation.getSummary());
			destOperation.setTags(gatewayOperation.getTags());
			
			// Operation-level security comes from the operation's scopes. setOperations later
			// replaces it when the enclosing path has scopes of its own.
			List<io.swagger.v3.oas.models.security.SecurityRequirement> securityRequirements = readSecuritySchemes(gatewayOperation.getScopes());
			destOperation.setSecurity(securityRequirements);
		}
	}	
	
	/**
	 * Builds the top-level requirements. With no identification schemes, any inbound schemes form
	 * a single requirement. With AND, one requirement holds every name. With OR, there is one
	 * requirement per identification scheme, each also listing the inbound schemes. Example:
	 * EVALUATE_REQS {apiKey, oAuth2Token} with INBOUND_AUTH_REQS {inboundAuthTransport} gives
	 * [{inboundAuthTransport, apiKey}, {inboundAuthTransport, oAuth2Token}]. The order follows
	 * HashSet iteration.
	 */
	private void toOpenAPISecurityDefinitions(GatewayAPI api) throws Exception{
		// New collections, rather than cleared ones, so results handed out by earlier calls keep
		// their contents.
		securitySchemes = new HashMap<>();
		securityRequirements_ = new ArrayList<>();
		INBOUND_AUTH_REQS.clear();
		EVALUATE_REQS.clear();
		setAndConditionDetected(false);
		// The overridden visit callbacks are the only code here that fills the two sets and the
		// AND flag, and all three are read right after this call.
		visitIAMPolicyActions(api);
		
		// When neither set has entries, no requirement is added and the OpenAPI security stays
		// unset.
		if(EVALUATE_REQS.isEmpty()){
			if(!INBOUND_AUTH_REQS.isEmpty()){
				io.swagger.v3.oas.models.security.SecurityRequirement securityRequirement = new io.swagger.v3.oas.models.security.SecurityRequirement();
				for(String requirement : INBOUND_AUTH_REQS) {
					securityRequirement.addList(requirement);
				}
				securityRequirements_.add(securityRequirement);
			}
		}else if (isAndConditionDetected()) {
			// AND: all requirements must be met together
			io.swagger.v3.oas.models.security.SecurityRequirement securityRequirement = new io.swagger.v3.oas.models.security.SecurityRequirement();
			for(String requirement : INBOUND_AUTH_REQS) {
				securityRequirement.addList(requirement);
			}
			for(String requirement : EVALUATE_REQS) {
				securityRequirement.addList(requirement);
			}
			securityRequirements_.add(securityRequirement);
		}else {
			// OR: one alternative per identification requirement, each combined with inbound auth
			for (String evaluateRequirement : EVALUATE_REQS) {
				io.swagger.v3.oas.models.security.SecurityRequirement securityRequirement = new io.swagger.v3.oas.models.security.SecurityRequirement();
				for (String inboundAuthRequirement : INBOUND_AUTH_REQS) {
					securityRequirement.addList(inboundAuthRequirement);
				}
				securityRequirement.addList(evaluateRequirement);
				securityRequirements_.add(securityRequirement);
			}
		}
	}
}
