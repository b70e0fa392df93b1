/*
 * Adds OpenAPI 3 parameter fields to the inherited parameter model. These are a $ref, the
 * serialization style, the explode, allowReserved and deprecated flags, a schema, named examples,
 * an example string and a content map keyed by media type. Unlike the other models here, it has
 * only plain getters and setters and no fluent ones.
 */
package com.zallador.apigateway.api.model.rest.openapi.parameter;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zallador.apigateway.api.model.rest.AbstractSerializableParameter;
import com.zallador.apigateway.api.model.rest.openapi.component.Example;
import com.zallador.apigateway.api.model.rest.openapi.schema.Schema;
import java.util.Map;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class Parameter extends AbstractSerializableParameter {
    private String $ref;
    private StyleEnum style;
    private Boolean explode;
    private Boolean allowReserved;
    private Boolean deprecated;
    private Schema schema;
    private Map<String, Example> examples;
    /**
     * The example text sits in its own field beside the examples map, and the two are set
     * independently.
     */
    private String extendedExample;
    /**
     * Keys are media type names such as application/json, and each entry has its own schema and
     * examples.
     */
    private Map<String, MediaType> content;

    private static final long serialVersionUID = 1L;

    /**
     * Parameter styles; the constant names are the upper-cased OpenAPI names.
     */
    public enum StyleEnum {
        /**
         * This enum has no custom names or toString, so JSON carries the constant names as
         * written, such as SPACEDELIMITED, and reading expects the same names.
         */
        MATRIX, LABEL, FORM, SIMPLE, SPACEDELIMITED, PIPEDELIMITED, DEEPOBJECT
    }

    /**
     * The explicit name keeps the JSON key as $ref on both the getter and the setter.
     */
    @JsonProperty("$ref")
    public String get$ref() {
        return $ref;
    }

    @JsonProperty("$ref")
    public void set$ref(String $ref) {
        this.$ref = $ref;
    }

    public StyleEnum getStyle() {
        return style;
    }

    public void setStyle(StyleEnum style) {
        this.style = style;
    }

    public Boolean getExplode() {
        return explode;
    }

    public void setExplode(Boolean explode) {
        this.explode = explode;
    }

    public Boolean getAllowReserved() {
        return allowReserved;
    }

    public void setAllowReserved(Boolean allowReserved) {
        this.allowReserved = allowReserved;
    }

    public Boolean getDeprecated() {
        return deprecated;
    }

    public void setDeprecated(Boolean deprecated) {
        this.deprecated = deprecated;
    }

    public Schema getSchema() {
        return schema;
    }

    public void setSchema(Schema schema) {
        this.schema = schema;
    }

    public Map<String, Example> getExamples() {
        return examples;
    }

    public void setExamples(Map<String, Example> examples) {
        this.examples = examples;
    }

    public String getExtendedExample() {
        return extendedExample;
    }

    public void setExtendedExample(String extendedExample) {
        this.extendedExample = extendedExample;
    }

    public Map<String, MediaType> getContent() {
        return content;
    }

    public void setContent(Map<String, MediaType> content) {
        this.content = content;
    }
}
