/*
 * Turns the gateway's stored REST API model into a Swagger 2.0 `Swagger` object for export.
 * `toSwagger` is the entry point. It fills info, host, base path and schemes from one gateway
 * endpoint, then paths, definitions, parameters, responses, security, tags and external docs.
 * Models, properties and parameters go to per-type helpers chosen by `instanceof`, and these
 * recurse into items, nested properties, `allOf` members and string-encoded schemas. Security is
 * built from shared instance fields that `toSwaggerSecurityDefinitions` resets and then fills
 * through the `visit*` hooks. Per-path scope handling reruns that pass, so `toSwagger` converts
 * paths before the API-wide security pass that feeds the document.
 */
package com.zallador.apigateway.core.exporter;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.apigateway.api.model.rest.AbstractModel;
import com.zallador.apigateway.api.model.rest.AbstractNumericProperty;
import com.zallador.apigateway.api.model.rest.AbstractProperty;
import com.zallador.apigateway.api.model.rest.AbstractSerializableParameter;
import com.zallador.apigateway.api.model.rest.ComposedModel;
import com.zallador.apigateway.api.model.rest.ComposedProperty;
import com.zallador.apigateway.api.model.rest.Licence;
import com.zallador.apigateway.api.model.rest.Model;
import com.zallador.apigateway.api.model.rest.StringSchemaModel;
import com.zallador.apigateway.api.model.rest.StringSchemaProperty;
import com.zallador.apigateway.core.manager.APIManager;
import com.zallador.apigateway.core.manager.PolicyManager;
import com.zallador.pg.common.CommonUtils;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.webmethods.sc.StringUtils;

import io.swagger.models.ArrayModel;
import io.swagger.models.Contact;
import io.swagger.models.ExternalDocs;
import io.swagger.models.HttpMethod;
import io.swagger.models.Info;
import io.swagger.models.License;
import io.swagger.models.ModelImpl;
import io.swagger.models.Operation;
import io.swagger.models.Path;
import io.swagger.models.RefModel;
import io.swagger.models.Response;
import io.swagger.models.Scheme;
import io.swagger.models.SecurityRequirement;
import io.swagger.models.Swagger;
import io.swagger.models.Tag;
import io.swagger.models.Xml;
import io.swagger.models.auth.ApiKeyAuthDefinition;
import io.swagger.models.auth.BasicAuthDefinition;
import io.swagger.models.auth.In;
import io.swagger.models.auth.OAuth2Definition;
import io.swagger.models.auth.SecuritySchemeDefinition;
import io.swagger.models.parameters.BodyParameter;
import io.swagger.models.parameters.CookieParameter;
import io.swagger.models.parameters.FormParameter;
import io.swagger.models.parameters.HeaderParameter;
import io.swagger.models.parameters.Parameter;
import io.swagger.models.parameters.PathParameter;
import io.swagger.models.parameters.QueryParameter;
import io.swagger.models.parameters.RefParameter;
import io.swagger.models.properties.ArrayProperty;
import io.swagger.models.properties.BaseIntegerProperty;
import io.swagger.models.properties.BooleanProperty;
import io.swagger.models.properties.DateProperty;
import io.swagger.models.properties.DateTimeProperty;
import io.swagger.models.properties.DecimalProperty;
import io.swagger.models.properties.DoubleProperty;
import io.swagger.models.properties.FloatProperty;
import io.swagger.models.properties.IntegerProperty;
import io.swagger.models.properties.MapProperty;
import io.swagger.models.properties.ObjectProperty;
import io.swagger.models.properties.Property;
import io.swagger.models.properties.RefProperty;
import io.swagger.models.properties.StringProperty;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Each instance is built for one `GatewayAPI` and keeps mutable security state across calls, so
 * one converter should serve one conversion at a time.
 */
public class RestAPIToSwaggerConverter extends RestAPIConverter implements ISwaggerConverter
{

	/**
	 * Security schemes keyed by name: "apiKey", "httpBasicAuth", "inboundAuthTransport" or
	 * "oAuth2Token-" plus a grant type. Each security pass replaces this field with a new map
	 * instead of clearing it, so a map already handed to a `Swagger` object is left as it was.
	 */
	private Map<String, SecuritySchemeDefinition> securityDefinitions;
	/**
	 * Requirement objects built at the end of each security pass from the two name lists below;
	 * this list is also replaced, not cleared, on each pass.
	 */
	private List<SecurityRequirement> securityRequirements;
	/**
	 * Scheme names recorded by `visitInboundAuthTransport`; cleared in place at the start of each
	 * security pass and added to every requirement built.
	 */
	private ArrayList<String> inboundAuthRequirements;
	/**
	 * Scheme names recorded by `visitIdentificationRule`; an empty list means no identification
	 * rule applied, and then only inbound names can form a requirement.
	 */
	private ArrayList<String> evaluateRequirements;
	/**
	 * Set by `visitLogicalConnector` when the connector values contain "AND" and reset to false at
	 * the start of each pass. It selects one combined requirement instead of one requirement per
	 * identification scheme.
	 */
	private boolean andConditionDetected;

	public boolean isAndConditionDetected()
    {
        return andConditionDetected;
    }


    public void setAndConditionDetected(boolean andConditionDetected)
    {
        this.andConditionDetected = andConditionDetected;
    }


    /**
     * Logging goes to the export/import facility; each conversion step logs its own name at debug
     * level.
     */
    private static final PGLoggingResources LOG_RES = new PGLoggingResources(
	        RestAPIToSwaggerConverter.class, ILoggerProvider.LoggingFacility.ARCHIVE_EXPORT_IMPORT);
	private static final PGLogger logger = LOG_RES.logger();
	
	/**
	 * Maps a wildcard status key such as "4XX" to the concrete codes it stands for.
	 * `toSwaggerResponses` uses it to expand a wildcard response, and the wildcard key itself
	 * never reaches the output. It is static but filled by `init`, and each construction puts the
	 * same lists again.
	 */
	private static final Map<String, List<String>> HTTP_STATUS_GROUP = new HashMap<>();
	
	
	/**
	 * Calls `init` last so the collection fields exist before any conversion or visit hook runs;
	 * without it the first `put` on `securityDefinitions` would fail on a null field.
	 */
	public RestAPIToSwaggerConverter(APIManager apiManager, PolicyManager policyManager, GatewayAPI api)
	{
		super(apiManager, policyManager, api);
		logger.debugString("RestAPIToSwaggerConverter() " + api.getApiName() + ":" + api.getId());
		init();
	}

	/**
	 * Gives each collection field an empty instance and loads the status-group table used when
	 * responses are expanded.
	 */
	private void init()
	{
		logger.debugString("init()");
		securityDefinitions = new HashMap<>();
		securityRequirements = new ArrayList<>();
		inboundAuthRequirements = new ArrayList<>();
		evaluateRequirements = new ArrayList<>();
		HTTP_STATUS_GROUP.put("1XX", Arrays.asList("100", "101"));
		HTTP_STATUS_GROUP.put("2XX", Arrays.asList("200", "201", "202", "203", "204", "205", "206"));
		HTTP_STATUS_GROUP.put("3XX", Arrays.asList("300", "301", "302", "303", "304", "305", "306", "307"));
		HTTP_STATUS_GROUP.put("4XX",
				Arrays.asList("400", "401", "402", "403", "404", "405", "406", "407", "408", "409", "410",
						"411", "412", "413", "414", "415", "416", "417"));
		HTTP_STATUS_GROUP.put("5XX", Arrays.asList("500", "501", "502", "503", "504", "505"));
	}

	/**
	 * A null source gives null, so the optional `externalDocs` block is left out of the output
	 * instead of being emitted empty.
	 */
	private ExternalDocs toSwaggerExternalDocs(com.zallador.apigateway.api.model.rest.ExternalDocs doc)
	{
		logger.debugString("toSwaggerExternalDocs()");
		
		if (doc == null)
		{
			return null;
		}
		ExternalDocs result = new ExternalDocs();

		result.description(doc.getDescription());
		result.url(doc.getUrl());
		result.setVendorExtensions(doc.getVendorExtensions());
		
		return result;
	}

	/**
	 * The tag must be non-null; a null element in the list fails on `getDescription` with a
	 * `NullPointerException`.
	 */
	private Tag toSwaggerTag(com.zallador.apigateway.api.model.rest.Tag tag)
	{
		logger.debugString("toSwaggerTag()");
		
		Tag result = new Tag();
		
		result.description(tag.getDescription());
		result.name(tag.getName());
		result.externalDocs(toSwaggerExternalDocs(tag.getExternalDocs()));
		result.setVendorExtensions(tag.getVendorExtensions());
		
		return result;
	}

