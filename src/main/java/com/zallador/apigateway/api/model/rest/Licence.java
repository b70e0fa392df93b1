/*
 * License name and URL for the exposed API, either built empty or converted from a Swagger 2 or
 * OpenAPI 3 license object; null fields are omitted from JSON.
 */
package com.zallador.apigateway.api.model.rest;

import com.fasterxml.jackson.annotation.JsonInclude;

import io.swagger.annotations.ApiModelProperty;
import io.swagger.models.License;

import java.io.Serializable;

/**
 * The license information for the exposed application
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class Licence extends VendorExtensions implements Serializable {
    private static final long serialVersionUID = 1L;
    @ApiModelProperty(value = "The license name used for the API")
    private String name;
    @ApiModelProperty(value = "A URL to the license used for the API")
    private String url;

    public Licence() {
    }

    /**
     * Copies the name, URL and vendor extensions from the Swagger 2 license; a null argument
     * leaves all three null.
     */
    public Licence(License licence) {
        if (licence != null) {
            this.name = licence.getName();
            this.url = licence.getUrl();
            this.setVendorExtensions(licence.getVendorExtensions());
        }
    }

    /**
     * Applies the same mapping to the OpenAPI 3 license, whose extension map comes from
     * getExtensions.
     */
    public Licence(io.swagger.v3.oas.models.info.License licence) {
        if (licence != null) {
            this.name = licence.getName();
            this.url = licence.getUrl();
            this.setVendorExtensions(licence.getExtensions());
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
