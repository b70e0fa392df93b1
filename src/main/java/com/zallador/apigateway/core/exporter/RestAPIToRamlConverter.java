/*
 * Turns a gateway REST API model into RAML 0.8 text. The toRaml overloads pick the gateway
 * endpoint URIs and then fill one Raml object in a fixed order: title, version, documentation,
 * base URI, media types and base URI parameters; then global schemas; then path resources with
 * their actions, parameters and responses; then security schemes taken from the API's policies.
 * RamlEmitter then writes the model, and every note collected in comments along the way is added
 * after it as a '#' line. The instance keeps its collections between calls. documentationItems and
 * securityReferences are emptied at the start of each run, while comments, mediaTypesProduced and
 * securitySchemes keep what earlier runs added.
 */
package com.zallador.apigateway.core.exporter;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.apigateway.api.model.rest.AbstractNumericProperty;
import com.zallador.apigateway.api.model.rest.AbstractParameter;
import com.zallador.apigateway.api.model.rest.AbstractSerializableParameter;
import com.zallador.apigateway.api.model.rest.ArrayModel;
import com.zallador.apigateway.api.model.rest.ArrayProperty;
import com.zallador.apigateway.api.model.rest.BaseIntegerProperty;
import com.zallador.apigateway.api.model.rest.BodyParameter;
import com.zallador.apigateway.api.model.rest.BooleanProperty;
import com.zallador.apigateway.api.model.rest.DateProperty;
import com.zallador.apigateway.api.model.rest.DateTimeProperty;
import com.zallador.apigateway.api.model.rest.DecimalProperty;
import com.zallador.apigateway.api.model.rest.ExternalDocs;
import com.zallador.apigateway.api.model.rest.FileProperty;
import com.zallador.apigateway.api.model.rest.Info;
import com.zallador.apigateway.api.model.rest.MapProperty;
import com.zallador.apigateway.api.model.rest.Model;
import com.zallador.apigateway.api.model.rest.ModelImpl;
import com.zallador.apigateway.api.model.rest.ObjectProperty;
import com.zallador.apigateway.api.model.rest.Operation;
import com.zallador.apigateway.api.model.rest.Parameter;
import com.zallador.apigateway.api.model.rest.Path;
import com.zallador.apigateway.api.model.rest.Property;
import com.zallador.apigateway.api.model.rest.RefModel;
import com.zallador.apigateway.api.model.rest.RefProperty;
import com.zallador.apigateway.api.model.rest.StringProperty;
import com.zallador.apigateway.api.model.rest.StringSchemaModel;
import com.zallador.apigateway.api.model.rest.StringSchemaProperty;
import com.zallador.apigateway.core.manager.APIManager;
import com.zallador.apigateway.core.manager.PolicyManager;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.webmethods.sc.StringUtils;

import java.math.BigDecimal;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.codehaus.jettison.json.JSONException;
import org.raml.emitter.RamlEmitter;
import org.raml.model.Action;
import org.raml.model.ActionType;
import org.raml.model.DocumentationItem;
import org.raml.model.MimeType;
import org.raml.model.ParamType;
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

/**
 * Builds on RestAPIConverter, which supplies restApi_, api_ and apiManager_ and the
 * visitIAMPolicyActions walk. The three visit overrides below are the only code here that adds to
 * securitySchemes and securityReferences. setSecurityDefinitions reads both collections after it
 * starts that walk.
 */
public class RestAPIToRamlConverter extends RestAPIConverter implements IRamlConverter {
	// comments written at end of document
	private Set<String> comments = new LinkedHashSet<String>();

	// variable to store mediatypes of response if more than one mediatype is
	// produced
	private Set<String> mediaTypesProduced = new HashSet<String>();

	/**
	 * Filled by setDocumentation and its helpers in the order they run. It is emptied at the start
	 * of setDocumentation and is attached to the RAML in toRaml only when it holds at least one
	 * item.
	 */
	private List<DocumentationItem> documentationItems = new ArrayList<DocumentationItem>();

	/**
	 * References are kept in the order the visit methods add them, and repeats are kept.
	 * setSecurityDefinitions empties the list before each walk and then sets it as securedBy, even
	 * when it is empty.
	 */
	List<SecurityReference> securityReferences;
	/**
	 * Keyed by scheme name, so a second visit with the same name replaces the earlier scheme.
	 * Unlike securityReferences, this map is not emptied by setSecurityDefinitions.
	 */
	Map<String, SecurityScheme> securitySchemes;

	/**
	 * Log output is filed under the archive export/import logging facility.
	 */
	private static final PGLoggingResources LOG_RES = new PGLoggingResources(RestAPIToRamlConverter.class,
			ILoggerProvider.LoggingFacility.ARCHIVE_EXPORT_IMPORT);
	private static final PGLogger logger = LOG_RES.logger();

	/**
	 * The api argument must be non-null, since its name and id are read for the debug line before
	 * anything else runs.
	 */
	public RestAPIToRamlConverter(APIManager mgr, PolicyManager policyManager, GatewayAPI api) {
		super(mgr, policyManager, api);
		logger.debugString("RestAPIToRamlConverter() " + api.getApiName() + ':' + api.getId());
		// The security collections must exist before setSecurityDefinitions calls clear() on
		// securityReferences.
		init();
	}

	/**
	 * Called only from the constructor. It creates the two package-visible security collections
	 * that the visit methods add to.
	 */
	private void init() {
		securityReferences = new ArrayList<>();
		securitySchemes = new HashMap<>();
	}

	/**
	 * Each entry in restApi_.getPaths() becomes one RAML Resource under its raw path key, for
	 * example "/pets/{id}". The flat result is then nested by splitupResources, so "/pets/{id}"
	 * ends up as the child "/{id}" of "/pets" when "/pets" exists.
	 */
	private void convertPathsToResources(Raml raml, String specAudienceType) throws Exception {
		Map<String, Resource> ramlMap = new HashMap<String, Resource>();

		for (Map.Entry<String, Path> paths : restApi_.getPaths().entrySet()) {
			Resource ramlResource = new Resource();

			Path path = paths.getValue();

			// Only a path whose enabled flag is exactly FALSE is dropped, and only for audiences
			// other than "provider". A null flag counts as enabled.
			if (! "provider".equalsIgnoreCase(specAudienceType)) {
				if ( (path.getEnabled() != null) && (! path.getEnabled()) ) {
					continue; // only provider will process disabled paths
				}
			}
			ramlResource.setDisplayName(path.getDisplayName());
			ramlResource.setDescription(path.getDescription());

			// Path parameters are keyed by name, so when two parameters share a name the later one
			// replaces the earlier.
			if (path.getParameters() != null) { // we have parameters to set
				Map<String, UriParameter> uriParameters = new HashMap<String, UriParameter>();
				List<AbstractParameter> parameters = path.getParameters(null);

				for (AbstractParameter parameter : parameters) {
					UriParameter ramlUriParameter = new UriParameter();
					convertParameter(ramlUriParameter, parameter);
					uriParameters.put(parameter.getName(), ramlUriParameter);
				}

				ramlResource.setUriParameters(uriParameters);
			}

			setActions(ramlResource, path, specAudienceType);

			ramlMap.put(paths.getKey(), ramlResource);
		}

		raml.setResources(splitupResources(ramlMap));
	}