	/**
	 * Converts tags one by one in list order; a null list gives null so the document has no tags
	 * section.
	 */
	private List<Tag> toSwaggerTags(List<com.zallador.apigateway.api.model.rest.Tag> tags)
	{
		logger.debugString("toSwaggerTags()");

		if (tags == null)
		{
			return null;
		}
		List<Tag> result = new ArrayList<>();
		
		for (com.zallador.apigateway.api.model.rest.Tag tag : tags)
		{
			result.add(toSwaggerTag(tag));
		}
		
		return result;
	}

	/**
	 * Copies name, email and URL only; a null contact gives null and the field is omitted.
	 */
	private Contact toSwaggerContact(com.zallador.apigateway.api.model.rest.Contact contact)
	{
		logger.debugString("toSwaggerContact()");
		
		if (contact == null)
		{
			return null;
		}
		Contact result = new Contact();
		
		result.name(contact.getName());
		result.email(contact.getEmail());
		result.url(contact.getUrl());
		
		return result;
	}

	/**
	 * Maps the gateway's `Licence` type to Swagger's `License`, including vendor extensions; null
	 * gives null.
	 */
	private License toSwaggerLicense(Licence license)
	{
		logger.debugString("toSwaggerLicense()");
		
		if (license == null)
		{
			return null;
		}
		License result = new License();
		
		result.name(license.getName());
		result.url(license.getUrl());
		result.setVendorExtensions(license.getVendorExtensions());
		
		return result;
	}

	/**
	 * Title, description and version come from the gateway API record `api_`, not from `info`.
	 * Only terms of service, contact, license and vendor extensions are read from `info`, which
	 * must be non-null.
	 */
	private Info toSwaggerInfo(com.zallador.apigateway.api.model.rest.Info info)
	{
		logger.debugString("toSwaggerInfo()");
		Info result = new Info();
		result.title(api_.getApiName());
		result.description(api_.getApiDescription());
		result.termsOfService(info.getTermsOfService());
		result.contact(toSwaggerContact(info.getContact()));
		result.license(toSwaggerLicense(info.getLicense()));
		result.version(api_.getApiVersion());
		Map<String, Object> vendorExtensions = info.getVendorExtensions();
		if (vendorExtensions != null)
		{
			// Extensions are copied one entry at a time through `setVendorExtension`, so they are
			// added to what the new `Info` already holds instead of replacing its map.
			vendorExtensions.entrySet().stream().forEach( entry ->
			{
				result.setVendorExtension(entry.getKey(),entry.getValue());
			});
		}
		return result;
	}

	/**
	 * Each scheme string goes through `Scheme.forValue`, keeping list order; a null list gives
	 * null.
	 */
	private List<Scheme> toSwaggerSchemes(List<String> schemes)
	{
		logger.debugString("toSwaggerSchemes()");
		
		if (schemes == null)
		{
			return null;
		}
		List<Scheme> result = new ArrayList<>();
		
		for (String s : schemes)
		{
			result.add(Scheme.forValue(s));
		}
		
		return result;
	}

	/**
	 * Creates an empty parameter of the Swagger subclass matching the location string; the caller
	 * fills its fields. "ref" gives a `RefParameter` with an empty reference. An unknown location
	 * throws `IllegalArgumentException`, and a null location makes the switch throw
	 * `NullPointerException`.
	 */
	private Parameter toSwaggerParameter(String in)
	{
		logger.debugString("toSwaggerParameter()");
		
		switch (in)
		{
		case "body":
			return new BodyParameter();
		case "cookie":
			return new CookieParameter();
		case "formData":
			return new FormParameter();
		case "header":
			return new HeaderParameter();
		case "path":
			return new PathParameter();
		case "query":
			return new QueryParameter();
		case "ref":
			return new RefParameter("");
		default:
			throw new IllegalArgumentException("invalid Parameter type: " + in);
		}
	}

	/**
	 * Builds the typed parameter from its location, copies the shared fields, then
	 * `processParameter` adds the fields that only serializable or body parameters carry.
	 */
	private Parameter toSwaggerParameter(com.zallador.apigateway.api.model.rest.Parameter parameter)
	{
		logger.debugString("toSwaggerParameter()");
		
		Parameter result =  toSwaggerParameter(parameter.getIn());
		result.setIn(parameter.getIn());
		result.setName(parameter.getName());
		// A path parameter is always marked required whatever the source says; for example `in`
		// "path" with required false still gives required true.
		result.setRequired("path".equals(parameter.getIn()) || parameter.getRequired());
		result.setDescription(parameter.getDescription());
		result.setPattern(parameter.getPattern());
		result.setAccess(parameter.getAccess());
		// A false read-only flag becomes null so the attribute is left out of the output instead
		// of appearing as false.
		result.setReadOnly(parameter.isReadOnly() ? Boolean.TRUE : null);
		
		processParameter(parameter, result);

		return result;
	}

	/**
	 * Runs two independent checks, so a source parameter that is both serializable and a body
	 * parameter gets both blocks. Each block also needs the Swagger result to have the matching
	 * type.
	 */
	@SuppressWarnings("unchecked")
    private void processParameter(com.zallador.apigateway.api.model.rest.Parameter parameter, Parameter result)
	{
		logger.debugString("processParameter() parameter: " + parameter.getName());

		if (parameter instanceof AbstractSerializableParameter && result instanceof io.swagger.models.parameters.AbstractSerializableParameter)
		{
			AbstractSerializableParameter ap = (AbstractSerializableParameter) parameter;
			io.swagger.models.parameters.AbstractSerializableParameter ar = (io.swagger.models.parameters.AbstractSerializableParameter) result;
			// Swagger needs a type on non-body parameters, so a missing type falls back to
			// "string".
			ar.setType(ap.getType() == null ? "string" : ap.getType());
			ar.setFormat(ap.getFormat());
			ar.setMinimum(ap.getMinimum());
			ar.setMaximum(ap.getMaximum());
			ar.setDefaultValue(ap.getDefault());
			ar.setExclusiveMaximum(ap.isExclusiveMaximum());
			ar.setExclusiveMinimum(ap.isExclusiveMinimum());
			// The example may be any object; `Objects.toString` turns it into its string form and
			// leaves null as null.
			ar.setExample(Objects.toString(ap.getExample(), null));
			ar.setMaxItems(ap.getMaxItems());
			ar.setMinItems(ap.getMinItems());
			// Null enum entries are dropped with an info log, so ["a", null, "b"] becomes ["a",
			// "b"]; a null enum list leaves the Swagger enum unset.
			if (ap.getEnum() != null)
			{
				List <String> enumValue = ap.getEnum();
				List<String> sList = new ArrayList<>(enumValue.size());
				for (String entry: enumValue)
    			{
    			    if (entry != null)
    			    {
    			        sList.add(entry);
    			    } else {
    			        logger.infoString("null entry ignored for enum in parameter: " + parameter.getName());
    			    }
    			}
    		    ar.setEnumValue(sList);
			}
			ar.setMaxLength(ap.getMaxLength());
			ar.setMinLength(ap.getMinLength());
	
			ar.setUniqueItems(ap.isUniqueItems());
			ar.setPattern(ap.getPattern());
			ar.setMultipleOf(ap.getMultipleOf());
			ar.setDefaultValue(ap.getDefault());
			ar.setCollectionFormat(ap.getCollectionFormat());
			// Array items are converted through the property dispatcher, so nested arrays or
			// objects recurse.
			if (ap.getItems() != null)
			{
				ar.setItems(toSwaggerProperty((AbstractProperty) ap.getItems()));
			}
			ar.setVendorExtensions(ap.getVendorExtensions());
		}

		// The cast of `result` to `BodyParameter` holds because a source body parameter reports
		// location "body", which made `toSwaggerParameter(String)` create a `BodyParameter`.
		if (parameter instanceof com.zallador.apigateway.api.model.rest.BodyParameter)
		{
			com.zallador.apigateway.api.model.rest.BodyParameter bp = (com.zallador.apigateway.api.model.rest.BodyParameter) parameter;
			BodyParameter br = (BodyParameter) result;
			// A body parameter with no name gets "body".
			if (br.getName() == null)
			{
				br.setName("body");
			}
			Map schemaMap = bp.getSchema();
			if (schemaMap != null)
			{
				// Each schema value overwrites the one set before it, so with several entries the
				// last one in map order wins. A null entry sets a plain object schema.
				for (Object schema : schemaMap.values())
				{
					if (schema == null)
					{
						br.setSchema(new ModelImpl().type("object"));
					}
					else
					{
						Model convertedSchema= (Model)schema;
						if (schema instanceof StringSchemaModel)
						{
							// A string-encoded schema is parsed first only to decide whether it is
							// usable. If the parse still yields a `StringSchemaModel`, this entry
							// sets no schema.
							convertedSchema = CommonUtils.convertStringToModel(((StringSchemaModel)schema).getSchema(), logger, false);
						
						}
						if (! (convertedSchema instanceof StringSchemaModel))
						{
							 // `toSwaggerModel` receives the original entry; for a
							 // `StringSchemaModel` it parses the string again through
							 // `toSwaggerModelImpl`.
							 br.setSchema(toSwaggerModel((Model) schema));
						}
					}
				}
			}
			
			// Ensures every body parameter leaves with a schema: when the map was null, empty or
			// gave nothing usable, it falls back to a bare object schema.
			if (br.getSchema() == null) {
			    br.setSchema(new ModelImpl().type("object"));
			}
			br.setExamples(bp.getExamples());
			br.setVendorExtensions(bp.getVendorExtensions());
		}
	}

