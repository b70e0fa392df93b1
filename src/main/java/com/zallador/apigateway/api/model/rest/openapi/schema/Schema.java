/*
 * Jackson data model of an OpenAPI 3 schema: each keyword is a nullable field with a getter, a
 * setter and a fluent method that returns this. On reading JSON, the type value selects the
 * subclass. Nested schemas in not, properties and additionalProperties are resolved the same way,
 * so one document becomes a tree of typed Schema objects. On writing, null fields are dropped, and
 * unknown keys in the input are skipped rather than failing the read.
 */
package com.zallador.apigateway.api.model.rest.openapi.schema;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.zallador.apigateway.api.model.rest.ExternalDocs;
import com.zallador.apigateway.api.model.rest.VendorExtensions;
import com.zallador.apigateway.api.model.rest.Xml;
import com.zallador.apigateway.api.model.rest.openapi.Discriminator;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

/**
 * An OpenAPI 3 schema. Jackson picks the subtype from the type property; a schema without one
 * (e.g. a bare $ref) is read as a plain Schema.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type", visible = true, defaultImpl = Schema.class)
@JsonSubTypes({
		// The type value picks the class: "string" yields StringSchema, "object" yields
		// ObjectSchema, and so on. A missing or unlisted value falls back to plain Schema through
		// defaultImpl. No name maps to UUIDSchema, so a UUID schema, which is written with type
		// "string", is read back as a StringSchema that has format "uuid".
		@JsonSubTypes.Type(value = StringSchema.class, name = "string"),
		@JsonSubTypes.Type(value = IntegerSchema.class, name = "integer"),
		@JsonSubTypes.Type(value = NumberSchema.class, name = "number"),
		@JsonSubTypes.Type(value = BooleanSchema.class, name = "boolean"),
		@JsonSubTypes.Type(value = ArraySchema.class, name = "array"),
		@JsonSubTypes.Type(value = ObjectSchema.class, name = "object"),
		@JsonSubTypes.Type(value = ComposedSchema.class, name = "composed"),
		@JsonSubTypes.Type(value = GatewaySchema.class, name = "gateway")
})
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class Schema extends VendorExtensions implements Serializable {
	// The type info uses EXISTING_PROPERTY with visible = true, so Jackson also passes the type
	// value to setType. After reading, this field holds "string", "array" and so on, and on
	// writing it is output as an ordinary property.
	private String type;
	private String format;
	private String name;
	private String title;
	private String description;
	// The accessors get$ref and set$ref make Jackson use the JSON key "$ref", which is the OpenAPI
	// reference keyword.
	private String $ref;
	// Held as a String rather than an Object, so a default or example is kept and written back as
	// text.
	private String _default;
	private String example;
	// Raw List, so enum members may be of any type; the leading underscore is there because enum
	// is a Java keyword.
	private List _enum;
	// BigDecimal keeps numeric keywords exact: a multipleOf of 0.01 is held without the rounding a
	// double would add.
	private BigDecimal multipleOf;
	private BigDecimal maximum;
	// In OpenAPI 3.0 the exclusive flags are booleans that modify the bound next to them: maximum
	// 10 with exclusiveMaximum true admits values below 10 but not 10 itself. This class only
	// stores the values and does not check bounds against each other, for example a minimum above
	// the maximum.
	private Boolean exclusiveMaximum;
	private BigDecimal minimum;
	private Boolean exclusiveMinimum;
	// Length, item and property limits are boxed Integers, so an unset limit stays null and is
	// omitted on write, whereas 0 would be written.
	private Integer maxLength;
	private Integer minLength;
	private String pattern;
	private Integer maxItems;
	private Integer minItems;
	private Boolean uniqueItems;
	private Integer maxProperties;
	private Integer minProperties;
	// Under OpenAPI these entries name keys of properties; this class does not check that they
	// match.
	private List<String> required;
	private Schema not;
	// The setter stores the caller's map instance as is. When Jackson fills it, it uses a
	// LinkedHashMap, so the property order from the input is kept.
	private Map<String, Schema> properties;
	private Schema additionalProperties;
	// In OpenAPI, additionalProperties may be a schema or a boolean. The schema form goes in
	// additionalProperties, while this boolean field is read and written under its own separate
	// key, "additionalPropertiesAsBoolean", because of its accessor names.
	private Boolean additionalPropertiesAsBoolean;
	// The flags are boxed: null means the keyword was absent and is left out on write, while false
	// is written explicitly.
	private Boolean nullable;
	private Boolean readOnly;
	private Boolean writeOnly;
	private Boolean deprecated;
	private ExternalDocs externalDocs;
	private Xml xml;
	private Discriminator discriminator;

	private static final long serialVersionUID = 1L;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	// Fluent setters return the static type Schema, not the subclass. They also overwrite any
	// preset: new ObjectSchema().type("array") is still an ObjectSchema object, but it writes
	// "array", so reading it back gives an ArraySchema.
	public Schema type(String type) {
		this.type = type;
		return this;
	}

	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public Schema format(String format) {
		this.format = format;
		return this;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Schema name(String name) {
		this.name = name;
		return this;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public Schema title(String title) {
		this.title = title;
		return this;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Schema description(String description) {
		this.description = description;
		return this;
	}

	public String get$ref() {
		return $ref;
	}

	public void set$ref(String $ref) {
		this.$ref = $ref;
	}

	public Schema $ref(String $ref) {
		this.$ref = $ref;
		return this;
	}

	// Jackson takes the property name "default" from getDefault and setDefault. The fluent
	// _default method is not a bean accessor and plays no part in JSON; the same holds for
	// getEnum, setEnum and _enum.
	public String getDefault() {
		return _default;
	}

	public void setDefault(String _default) {
		this._default = _default;
	}

	public Schema _default(String _default) {
		this._default = _default;
		return this;
	}

	public String getExample() {
		return example;
	}

	public void setExample(String example) {
		this.example = example;
	}

	public Schema example(String example) {
		this.example = example;
		return this;
	}

	public List getEnum() {
		return _enum;
	}

	public void setEnum(List _enum) {
		this._enum = _enum;
	}

	public Schema _enum(List _enum) {
		this._enum = _enum;
		return this;
	}

	public BigDecimal getMultipleOf() {
		return multipleOf;
	}

	public void setMultipleOf(BigDecimal multipleOf) {
		this.multipleOf = multipleOf;
	}

	public Schema multipleOf(BigDecimal multipleOf) {
		this.multipleOf = multipleOf;
		return this;
	}

	public BigDecimal getMaximum() {
		return maximum;
	}

	public void setMaximum(BigDecimal maximum) {
		this.maximum = maximum;
	}

	public Schema maximum(BigDecimal maximum) {
		this.maximum = maximum;
		return this;
	}

	public Boolean getExclusiveMaximum() {
		return exclusiveMaximum;
	}

	public void setExclusiveMaximum(Boolean exclusiveMaximum) {
		this.exclusiveMaximum = exclusiveMaximum;
	}

	public Schema exclusiveMaximum(Boolean exclusiveMaximum) {
		this.exclusiveMaximum = exclusiveMaximum;
		return this;
	}

	public BigDecimal getMinimum() {
		return minimum;
	}

	public void setMinimum(BigDecimal minimum) {
		this.minimum = minimum;
	}

	public Schema minimum(BigDecimal minimum) {
		this.minimum = minimum;
		return this;
	}

	public Boolean getExclusiveMinimum() {
		return exclusiveMinimum;
	}

	public void setExclusiveMinimum(Boolean exclusiveMinimum) {
		this.exclusiveMinimum = exclusiveMinimum;
	}

	public Schema exclusiveMinimum(Boolean exclusiveMinimum) {
		this.exclusiveMinimum = exclusiveMinimum;
		return this;
	}

	public Integer getMaxLength() {
		return maxLength;
	}

	public void setMaxLength(Integer maxLength) {
		this.maxLength = maxLength;
	}

	public Schema maxLength(Integer maxLength) {
		this.maxLength = maxLength;
		return this;
	}

	public Integer getMinLength() {
		return minLength;
	}

	public void setMinLength(Integer minLength) {
		this.minLength = minLength;
	}

	public Schema minLength(Integer minLength) {
		this.minLength = minLength;
		return this;
	}

	public String getPattern() {
		return pattern;
	}

	public void setPattern(String pattern) {
		this.pattern = pattern;
	}

	public Schema pattern(String pattern) {
		this.pattern = pattern;
		return this;
	}

	public Integer getMaxItems() {
		return maxItems;
	}

	public void setMaxItems(Integer maxItems) {
		this.maxItems = maxItems;
	}

	public Schema maxItems(Integer maxItems) {
		this.maxItems = maxItems;
		return this;
	}

	public Integer getMinItems() {
		return minItems;
	}

	public void setMinItems(Integer minItems) {
		this.minItems = minItems;
	}

	public Schema minItems(Integer minItems) {
		this.minItems = minItems;
		return this;
	}

	public Boolean getUniqueItems() {
		return uniqueItems;
	}

	public void setUniqueItems(Boolean uniqueItems) {
		this.uniqueItems = uniqueItems;
	}

	public Schema uniqueItems(Boolean uniqueItems) {
		this.uniqueItems = uniqueItems;
		return this;
	}

	public Integer getMaxProperties() {
		return maxProperties;
	}

	public void setMaxProperties(Integer maxProperties) {
		this.maxProperties = maxProperties;
	}

	public Schema maxProperties(Integer maxProperties) {
		this.maxProperties = maxProperties;
		return this;
	}

	public Integer getMinProperties() {
		return minProperties;
	}

	public void setMinProperties(Integer minProperties) {
		this.minProperties = minProperties;
	}

	public Schema minProperties(Integer minProperties) {
		this.minProperties = minProperties;
		return this;
	}

	public List<String> getRequired() {
		return required;
	}

	public void setRequired(List<String> required) {
		this.required = required;
	}

	public Schema required(List<String> required) {
		this.required = required;
		return this;
	}

	public Schema getNot() {
		return not;
	}

	public void setNot(Schema not) {
		this.not = not;
	}

	public Schema not(Schema not) {
		this.not = not;
		return this;
	}

	public Map<String, Schema> getProperties() {
		return properties;
	}

	public void setProperties(Map<String, Schema> properties) {
		this.properties = properties;
	}

	public Schema properties(Map<String, Schema> properties) {
		this.properties = properties;
		return this;
	}

	public Schema getAdditionalProperties() {
		return additionalProperties;
	}

	public void setAdditionalProperties(Schema additionalProperties) {
		this.additionalProperties = additionalProperties;
	}

	public Schema additionalProperties(Schema additionalProperties) {
		this.additionalProperties = additionalProperties;
		return this;
	}

	public Boolean getAdditionalPropertiesAsBoolean() {
		return additionalPropertiesAsBoolean;
	}

	public void setAdditionalPropertiesAsBoolean(Boolean additionalPropertiesAsBoolean) {
		this.additionalPropertiesAsBoolean = additionalPropertiesAsBoolean;
	}

	public Schema additionalPropertiesAsBoolean(Boolean additionalPropertiesAsBoolean) {
		this.additionalPropertiesAsBoolean = additionalPropertiesAsBoolean;
		return this;
	}

	public Boolean getNullable() {
		return nullable;
	}

	public void setNullable(Boolean nullable) {
		this.nullable = nullable;
	}

	public Schema nullable(Boolean nullable) {
		this.nullable = nullable;
		return this;
	}

	public Boolean getReadOnly() {
		return readOnly;
	}

	public void setReadOnly(Boolean readOnly) {
		this.readOnly = readOnly;
	}

	public Schema readOnly(Boolean readOnly) {
		this.readOnly = readOnly;
		return this;
	}

	public Boolean getWriteOnly() {
		return writeOnly;
	}

	public void setWriteOnly(Boolean writeOnly) {
		this.writeOnly = writeOnly;
	}

	public Schema writeOnly(Boolean writeOnly) {
		this.writeOnly = writeOnly;
		return this;
	}

	public Boolean getDeprecated() {
		return deprecated;
	}

	public void setDeprecated(Boolean deprecated) {
		this.deprecated = deprecated;
	}

	public Schema deprecated(Boolean deprecated) {
		this.deprecated = deprecated;
		return this;
	}

	public ExternalDocs getExternalDocs() {
		return externalDocs;
	}

	public void setExternalDocs(ExternalDocs externalDocs) {
		this.externalDocs = externalDocs;
	}

	public Schema externalDocs(ExternalDocs externalDocs) {
		this.externalDocs = externalDocs;
		return this;
	}

	public Xml getXml() {
		return xml;
	}

	public void setXml(Xml xml) {
		this.xml = xml;
	}

	public Schema xml(Xml xml) {
		this.xml = xml;
		return this;
	}

	public Discriminator getDiscriminator() {
		return discriminator;
	}

	public void setDiscriminator(Discriminator discriminator) {
		this.discriminator = discriminator;
	}

	public Schema discriminator(Discriminator discriminator) {
		this.discriminator = discriminator;
		return this;
	}
}
