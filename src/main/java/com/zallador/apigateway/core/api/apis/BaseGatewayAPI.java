/*
 * Builds mocked response bodies for REST operations, and manages API versions and their model
 * conversions. Mocking goes operation by operation and status code by status code: for each
 * content type a non-empty example is used as is; otherwise a JSON or XML schema is found, a
 * sample is generated from it, and the sample is converted between JSON and XML when the schema
 * format differs from the content type. createNewVersion validates the request, clones this API,
 * links the two versions through the prevVersion and nextVersion ids, clones API-level and scope
 * policies, and keeps only version-templated gateway endpoints. Other methods walk the version
 * chain through DefaultAPIGatewayEngine lookups, convert paths and operations between
 * body/formData parameters and request bodies, and copy scopes or mocking settings from another
 * definition.
 */
package com.zallador.apigateway.core.api.apis;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.api.model.API;
import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.Scope;
import com.zallador.apigateway.api.model.mock.MockedResponse;
import com.zallador.apigateway.api.model.policy.Policy;
import com.zallador.apigateway.api.model.rest.AbstractParameter;
import com.zallador.apigateway.api.model.rest.ArrayProperty;
import com.zallador.apigateway.api.model.rest.MapProperty;
import com.zallador.apigateway.api.model.rest.MethodType;
import com.zallador.apigateway.api.model.rest.Model;
import com.zallador.apigateway.api.model.rest.ObjectProperty;
import com.zallador.apigateway.api.model.rest.Operation;
import com.zallador.apigateway.api.model.rest.Parameter;
import com.zallador.apigateway.api.model.rest.Path;
import com.zallador.apigateway.api.model.rest.Property;
import com.zallador.apigateway.api.model.rest.RefProperty;
import com.zallador.apigateway.api.model.rest.Response;
import com.zallador.apigateway.api.model.rest.RestAPI;
import com.zallador.apigateway.api.model.rest.StringSchemaModel;
import com.zallador.apigateway.api.model.rest.StringSchemaProperty;
import com.zallador.apigateway.api.model.rest.openapi.Components;
import com.zallador.apigateway.api.model.soap.SOAPAPI;
import com.zallador.apigateway.api.model.soap.SOAPOperation;
import com.zallador.apigateway.core.api.IBaseGatewayAPI;
import com.zallador.apigateway.core.api.engine.DefaultAPIGatewayEngine;
import com.zallador.apigateway.core.importer.ImporterContext;
import com.zallador.apigateway.core.importer.XSDImportResolver;
import com.zallador.apigateway.core.manager.APIManager;
import com.zallador.apigateway.core.manager.PolicyManager;
import com.zallador.apigateway.core.security.oauth2.OAuth2Util;
import com.zallador.apigateway.core.validators.APIValidator;
import com.zallador.pg.common.CommonUtils;
import com.zallador.pg.common.GatewayAPISchemaResolver;
import com.zallador.pg.common.LogUtils;
import com.zallador.pg.common.ModelConversionUtils;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.utils.CollectionUtils;
import com.zallador.pg.utils.PGUuidStringGenerator;

import io.apptik.json.JsonElement;
import io.apptik.json.JsonObject;
import io.apptik.json.generator.JsonGenerator;
import io.apptik.json.schema.Schema;
import io.apptik.json.schema.SchemaV4;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.SchemaTypeSystem;
import org.apache.xmlbeans.impl.xsd2inst.SampleXmlUtil;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.XML;

/**
 * BaseGatewayAPI class implements generic methods of REST and SOAP API
 *
 */
@JsonTypeInfo(
	    use = JsonTypeInfo.Id.NAME,
	    include = JsonTypeInfo.As.EXISTING_PROPERTY,
	    property = "type",
	    visible = true)
@JsonSubTypes({
	    // The "type" property of the JSON picks the concrete subclass by these names, and visible
	    // = true keeps that value on the deserialized object as well.
	    @JsonSubTypes.Type(value = RESTGatewayAPI.class, name = "REST"),
	    @JsonSubTypes.Type(value = ODataGatewayAPI.class, name = "ODATA"),
	    @JsonSubTypes.Type(value = SOAPGatewayAPI.class, name = "SOAP"),
	    @JsonSubTypes.Type(value = WebsocketGatewayAPI.class, name = "WEBSOCKET"),
	    @JsonSubTypes.Type(value = GraphQLGatewayAPI.class, name = "GRAPHQL")
	})