	/**
	 * Converts in list order; a null list gives null.
	 */
	private List<Parameter> toSwaggerParameters(List<com.zallador.apigateway.api.model.rest.Parameter> parameters)
	{
		logger.debugString("toSwaggerParameters()");
		
		if (parameters == null)
		{
			return null;
		}
		List<Parameter> result = new ArrayList<>();
		for (com.zallador.apigateway.api.model.rest.Parameter parameter : parameters)
		{
			result.add(toSwaggerParameter(parameter));
		}
		return result;
	}

	/**
	 * A null or empty map gives null so the `parameters` section is omitted; `LinkedHashMap` keeps
	 * the source key order.
	 */
	private Map<String, Parameter> toSwaggerParameters(Map<String, com.zallador.apigateway.api.model.rest.Parameter> parameters)
	{
		logger.debugString("toSwaggerParameters()");
		
		if (parameters == null || parameters.isEmpty())
		{
			return null;
		}

		Map<String, Parameter> result = new LinkedHashMap<>();
		for(Entry<String, com.zallador.apigateway.api.model.rest.Parameter> entry : parameters.entrySet())
		{
		    String name = entry.getKey();
		    com.zallador.apigateway.api.model.rest.Parameter parameter = entry.getValue();
			result.put(name, toSwaggerParameter(parameter));
		}
		return result;
	}

	/**
	 * Only the item type is set here; description, format and the other shared fields are added
	 * afterwards by `toSwaggerProperty`.
	 */
	private ArrayProperty toSwaggerArrayProperty(com.zallador.apigateway.api.model.rest.ArrayProperty property)
	{
		ArrayProperty result = new ArrayProperty();
		
		result.setItems(toSwaggerProperty((AbstractProperty) property.getItems()));
		
		return result;
	}

	/**
	 * Only the numeric bounds are copied; the shared fields come from the `toSwaggerProperty`
	 * dispatcher.
	 */
	private BaseIntegerProperty toSwaggerBaseIntegerProperty(com.zallador.apigateway.api.model.rest.BaseIntegerProperty property)
	{
		BaseIntegerProperty result = new BaseIntegerProperty();
		
		toSwaggerAbstractNumericProperty(property, result);
	
		return result;
	}

	/**
	 * Shared by the integer and decimal converters; copies bounds, exclusivity flags and
	 * `multipleOf` as they are, nulls included.
	 */
	private void toSwaggerAbstractNumericProperty(AbstractNumericProperty property, io.swagger.models.properties.AbstractNumericProperty result)
	{
		result.setMinimum(property.getMinimum());
		result.setMaximum(property.getMaximum());
		result.setExclusiveMinimum(property.getExclusiveMinimum());
		result.setExclusiveMaximum(property.getExclusiveMaximum());
		result.setMultipleOf(property.getMultipleOf());
	}

	/**
	 * Copies default and enum only.
	 */
	private BooleanProperty toSwaggerBooleanProperty(com.zallador.apigateway.api.model.rest.BooleanProperty property)
	{
		BooleanProperty result = new BooleanProperty();
		
		result.setDefault(property.getDefault());
		result.setEnum(property.getEnum());
		
		return result;
	}

	/**
	 * Always yields a plain `DecimalProperty`; the float/double split by format happens only on
	 * the raw-map path.
	 */
	private DecimalProperty toSwaggerDecimalProperty(com.zallador.apigateway.api.model.rest.DecimalProperty property)
	{
		DecimalProperty result = new DecimalProperty();
		
		toSwaggerAbstractNumericProperty(property, result);
		
		return result;
	}

	/**
	 * Nested properties are converted recursively through `toSwaggerProperties`, which accepts
	 * both typed properties and raw maps.
	 */
	private ObjectProperty toSwaggerObjectProperty(com.zallador.apigateway.api.model.rest.ObjectProperty property)
	{
		ObjectProperty result = new ObjectProperty();
		Map<String, Property> properties = toSwaggerProperties(property.getProperties());
		result.setProperties(properties);
		return result;
	}
	
	/**
	 * A null property or an empty schema string gives null, and `toSwaggerProperty` then returns
	 * null without setting shared fields. Otherwise the string is parsed and the result converted
	 * recursively.
	 */
	private io.swagger.models.properties.AbstractProperty toSwaggerStringSchemaProperty(StringSchemaProperty property)
	{
		if (property == null || StringUtils.isEmpty(property.getSchema()))
		{
			return null;
		}
		com.zallador.apigateway.api.model.rest.Property convertedProperty = CommonUtils.convertStringToProperty(property.getSchema(), logger, false);
		// If parsing leaves a string-schema type, recursing would loop on the same kind of value,
		// so an empty `ObjectProperty` is returned instead.
		if ("StringSchemaProperty".equals(convertedProperty.getType()))
		{
			return new ObjectProperty();
		}
		return toSwaggerProperty((AbstractProperty) convertedProperty);
	}

	/**
	 * A reference without `$ref` gives null, which the dispatcher passes back and `setAllOf`
	 * drops.
	 */
	private RefProperty toSwaggerRefProperty(com.zallador.apigateway.api.model.rest.RefProperty property)
	{
		String refProperty = property.get$ref();
		if (refProperty == null)
		{
			return null;
		}
		RefProperty result = new RefProperty();
		result.set$ref(refProperty);
		return result;
	}

	/**
	 * Copies enum, default and the length and pattern limits.
	 */
	private StringProperty toSwaggerStringProperty(com.zallador.apigateway.api.model.rest.StringProperty property)
	{
		StringProperty result = new StringProperty();
		
		result.setEnum(property.getEnum());
		result.setDefault(property.getDefault());
		
		result.setMinLength(property.getMinLength());
		result.setMaxLength(property.getMaxLength());
		result.setPattern(property.getPattern());
		
		return result;
	}

	/**
	 * Date-time and date properties carry only their enum here; the dispatcher adds the shared
	 * fields.
	 */
	private DateTimeProperty toSwaggerDateTimeProperty(com.zallador.apigateway.api.model.rest.DateTimeProperty property)
	{
		return new DateTimeProperty()._enum(property.getEnum());
	}

	private DateProperty toSwaggerDateProperty(com.zallador.apigateway.api.model.rest.DateProperty property)
	{
		return new DateProperty()._enum(property.getEnum());
	}

	/**
	 * The value type of the map is converted recursively through the dispatcher.
	 */
	private MapProperty toSwaggerMapProperty(com.zallador.apigateway.api.model.rest.MapProperty property)
	{
		MapProperty result = new MapProperty();
		result.setMaxProperties(property.getMaxProperties());
		result.setMinProperties(property.getMinProperties());
		result.setAdditionalProperties(toSwaggerProperty((AbstractProperty) property.getAdditionalProperties()));
		return result;
	}

