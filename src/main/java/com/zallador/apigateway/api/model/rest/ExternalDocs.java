/*
 * Link to external documentation, either built empty or converted from a Swagger 2 or an OpenAPI 3
 * library object. Both converting constructors copy the description, URL and vendor extensions.
 * When given null, they leave every field null, and null fields are left out of JSON output.
 */
package com.zallador.apigateway.api.model.rest;

import com.fasterxml.jackson.annotation.JsonInclude;

import io.swagger.annotations.ApiModelProperty;
import io.swagger.v3.oas.models.ExternalDocumentation;

import java.io.Serializable;

/**
 * Allows referencing an external resource for extended documentation.
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class ExternalDocs extends VendorExtensions implements Serializable {
    private static final long serialVersionUID = -1948505899026839921L;

    @ApiModelProperty(value = "A short description of the target documentation")
    private String description;
    @ApiModelProperty(value = "The URL for the target documentation")
    private String url;

    public ExternalDocs(io.swagger.models.ExternalDocs externalDocs) {
        if (externalDocs != null) {
            this.description = externalDocs.getDescription();
            this.url = externalDocs.getUrl();
            // Extensions pass through unchanged: a null map stays null and a non-null map is
            // handed over as it is.
            this.setVendorExtensions((externalDocs.getVendorExtensions() == null) ? null : externalDocs.getVendorExtensions());
        }
    }

    public ExternalDocs(ExternalDocumentation externalDocs) {
        if (externalDocs != null) {
            this.description = externalDocs.getDescription();
            this.url = externalDocs.getUrl();
            // The OpenAPI 3 object names its extension map getExtensions rather than
            // getVendorExtensions, but the result is stored the same way.
            this.setVendorExtensions((externalDocs.getExtensions() == null) ? null : externalDocs.getExtensions());
        }
    }

    public ExternalDocs() {
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