public abstract class BaseGatewayAPI<A extends BaseGatewayAPI<A>> extends GatewayAPI
	implements IBaseGatewayAPI<A> {

	
	// One static logger is shared by this class and all its subclasses; its entries are filed
	// under the APIManager class and the service-management facility.
	protected static final LogUtils log = new LogUtils(APIManager.class, ILoggerProvider.LoggingFacility.SERVICE_MANAGEMENT);
	// Plain PGLogger taken from the LogUtils wrapper; the wrapper itself is kept for coded
	// messages such as the one in generateFromSample.
	protected static final PGLogger logger = log.getLogger();

	// Each operation of the path is handled in turn, keyed by its HTTP method; produces is the
	// API-level content-type list, used when an operation declares none.
	public void generateMockedResponse(List<String> produces, com.zallador.apigateway.api.model.rest.Path path,
			RestAPI apiDef, Map<String, JsonNode> schemaMap) throws Exception {
		for (Map.Entry<String, Operation> eachOperation : path.fetchOperationMap().entrySet()) {
			Operation operation = eachOperation.getValue();
			generateMockedResponseForOperation(produces, path, apiDef, eachOperation.getKey(), operation, schemaMap);
		}
	}

	/**
	 * Generate the mocked response for each response key generated in {@link #generateMockedResponse()} method
	 */
	protected void generateMockedResponseForOperation(List<String> produces, com.zallador.apigateway.api.model.rest.Path path,
			RestAPI apiDef, String key, Operation operation, Map<String, JsonNode> schemaMap) throws Exception {
		logger.debugString(() -> "Generating mocked response for operation " + key);
		// A mocked response is built for each status-code key and stored on the operation under
		// that same key.
		for (Map.Entry<String, Response> eachResponse : operation.getResponses().entrySet()) {
			Response response = eachResponse.getValue();
			MockedResponse mockedResponse = getMockedResponseForStatusCode(produces, path, apiDef, key, operation,
					response, schemaMap);
			operation.addMockedResponse(eachResponse.getKey(), mockedResponse);
		}
	}

	/**
	 * Generate the Map of MockedResponse from the response schema and example based on the following
	 * criteria:<br>
	 * - Generate the response body from sample example when provided<br>
	 * - Generate the response body from schema when schema is provided<br>
	 */
	protected MockedResponse getMockedResponseForStatusCode(List<String> produces, Path path, RestAPI apiDef,
			String key, Operation operation, Response newResponse, Map<String, JsonNode> schemaMap)
			throws Exception {
		// Converts the response back to the older shape, where the schema map is keyed by content
		// type or by the single key "schema"; components are only passed in when an API definition
		// is present.
		Response response = ModelConversionUtils.convertFromNewResponse(newResponse, apiDef==null?null:apiDef.getComponents(), false);
		ObjectMapper mapper = new ObjectMapper();
		// Unknown fields are ignored, so resolved schema nodes with extra keywords still convert
		// to Property objects in getProperty.
		mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		MockedResponse mockedResponse = new MockedResponse();
		Map<String, Object> examples = response.getExamples();
		Map<String, Property> schemas = response.getSchema();
		List<String> operationProduces = operation.getProduces();
		// The operation's own produces list takes precedence over the API-level one; the set drops
		// duplicate content types and does not keep their order.
		Set<String> finalProduces = new HashSet<>(operationProduces == null ? produces : operationProduces);
		// With no declared content types, the keys of the examples map are used, so examples
		// {"application/json": {...}} yield one content type to mock.
		if (finalProduces.isEmpty() && examples != null) {
			finalProduces.addAll(examples.keySet());
		}
		for (String contentType : finalProduces) {
			// The schema path runs only when no non-empty example exists for this content type.
			if (!generateFromSample(path, key, mockedResponse, examples, contentType)) {
				if (schemas == null) {
					mockedResponse.addResponseBody(contentType, "");
					logger.debugString("Mocked response is not generated as schema part is not provided");
					continue;
				}
				// The "schema" key holds one schema for every content type; only when it is absent
				// is a per-content-type entry looked up.
				Property schema = schemas.get("schema");
				if (schema == null) {
					if (!schemas.containsKey(contentType)) {
						mockedResponse.addResponseBody(contentType, "");
						logger.debugString(
								"Mocked response is not generated as schema is not provided for the content-type");
						continue;
					}
					schema = schemas.get(contentType);
				}
				String schemaString = "";
				// A schema held as a raw string is parsed into a structured property first; if the
				// result is still a string schema, the raw text is used directly below.
				if (schema instanceof StringSchemaProperty) {
					schema = CommonUtils.convertStringToProperty(((StringSchemaProperty) schema).getSchema(), logger, false);
				}
				if (schema instanceof StringSchemaProperty) {
					schemaString = ((StringSchemaProperty) schema).getSchema();
				} else if (schema instanceof RefProperty) {
					// For a reference with no API definition, an unknown name or an unparsable
					// model, the loop moves on without adding any body for this content type.
					if (apiDef == null) {
						continue;
					}
					String refKey = ((RefProperty) schema).getSimpleRef();
					Model model = apiDef.getDefinition(refKey);
					if (model == null) {
						continue;
					}
					if (model instanceof StringSchemaModel) {
						model = CommonUtils.convertStringToModel(((StringSchemaModel) model).getSchema(), logger, false);
						if (model == null) {
							continue;
						}
					}
					if (model instanceof StringSchemaModel) {
						schemaString = ((StringSchemaModel) model).getSchema();
					} else {
						// For a structured model, the resolved JSON schema is read from schemaMap,
						// which is keyed by the simple reference name.
						JsonNode jsonNode = schemaMap.get(refKey);
						if (jsonNode != null) {
							schemaString = jsonNode.toString();
						}
					}
				} else {
					// Inline schemas are normalised through getProperty in mock mode and then
					// written out as JSON schema text.
					Property property = getProperty(schema, mapper, apiDef, true);
					schemaString = property == null ? "" : mapper.writeValueAsString(property);
				}
				// An empty schema text, or a content type other than JSON or XML, still leaves an
				// empty body registered for the content type.
				if (schemaString.isEmpty()) {
					mockedResponse.addResponseBody(contentType, "");
				} else if (!sampleGenerationFromSchema(mockedResponse, contentType, schemaString)) {
					mockedResponse.addResponseBody(contentType, "");
				}
			}
		}
		return mockedResponse;
	}

	// Returns null for a null map; entries whose conversion yields null are left out, and each
	// kept entry gets the required flag of its source property.
	public Map<String, Property> getProperties(ObjectMapper mapper, Map<String, Property> properties,
			RestAPI apiDef, boolean isMockAPI)
			throws Exception {
		if (properties == null) {
			return null;
		}
		Property eachProperty;
		Map<String, Property> destProperty = new HashMap<>();
		for (Entry<String, Property> propsEntry : properties.entrySet()) {
			String propKey = propsEntry.getKey();
			Property eachProp = propsEntry.getValue();
			if ((eachProperty = getProperty(eachProp, mapper, apiDef, isMockAPI)) == null) {
				continue;
			}
			eachProperty.setRequired(eachProp.getRequired());
			destProperty.put(propKey, eachProperty);
		}
		return destProperty;
	}

	// Recursive normaliser: null gives null, and a property without a type comes back unchanged.
	// Object properties are copied with their children converted, primitives are returned as they
	// are, references are replaced by their resolved schema, and arrays get their items converted.
	// Unknown types log a warning and give null, which makes getProperties drop them.
	private Property getProperty(Property property, ObjectMapper mapper, RestAPI apiDef,
			boolean isMockAPI) throws Exception {
		Property result = null;
		if (property == null) {
			logger.warnString("Items field is not provided");
			return result;
		} else if (property.getType() == null) {
			logger.warnString("Type field is not provided");
			return property;
		}
		switch (property.getType()) {
		case "object":
			// Map properties are returned without recursing into them; object-typed properties of
			// any other class are also returned unchanged, after a warning.
			if (property instanceof MapProperty) {
				return property;
			} else if (property instanceof ObjectProperty) {
				result = new ObjectProperty(property);
			} else {
				logger.warn("0001.0020", MethodType.POST, property.getType());
				return property;
			}
			((ObjectProperty) result)
					.setProperties(getProperties(mapper, ((ObjectProperty) property).getProperties(), apiDef, isMockAPI));
			break;
		case "string":
		case "boolean":
		case "number":
		case "integer":
			return property;
		case "ref":
			// A reference with no API definition, or with a name the definition lacks, gives null,
			// which removes it from its parent.
			if (apiDef == null) {
				return null;
			}
			String refKey = ((RefProperty) property).getSimpleRef();
			Model model = apiDef.getDefinition(refKey);
			if (model == null) {
				return null;
			}
			// The reference map is built again from the whole API definition for each reference
			// property that is resolved.
			JsonNode node = GatewayAPISchemaResolver.mapSchemaReferences(apiDef, isMockAPI).get(refKey);
			try {
				return mapper.convertValue(node, Property.class);
			} catch (Exception e) {
				return property;
			}
		case "array":
			// Items are converted first; an array whose items give null is dropped as a whole.
			Property eachItemProperty = getProperty(((ArrayProperty) property).getItems(), mapper,
					apiDef, isMockAPI);
			if (eachItemProperty == null) {
				return null;
			}
			result = new ArrayProperty(property);
			// Arrays without bounds get 1 to 3 items, so the generated sample holds at least one
			// element and stays small.
			if (((ArrayProperty) result).getMaxItems() == null) {
				((ArrayProperty) result).setMaxItems(3);
			}
			if (((ArrayProperty) result).getMinItems() == null) {
				((ArrayProperty) result).setMinItems(1);
			}
			((ArrayProperty) result).setItems(eachItemProperty);
			break;
		default:
			logger.warnString("Invalid value for type (in items) in swagger file");
			break;
		}
		logger.traceString("Swagger to GatewayAPI : getProperty with name " + property.getName() + " is done");
		return result;
	}

	// Returns true once the example for the content type, turned into a string, is non-empty and
	// has been stored as the body; an empty example counts as missing, so the caller falls back to
	// the schema.
	private boolean generateFromSample(Path path, String key, MockedResponse mockedResponse,
			Map<String, Object> examples, String contentType) throws Exception {
		logger.debugString(() -> "Generating mocked response for content-type " + contentType);
		String sample = "";
		if (examples != null && examples.containsKey(contentType)) {
			Object sampleObj = examples.get(contentType);
			if (sample != null) {
				sample = CommonUtils.convertObjectToString(sampleObj);
			}
		}
		if (CollectionUtils.neitherNullNorEmpty(sample)) {
			// A JSON or XML example that does not parse is only reported at info level with the
			// path display name and operation key; it is still used as the body.
			if ("application/json".equals(contentType)
					&& !com.zallador.apigateway.api.util.CommonUtils.isJsonObject(sample)) {
				log.logMessage("0001.0117", new Object[] { "json", path.getDisplayName(), key }, "info");
			} else if ("application/xml".equals(contentType)
					&& !com.zallador.apigateway.api.util.CommonUtils.isXMLObject(sample)) {
				log.logMessage("0001.0117", new Object[] { "xml", path.getDisplayName(), key }, "info");
			}
			logger.debugString("Mocked response is generated from the example");
			mockedResponse.addResponseBody(contentType, sample);

			return true;
		}
		return false;
	}

	// Returns true for XML and JSON content types even when the schema text parses as neither
	// format, in which case no body is added here. Other content types return false, and the
	// caller then stores an empty body.
	private boolean sampleGenerationFromSchema(MockedResponse mockedResponse, String contentType, String schemaString) {
		logger.debugString(() -> "Sample to be generated from the schema : " + schemaString);
		if ("application/xml".equals(contentType)) {
			if (com.zallador.apigateway.api.util.CommonUtils.isXMLObject(schemaString)) {
				mockedResponse.addResponseBody(contentType, generateSampleFromXmlSchema(schemaString));
				logger.debugString("Sample generated successfully from the XML schema");
			} else if (com.zallador.apigateway.api.util.CommonUtils.isJsonObject(schemaString)) {
				String generatedJsonSample = generateSampleFromJsonSchema(schemaString);
				logger.debugString("Sample generated successfully from the JSON schema");
				try {
					// Generated JSON that starts with "[" is parsed as an array, anything else as
					// an object, before org.json renders it as XML; a conversion failure stores an
					// empty body.
					if (generatedJsonSample != null && generatedJsonSample.startsWith("[")) {
						JSONArray jsonArray = new JSONArray(generatedJsonSample);
						mockedResponse.addResponseBody(contentType, XML.toString(jsonArray));
					} else {
						JSONObject jsonFileObject = new JSONObject(generatedJsonSample);
						mockedResponse.addResponseBody(contentType, XML.toString(jsonFileObject));
					}
					logger.debugString("JSON Sample converted successfully to XML schema");
				} catch (Exception e) {
					mockedResponse.addResponseBody(contentType, "");
				}
			}
			return true;
		} else if ("application/json".equals(contentType)) {
			if (com.zallador.apigateway.api.util.CommonUtils.isJsonObject(schemaString)) {
				mockedResponse.addResponseBody(contentType, generateSampleFromJsonSchema(schemaString));
				logger.debugString("Sample generated successfully from the JSON schema");
			} else if (com.zallador.apigateway.api.util.CommonUtils.isXMLObject(schemaString)) {
				String xmlSample = generateSampleFromXmlSchema(schemaString);
				logger.debugString("Sample generated successfully from the XML schema");
				try {
					// The XML sample generated from the XSD is converted to a JSON object by
					// org.json; a parse failure stores an empty body.
					JSONObject xmlJSONObj = XML.toJSONObject(xmlSample);
					mockedResponse.addResponseBody(contentType, xmlJSONObj.toString());
					logger.debugString("XML Sample converted successfully to JSON schema");
				} catch (Exception e) {
					mockedResponse.addResponseBody(contentType, "");
				}
			}
			return true;
		}
		return false;
	}

	// References are inlined first, then the text is wrapped as a draft-4 schema and a sample is
	// produced by the generator. Any failure, such as a root that is not a JSON object, is logged
	// at debug level and gives "".
	public static String generateSampleFromJsonSchema(String schemaString) {
		schemaString = GatewayAPISchemaResolver.resolveReferences(schemaString, true);
		Schema jsonSchema = null;
		try {
			jsonSchema = (Schema) new SchemaV4().wrap((JsonObject) JsonElement.readFrom(schemaString));
			JsonGenerator gen = new JsonGenerator(jsonSchema, null);
			JsonElement generatedSample = gen.generate();
			return generatedSample.toString();
		} catch (Exception e) {
			logger.debugString(e.getMessage());
		}
		return "";
	}

	// Compiles the single XSD and builds a sample for its first global element, or for its first
	// global type when it declares no elements. It gives "" when compilation yields no type
	// system, when neither exists, or when an exception is thrown.
	public static String generateSampleFromXmlSchema(String schemaString) {
		XSDImportResolver resolver = new XSDImportResolver();
		ArrayList<String> schemaList = new ArrayList<>();
		schemaList.add(schemaString);
		try {
			resolver.compileSchema(schemaList);
			SchemaTypeSystem schemaTypeSys = resolver.getSchemaTypeSys();
			if (schemaTypeSys == null) {
				return "";
			}
			SchemaType[] globalElems = schemaTypeSys.documentTypes();
			SchemaType elem = null;
			if (globalElems != null && globalElems.length > 0) {
				elem = globalElems[0];
			}
			if (elem == null) {
				globalElems = schemaTypeSys.globalTypes();
				if (globalElems != null && globalElems.length > 0) {
					elem = globalElems[0];
				}
			}
			return elem == null ? "" : SampleXmlUtil.createSampleForType(elem);
		} catch (Exception e) {
			logger.debugString(e.getMessage());
		}
		return "";
	}

	// For every policy id in every scope of the original API, a clone is made, and the map from
	// old id to clone id is then applied to the cloned API's scopes. A policy id listed in two
	// scopes is cloned twice, and the map keeps the id of the later clone.
	private void replaceClonedPolicies(GatewayAPI api, GatewayAPI clonedApi, PolicyManager policyManager)
			throws Exception {
		Map<String, String> policiesMap = new HashMap<>();
		List<Scope> scopes = api.getScopes();
		if (scopes == null) {
			return;
		}
		for (Scope scope : scopes) {
			List<String> policies = scope.getPolicies();
			if (policies != null) {
				for (String policy : policies) {
					Policy clonedPolicy = policyManager.clonePolicy(policy);
					policiesMap.put(policy, clonedPolicy.getId());
				}
			}
		}
		clonedApi.replaceScopePolicies(policiesMap);
	}

	// Checks run before anything is cloned or changed: the name and requested version, the clone
	// inputs against this API's next version, and whether the requested version already exists
	// anywhere in the version chain.
	@Override
	public A createNewVersion(ImporterContext context) throws Exception {
		APIValidator.checkAPINameVersion(getApiName(), context.getApiVersion());
		APIValidator.validateCloneInputs(getNextVersion(), context.getApiVersion());

		LinkedList<GatewayAPI> apis = getAllVersion(false);
		APIValidator.isVersionExists(context.getApiVersion(), apis);

		@SuppressWarnings("unchecked")
		A clonedApi = cloneAPI();
		// clean up cloned oauth2 scope names
		OAuth2Util.clearOAuth2ScopeNames(clonedApi);

		// The service-registry display name is cleared on the copy's definition.
		API apiDefinition = clonedApi.getApiDefinition();
		
		if(apiDefinition != null) {
			apiDefinition.setServiceRegistryDisplayName(null);
		}
		
		// The new id links the two versions in both directions: this API's nextVersion and the
		// clone's prevVersion. The system version goes up by one, for example from 2 to 3.
		String newApiId = PGUuidStringGenerator.generate();
		this.setNextVersion(newApiId);
		clonedApi.setId(newApiId);
		clonedApi.setApiVersion(context.getApiVersion());
		clonedApi.setOwner(context.getOwner());
		clonedApi.setCreationDate(CommonUtils.getFormattedDate());
		clonedApi.setLastModified(null);
		// The new version starts inactive, without tracing, published to no portals and with no
		// last-modified date.
		clonedApi.setIsActive(false);
		clonedApi.setTracingEnabled(false);
		clonedApi.setPublishedPortals(new ArrayList<String>());
		clonedApi.setSystemVersion(this.getSystemVersion() + 1);
		clonedApi.setPrevVersion(this.getId());

		// The policy manager is looked up from the bean registry under the name "policyManager".
		PolicyManager policyManager = (PolicyManager) BeanConfigUtil.getInstance().getBean("policyManager");

		// API-level policies are cloned before scope policies are replaced; both steps use the
		// same manager.
		clonePolicies(clonedApi, policyManager);

		replaceClonedPolicies(this, clonedApi, policyManager);
		cloneGatewayEndpoints(clonedApi);
		// Trace entry of the new version holds the id of the source API, not of the clone.
		log("createApiVersion(): api " + this.getId());

		return clonedApi;

	}

	/**
	 * This method cleans the gateway endpoints that were cloned from base version
	 * and removes the endpoints if the gateway endpoint doesn't contain version
	 * attribute key
	 */
	public void cloneGatewayEndpoints(GatewayAPI clonedApi) {
		// A null endpoint map is replaced by an empty one. Otherwise only endpoints whose value
		// contains the "${apiVersion}" placeholder survive, e.g. {a: "/gw/${apiVersion}/x", b:
		// "/gw/v1/x"} keeps only a.
		if (clonedApi.getGatewayEndpoints() == null) {
			clonedApi.setGatewayEndpoints(new HashMap<>());
			return;
		}

		List<String> endpointNamesToRemove = new ArrayList<>();
		for (Map.Entry<String, String> gatewayEndpointEntry : clonedApi.getGatewayEndpoints().entrySet()) {
			String endpointName = gatewayEndpointEntry.getKey();
			String gatewayEndpoint = gatewayEndpointEntry.getValue();
			if (!gatewayEndpoint.contains("${apiVersion}")) {
				endpointNamesToRemove.add(endpointName);
			}
		}

		// Names are collected first and removed afterwards, so the map is not changed while it is
		// being iterated.
		for (String endpointNameToRemove : endpointNamesToRemove) {
			clonedApi.getGatewayEndpoints().remove(endpointNameToRemove);
		}
	}

	// The clone's API-level policy list is cleared, then refilled with the ids of fresh clones of
	// this API's policies, so the two versions do not share API-level policy ids.
	private void clonePolicies(GatewayAPI clonedApi, PolicyManager policyManager) throws Exception {
		clonedApi.setPolicies(null);
		List<String> policies = this.getPolicies();
		if (policies != null) {//Clone policies at api level
			for (String serviceLevelPolicy : policies) {
				Policy clonedPolicy = policyManager.clonePolicy(serviceLevelPolicy);
				clonedApi.addPolicy(clonedPolicy.getId());
			}
		}
	}


	@JsonIgnore
	public LinkedList<GatewayAPI> getAllVersion(boolean ignoreCurrentApi) {
		// Returns the chain ordered newest to oldest. The forward walk pushes this API and each
		// later version onto the front; the backward walk from prevVersion appends the older ones.
		// E.g. for v1 <- v2 <- v3 called on v2: forward gives [v3, v2], and backward gives [v3,
		// v2, v1].
		LinkedList<GatewayAPI> apis = new LinkedList<>();
		GatewayAPI gatewayApi = this;
		// The previous id is read before the loop because gatewayApi is reassigned during the
		// forward walk.
		String prevApiId = gatewayApi.getPrevVersion();
		while (gatewayApi != null) {
			GatewayAPI destApi = gatewayApi.fetchRequiredAPIAttributes();
			apis.addFirst(destApi);
			if (gatewayApi.getNextVersion() != null) {
				// The walk stops when the next version is not set or the engine returns no API for
				// its id.
				gatewayApi = DefaultAPIGatewayEngine.getInstance().getAPI(gatewayApi.getNextVersion());
			} else {
				break;
			}
		}
		// This API was added first and pushed to the back by later addFirst calls, so removeLast
		// drops exactly this API before older versions are appended.
		if (ignoreCurrentApi && !apis.isEmpty()) {
			apis.removeLast();
		}
		while (prevApiId != null) {
			if ((gatewayApi = DefaultAPIGatewayEngine.getInstance().getAPI(prevApiId)) != null) {
				GatewayAPI destApi = gatewayApi.fetchRequiredAPIAttributes();
				apis.add(destApi);
				prevApiId = gatewayApi.getPrevVersion();
			} else {
				prevApiId = null;
			}
		}
		return apis;
	}

	private void log(String txt) {
		// Trace messages use the code 0001.9999 and are prefixed with the class name.
		logger.trace("0001.9999", "BaseGatewayAPI." + txt);
	}

	/**
	 * this method used to convert soap/rest api object from old style to new one
	 */
	@Override
	public void convertToNewModel() {
		// The cast and call dispatch on the runtime type; APIs that are neither SOAP nor REST are
		// left unchanged.
		if(isSoapAPI()) {
			SOAPGatewayAPI soapAPI = (SOAPGatewayAPI) this;
			soapAPI.convertToNewModel();
		} else if (this.isRestAPI()) {
			RESTGatewayAPI restAPI = (RESTGatewayAPI) this;
			restAPI.convertToNewModel();
		}
		
	}

	// Refreshes request and response schemas of every operation: for REST through each path, for
	// SOAP through each operation's REST-enabled path. A definition with no paths or no operations
	// is left as it is.
	public void handleSchemas() {
		if (this.isRestAPI()) {
			RestAPI apiDef = (RestAPI) getApiDefinition();
			Map<String, Path> paths = apiDef.getPaths();
			if (paths == null) {
				return;
			}
			for (Entry<String, Path> pathEntries : paths.entrySet()) {
				updatePath(pathEntries.getValue());
			}
			apiDef.setPaths(paths);
		} else if (this.isSoapAPI()) {
			SOAPAPI apiDef = (SOAPAPI) getApiDefinition();
			Set<SOAPOperation> operations = apiDef.getOperationsInfo();
			if (operations == null) {
				return;
			}
			operations.forEach(operation -> updatePath(operation.getRestEnabledPath()));
		}
	}

	// For REST, each current path with the same key in the given definition takes over that path's
	// scopes, operation scopes and mocking settings; unmatched paths stay unchanged. For SOAP,
	// tags and the operation set are replaced outright, and then schemas are refreshed.
	public void updateAPIDefinitionForCentraSiteAPIs(com.zallador.apigateway.api.model.API apiDefinition) {
		if (this.isRestAPI()) {
			RestAPI curApiDef = (RestAPI) getApiDefinition();
			RestAPI newApiDef = (RestAPI) apiDefinition;
			Map<String, Path> newPaths = newApiDef.getPaths();
			Map<String, Path> paths = curApiDef.getPaths();
			if (paths == null || newPaths == null) {
				return;
			}
			for (Entry<String, Path> pathEntries : paths.entrySet()) {
				updateScopesInPath(pathEntries.getValue(), newPaths.get(pathEntries.getKey()));
				updateMockingInPath(pathEntries.getValue(), newPaths.get(pathEntries.getKey()));
			}
			curApiDef.setPaths(paths);
		}else if (this.isSoapAPI()) {
			SOAPAPI curApiDef = (SOAPAPI) getApiDefinition();
			SOAPAPI newApiDef = (SOAPAPI) apiDefinition;
			curApiDef.setTags(newApiDef.getTags());
			curApiDef.setOperationsInfo(newApiDef.getOperationsInfo());
			Set<SOAPOperation> operations = curApiDef.getOperationsInfo();
			operations.forEach(operation -> {
				updatePath(operation.getRestEnabledPath());
			});
		}
	}

	protected void convertToNewPath(com.zallador.apigateway.api.model.rest.Path path) {
		if(path == null) {
			return;
		}
		// The original list is read before it is replaced, so body and formData parameters can
		// still be passed to the operations below.
		List<Parameter> parameters = path.getParameters(null);

		logger.debugString("Converting path level form and body parameters to request body");
		logger.debugString("Converting path level path, query, header parameters to new parameter");
		path.setParameters(ModelConversionUtils.convertToNewParametersList(parameters, logger));
		
		Map<String, Operation> operations = path.fetchOperationMap();
		for(Entry<String, Operation> operationEntries : operations.entrySet()) {
			String key = operationEntries.getKey();
			logger.debugString(()->"Converting to new operation for : " + key);
			// Path-level parameters feed the request body of each operation except GET and DELETE,
			// which get null.
			convertToNewOperation(operationEntries.getValue(), !("get".equals(key) || "delete".equals(key)) ? parameters : null, logger);
		}
		// Path-level body and formData parameters are removed only after every operation has used
		// them.
		path.removeParameters(Arrays.asList("body", "formData"));
		
	}

	// Reverse of convertToNewPath: parameters go back to the old style, and the path request body
	// becomes body and form parameters. The request body is read before it is cleared, then each
	// operation is converted with the same components.
	protected void convertToOldPath(Path path, Components components) {
		if(path == null) {
			return;
		}
		List<Parameter> parameters = path.getParameters(null);
		
		logger.debugString("Converting path level path, query, header parameters to old parameter");
		path.setParameters(ModelConversionUtils.convertToOldParametersList(parameters, components));
		
		logger.debugString("Converting path level request body to form and body parameters");
		path.addParameters(ModelConversionUtils.convertRequestBodyToParameters(path.getRequestBody(), components, true, true));
		path.setRequestBody(null);
		
		Map<String, Operation> operations = path.fetchOperationMap();
		for(Entry<String, Operation> operationEntries : operations.entrySet()) {
			logger.debugString(()->"Converting to old operation for : " + operationEntries.getKey());
			convertToOldOperation(operationEntries.getValue(), components);
		}
		
	}

	private void convertToNewOperation(Operation operation, List<Parameter> resourceLevelParameters, PGLogger logger) {
		List<Parameter> parameters = operation.getParameters(null);
		
		logger.debugString("Converting operation level form and body parameters to request body");
		// The request body is built from the operation's body and form parameters plus any
		// resource-level ones, taking its consumes into account; those parameters are then removed
		// before the rest are converted.
		operation.setRequestBody(ModelConversionUtils.convertParametersToRequestBody(parameters, resourceLevelParameters, logger, operation.getConsumes()));
		operation.removeParameters(Arrays.asList("body", "formData"));
		
		logger.debugString("Converting operation level path, query, header parameters to new parameter");
		operation.setParameters(ModelConversionUtils.convertToNewParametersList(parameters, logger));
		
		Map<String, Response> responses = null;
		try {
			// If reading responses fails, null is passed on to the response conversion.
			responses = operation.getResponses();
		} catch (IOException e) {
			logger.debugString(e.getMessage());
		}
		logger.debugString("Converting responses to new responses");
		List<String> operationProduces = operation.getProduces();
		// Content types come from the operation, or from the API definition when the operation has
		// none, which assumes a REST definition.
		operation.setResponses(ModelConversionUtils.convertResponses(responses, logger, operationProduces==null?((RestAPI)this.getApiDefinition()).getProduces():operationProduces));
	}

	private void convertToOldOperation(Operation operation, Components components) {
		// Parameters are reverted, and then the request body is turned into parameters and a
		// consumes list before it is cleared; the order matters because both read the request
		// body.
		List<Parameter> parameters = operation.getParameters(null);
		logger.debugString("Converting operation level path, query, header parameters to old parameter");
		operation.setParameters(ModelConversionUtils.convertToOldParametersList(parameters, components));
		
		logger.debugString("Converting operation level request body to form and body parameters");
		operation.addParameters(ModelConversionUtils.convertRequestBodyToParameters(operation.getRequestBody(), components, true, true));
		operation.setConsumes(ModelConversionUtils.getConsumesFromRequestBody(operation.getRequestBody()));
		operation.setRequestBody(null);
		Map<String, Response> responses = null;
		try {
			// Produces is derived from the same response map that was just converted; if reading
			// responses fails, responses and produces are left unchanged.
			responses = operation.getResponses();
			logger.debugString("Converting responses to old responses");
			operation.setResponses(ModelConversionUtils.convertFromNewResponses(responses, components));
			operation.setProduces(ModelConversionUtils.getProducesFromResponses(responses));
		} catch (IOException e) {
			logger.debugString(e.getMessage());
		}
	}
	
	// A null path or operation map is skipped; otherwise each operation has its request and then
	// its response schemas refreshed.
	private void updatePath(Path path) {
		if(path == null) {
			return;
		}
		Map<String, Operation> operations = path.fetchOperationMap();
		if(operations == null) {
			return;
		}
		for(Entry<String, Operation> operationEntries : operations.entrySet()) {
			Operation operation = operationEntries.getValue();
			handleSchemaInRequest(operation);
			handleSchemaInResponse(operation);
		}
	}
	
	// Operation scopes are copied for HTTP methods found in both paths, and then the path scopes
	// are replaced. If the other path has no operation map, nothing is copied, not even the path
	// scopes.
	private void updateScopesInPath(Path path, Path newPath) {
		if(path == null || newPath == null) {
			return;
		}
		Map<String, Operation> operations = path.fetchOperationMap();
		if(operations == null||newPath.fetchOperationMap()==null) {
			return;
		}
		for(Entry<String, Operation> operationEntry : operations.entrySet()) {
			Operation operation = operationEntry.getValue();
			Operation newOperation = newPath.getOperation(operationEntry.getKey());
			if(newOperation == null) {
				continue;
			}
			operation.setScopes(newOperation.getScopes());
		}
		path.setScopes(newPath.getScopes());
	}
	
	// Same matching as updateScopesInPath, but it copies the condition-based custom responses and
	// the mocked responses per operation; nothing is set at path level.
	private void updateMockingInPath(Path path, Path newPath) {
		if(path == null || newPath == null) {
			return;
		}
		Map<String, Operation> operations = path.fetchOperationMap();
		if(operations == null||newPath.fetchOperationMap()==null) {
			return;
		}
		for(Entry<String, Operation> operationEntry : operations.entrySet()) {
			Operation operation = operationEntry.getValue();
			Operation newOperation = newPath.getOperation(operationEntry.getKey());
			if(newOperation == null) {
				continue;
			}
			operation.setMockedConditionsBasedCustomResponsesList(newOperation.getMockedConditionsBasedCustomResponsesList());
			operation.setMockedResponses(newOperation.getMockedResponses());
		}
	}
	
	private void handleSchemaInResponse(Operation operation) {
		try {
			Map<String, Response> responses = operation.getResponses();
			if(responses == null || responses.isEmpty()) {
				return;
			}
			for(Entry<String, Response> responseEntries : responses.entrySet()) {
				Response response = responseEntries.getValue();
				Map<String, Property> schema = response.getSchema();
				if (schema == null) {
					continue;
				}
				// The JSON schema is preferred over the generic "schema" entry; schemas for other
				// content types are not touched.
				String key = schema.containsKey("application/json") ? "application/json" : "schema";
				Property property = schema.get(key);
				if (property == null) {
					continue;
				} else if ("StringSchemaProperty".equals(property.getType())) {
					Property convertedProperty = CommonUtils
							.convertStringToProperty(((StringSchemaProperty) property).getSchema(), logger);
					response.addSchema(key, convertedProperty);
					responseEntries.setValue(response);
				}
			}
			// If reading responses fails, the exception is logged at debug level and the operation
			// keeps its responses.
			operation.setResponses(responses);
		} catch (IOException e) {
			logger.debugString(e.getMessage());
		}
	}
	
	private void handleSchemaInRequest(Operation operation) {
		
				// A non-empty parameter list is written back to the operation as is; a null or
				// empty list leaves the operation untouched.
				List<AbstractParameter> parameters = operation.getParameters(null);
				if(parameters == null || parameters.isEmpty()) {
					return;
				}
				operation.setParameters(parameters);
				
	}

	// Compares endpoint prefixes: both null gives false, only this one null gives true, and
	// otherwise any difference, including a null on the other side, gives true. E.g. "/a" against
	// "/a" gives false.
	public boolean isEndpointChanged(BaseGatewayAPI api) {
		String currentPrefix = getApiEndpointPrefix();
		String apiPrefix=api.getApiEndpointPrefix();

		if (currentPrefix == null && apiPrefix == null) {
			return false;
		} else if (currentPrefix == null) {
			return true;
		}
				
		return !currentPrefix.equals(apiPrefix);
	}

}