	/**
	 * Chooses the type-specific converter by the first `instanceof` test that matches, in the
	 * order written, then copies the fields common to all properties. A null property gives null.
	 * An unmatched subclass throws `IllegalArgumentException`.
	 */
	private io.swagger.models.properties.AbstractProperty toSwaggerProperty(AbstractProperty property)
	{
		if (property == null)
		{
			return null;
		}
		logger.debugString("toSwaggerProperty()");
	
		io.swagger.models.properties.AbstractProperty result = null;
		if (property instanceof com.zallador.apigateway.api.model.rest.ArrayProperty)
		{
			result = toSwaggerArrayProperty((com.zallador.apigateway.api.model.rest.ArrayProperty)property);
		}
		else if (property instanceof com.zallador.apigateway.api.model.rest.BaseIntegerProperty)
		{
			result = toSwaggerBaseIntegerProperty((com.zallador.apigateway.api.model.rest.BaseIntegerProperty)property);
		}
		else if (property instanceof com.zallador.apigateway.api.model.rest.BooleanProperty)
		{
			result = toSwaggerBooleanProperty((com.zallador.apigateway.api.model.rest.BooleanProperty)property);
		}
		else if (property instanceof com.zallador.apigateway.api.model.rest.DecimalProperty)
		{
			result = toSwaggerDecimalProperty((com.zallador.apigateway.api.model.rest.DecimalProperty)property);
		}
		else if (property instanceof com.zallador.apigateway.api.model.rest.ObjectProperty)
		{
			result = toSwaggerObjectProperty((com.zallador.apigateway.api.model.rest.ObjectProperty)property);
		}
		else if (property instanceof com.zallador.apigateway.api.model.rest.RefProperty)
		{
			result = toSwaggerRefProperty((com.zallador.apigateway.api.model.rest.RefProperty)property);
		}
		else if (property instanceof com.zallador.apigateway.api.model.rest.StringProperty)
		{
			result = toSwaggerStringProperty((com.zallador.apigateway.api.model.rest.StringProperty)property);
		}
		else if (property instanceof StringSchemaProperty)
		{
			result = toSwaggerStringSchemaProperty((StringSchemaProperty)property);
		}
		else if (property instanceof com.zallador.apigateway.api.model.rest.DateTimeProperty)
		{
			result = toSwaggerDateTimeProperty((com.zallador.apigateway.api.model.rest.DateTimeProperty)property);
		}
		else if (property instanceof com.zallador.apigateway.api.model.rest.DateProperty)
		{
			result = toSwaggerDateProperty((com.zallador.apigateway.api.model.rest.DateProperty)property);
		}
		else if (property instanceof com.zallador.apigateway.api.model.rest.MapProperty)
		{
			result = toSwaggerMapProperty((com.zallador.apigateway.api.model.rest.MapProperty)property);
		}
		else if (property instanceof ComposedProperty)
		{
			result = toSwaggerComposedProperty((ComposedProperty)property);
		}
		else
		{
			throw new IllegalArgumentException("invalid Property type: " + property.getClass());
		}
		// A null result (empty string schema, or a reference without `$ref`) is returned as it is,
		// without shared fields.
		if (result == null)
		{
			return result;
		}
		// For a string-schema property, these shared fields come from the outer property and
		// overwrite any that the recursive conversion of the parsed schema set.
		result.setDescription(property.getDescription());
		Object example = property.getExample();
		if (example != null)
		{
		    // A non-null example of any type is stored in string form using
		    // `CommonUtils.convertObjectToString`.
		    result.setExample(CommonUtils.convertObjectToString(example));
		}
		result.setFormat(property.getFormat());
		result.setRequired(property.getRequired());
		result.setPosition(property.getPosition());
		result.setTitle(property.getTitle());
		result.setAccess(property.getAccess());
		result.setReadOnly(property.isReadOnly());
		if (property.getXml() != null)
		{
			result.setXml(toSwaggerXml(property.getXml()));
		}
		result.setVendorExtensions(property.getVendorExtensions());
	
		return result;
	}

	/**
	 * A null or empty header map gives null so the response has no headers block; key order is
	 * kept.
	 */
	private Map<String, Property> toSwaggerHeaders(Map<String, com.zallador.apigateway.api.model.rest.Property> headers)
	{
		logger.debugString("toSwaggerHeaders()");
		
		if (headers == null || headers.isEmpty())
		{
			return null;
		}
		Map<String, Property> result = new LinkedHashMap<>();
		for(Entry<String, com.zallador.apigateway.api.model.rest.Property> entry : headers.entrySet())
		{
		    String name = entry.getKey();
		    com.zallador.apigateway.api.model.rest.Property property = entry.getValue();
		    result.put(name, toSwaggerProperty((AbstractProperty) property));
		}
		
		return result;
	}

	private Response toSwaggerResponse(com.zallador.apigateway.api.model.rest.Response response)
	{
		Response result = new Response();
		
		String description = response.getDescription();
		//description is mandatory in swagger
		result.description(description == null ? "" : description);
		if (response.getSchema() != null)
		{
		    // Each entry overwrites the schema set before it, so with several entries the last in
		    // map order becomes the response schema.
		    for (Entry<String, com.zallador.apigateway.api.model.rest.Property> entry : response.getSchema().entrySet())
		    {
			    com.zallador.apigateway.api.model.rest.Property property = entry.getValue();
			    result.schema(toSwaggerProperty((AbstractProperty) property));
		    }
		}
		result.setHeaders(toSwaggerHeaders(response.fetchHeadersAsMap()));
		result.setExamples(response.getExamples());
		result.setVendorExtensions(response.getVendorExtensions());
		
		return result;
	}

	/**
	 * Copies responses in source order and expands wildcard keys. For input keys {"4XX", "404"},
	 * "4XX" adds 400 to 417 except 404, and the explicit "404" entry is added under its own key. A
	 * null map gives null.
	 */
	private Map<String, Response> toSwaggerResponses(Map<String, com.zallador.apigateway.api.model.rest.Response> responses)
	{
		logger.debugString("toSwaggerResponses()");
		
		if (responses == null)
		{
			return null;
		}
		Map<String, Response> result = new LinkedHashMap<>();

		Set<String> keys = responses.keySet();

		for (Map.Entry<String, com.zallador.apigateway.api.model.rest.Response> entry : responses.entrySet()) 
		{
			String httpStatus = entry.getKey();
			com.zallador.apigateway.api.model.rest.Response response = entry.getValue();
			toSwaggerResponse(response);

			// Each expanded code gets its own freshly converted `Response`, so later changes to
			// one code's response do not affect the others.
			if (HTTP_STATUS_GROUP.containsKey(httpStatus)) 
			{
				HTTP_STATUS_GROUP.get(httpStatus).forEach(each -> 
				{
					if (!keys.contains(each)) 
					{
						result.put(each, toSwaggerResponse(response));
					}
				});
			} 
			else 
			{
				result.put(httpStatus, toSwaggerResponse(response));
			}
		}
		
		return result;
	}

	/**
	 * Converts one operation, merging API-level tags into the operation's tags.
	 */
	private Operation toSwaggerOperation(com.zallador.apigateway.api.model.rest.Operation operation)
	{
		logger.debugString("toSwaggerOperation()");
		
		Operation result = new Operation();
		try
		{
			// When the operation has tags, `addAll` appends the API tags to the operation's own
			// list, so the source model keeps them. `distinct()` keeps repeats out of the output
			// while preserving first-seen order.
			List<String> tags =  operation.getTags();
			if (restApi_.getApiTags() != null && !restApi_.getApiTags().isEmpty()) {
				if (tags != null) {
					tags.addAll(restApi_.getApiTags());
				} else {
					tags = restApi_.getApiTags();
				}
			}
			result.tags(tags == null ? null: tags.stream().distinct().collect(Collectors.toList()));
			result.summary(operation.getSummary());
			result.description(operation.getDescription());			
			result.externalDocs(toSwaggerExternalDocs(operation.getExternalDocs()));
			result.operationId(operation.getOperationId());
			result.consumes(operation.getConsumes());
			result.produces(operation.getProduces());
			
			if (operation.getParameters() != null)
			{
				result.setParameters(toSwaggerParameters(operation.getParameters(null)));
			}
			
			// `getResponses(true)` must not return null here, since `isEmpty` is called on it
			// directly; an empty map leaves the operation without responses.
			Map<String, com.zallador.apigateway.api.model.rest.Response> responses = operation.getResponses(true);
			if (!responses.isEmpty())
			{
				result.setResponses(toSwaggerResponses(responses));
			}
			
			result.schemes(toSwaggerSchemes(operation.getSchemes()));
			result.deprecated(operation.isDeprecated());
			result.setVendorExtensions(operation.getVendorExtensions());
		}
		catch (IOException e)
		{
			// An IOException raised by the model getters is rethrown unchecked, so toSwagger
			// logs it and passes it on.
			throw new RuntimeException(e);
		}
		
		return result;
	}