	/**
	 * Operations are collected in an EnumMap, so they are visited in ActionType declaration order,
	 * not in the order of the puts. The LinkedHashMap keeps that order in the resource. An HTTP
	 * method with no operation (null) yields no action.
	 */
	private void setActions(Resource ramlResource, Path path, String specAudienceType) throws Exception {
		Map<ActionType, Action> actionMap = new LinkedHashMap<ActionType, Action>();
		// fill the actions

		EnumMap<ActionType, Operation> operations = new EnumMap<ActionType, Operation>(ActionType.class);
		operations.put(ActionType.GET, path.getGet());
		operations.put(ActionType.POST, path.getPost());
		operations.put(ActionType.DELETE, path.getDelete());
		operations.put(ActionType.PUT, path.getPut());
		operations.put(ActionType.PATCH, path.getPatch());
		operations.put(ActionType.HEAD, path.getHead());
		operations.put(ActionType.OPTIONS, path.getOptions());

		for (Map.Entry<ActionType, Operation> entry : operations.entrySet()) {
			Action action = new Action();

			Operation operation = entry.getValue(); // the operation parameters
			if (operation != null) {

				// we only leave out disabled stuff
				if (("provider".equalsIgnoreCase(specAudienceType))
						|| ((operation.getEnabled() == null) || operation.getEnabled())) {

					// A blank description is left unset, so the emitter shows no empty description
					// for the action.
					if (StringUtils.isNotBlank(operation.getDescription())) {
						action.setDescription(operation.getDescription());
					}

					// Null schemes give an empty protocol list.
					action.setProtocols(getProtocols(operation.getSchemes()));

					setParameters(action, operation);

					setResponses(action, operation);

					// An action reaches the map only after its parameters and responses are
					// filled. An exception in either leaves the action out and ends the whole
					// conversion.
					actionMap.put(entry.getKey(), action);
				}
			}
		}

		ramlResource.setActions(actionMap);
	}

	/**
	 * Each response becomes a RAML Response keyed by its status code. Body and headers are built
	 * before the code is checked. A non-numeric code such as "default" therefore still adds its
	 * header and body notes to comments before the response itself is dropped.
	 */
	private void setResponses(Action action, Operation operation) throws Exception {

		Map<String, Response> ramlResponses = new HashMap<String, Response>();

		// key: response code, value : Response object
		Map<String, com.zallador.apigateway.api.model.rest.Response> responses = operation.getResponses(true);

		for (Map.Entry<String, com.zallador.apigateway.api.model.rest.Response> entry : responses.entrySet()) {

			Response ramlResponse = new Response();

			com.zallador.apigateway.api.model.rest.Response restResponse = entry.getValue();

			ramlResponse.setDescription(restResponse.getDescription());

			setResponseBody(ramlResponse, restResponse, operation);

			// headers
			setResponseHeader(ramlResponse, restResponse);

			// check the response code
			String responseCode = entry.getKey();
			// only numeric response codes are supported
			if (!responseCode.matches("^\\d+$")) {
				comments.add("Not supported response code in RAML: " + entry.getKey());
				continue;
			}

			// and put the code and the response object to the action responses
			ramlResponses.put(entry.getKey(), ramlResponse);
		}

		action.setResponses(ramlResponses);
	}

	/**
	 * Header properties are converted one by one through getHeaderProperties. The result is keyed
	 * by header name, and an empty map is still set on the response.
	 */
	private void setResponseHeader(Response ramlResponse, com.zallador.apigateway.api.model.rest.Response restResponse) {
		Map<String, Header> headers = new HashMap<String, Header>();

		// Null when the response has no headers, which leaves the map empty.
		Map<String, Property> correctRestResponseHeader = restResponse.fetchHeadersAsMap();
		if (correctRestResponseHeader == null) {
			correctRestResponseHeader = Collections.emptyMap();
		}

		for (Map.Entry<String, Property> entry : correctRestResponseHeader.entrySet()) {

			// this should be a specific property type, not a response object's headers
			Property restProperty = entry.getValue();

			Header ramlHeader = getHeaderProperties(restProperty);

			headers.put(entry.getKey(), ramlHeader);
		}

		ramlResponse.setHeaders(headers);
	}

	/**
	 * The common fields are copied first. The first matching instanceof branch then adds
	 * type-specific facets. Only the ArrayProperty branch may return a different Header object,
	 * which is why its result is assigned back. Object, map and unknown property types keep just
	 * the common fields and leave a note in comments.
	 */
	private Header getHeaderProperties(Property restProperty) {
		Header ramlHeader = new Header();
		ramlHeader.setDescription(restProperty.getDescription());
		ramlHeader.setDisplayName(restProperty.getName());
		ramlHeader.setRequired(restProperty.getRequired());
		if (restProperty.getExample() != null) {
			// The example is stored as its toString() text because RAML parameter examples are
			// strings.
			ramlHeader.setExample(restProperty.getExample().toString());
		}
		if (restProperty instanceof AbstractNumericProperty) {
			handleAbstractNumbericProperty((AbstractNumericProperty) restProperty, ramlHeader);
		} else if (restProperty instanceof BooleanProperty) {
			handleBooleanProperty((BooleanProperty) restProperty, ramlHeader);
		} else if (restProperty instanceof StringProperty) {
			handleStringProperty((StringProperty) restProperty, ramlHeader);
		} else if (restProperty instanceof RefProperty) {
			handleRefProperty((RefProperty) restProperty, ramlHeader);
		} else if (restProperty instanceof StringSchemaProperty) {
			handleStringSchemaProperty((StringSchemaProperty) restProperty, ramlHeader);
		} else if (restProperty instanceof ArrayProperty) {
			ramlHeader = handleArrayProperty((ArrayProperty) restProperty, ramlHeader);
		} else if (restProperty instanceof ObjectProperty) {
			comments.add("ObjectProperty in response header not  implemented.");
		} else if (restProperty instanceof MapProperty) {
			comments.add("MapProperty in response header not implemented.");
		} else {
			comments.add("Property type in response header not  implemented: " + restProperty.getClass());
		}
		return ramlHeader;
	}

	/**
	 * The property's type must be non-null here, as convertToParamType upper-cases it. The schema
	 * text itself is not put in the header and shows up only in the note.
	 */
	private void handleStringSchemaProperty(StringSchemaProperty stringSchemaProperty, Header ramlHeader) {
		ramlHeader.setType(convertToParamType(stringSchemaProperty.getType()));
		comments.add("StringSchemaProperty in response header not implemented. Schema: " + stringSchemaProperty.getSchema());
	}

