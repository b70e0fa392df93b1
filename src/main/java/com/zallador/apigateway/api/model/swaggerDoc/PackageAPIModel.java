/*
 * Summarizes one API inside a package by its id, name, version and description. It is a plain
 * Jackson and Swagger bean with no logic, and null fields are left out of the JSON.
 */
package com.zallador.apigateway.api.model.swaggerDoc;

import com.fasterxml.jackson.annotation.JsonInclude;
import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@JsonInclude(JsonInclude.Include.NON_NULL)
@ApiModel(value = "PackageAPIModel", description = "An API of a package")
public class PackageAPIModel {
    @ApiModelProperty(value = "Id of the API")
    private String apiId;

    @ApiModelProperty(value = "Name of the API")
    private String apiName;

    /**
     * The version is a string, so it is stored and compared as text and this class defines no
     * ordering of versions.
     */
    @ApiModelProperty(value = "Version of the API")
    private String apiVersion;

    @ApiModelProperty(value = "Description of the API")
    private String apiDescription;

    public String getApiId() {
        return apiId;
    }

    public void setApiId(String apiId) {
        this.apiId = apiId;
    }

    public String getApiName() {
        return apiName;
    }

    public void setApiName(String apiName) {
        this.apiName = apiName;
    }

    public String getApiVersion() {
        return apiVersion;
    }

    public void setApiVersion(String apiVersion) {
        this.apiVersion = apiVersion;
    }

    public String getApiDescription() {
        return apiDescription;
    }

    public void setApiDescription(String apiDescription) {
        this.apiDescription = apiDescription;
    }
}