	/**
	 * Builds one Swagger path item from the source path's operation map. In consumer mode,
	 * disabled operations are skipped; in provider mode every operation is kept.
	 */
	private Path toSwaggerPath(com.zallador.apigateway.api.model.rest.Path path, String specAudienceType)
	{
		Path result = new Path();

		Map<String, com.zallador.apigateway.api.model.rest.Operation> operations = path.fetchOperationMap();
        for (Map.Entry<String, com.zallador.apigateway.api.model.rest.Operation> entry : operations.entrySet()) 
        {
            String httpMethod = entry.getKey();
            com.zallador.apigateway.api.model.rest.Operation operation = entry.getValue();
                // Path tags are pushed onto each operation before conversion so
                // `toSwaggerOperation` sees them. When the operation has no tag list, it shares
                // the path's list object.
                if (path.getTags() != null && !path.getTags().isEmpty()) {
                    if (operation.getTags() != null) {
                        operation.getTags().addAll(path.getTags());
                    } else {
                        operation.setTags(path.getTags());
                    }
                }
                if ("provider".equalsIgnoreCase(specAudienceType) || operation.getEnabled())
                {
                    // Method keys must be lowercase Swagger verbs; any other key throws
                    // `IllegalArgumentException` and stops the whole export.
                    switch (httpMethod)
                    {
                    case "get":
                        result.get(toSwaggerOperation(operation));
                        break;
                    case "put":
                        result.put(toSwaggerOperation(operation));
                        break;
                    case "post":
                        result.post(toSwaggerOperation(operation));
                        break;
                    case "patch":
                        result.patch(toSwaggerOperation(operation));
                        break;
                    case "delete":
                        result.delete(toSwaggerOperation(operation));
                        break;
                    case "head":
                        result.head(toSwaggerOperation(operation));
                        break;
                    case "options":
                        result.options(toSwaggerOperation(operation));
                        break;
                    default:
                        throw new IllegalArgumentException("invalid Path type: " + httpMethod);
                    }
                } 

                // Operation scopes are applied after conversion by looking up the converted
                // operation through its `HttpMethod` (key upper-cased with `Locale.ENGLISH`). A
                // skipped operation gives a null lookup, and any failure inside
                // `setScopedSecurityDefinition` is caught and traced there.
                if (operation.getScopes() != null) {
                    operation.getScopes().forEach(scope -> {
                          Operation resultOperation = result.getOperationMap().get(HttpMethod.valueOf(httpMethod.toUpperCase(Locale.ENGLISH)));
                          setScopedSecurityDefinition(path.getDisplayName(), httpMethod, getOAuth2ScopeName(scope), resultOperation);
                    });
                }
        }
        // Path-level scopes apply to every operation converted so far. The method name passed on
        // is the enum name such as "GET", while the operation-scope loop passes the lowercase key
        // such as "get".
        if (path.getScopes() != null) {
            path.getScopes().forEach(scope -> {
                result.getOperationMap().forEach((httpMethod, op) -> {
                    setScopedSecurityDefinition(path.getDisplayName(), httpMethod.toString(), getOAuth2ScopeName(scope), op);
                });
            });
         }

        if (path.getParameters() != null && !path.getParameters().isEmpty())
		{
			result.setParameters(toSwaggerParameters(path.getParameters(null)));
		}
		
		result.setVendorExtensions(path.getVendorExtensions());
		return result;
	}

	/**
	 * Reruns the security pass limited to one resource path, method and scope. That pass replaces
	 * the shared security fields, then the operation gets one security entry per resulting
	 * definition.
	 */
	private void setScopedSecurityDefinition(String resourcePath, String httpMethod, String scope, Operation operation) {
	    try 
        {
            toSwaggerSecurityDefinitions(api_, resourcePath, httpMethod, scope);
            if (!securityDefinitions.isEmpty()) 
            {
                // The auth-server alias comes from a server property and defaults to "local"; it
                // is used to map the API scope to that server's scopes.
                String authServerAlias = wattPropertyManager.getWattProperty(
                        "watt.server.oauth.authServer.alias", "local", logger);
                securityDefinitions.forEach((securityTypeName, value) -> 
                {                  	
					// Only definitions whose name starts with "oAuth2Token" carry scopes; other
					// schemes get a null scope list.
					List<String> scopes  = securityTypeName.startsWith("oAuth2Token") ? scopeManager.getMappedAuthServerScopeForAPiScope(scope, authServerAlias) : null;
                    operation.addSecurity(securityTypeName, scopes);
                });
            }
            
        } 
        catch (Exception e) 
        {
            logger.traceString(() -> "Unable to set the security definiton. Reason : " + e.getMessage());
        }
	}

    private void setScopedSecurityDefinitionForOr(String scope, Operation operation) {
        securityDefinitions.forEach((securityTypeName, value) -> {
            String secName = scope + "-" + securityTypeName;
            operation.addSecurity(secName, null);
        });
    }
	
    private void setScopedSecurityDefinitionForAnd(String scope, Operation operation) {
        List<Map<String, List<String>>> security = new ArrayList<Map<String, List<String>>>();
        Map<String, List<String>> req = new LinkedHashMap<String, List<String>>();
        securityDefinitions.forEach((securityTypeName, value) -> {
            String secName = scope + "-" + securityTypeName;
            req.put(secName, Collections.emptyList());
        });
        security.add(req);
        operation.setSecurity(security);
    }
    
	/**
	 * Keeps source key order; in consumer mode disabled paths are dropped entirely, while provider
	 * mode keeps all of them. A null map gives null.
	 */
	private Map<String, Path> toSwaggerPaths(Map<String, com.zallador.apigateway.api.model.rest.Path> paths, String specAudienceType)
	{
		logger.debugString("toSwaggerPaths()");
		if (paths == null)
		{
			return null;
		}
		Map<String, Path> result = new LinkedHashMap<>();
		for(Entry<String, com.zallador.apigateway.api.model.rest.Path> entry : paths.entrySet())
		{
		    String relPath = entry.getKey();
		    com.zallador.apigateway.api.model.rest.Path path = entry.getValue();
			if ("provider".equalsIgnoreCase(specAudienceType)|| path.getEnabled())
			{
				result.put(relPath, toSwaggerPath(path, specAudienceType));
			}
		}
		return result;
	}
	
	/**
	 * Used by the raw-map path, where a boolean carries no further settings.
	 */
	private BooleanProperty toSwaggerBooleanProperty()
	{
		return new BooleanProperty();
	}

	/**
	 * Used by the raw-map path for type "integer"; no bounds are set here, as `processProperty`
	 * adds them.
	 */
	private IntegerProperty toSwaggerIntegerProperty()
	{
		return new IntegerProperty();
	}

	/**
	 * Picks the subclass by the map's "format": "float" gives `FloatProperty`, "double" gives
	 * `DoubleProperty`, and any other value, null included, gives a plain `DecimalProperty`.
	 */
	private DecimalProperty toSwaggerDecimalProperty(Map<String, Object> map)
	{
		String format =(String)map.get("format");
		DecimalProperty result = null;
		
		if ("float".equals(format))
		{
			result = new FloatProperty();
		}
		else if ("double".equals(format))
		{
			result = new DoubleProperty();
		}
		else
		{
			result = new DecimalProperty();
		}
		return result;
	}

	/**
	 * The "enum" value must be a list and "default" must be a string or null; other value types
	 * fail with `ClassCastException`.
	 */
	@SuppressWarnings("unchecked")
	private StringProperty toSwaggerStringProperty(Map<String, Object> map)
	{
		StringProperty result = new StringProperty();
		
		if (map.get("enum") != null)
		{
			result.setEnum((List<String>) map.get("enum"));
		}
		
		result.setDefault((String) map.get("default"));
		
		return result;
	}

	/**
	 * A nested "items" map is converted recursively; without it the array has no item type.
	 */
	@SuppressWarnings("unchecked")
	private ArrayProperty toSwaggerArrayProperty(Map<String, Object> map)
	{
		ArrayProperty result = new ArrayProperty();
		
		if (map.get("items") != null)
		{
			result.setItems(toSwaggerProperty((Map<String, Object>) map.get("items")));
		}
		
		return result;
	}

	/**
	 * Takes "$ref" as it is, null included; unlike the typed converter, this path never returns
	 * null.
	 */
	private RefProperty toSwaggerRefProperty(Map<String, Object> map)
	{
		RefProperty result = new RefProperty();
		
		result.set$ref((String) map.get("$ref"));
		
		return result;
	}