	/**
	 * RAML 0.8 headers have no array type, so an array is written as a repeated header of the item
	 * type. Example: an array of StringProperty comes back as a repeated header typed STRING that
	 * keeps the array's name, description and required flag.
	 */
	private Header handleArrayProperty(ArrayProperty arrayProperty, Header ramlHeader) {
		// The repeat flag is set before the items check, so an array without items still gives a
		// repeated header with only the common fields and no type.
		ramlHeader.setRepeat(true);
		if (arrayProperty.getItems() != null) {
			Property itemsProperty = arrayProperty.getItems();
			// With items present, the header is rebuilt from the item property and typed by the
			// item's kind, keeping the array's repeat flag, description, display name and required.
			// The recursion through getHeaderProperties also handles nested arrays.
			// The comment below is added whether or not items exist.
			Header itemHeader = getHeaderProperties(itemsProperty);
			itemHeader.setRepeat(true);
			itemHeader.setDescription(ramlHeader.getDescription());
			itemHeader.setDisplayName(ramlHeader.getDisplayName());
			itemHeader.setRequired(ramlHeader.isRequired());
			ramlHeader = itemHeader;
			// The type from findProperty replaces whatever the item's own handler set. For
			// DateTimeProperty items, "date" gives ParamType.DATE.
			ramlHeader.setType(convertToParamType(findProperty(itemsProperty)));
		}
		comments.add("ArrayProperty in response header not implemented.");
		return ramlHeader;
	}

	/**
	 * Only the type carries over into RAML. The referenced name appears just in the note.
	 */
	private void handleRefProperty(RefProperty refProperty, Header ramlHeader) {
		if (refProperty.getType() != null) {
			ramlHeader.setType(convertToParamType(refProperty.getType()));
		}
		comments.add("RefProperty in response header not implemented. SimpleRef: " + refProperty.getSimpleRef());
	}

	/**
	 * Length limits, pattern, enum and default are passed through as they are, nulls included.
	 * Only the type is checked for null, because convertToParamType cannot take null.
	 */
	private void handleStringProperty(StringProperty stringProperty, Header ramlHeader) {
		ramlHeader.setMaxLength(stringProperty.getMaxLength());
		ramlHeader.setMinLength(stringProperty.getMinLength());
		ramlHeader.setPattern(stringProperty.getPattern());
		ramlHeader.setEnumeration(stringProperty.getEnum());
		ramlHeader.setDefaultValue(stringProperty.getDefault());
		if (stringProperty.getType() != null) {
			ramlHeader.setType(convertToParamType(stringProperty.getType()));
		}
	}

	/**
	 * A Boolean default is written as the text "true" or "false".
	 */
	private void handleBooleanProperty(BooleanProperty booleanProperty, Header ramlHeader) {
		ramlHeader.setDescription(booleanProperty.getDescription());
		if (booleanProperty.getDefault() != null) {
			ramlHeader.setDefaultValue(booleanProperty.getDefault().toString());
		}
		if (booleanProperty.getType() != null) {
			ramlHeader.setType(convertToParamType(booleanProperty.getType()));
		}
	}

	/**
	 * Minimum and maximum are set only when present, so a header keeps the RAML defaults when the
	 * property has no limits.
	 */
	private void handleAbstractNumbericProperty(AbstractNumericProperty abstractNumbericProperty, Header ramlHeader) {
		if (abstractNumbericProperty.getMaximum() != null) {
			ramlHeader.setMaximum(abstractNumbericProperty.getMaximum());
		}
		if (abstractNumbericProperty.getMinimum() != null) {
			ramlHeader.setMinimum(abstractNumbericProperty.getMinimum());
		}
		if (abstractNumbericProperty.getType() != null) {
			ramlHeader.setType(convertToParamType(abstractNumbericProperty.getType()));
		}
	}

	/**
	 * Builds the response body map keyed by media type. Schemas are added first so that examples
	 * for the same media type attach to the same MimeType. Only when both leave the body empty are
	 * placeholder entries made from mediaTypesProduced.
	 */
	private void setResponseBody(Response ramlResponse, com.zallador.apigateway.api.model.rest.Response restResponse, Operation operation) throws Exception {
		Map<String, MimeType> body = new HashMap<String, MimeType>();

		// external ref or schema definition
		if (restResponse.getSchema() != null) {
			setResponseSchema(restResponse, operation, body);

		}
		if (restResponse.getExamples() != null) {
			setResponseExamples(restResponse, body);
		}

		// in case that mediaTypesProduced is filled with values and the body is
		// still empty,
		// we have specified produces globally and need to fill body at this point
		// with blank MimeType
		if (mediaTypesProduced.isEmpty() == false && body.isEmpty()) {
			for (String mediaType : mediaTypesProduced) {
				body.put(mediaType, new MimeType());
			}
		}

		ramlResponse.setBody(body);
	}

	/**
	 * Each example value is turned into text with Objects.toString(value, null), so a null example
	 * stays null and does not become the word "null". A media type already in the body gets the
	 * example added to it, and any other media type gets a new MimeType.
	 */
	private void setResponseExamples(com.zallador.apigateway.api.model.rest.Response restResponse, Map<String, MimeType> body) {
		// examples are keyed by media type
		Map<String, Object> examples = restResponse.getExamples();

		for (Map.Entry<String, Object> exampleEntry : examples.entrySet()) {
			if (body.containsKey(exampleEntry.getKey())) {
				body.get(exampleEntry.getKey()).setExample(Objects.toString(exampleEntry.getValue(), null));
			} else {
				MimeType mimeType = new MimeType();
				mimeType.setExample(Objects.toString(exampleEntry.getValue(), null));

				body.put(exampleEntry.getKey(), mimeType);
			}
		}
	}

