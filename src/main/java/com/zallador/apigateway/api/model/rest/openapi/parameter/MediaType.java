/*
 * Describes the content of one media type: its schema, a single example or a map of named
 * examples, and per-property encoding rules. Each field has a plain setter and a fluent setter
 * that returns this.
 */
package com.zallador.apigateway.api.model.rest.openapi.parameter;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.zallador.apigateway.api.model.rest.VendorExtensions;
import com.zallador.apigateway.api.model.rest.openapi.component.Example;
import com.zallador.apigateway.api.model.rest.openapi.schema.Schema;
import java.io.Serializable;
import java.util.Map;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class MediaType extends VendorExtensions implements Serializable {
    private Schema schema;
    /**
     * Named examples, keyed by example name.
     */
    private Map<String, Example> examples;
    /**
     * This field and the examples map are independent, and setting one does not clear the other.
     */
    private String example;
    /**
     * Keys are property names of the schema, and each maps to how that property is encoded.
     */
    private Map<String, Encoding> encoding;

    private static final long serialVersionUID = 1L;

    public Schema getSchema() {
        return schema;
    }

    public void setSchema(Schema schema) {
        this.schema = schema;
    }

    public MediaType schema(Schema schema) {
        this.schema = schema;
        return this;
    }

    public Map<String, Example> getExamples() {
        return examples;
    }

    public void setExamples(Map<String, Example> examples) {
        this.examples = examples;
    }

    public MediaType examples(Map<String, Example> examples) {
        this.examples = examples;
        return this;
    }

    public String getExample() {
        return example;
    }

    public void setExample(String example) {
        this.example = example;
    }

    public MediaType example(String example) {
        this.example = example;
        return this;
    }

    public Map<String, Encoding> getEncoding() {
        return encoding;
    }

    public void setEncoding(Map<String, Encoding> encoding) {
        this.encoding = encoding;
    }

    public MediaType encoding(Map<String, Encoding> encoding) {
        this.encoding = encoding;
        return this;
    }
}
