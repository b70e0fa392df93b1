/*
 * Common interface for every GraphQL value node in the model, such as literals, lists, objects,
 * null and variable references. Jackson uses these annotations to choose the concrete class from a
 * type name when reading JSON and to ignore unknown properties.
 */
package com.zallador.apigateway.api.model.graphql;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/** Generic value (for example as part of default value definition). */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME)
@JsonSubTypes({
        // Each name is the type identifier Jackson writes for that class and expects when reading.
        // A new value class needs its own entry here before it can be read back.
        @JsonSubTypes.Type(value = GqlArrayValue.class, name = "ArrayValue"),
        @JsonSubTypes.Type(value = GqlBooleanValue.class, name = "BooleanValue"),
        @JsonSubTypes.Type(value = GqlFloatValue.class, name = "FloatValue"),
        @JsonSubTypes.Type(value = GqlEnumValue.class, name = "EnumValue"),
        @JsonSubTypes.Type(value = GqlIntValue.class, name = "IntValue"),
        @JsonSubTypes.Type(value = GqlNullValue.class, name = "NullValue"),
        @JsonSubTypes.Type(value = GqlObjectValue.class, name = "ObjectValue"),
        @JsonSubTypes.Type(value = GqlStringValue.class, name = "StringValue"),
        @JsonSubTypes.Type(value = GqlVariableReference.class, name = "VariableReference")})
public interface GqlValue extends GqlNode {
}