	/**
	 * Schema entries keyed "schema" carry no media type and are copied to each produced type. Any
	 * other key is taken as the media type itself. The schema text is the simple reference name
	 * for a RefProperty, the raw text for a StringSchemaProperty, and otherwise the property
	 * written as indented JSON by Jackson.
	 */
	private void setResponseSchema(com.zallador.apigateway.api.model.rest.Response restResponse, Operation operation, Map<String, MimeType> body)
			throws JSONException, JsonProcessingException {
		List<String> produces = operation.getProduces();
		List<String> produces1 = restApi_.getProduces();
		// set the schema
		for (Map.Entry<String, Property> entry : restResponse.getSchema().entrySet()) {
			MimeType mimeType = new MimeType();

			Property property = entry.getValue();

			// A null schema entry is skipped; entries after it are still added.
			if (property == null) {
				continue;
			}

			if (property instanceof RefProperty) {
				RefProperty refProperty = (RefProperty) property;
				mimeType.setSchema(refProperty.getSimpleRef());
			} else if (property instanceof StringSchemaProperty) {
				StringSchemaProperty stringSchemaProperty = (StringSchemaProperty) property;
				mimeType.setSchema(stringSchemaProperty.getSchema());
			} else {
				ObjectMapper mapper = new ObjectMapper();
				// INDENT_OUTPUT makes the schema multi-line JSON, which the emitter keeps as a
				// block in the RAML.
				mapper.enable(SerializationFeature.INDENT_OUTPUT);
				String jsonSchema = mapper.writeValueAsString(property);
				mimeType.setSchema(jsonSchema);
			}
			if ("schema".equals(entry.getKey())) {
				// The operation's produces list wins whenever it is non-null, even if empty, in
				// which case nothing is added and no note is made. Example: operation produces
				// null and API produces [application/json] gives body {"application/json":
				// schema}.
				if (produces != null) {
					for (String mimeTypeProduce : produces) {
						// Each media type gets its own MimeType holding only the schema string, so
						// an example added later for one type does not show up under the others.
						MimeType individualMimeType = new MimeType();
						individualMimeType.setSchema(mimeType.getSchema());
						body.put(mimeTypeProduce, individualMimeType);
					}
				} else if (produces1 != null) {
					for (String mimeTypeProduce : produces1) {
						MimeType individuelMimeType = new MimeType();
						individuelMimeType.setSchema(mimeType.getSchema());
						body.put(mimeTypeProduce, individuelMimeType);
					}
				} else {
					comments.add("mediatype specification is missing in response schema");
				}
			} else {
				body.put(entry.getKey(), mimeType);
			}
		}
	}

	/**
	 * Sorts each operation parameter into query parameters, headers, form data in the body, URI
	 * parameters or a body schema. All four maps are set on the action even when empty. Body and
	 * form parameters share one body map, keyed by media type.
	 */
	private void setParameters(Action action, Operation operation) throws JSONException, JsonProcessingException {

		Map<String, QueryParameter> queryParameters = new HashMap<>();
		Map<String, Header> headers = new HashMap<>();
		Map<String, MimeType> body = new HashMap<>();
		Map<String, List<UriParameter>> baseUriParameters = new HashMap<>();

		// return the parameters of the operation
		List<Parameter> parameters = operation.getParameters(null);

		// for all parameters
		for (Parameter parameterRest : parameters) {
			if (parameterRest instanceof AbstractSerializableParameter) {
				handleAbstractSerializableParameter(queryParameters, headers, body, baseUriParameters, (AbstractSerializableParameter) parameterRest);
			} else if (parameterRest instanceof BodyParameter) {
				handleBodyParameter(body, (BodyParameter) parameterRest);
			} else {
				comments.add("Parameter type not implemented: " + parameterRest.getClass());
			}
		}

		action.setBody(body);
		action.setQueryParameters(queryParameters);
		action.setHeaders(headers);
		action.setBaseUriParameters(baseUriParameters);
	}

	/**
	 * The RAML class is chosen from the parameter's "in" value. An unknown value returns null from
	 * toRamlParameter, which has already added a note, so the parameter is skipped. Headers and
	 * query parameters with the same name replace each other, while URI and form parameters
	 * collect into lists per name.
	 */
	private void handleAbstractSerializableParameter(Map<String, QueryParameter> queryParameters, Map<String, Header> headers, Map<String, MimeType> body,
			Map<String, List<UriParameter>> baseUriParameters, AbstractSerializableParameter abstrSerialParam) {
		AbstractParam parameter;
		parameter = toRamlParameter(abstrSerialParam.getIn());

		if (parameter == null) {
			return;
		}

		convertParameter(parameter, abstrSerialParam);

		if (parameter instanceof Header) {
			headers.put(abstrSerialParam.getName(), (Header) parameter);
		} else if (parameter instanceof QueryParameter) {
			queryParameters.put(abstrSerialParam.getName(), (QueryParameter) parameter);
		} else if (parameter instanceof UriParameter) {
			handleUriParameter(baseUriParameters, abstrSerialParam, (UriParameter) parameter);
		} else if (parameter instanceof FormParameter) {
			handleFormParameter(body, abstrSerialParam, (FormParameter) parameter);
		} else {
			comments.add("RAML parameter type name not implemented: " + parameter.getClass());
		}
	}

	/**
	 * Each schema entry maps a content type to a Model. When that content type already has a
	 * MimeType, for instance from an earlier parameter, only its schema is replaced. Examples are
	 * merged after the schemas so that an example lands on the entry for its media type.
	 */
	private void handleBodyParameter(Map<String, MimeType> body, BodyParameter bodyParameter) throws JSONException, JsonProcessingException {
		MimeType mimeType;
		// check if the MimeType for the content type already exists.
		// when this is the case, the MimeType object has to be found via the content
		// type.
		// If this is not the case, a new MimeType object needs to be created

		// first the models
		Map<String, Model> schemaMap = bodyParameter.getSchema();
		if (schemaMap != null) {
			for (Map.Entry<String, Model> schemaObject : schemaMap.entrySet()) {
				mimeType = new MimeType();
				Model schema = schemaObject.getValue();
				if (schema == null) {
					continue;
				}
				if (schema instanceof RefModel) {
					RefModel refModel = (RefModel) schema;
					mimeType.setSchema(refModel.getSimpleRef());
				} else if (schema instanceof StringSchemaModel) {
					StringSchemaModel strSchemaModel = ((StringSchemaModel) schema);
					mimeType.setSchema(strSchemaModel.getSchema());
				} else if (schema instanceof ArrayModel || schema instanceof ModelImpl) {
					ObjectMapper mapper = new ObjectMapper();
					mapper.enable(SerializationFeature.INDENT_OUTPUT);
					String jsonSchema = mapper.writeValueAsString(schema);
					mimeType.setSchema(jsonSchema);

				} else {
					comments.add("Model type of schema in body not implemented: " + schema.getClass());
					ObjectMapper mapper = new ObjectMapper();
					mapper.enable(SerializationFeature.INDENT_OUTPUT);
					String jsonSchema = mapper.writeValueAsString(schema);
					mimeType.setSchema(jsonSchema);
				}
				// Reusing the existing MimeType keeps any form parameters or example already
				// attached to it.
				if (body.containsKey(schemaObject.getKey())) {
					body.get(schemaObject.getKey()).setSchema(mimeType.getSchema());
				} else {
					body.put(schemaObject.getKey(), mimeType);
				}
			}
		}
		Map<String, String> examples = bodyParameter.getExamples();
		if (examples != null) {
			for (Map.Entry<String, String> entry : examples.entrySet()) {
				if (body.containsKey(entry.getKey())) {
					body.get(entry.getKey()).setExample(entry.getValue());
				} else {
					mimeType = new MimeType();
					mimeType.setExample(entry.getValue());
					body.put(entry.getKey(), mimeType);
				}
			}
		}
	}