	/**
	 * Handles property descriptions held as raw maps, chosen by their "type" string; "ref" is
	 * accepted as a type name here. Any other type, "object" included, throws
	 * `IllegalArgumentException`, and a null type makes the switch throw `NullPointerException`.
	 */
	private io.swagger.models.properties.AbstractProperty toSwaggerProperty(String type, Map<String, Object> map)
	{
		logger.debugString("toSwaggerProperty()");
		
		switch (type)
		{
		case "integer":
			return toSwaggerIntegerProperty();
		case "number":
			return toSwaggerDecimalProperty(map);
		case "string":
			return toSwaggerStringProperty(map);
		case "array":
			return toSwaggerArrayProperty(map);
		case "boolean":
			return toSwaggerBooleanProperty();
		case "ref":
			return toSwaggerRefProperty(map);
		default:
			throw new IllegalArgumentException("invalid Property type: " + type);
		}
	}

	/**
	 * Each XML attribute is cast from the map, so "wrapped" must be a `Boolean` and the others
	 * strings or null.
	 */
	private Xml toSwaggerXml(Map<String, Object> map)
	{
		logger.debugString("toSwaggerXml()");
		
		Xml result = new Xml();
		result.name((String) map.get("name"));
		result.namespace((String) map.get("namespace"));
		result.prefix((String) map.get("prefix"));
		result.wrapped((Boolean) map.get("wrapped"));
		
		return result;
	}

	/**
	 * Only numeric results get bounds, and "minimum" and "maximum" must already be `BigDecimal`
	 * instances; other number types fail the cast.
	 */
	private void processProperty(Map<String, Object> map, io.swagger.models.properties.AbstractProperty result)
	{
		if (result instanceof io.swagger.models.properties.AbstractNumericProperty)
		{
			io.swagger.models.properties.AbstractNumericProperty number = (io.swagger.models.properties.AbstractNumericProperty) result;
			if (map.get("minimum") != null)
			{
				number.setMinimum((BigDecimal) map.get("minimum"));
			}
			if (map.get("maximum") != null)
			{
				number.setMaximum((BigDecimal) map.get("maximum"));
			}
		}
	}

	/**
	 * Converts a raw map: the type-specific part first, then description, example, format,
	 * required, XML and numeric bounds. A map with no "type" fails in the switch.
	 */
	@SuppressWarnings("unchecked")
	private Property toSwaggerProperty(Map<String, Object> map)
	{
		String type =(String)map.get("type");
		io.swagger.models.properties.AbstractProperty result = toSwaggerProperty(type, map);
		
		result.setDescription((String) map.get("description"));
		result.setExample((String) map.get("example"));
		result.setFormat((String) map.get("format"));
		// A map without "required" gives a property that is not required.
		result.setRequired(Boolean.TRUE.equals(map.get("required")));
		if (map.get("xml")!=null)
		{
		    result.setXml(toSwaggerXml((Map<String, Object>)map.get("xml")));
		}
		
		processProperty(map, result);
		
		return result;
	}

	/**
	 * Property values may be typed model objects or raw maps, and each kind goes to its own
	 * converter. A null value takes the map branch and fails when its type is read. Key order is
	 * kept.
	 */
	@SuppressWarnings("unchecked")
	private Map<String, Property> toSwaggerProperties(Map<String, com.zallador.apigateway.api.model.rest.Property> properties)
	{
		logger.debugString("toSwaggerProperties()");
		
		if (properties == null)
		{
			return null;
		}
		Map<String, Property> result = new LinkedHashMap<>();
		for(Entry<String, com.zallador.apigateway.api.model.rest.Property> entry : properties.entrySet())
		{
		    String name = entry.getKey();
		    Property value = null;
		    if (entry.getValue() instanceof AbstractProperty)
		    {
		        value = toSwaggerProperty((AbstractProperty)entry.getValue());
		    }
		    else
		    {
		        value = toSwaggerProperty((Map<String, Object>)entry.getValue());
		    }
		    result.put(name, value);
		}
		return result;
	}

	
	/**
	 * Copies name, namespace, prefix and the wrapped flag one to one.
	 */
	private Xml toSwaggerXml(com.zallador.apigateway.api.model.rest.Xml xml)
	{
		logger.debugString("toSwaggerXml()");
		
		Xml result = new Xml();
		result.name(xml.getName());
		result.namespace(xml.getNamespace());
		result.prefix(xml.getPrefix());
		result.wrapped(xml.getWrapped());
		
		return result;
	}
	
	
	/**
	 * Converts a plain schema model field by field; the abstract-model fields are applied last by
	 * `toSwaggerAbstractModel`.
	 */
	private ModelImpl toSwaggerModelImpl(com.zallador.apigateway.api.model.rest.ModelImpl model)
	{
		ModelImpl result = new ModelImpl();
		result.type(model.getType());
		result.name(model.getName());
		result.description(model.getDescription());
		result.setProperties(toSwaggerProperties(model.getProperties()));
		List<String> requiredList = model.getRequired();
		if (requiredList != null)
		{
			result.setRequired(requiredList);
		}
		com.zallador.apigateway.api.model.rest.Xml tempXml = model.getXml();
		if (tempXml != null)
		{
		result.xml(toSwaggerXml(tempXml));
		}
		result.setFormat(model.getFormat());
		// A false `uniqueItems` becomes null so the attribute is omitted instead of written as
		// false.
		result.setUniqueItems(!model.getUniqueItems() ? null : Boolean.TRUE);
		result.setSimple(model.isSimple());
		result.setExample(model.getExample());
		Object additionalProperties = model.getAdditionalProperties();
		// Additional properties are converted only when they are a property object; any other
		// value, such as a plain flag, is not carried over.
		if (additionalProperties instanceof com.zallador.apigateway.api.model.rest.Property)
		{
			io.swagger.models.properties.AbstractProperty abstractProperty =
			 toSwaggerProperty(((AbstractProperty)additionalProperties));
			if (abstractProperty != null)
			{
				result.setAdditionalProperties(abstractProperty);
			}
		}
		result.setDiscriminator(model.getDiscriminator());
		Object sampleObj = model.getDefaultValue();
		if (sampleObj != null)
		{
		    try
            {
                // A string default is kept as it is; any other object is written as JSON with
                // Jackson, so a map {"a": 1} becomes the text {"a":1}.
                String sample = (sampleObj instanceof String) ?(String) sampleObj : new ObjectMapper().writeValueAsString(sampleObj);
                result.setDefaultValue(sample);
            }
            catch (JsonProcessingException e)
            {
                // On a serialization failure the default stays unset and the conversion goes on.
                logger.traceString(() -> "Unable to set the example value. Reason : " + e.getMessage());
               
            }
		}
 
		
		result.setEnum(model.getEnum());
		result.setMaximum(model.getMaximum());
		result.setMinimum(model.getMinimum());
		toSwaggerAbstractModel(model, result);
		
		return result;
	}

	/**
	 * Copies external docs, title, reference and vendor extensions shared by model kinds.
	 */
	private void toSwaggerAbstractModel(AbstractModel model, io.swagger.models.AbstractModel result)
	{
		result.setExternalDocs(toSwaggerExternalDocs(model.getExternalDocs()));
		result.setTitle(model.getTitle());
		result.setReference(model.getReference());
		result.setVendorExtensions(model.getVendorExtensions());
	}

	/**
	 * A null model or a model without `$ref` gives null, which `setInterfaces` and `setAllOf`
	 * drop. `$ref` is set before the other fields.
	 */
	private RefModel toSwaggerRefModel(com.zallador.apigateway.api.model.rest.RefModel model)
	{
		if (model == null)
		{
			return null;
		}
		RefModel result = new RefModel();
		if (model.get$ref() == null)
		{
			return null;
		}
		result.set$ref(model.get$ref());
		result.setDescription(model.getDescription());
		result.setProperties(toSwaggerProperties(model.getProperties()));
		result.setExternalDocs(toSwaggerExternalDocs(model.getExternalDocs()));
		result.setTitle(model.getTitle());
		// set$ref above already sets the reference; a null one would fail here.
		if (model.getReference() != null)
		{
			result.setReference(model.getReference());
		}
		result.setExample(model.getExample());

		return result;
	}

