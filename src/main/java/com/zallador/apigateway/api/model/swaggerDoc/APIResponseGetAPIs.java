/*
 * Response model, documented for Swagger, that adds an API's id, name, version, active status,
 * type, published portals and system version to the fields it inherits from APIResponseDelete.
 * Only getters are declared, so nothing in this class changes these values after construction.
 */
package com.zallador.apigateway.api.model.swaggerDoc;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

@ApiModel(value = "APIResponseGetAPIs", description = "This model contains the basics details of an API.")
public class APIResponseGetAPIs extends APIResponseDelete {
    @ApiModelProperty(name="id", value="API Id")
    private String id;
    @ApiModelProperty(name="apiName", value="API Name")
    private String apiName;
    @ApiModelProperty(name="apiVersion", value="API Version")
    private String apiVersion;
    @ApiModelProperty(name="isActive", value="API active status")
    private Boolean isActive = Boolean.FALSE;
    @ApiModelProperty(name="type", value="API Type")
    private String type;
    @ApiModelProperty(name="publishedPortals", value="Published portals of an API")
    private List<String> publishedPortals;
    @ApiModelProperty(name="systemVersion", value="System version of an API")
    private int systemVersion;


    public APIResponseGetAPIs () {

    }

    public String getId() {
        return id;
    }

    public String getApiName() {
        return apiName;
    }

    public String getApiVersion() {
        return apiVersion;
    }

    public Boolean getActive() {
        return isActive;
    }

    public String getType() {
        return type;
    }

    public List<String> getPublishedPortals() {
        return publishedPortals;
    }

    public int getSystemVersion() {
        return systemVersion;
    }
}