	/**
	 * Every form parameter goes under "multipart/form-data", whatever content type the operation
	 * consumes. Parameters with the same name collect into one list, for example two "file"
	 * parameters give a list of two. The first parameter creates the MimeType and its map, and the
	 * ones after it add to that map.
	 */
	private void handleFormParameter(Map<String, MimeType> body, AbstractSerializableParameter abstrSerialParam, FormParameter formParameter) {
		final String APPLICATION_FORM = "multipart/form-data";
		if (body.containsKey(APPLICATION_FORM) == false) {
			MimeType mimeType = new MimeType();
			Map<String, List<FormParameter>> formParameters = new HashMap<>();
			List<FormParameter> formParameterList = new ArrayList<>();

			formParameterList.add(formParameter);
			formParameters.put(abstrSerialParam.getName(), formParameterList);

			mimeType.setFormParameters(formParameters);

			body.put(APPLICATION_FORM, mimeType);
		} else {
			MimeType existingMimeType = body.get(APPLICATION_FORM);

			Map<String, List<FormParameter>> formParameterMap = existingMimeType.getFormParameters();

			if (formParameterMap.containsKey(abstrSerialParam.getName()) == false) {
				List<FormParameter> formParameterList = new ArrayList<>();

				formParameterList.add(formParameter);

				formParameterMap.put(abstrSerialParam.getName(), formParameterList);
			} else {
				List<FormParameter> formParameterList = formParameterMap.get(abstrSerialParam.getName());
				formParameterList.add(formParameter);
			}
		}
	}

	/**
	 * RAML 0.8 keeps action-level base URI parameters as lists per name, so a repeated name adds
	 * to the existing list instead of replacing it.
	 */
	private void handleUriParameter(Map<String, List<UriParameter>> baseUriParameters, AbstractSerializableParameter abstrSerialParam, UriParameter uriParameter) {
		// RAML 0.8
		if (baseUriParameters.containsKey(abstrSerialParam.getName()) == false) {
			List<UriParameter> uriParameters = new ArrayList<UriParameter>();

			uriParameters.add(uriParameter);

			baseUriParameters.put(abstrSerialParam.getName(), uriParameters);
		} else {
			List<UriParameter> uriParameters = baseUriParameters.get(abstrSerialParam.getName());

			uriParameters.add(uriParameter);
		}
	}

	/**
	 * Copies the fields of a serializable REST parameter onto any RAML parameter kind: header,
	 * query, form or URI. Other parameter kinds keep only what the caller set and leave a note.
	 */
	private void convertParameter(AbstractParam param, AbstractParameter restParameter) {
		logger.debugString("processParameter() parameter: " + param.getDisplayName());

		if (restParameter instanceof AbstractSerializableParameter) {
			AbstractSerializableParameter serialParam = (AbstractSerializableParameter) restParameter;

			param.setDisplayName(serialParam.getDisplayName());

			String description = serialParam.getDescription();
			if (description != null) {
				// The description is trimmed so that leading or trailing whitespace does not end
				// up in the emitted text.
				description = description.trim();
			}
			param.setDescription(description);

			// An array becomes a repeated parameter of its item type, for example items
			// StringProperty gives type STRING with repeat true. An array without items gets no
			// type.
			if ("array".equals(serialParam.getType())) { // array type
				param.setRepeat(true);
				if (serialParam.getItems() != null) {
					param.setType(convertToParamType((findProperty(serialParam.getItems()))));
				}
			} else { // non-array type
				param.setRepeat(false);
				// For example "integer" gives ParamType.INTEGER and "date-time" gives DATE. A type
				// name with no ParamType constant throws and ends the conversion.
				if (serialParam.getType() != null) {
					param.setType(convertToParamType(serialParam.getType()));
				}
			}

			// Null enum values are dropped, so ["a", null, "b"] becomes ["a", "b"] and one info
			// log line per null.
			if (serialParam.getEnum() != null) {
				List<String> enumvalue = serialParam.getEnum();
				List<String> sList = new ArrayList<String>(enumvalue.size());

				for (String entry : enumvalue) {
					if (entry != null) {
						sList.add(entry);
					} else {
						// null entries are not allowed. Log this at a high level as we want to see if
						// it occurs.
						logger.infoString("null entry ignored for enum in parameter: " + param.getDisplayName());
					}
				}
				param.setEnumeration(sList);
			}

			param.setPattern(serialParam.getPattern());

			param.setMinLength(serialParam.getMinLength());
			param.setMaxLength(serialParam.getMaxLength());

			// BigDecimal.valueOf(double) goes through the double's string form, so a minimum of 5
			// becomes 5.0. Precision is limited to what a double holds.
			if (serialParam.getMinimum() != null) {
				param.setMinimum(BigDecimal.valueOf(serialParam.getMinimum().doubleValue()));
			}

			if (serialParam.getMaximum() != null) {
				param.setMaximum(BigDecimal.valueOf(serialParam.getMaximum().doubleValue()));
			}

			param.setExample(Objects.toString(serialParam.getExample(), null));

			param.setRequired(serialParam.getRequired());
			param.setDefaultValue(serialParam.getDefault());
		} else {
			comments.add("REST parameter type not implemented: " + restParameter.getClass());
		}
	}

	/**
	 * Upper-cases with Locale.ROOT so that the enum lookup does not depend on the server locale.
	 * The result must be a ParamType constant name, so "string" gives STRING. A name with no
	 * matching constant makes valueOf throw IllegalArgumentException, and a null argument throws
	 * NullPointerException.
	 */
	private ParamType convertToParamType(String paramString) {
		paramString = paramString.toUpperCase(Locale.ROOT);
		// Rest api supports date-time, Raml only supports date
		if ("DATE-TIME".equals(paramString)) {
			return ParamType.DATE;
		}
		return ParamType.valueOf(paramString);
	}

	/**
	 * generate a parameter with the type, if the Swagger parameter's "in" attribute
	 * equals to the suffix
	 * 
	 * @param in
	 * @return parameter
	 */
	private AbstractParam toRamlParameter(String in) {
		// The match is exact and case-sensitive: "Query" falls to the default branch. A null value
		// throws here, because a switch on a null String fails.
		switch (in) {
		case "header":
			return new Header();
		case "query":
			return new QueryParameter();
		case "formData":
			return new FormParameter();
		case "path":
			return new UriParameter();
		default:
			comments.add("Parameter type name not yet implemented: " + in);
		}
		return null;
	}

	/**
	 * Each scheme is upper-cased and looked up as a Protocol constant, so "https" gives HTTPS. ws
	 * and wss are dropped with a note, a scheme with no matching constant throws, and repeated
	 * schemes stay repeated.
	 */
	private List<Protocol> getProtocols(List<String> schemes) {
		List<Protocol> protocols = new ArrayList<Protocol>();

		if (schemes != null) {
			for (String scheme : schemes) {
				if ("ws".equals(scheme) || "wss".equals(scheme)) {
					comments.add("ws/wss not supported in RAML 0.8");
				} else {
					protocols.add(Protocol.valueOf(scheme.toUpperCase(Locale.ROOT)));
				}
			}
		}

		return protocols;
	}