	/**
	 * Item type, description, nested properties, example and item counts are converted; items go
	 * through the property dispatcher.
	 */
	private ArrayModel toSwaggerArrayModel(com.zallador.apigateway.api.model.rest.ArrayModel model)
	{
		ArrayModel result = new ArrayModel();
		
		result.setItems(toSwaggerProperty((AbstractProperty) model.getItems()));
		result.setDescription(model.getDescription());
		result.setProperties(toSwaggerProperties(model.getProperties()));
		result.setExample(model.getExample());
		result.setMinItems(model.getMinItems());
		result.setMaxItems(model.getMaxItems());
		
		return result;
	}

	/**
	 * Chooses the model converter by the first `instanceof` test that matches; a null model gives
	 * null and an unmatched subclass throws `IllegalArgumentException`. String schemas are routed
	 * to the parsing overload of `toSwaggerModelImpl`.
	 */
	private io.swagger.models.Model toSwaggerModel(Model model)
	{
		logger.debugString("toSwaggerModel()");
		
		if (model == null)
		{
			return null;
		}
		io.swagger.models.Model result = null;
		if (model instanceof com.zallador.apigateway.api.model.rest.ModelImpl)
		{
			result = toSwaggerModelImpl((com.zallador.apigateway.api.model.rest.ModelImpl)model);
		}
		else if (model instanceof com.zallador.apigateway.api.model.rest.RefModel)
		{
			result = toSwaggerRefModel((com.zallador.apigateway.api.model.rest.RefModel)model);
		}
		else if (model instanceof com.zallador.apigateway.api.model.rest.ArrayModel)
		{
			result = toSwaggerArrayModel((com.zallador.apigateway.api.model.rest.ArrayModel)model);
		}
		else if (model instanceof StringSchemaModel)
		{
			result = toSwaggerModelImpl((StringSchemaModel)model);
		}
		else if (model instanceof ComposedModel)
		{
			result = toSwaggerComposedModel((ComposedModel)model);
		}
		else
		{
			throw new IllegalArgumentException("invalid Model type: " + model.getClass());
		}
		
		return result;
	}

	/**
	 * Parent and child are converted recursively through `toSwaggerModel`, then the `allOf`
	 * members and interfaces are added.
	 */
	private io.swagger.models.Model toSwaggerComposedModel(ComposedModel model)
	{
		logger.debugString("toSwaggerModelImpl()");
		
		if (model == null)
		{
			return null;
		}
		io.swagger.models.ComposedModel result = new io.swagger.models.ComposedModel();
		result.setExample(model.getExample());
		result.setDescription(model.getDescription());
		result.setParent(toSwaggerModel(model.getParent()));
		result.setChild(toSwaggerModel(model.getChild()));
		setAllOf(model, result);
		setInterfaces(model, result);
		return result;
	}
	
	/**
	 * Copies example and description and converts the `allOf` members; other shared property
	 * fields are then set by the dispatcher.
	 */
	private io.swagger.models.properties.AbstractProperty toSwaggerComposedProperty(ComposedProperty property)
    {
        logger.debugString("toSwaggerComposedProperty()");
        if (property == null)
        {
            return null;
        }
        io.swagger.models.properties.ComposedProperty result = new io.swagger.models.properties.ComposedProperty();
        result.setExample(property.getExample());
        result.setDescription(property.getDescription());
        setAllOf(property, result);
        return result;
    }

	/**
	 * Members that convert to null are dropped; if none remain, `allOf` is set to null so it is
	 * omitted rather than written as an empty list.
	 */
	private void setAllOf(ComposedProperty composedProperty, io.swagger.models.properties.ComposedProperty result)
	{
		 List<io.swagger.models.properties.Property> allOf = new ArrayList<>();
		 List<com.zallador.apigateway.api.model.rest.Property> sourceAllOf = composedProperty.getAllOf();
		 if (sourceAllOf != null)
		    {
		        sourceAllOf.stream().forEach(each -> 
		        {
		            io.swagger.models.properties.Property property = toSwaggerProperty((AbstractProperty)each);
		            if (property != null)
		            {
		                allOf.add(property);
		            }
		            
		        });
		    }
		 result.setAllOf(allOf.isEmpty() ? null : allOf);        	
	}
	
	
	/**
	 * Same rule as for properties: null conversions are dropped and an empty result becomes null.
	 */
	private void setAllOf(ComposedModel model, io.swagger.models.ComposedModel result)
	{
		 List<io.swagger.models.Model> allOf = new ArrayList<>();
		    List<Model> sourceAllOf = model.getAllOf();
		    if (sourceAllOf != null)
		    {
		        sourceAllOf.stream().forEach(each -> 
		        {
		            io.swagger.models.Model model1 = toSwaggerModel(each);
		            if (model1 != null)
		            {
		                allOf.add(model1);
		            }
		            
		        });
		    }
		 result.setAllOf(allOf.isEmpty() ? null : allOf);        	
	}

	/**
	 * Every interface entry is cast to the gateway `RefModel`, so an entry of another model kind
	 * fails with `ClassCastException`. Entries without `$ref` are dropped, and interfaces are set
	 * only when at least one remains.
	 */
	private void setInterfaces(ComposedModel model, io.swagger.models.ComposedModel result)
	{
		    List<Model> interfaces= model.getInterfaces();
		    List<RefModel> destInterfaces = new ArrayList<>();
		    if (interfaces != null)
		    {
		        interfaces.stream().forEach(each -> 
		        {
		            RefModel model1 = toSwaggerRefModel((com.zallador.apigateway.api.model.rest.RefModel)each);
		            if (model1 != null)
		            {
		                destInterfaces.add(model1);
		            }
		        });
		    }
		    if (!destInterfaces.isEmpty())
		    {
		        result.setInterfaces(destInterfaces);
		    }
	}
	
	
	/**
	 * A null model or empty schema string gives null. A string that parses to nothing, or only to
	 * another string schema, gives a bare "object" model. Anything else is converted through the
	 * model dispatcher.
	 */
	private io.swagger.models.Model toSwaggerModelImpl(StringSchemaModel model)
	{
		logger.debugString("toSwaggerModelImpl()");
		if (model == null || StringUtils.isEmpty(model.getSchema()))
		{
			return null;
		}
		Model convertedModel = CommonUtils.convertStringToModel(model.getSchema(), logger, false);
		if (convertedModel == null || "StringSchemaModel".equals(convertedModel.getType()))
		{
			ModelImpl result = new ModelImpl();
			result.setType("object");
			return result;
		}
		return toSwaggerModel(convertedModel);
	}

	/**
	 * Converts each named definition in source order; a null model value is stored as a null
	 * entry.
	 */
	private Map<String, io.swagger.models.Model> toSwaggerDefinitions(Map<String, Model> definitions)
	{
		logger.debugString("toSwaggerDefinitions()");
		
		if (definitions == null)
		{
			return null;
		}
		Map<String, io.swagger.models.Model> result = new LinkedHashMap<>();
		for (Map.Entry<String, Model> entry: definitions.entrySet())
		{
		    String name = entry.getKey();
		    Model model = entry.getValue();
		    result.put(name, toSwaggerModel(model));
		}
		return result;
	}
	
	/**
	 * Only the first entry of the list is exported, since Swagger allows one external-docs object
	 * per document; a null or empty list gives null.
	 */
	private ExternalDocs toSwaggerExternalDocs(List<com.zallador.apigateway.api.model.rest.ExternalDocs> externalDocs)
	{
		logger.debugString("toSwaggerExternalDocs()");
		if (externalDocs == null || externalDocs.isEmpty())
		{
			return null;
		}
		ExternalDocs result = new ExternalDocs();
		com.zallador.apigateway.api.model.rest.ExternalDocs doc = externalDocs.get(0);
		result.setDescription(doc.getDescription());
		result.setUrl(doc.getUrl());
		result.setVendorExtensions(doc.getVendorExtensions());
		return result;
	}
	
	/** (non-Javadoc)
	 * @see com.zallador.apigateway.core.exporter.ISwaggerConverter#toSwagger()
	 */
	@Override
    public Swagger toSwagger() throws Exception
	{
	    // Uses no preferred endpoint and the "consumer" audience, so disabled paths and operations
	    // are left out and host details are included.
	    return toSwagger(null, "consumer");
	}
	