	/**
	 * The entries are sorted by value, lowest first, and collected into a LinkedHashMap so that
	 * the order survives. The merge function is never used, because the keys come from a map and
	 * cannot repeat.
	 */
	private static <K, V extends Comparable<? super V>> Map<K, V> sortByValue(Map<K, V> map) {
		return map.entrySet().stream().sorted(Map.Entry.<K, V> comparingByValue()).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (e1, e2) -> e1, LinkedHashMap::new));
	}

	/**
	 * Paths are inserted shallowest first, so that a parent is already in place when its children
	 * look for it. Depth is the length of split("/"): "/pets" gives 2 and "/pets/{id}" gives 3.
	 * "/" gives 0 because split drops trailing empty strings.
	 */
	private Map<String, Resource> splitupResources(Map<String, Resource> ramlMap) {

		Map<String, Resource> resultMap = new HashMap<>();

		Map<String, Integer> depthMap = new HashMap<>();

		// get the depth of each path and fill it into depthMap
		for (Map.Entry<String, Resource> entry : ramlMap.entrySet()) {
			depthMap.put(entry.getKey(), entry.getKey().split("/").length);
		}

		Map<String, Integer> sortedDepthMap = sortByValue(depthMap);

		for (Map.Entry<String, Integer> depthEntry : sortedDepthMap.entrySet()) {
			insertResourceDeeper(resultMap, depthEntry.getKey(), ramlMap.get(depthEntry.getKey()));
		}

		return resultMap;
	}

	/**
	 * Walks the path one segment at a time, building "/a", then "/a/b", and checks each prefix
	 * against the keys at this level. The first prefix that matches gets the rest of the path
	 * inserted into its child resources, one level down. Matching is by whole segments, so
	 * "/petsfood" never matches "/pets". The path must be non-empty, because charAt(0) is read.
	 */
	private Map<String, Resource> insertResourceDeeper(Map<String, Resource> resourceMap, String resourcePath, Resource resource) {
		// split the resourcePath, remove the first "/"
		String resourceString = resourcePath;
		if (resourceString.charAt(0) == '/') {
			resourceString = resourceString.replaceFirst("/", "");
		}
		String[] resourceStringArray = resourceString.split("/");

		StringBuilder checkResource = new StringBuilder("/");

		boolean found = false;

		for (String element : resourceStringArray) {
			checkResource.append(element);

			String checkResourceStr = checkResource.toString();
			if (resourceMap.containsKey(checkResourceStr)) {
				found = true;
				// The remainder starts just after the matched prefix. For "/pets/{id}" matched at
				// "/pets" it is "/{id}", which is then inserted under "/pets".
				String deeperResourcePath = resourcePath.substring(resourcePath.indexOf(checkResource.toString()) + checkResource.length());

				resourceMap.get(checkResourceStr).setResources(insertResourceDeeper(resourceMap.get(checkResourceStr).getResources(), deeperResourcePath, resource));
				break;
			}
			checkResource.append('/');
		}
		// With no matching prefix, the whole remaining path becomes one key at this level. For
		// example "/orders/{id}" stays a single top-level resource when "/orders" is not defined.
		if (!found) {
			// no matching found, put whole path into map and add resource with responses
			resourceMap.put(resourcePath, resource);
		}

		return resourceMap;
	}

	/**
	 * Global definitions become one map from name to schema text. The map is wrapped in a
	 * single-element list as RAML 0.8 expects. With no definitions at all, nothing is set. With an
	 * empty definitions map, an empty list is set. A null model is stored as an empty string so
	 * that its name still appears.
	 */
	private void setSchemas(Raml raml) throws Exception {
		List<Map<String, String>> ramlList = new ArrayList<Map<String, String>>();
		Map<String, String> ramlMap = new HashMap<String, String>();

		if (restApi_.getDefinitions() == null) {
			return;
		}

		ObjectMapper mapper = new ObjectMapper();
		mapper.enable(SerializationFeature.INDENT_OUTPUT);

		for (Map.Entry<String, Model> restMap : restApi_.getDefinitions().entrySet()) {
			if (restMap.getValue() != null) {
				if (restMap.getValue() instanceof StringSchemaModel) {
					ramlMap.put(restMap.getKey(), ((StringSchemaModel) restMap.getValue()).getSchema());
				} else {
					String jsonSchema = mapper.writeValueAsString(restMap.getValue());
					ramlMap.put(restMap.getKey(), jsonSchema);
				}
			} else {
				ramlMap.put(restMap.getKey(), "");
			}
		}

		if (!ramlMap.isEmpty()) {
			ramlList.add(ramlMap);
		}

		raml.setSchemas(ramlList);

	}

	/**
	 * Title and version come from the gateway API record, not from the REST info block.
	 * setBaseUriParameter must run after setBaseUri, so that the "apiPort" parameter added there
	 * is merged with the API's own base URI parameters instead of overwriting them. info must be
	 * non-null, because setDocumentation reads from it.
	 */
	private void setRootInfo(Raml raml, List<URI> endpointUris, String specAudienceType) throws Exception {
		Info info = restApi_.getInfo();

		raml.setTitle(api_.getApiName());
		raml.setVersion(api_.getApiVersion());

		setDocumentation(info);

		setBaseUri(raml, endpointUris, specAudienceType);

		setConsumesAndProduces(raml);

		setBaseUriParameter(raml);
	}

	/**
	 * When the API consumes and produces exactly one media type and it is the same one, it becomes
	 * the RAML default mediaType. Example: [application/json] on both sides. Any other combination
	 * copies every produced type into mediaTypesProduced for setResponseBody. If either list is
	 * null, nothing is set.
	 */
	private void setConsumesAndProduces(Raml raml) {

		if ((restApi_.getConsumes() != null) && (restApi_.getProduces() != null)) {
			if ((restApi_.getConsumes().size() == 1) && (restApi_.getProduces().size() == 1)
					&& restApi_.getConsumes().equals(restApi_.getProduces())) {
				// if both of them is only one consumes type which is identical to the produces
				// only one mediatype in raml has to be set
				raml.setMediaType(restApi_.getConsumes().get(0));
			} else {
				// copy all elements from produces to mediaTypesProduced, produces can differ
				// from the call to the response
				mediaTypesProduced.addAll(restApi_.getProduces());
			}
		}

	}

	/**
	 * The RAML's current base URI parameters are copied into a new HashMap first, because
	 * setBaseUri stores them as an unmodifiable singletonMap. An API parameter with the same name,
	 * such as "apiPort", replaces the entry made by setBaseUri.
	 */
	private void setBaseUriParameter(Raml raml) {
		List<AbstractParameter> baseUriParameters = restApi_.getBaseUriParameters();

		if (baseUriParameters != null) {
			Map<String, UriParameter> ramlUriParameters = new HashMap<String, UriParameter>();
			if (raml.getBaseUriParameters() != null) {
				ramlUriParameters.putAll(raml.getBaseUriParameters());
			}

			for (AbstractParameter param : baseUriParameters) {
				UriParameter ramlUriParameter = new UriParameter();
				convertParameter(ramlUriParameter, param);
				ramlUriParameters.put(param.getName(), ramlUriParameter);
			}

			raml.setBaseUriParameters(ramlUriParameters);
		}
	}

	private void setBaseUri(Raml raml, List<URI> endpointUris, String specAudienceType) throws Exception {
		if (!endpointUris.isEmpty()) {
			List<String> ports = new ArrayList<>();
			List<String> schemes = new ArrayList<>();

			// Only endpoints on the same host as the first contribute schemes and ports. The
			// scheme, host and path of the base URI always come from the first endpoint. An
			// endpoint without a host, such as amqp:///, matches only a first endpoint without one.
			String selectedHost = endpointUris.get(0).getHost();
			for (URI endpoint : endpointUris) {
				if (Objects.equals(endpoint.getHost(), selectedHost)) {
					String scheme = endpoint.getScheme();
					if (!schemes.contains(scheme)) {
						schemes.add(scheme);
					}
					int port = endpoint.getPort();
					if (port != -1) {
						String portString = Integer.toString(port);
						if (!ports.contains(portString)) {
							ports.add(portString);
						}
					}
				}
			}

			URI firstUri = endpointUris.get(0);
			StringBuilder baseUri = new StringBuilder(firstUri.getScheme()).append("://").append(firstUri.getHost());
			if (ports.size() > 1) {
				baseUri.append(":{apiPort}");
				UriParameter uriParameter = new UriParameter("apiPort");
				uriParameter.setEnumeration(ports);
				raml.setBaseUriParameters(Collections.singletonMap("apiPort", uriParameter));
			} else if (ports.size() == 1) {
				baseUri.append(':').append(ports.get(0));
			}
			baseUri.append(firstUri.getPath());
			// The "provider" audience gets no base URI, but protocols are still set below.
			if (! "provider".equalsIgnoreCase(specAudienceType)) {
				raml.setBaseUri(baseUri.toString());
			}

			List<Protocol> protList = new ArrayList<Protocol>();
			for (String scheme : schemes) {
				if ("ws".equals(scheme) || "wss".equals(scheme)) {
					comments.add("ws/wss not supported in RAML 0.8");
				} else {
					// A scheme with no Protocol constant throws here and ends the whole
					// conversion.
					Protocol prot = Protocol.valueOf(scheme.toUpperCase(Locale.ROOT));
					protList.add(prot);
				}
			}

			// baseUri must exist
			if (! "provider".equalsIgnoreCase(specAudienceType)) {
				raml.setBaseUri(baseUri.toString());
			}

			// put new protocol list to raml
			raml.setProtocols(protList);
		}
	}

	/**
	 * Rebuilds the documentation list in a fixed order: API description, terms of service, license
	 * name and URL, then external docs. Vendor extensions on the info block only add a note.
	 */
	private void setDocumentation(Info info) {
		documentationItems.clear();

		// Description
		if (StringUtils.isNotEmpty(api_.getApiDescription())) {
			setApiDescription();
		}

		// terms of services
		if (StringUtils.isNotEmpty(info.getTermsOfService())) {
			setTermsOfServices(info);
		}

		// license
		if (info.getLicense() != null) {
			setLicense(info);
		}

		// vendor extension not supported in RAML 0.8
		if ((info.getVendorExtensions() != null) && !(info.getVendorExtensions().isEmpty())) {
			comments.add("Vendor extensions not supported in RAML 0.8");
		}

		if (restApi_.getExternalDocs() != null) {
			setExternalDocs();
		}
	}

	private void setApiDescription() {
		DocumentationItem apiDescription = new DocumentationItem();
		apiDescription.setTitle("API Description");
		apiDescription.setContent(api_.getApiDescription());
		documentationItems.add(apiDescription);

	}

	private void setTermsOfServices(Info info) {
		DocumentationItem tos = new DocumentationItem();
		tos.setTitle("Terms of Service");
		tos.setContent(info.getTermsOfService());
		documentationItems.add(tos);

	}

	/**
	 * Each external doc becomes an item whose title is its description and whose content is its
	 * URL.
	 */
	private void setExternalDocs() {
		for (ExternalDocs docs : restApi_.getExternalDocs()) {
			DocumentationItem item = new DocumentationItem();

			item.setContent(docs.getUrl());
			item.setTitle(docs.getDescription());

			documentationItems.add(item);
		}
	}

	/**
	 * License name and URL become separate items, and each is added only when non-empty. License
	 * vendor extensions only add a note.
	 */
	private void setLicense(Info info) {
		if (StringUtils.isNotEmpty(info.getLicense().getName())) {
			DocumentationItem license = new DocumentationItem();
			license.setTitle("License");
			license.setContent(info.getLicense().getName());
			documentationItems.add(license);
		}

		if (StringUtils.isNotEmpty(info.getLicense().getUrl())) {
			DocumentationItem licenseUrl = new DocumentationItem();
			licenseUrl.setTitle("License URL");
			licenseUrl.setContent(info.getLicense().getUrl());
			documentationItems.add(licenseUrl);
		}

		if ((info.getLicense().getVendorExtensions() != null) && !(info.getLicense().getVendorExtensions().isEmpty())) {
			comments.add("Vendor extensions of license not supported in RAML 0.8");
		}
	}

	/**
	 * Maps an item property's class to a RAML 0.8 type name. Both date kinds give "date", since
	 * RAML 0.8 has no date-time. The first matching instanceof wins. Any other class gives
	 * "string" and a note. items must be non-null, because the last branch calls getClass().
	 */
	private String findProperty(Property items) {
		String type = null;
		if (items instanceof StringProperty) {
			type = "string";
		} else if (items instanceof DecimalProperty) {
			type = "number";
		} else if (items instanceof BaseIntegerProperty) {
			type = "integer";
		} else if (items instanceof BooleanProperty) {
			type = "boolean";
		} else if (items instanceof DateProperty) {
			type = "date";
		} else if (items instanceof DateTimeProperty) {
			type = "date";
		} else if (items instanceof FileProperty) {
			type = "file";
		} else {
			type = "string";
			comments.add("Unknown property type: " + items.getClass());
		}
		return type;
	}

	/**
	 * Uses the first gateway endpoint and the "consumer" audience.
	 */
	@Override
	public String toRaml() throws Exception {
		return toRaml(0);
	}

	/**
	 * Defaults the audience to "consumer", which drops disabled paths and operations and writes
	 * the base URI.
	 */
	@Override
	public String toRaml(int endpointUrlPos) throws Exception {
		return toRaml(endpointUrlPos, "consumer");
	}

	/**
	 * The position must lie within the gateway endpoints when there are any. With 2 endpoints,
	 * positions 0 and 1 pass, while 2 gives 1 < 2 and throws. With no endpoints, no check is made
	 * and the RAML gets no base URI.
	 */
	@Override
	public String toRaml(int endpointUrlPos, String specAudienceType) throws Exception {
		List<URI> endpoints = apiManager_.getGatewayEndPointUris(api_);

		// in case endpoints URI is empty, don't check endpoints
		if ((endpoints.isEmpty() == false) && ((endpoints.size() - 1) < endpointUrlPos)) {
			throw new Exception("Cannot retrieve API endpoint with this position");
		}

		List<String> endpointURLs = new ArrayList<String>();
		// only if endpoints is not empty
		if (!endpoints.isEmpty()) {
			// The chosen URI is passed on as a string and matched back to the gateway endpoint by
			// toString in the list overload.
			endpointURLs.add(endpoints.get(endpointUrlPos).toString());
		}

		return toRaml(endpointURLs, specAudienceType);
	}

	@Override
	public String toRaml(List<String> endpointUrls) throws Exception {
		return toRaml(endpointUrls, "consumer");
	}

	/**
	 * Keeps only the given URLs that equal a gateway endpoint's toString exactly, in the order
	 * given. Unmatched URLs are dropped without a note. The RAML is then built, and the comments
	 * are appended after the emitted text.
	 */
	@Override
	public String toRaml(List<String> endpointUrls, String specAudienceType) throws Exception {
		List<URI> endpoints = apiManager_.getGatewayEndPointUris(api_);

		List<URI> endpointURIs = new ArrayList<URI>();
		// only when endpoint URLs are given
		if (!endpointUrls.isEmpty()) {
			for (String endpointURL : endpointUrls) {
				for (URI endpoint : endpoints) {
					if (endpoint.toString().equals(endpointURL)) {
						endpointURIs.add(endpoint);
						break;
					}
				}
			}
		}

		Raml raml = new Raml();
		// Any exception while building the model is logged as a warning and passed on to the
		// caller.
		try {
			// Root info must come first: it fills mediaTypesProduced, which setResponseBody reads
			// during path conversion, and the documentation items attached below.
			setRootInfo(raml, endpointURIs, specAudienceType);
			setSchemas(raml);
			convertPathsToResources(raml, specAudienceType);
			setSecurityDefinitions(raml, api_);

			if (!documentationItems.isEmpty()) {
				raml.setDocumentation(documentationItems);
			}

		} catch (Exception e) {
			logger.warnString(e.getMessage());
			throw e;
		}
		// The emitter output comes first, then one '#' line per collected note. A multi-line note
		// such as "a\nb" becomes "#a\n#b\n". The set is a LinkedHashSet, so notes keep the order
		// they were first added, and a note repeated across many paths appears once.
		RamlEmitter ramlEmitter = new RamlEmitter();
		StringBuilder ramlString;
		ramlString = new StringBuilder(ramlEmitter.dump(raml));

		for (String comment : comments) {
			if (comment != null) {
				String commentLines = comment.replaceAll("\\r\\n|\\r|\\n", "\n#");
				ramlString.append('#').append(commentLines).append('\n');
			}
		}

		return ramlString.toString();
	}

	/**
	 * Writes security schemes only when the walk found any, as a single map in a list. securedBy
	 * is set in every case, with an empty list when no policy matched.
	 */
	private void setSecurityDefinitions(Raml raml, GatewayAPI api) throws Exception {

		// the initialization is needed if we convert more than once
		securityReferences.clear();
		visitIAMPolicyActions(api);

		if (!securitySchemes.isEmpty()) {
			raml.setSecuritySchemes(Collections.singletonList(securitySchemes));
		}

		raml.setSecuredBy(securityReferences);
	}

	/**
	 * Registers a Basic Authentication scheme named "inboundAuthTransport", described by an
	 * Authorization header, and marks the API as secured by it.
	 */
	@Override
	protected void visitInboundAuthTransport(GatewayAPI api, PolicyAction inboundAuthAction) {

		SecurityScheme securityScheme = new SecurityScheme();
		securityScheme.setType("Basic Authentication");// Transport
		securityScheme.setDescribedBy(createBasicAuthDescriptor());

		securitySchemes.put("inboundAuthTransport", securityScheme);
		securityReferences.add(new SecurityReference("inboundAuthTransport"));
	}

	/**
	 * Only the first value found, checked in the order apiKey, oAuth2Token, httpBasicAuth, adds a
	 * scheme. Values [oAuth2Token, apiKey] therefore give only "apiKey". Each call adds a
	 * reference, so repeated rules repeat references, while the scheme map keeps one entry per
	 * name.
	 */
	@Override
	protected void visitIdentificationRule(GatewayAPI api, PolicyActionParameter identificationRule) throws Exception {

		// if that's an api key
		if (identificationRule.getValues().contains("apiKey")) {

			SecurityScheme securityScheme = new SecurityScheme();
			securityScheme.setType("x-apiKey");
			securityScheme.setDescribedBy(createBasicAuthDescriptor());

			securitySchemes.put("apiKey", securityScheme);
			securityReferences.add(new SecurityReference("apiKey"));
		} else if (identificationRule.getValues().contains("oAuth2Token")) {

			SecurityScheme securityScheme = new SecurityScheme();
			securityScheme.setType("OAuth 2.0");// Consumer
			SecuritySettings securitySettings = new SecuritySettings();
			// The OAuth scheme uses the access token URI from the superclass, the single grant
			// "credentials" and the API id as its only scope.
			securitySettings.setAccessTokenUri(getAccessTokenUri());
			securitySettings.setAuthorizationGrants(Collections.singletonList("credentials"));
			securitySettings.setScopes(Collections.singletonList(api.getId()));

			securityScheme.setSettings(securitySettings);

			securitySchemes.put("oAuth2Token", securityScheme);
			securityReferences.add(new SecurityReference("oAuth2Token"));
		} else if (identificationRule.getValues().contains("httpBasicAuth")) {

			SecurityScheme securityScheme = new SecurityScheme();
			securityScheme.setType("Basic Authentication");// Consumer
			securityScheme.setDescribedBy(createBasicAuthDescriptor());

			securitySchemes.put("httpBasicAuth", securityScheme);
			securityReferences.add(new SecurityReference("httpBasicAuth"));
		}
	}

	/**
	 * The policy's logical connector has no RAML form, so nothing is added for it.
	 */
	@Override
	protected void visitLogicalConnector(GatewayAPI api, PolicyActionParameter logicalConnector) {
		// not mappable to raml
	}

	/**
	 * Builds a new descriptor on each call, holding one "Authorization" header of type STRING with
	 * no description or required flag. The apiKey and both Basic schemes use it.
	 */
	protected SecuritySchemeDescriptor createBasicAuthDescriptor() {
		SecuritySchemeDescriptor securitySchemeDescriptor = new SecuritySchemeDescriptor();

		Map<String, Header> headers = new HashMap<String, Header>();
		Header header = new Header();
		header.setType(ParamType.STRING);
		headers.put("Authorization", header);

		securitySchemeDescriptor.setHeaders(headers);

		return securitySchemeDescriptor;
	}
}