	/** (non-Javadoc)
	 * @see com.zallador.apigateway.core.exporter.ISwaggerConverter#toSwagger(java.lang.String, java.lang.String)
	 */
	@Override
    public Swagger toSwagger(String endpointUrl, String specAudienceType) throws Exception
	{
		// Builds the whole document. Paths are converted before the API-wide security pass because
		// scoped path handling rewrites the shared security fields; the later pass sets the
		// definitions and requirements the document ends up with.
		logger.debugString("toSwagger()");
		
		Swagger swagger = new Swagger();
		try
		{
			swagger.setInfo(toSwaggerInfo(restApi_.getInfo()));
		
			List<URI> endpoints = apiManager_.getGatewayEndPointUris(api_);
			if (! endpoints.isEmpty())
			{
			    // The requested endpoint is used only if it is one of the gateway's own endpoints;
			    // otherwise the first endpoint is used. A malformed endpointUrl makes URI.create
			    // throw, and the catch below logs that and passes it on.
			    URI choosenEndpointUri = (endpointUrl != null && endpoints.contains(URI.create(endpointUrl))) ? URI.create(endpointUrl):endpoints.get(0);
			    // With a port of 8443 the host ends in ":8443"; a URI without a port reports -1
			    // and the host is written alone.
			    String scheme = choosenEndpointUri.getScheme();
			    StringBuilder host =  new StringBuilder(choosenEndpointUri.getHost());
			    if (choosenEndpointUri.getPort() != -1) 
			    {
			        host.append(":").append(choosenEndpointUri.getPort());
			    }
			    // The "provider" audience leaves host, base path and schemes out; any other
			    // audience value gets them from the chosen endpoint.
			    if (! "provider".equalsIgnoreCase(specAudienceType))
                {
                        swagger.setHost(host.toString());
                        swagger.setBasePath(choosenEndpointUri.getPath());
                        swagger.setSchemes(toSwaggerSchemes(Collections.singletonList(scheme)));
                }
			}
			swagger.consumes(restApi_.getConsumes());
			swagger.produces(restApi_.getProduces());
			swagger.paths(toSwaggerPaths(restApi_.getPaths(), specAudienceType));
	
			// `getDefinitions()` must return a non-null map here; an empty map leaves the
			// definitions section unset.
			if (! restApi_.getDefinitions().isEmpty())
			{
				swagger.setDefinitions(toSwaggerDefinitions(restApi_.getDefinitions()));
			}
			
			swagger.setParameters(toSwaggerParameters(restApi_.getParameter(null)));
			
			swagger.responses(toSwaggerResponses(restApi_.getResponses()));
			
			toSwaggerSecurityDefinitions(api_);
			// Empty security collections are not set, so the document has no empty
			// `securityDefinitions` or `security` blocks.
			if (!securityDefinitions.isEmpty())
			{
			    swagger.setSecurityDefinitions(securityDefinitions);
			}
			if (!securityRequirements.isEmpty())
			{
			    swagger.setSecurity(securityRequirements);
			}
	
			swagger.tags(toSwaggerTags(restApi_.getTags()));
			swagger.externalDocs(toSwaggerExternalDocs(restApi_.getExternalDocs()));			
		}
		catch (Exception e)
        {
           // Any failure is logged as a warning and passed on to the caller.
           logger.warnString(e.getMessage());
           throw e;
        }

		return swagger;
	}

	/**
	 * Handles the first matching value only, in the order apiKey, oAuth2Token, httpBasicAuth; a
	 * rule listing both "apiKey" and "httpBasicAuth" records only the API-key scheme. Several
	 * identification rules can still add several names across calls.
	 */
	@Override
	protected void visitIdentificationRule(GatewayAPI api, PolicyActionParameter identificationRule) throws Exception
	{
		if (identificationRule.getValues().contains("apiKey"))
		{
		 	// The API key is defined as a header whose name comes from `getAPIKeyHeader`.
		 	securityDefinitions.put("apiKey",new ApiKeyAuthDefinition(getAPIKeyHeader(), In.HEADER));
            evaluateRequirements.add("apiKey");
		}
		else if (identificationRule.getValues().contains("oAuth2Token"))
		{
			List<String> oAuth2GrantTypes = getOAuthSupportedGrantTypes(logger);
			String tokenUrl = getAccessTokenUri();
			String authorizationUrl = getAuthorizationUrl();
			
			// Adds one definition per supported grant type, named "oAuth2Token-" plus the grant.
			// "accessCode" gets both URLs, "implicit" only the authorization URL, and "password"
			// and "application" only the token URL.
			oAuth2GrantTypes.forEach(grantType -> 
	            {   
		            	OAuth2Definition oauthDefinition = new OAuth2Definition();
		    					
		            	oauthDefinition.setFlow(grantType);
		    				if(("implicit").equals(grantType) || ("accessCode").equals(grantType))
		    				{
		    					oauthDefinition.setAuthorizationUrl(authorizationUrl);
		    				}
				    		if (("password").equals(grantType) || ("application").equals(grantType) || ("accessCode").equals(grantType ))
			    			{
			    				oauthDefinition.setTokenUrl(tokenUrl);
			    			}
			    		// Every grant-type definition receives the same scopes, built by
			    		// `addOAuthScopes` for this API.
			    		HashMap<String, String> finalScopes = addOAuthScopes(api);
			    		finalScopes.entrySet().forEach(entity -> oauthDefinition.addScope(entity.getKey(), entity.getValue()));
				    	securityDefinitions.put("oAuth2Token-" + grantType, oauthDefinition);
				    	evaluateRequirements.add("oAuth2Token-" + grantType);
		    	});

		}
		else if (identificationRule.getValues().contains("httpBasicAuth"))
		{
			securityDefinitions.put("httpBasicAuth", new BasicAuthDefinition());
            evaluateRequirements.add("httpBasicAuth");
		}
	}


	@Override
	protected void visitInboundAuthTransport(GatewayAPI api, PolicyAction inboundAuthAction)
	{
		// Recorded as a basic-auth scheme under a fixed name and added to every requirement the
		// pass builds.
		securityDefinitions.put("inboundAuthTransport", new BasicAuthDefinition());
        inboundAuthRequirements.add("inboundAuthTransport");
	}

	@Override
	protected void visitLogicalConnector(GatewayAPI api, PolicyActionParameter logicalConnector)
	{
		// Only a value list containing "AND" changes the flag; otherwise it stays false as reset
		// at the start of the pass.
		if (logicalConnector.getValues().contains("AND"))
		{
			setAndConditionDetected(true);
		}
	}
	
	private void toSwaggerSecurityDefinitions(GatewayAPI api) throws Exception
	{
	    // The API-wide pass: no resource path, method or scope filter is given to the visitor.
	    toSwaggerSecurityDefinitions(api, null, null, null);
	}
	
	/**
	 * Resets all shared security state, visits the IAM policy actions with the given filters, then
	 * turns the recorded names into requirements. For inbound ["inboundAuthTransport"] and
	 * evaluate ["apiKey", "httpBasicAuth"], OR gives two requirements and AND gives one
	 * requirement holding all three.
	 */
	private void toSwaggerSecurityDefinitions(GatewayAPI api, String resourcePath, String method, String scope) throws Exception
	{
		securityDefinitions = new HashMap<>();
		securityRequirements = new ArrayList<>();
		inboundAuthRequirements.clear();
		evaluateRequirements.clear();
		setAndConditionDetected(false);
		visitIAMPolicyActions(api, resourcePath, method, scope);

		// With no identification scheme, a single requirement is built from the inbound names; if
		// those are empty too, the requirement list stays empty.
		if (evaluateRequirements.isEmpty())
		{
			if (! inboundAuthRequirements.isEmpty())
			{
				SecurityRequirement securityRequirement = new SecurityRequirement();
				for (String requirement : inboundAuthRequirements)
				{
					securityRequirement.requirement(requirement);
				}
				securityRequirements.add(securityRequirement);
			}
		}
		else if (isAndConditionDetected())
		{
			// AND case: every scheme must be satisfied together, so all names go into one
			// requirement.
			SecurityRequirement securityRequirement = new SecurityRequirement();
			for (String requirement : inboundAuthRequirements)
			{
				securityRequirement.requirement(requirement);
			}
			for (String requirement : evaluateRequirements)
			{
				securityRequirement.requirement(requirement);
			}
			securityRequirements.add(securityRequirement);
		}
		else
		{
			// OR case: one requirement per identification scheme, each also carrying every inbound
			// name, so any single scheme plus inbound auth is enough.
			for (String evaluateRequirement : evaluateRequirements)
			{
				SecurityRequirement securityRequirement = new SecurityRequirement();
				for (String inboundAuthRequirement : inboundAuthRequirements)
				{
					securityRequirement.requirement(inboundAuthRequirement);
				}
				securityRequirement.requirement(evaluateRequirement);
				securityRequirements.add(securityRequirement);
			}
		}
	}
}
