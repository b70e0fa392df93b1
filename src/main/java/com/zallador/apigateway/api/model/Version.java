/*
 * Describes an API version as a plain bean for Jackson and Java serialization. It has an empty
 * constructor and a constructor that sets both fields.
 */
package com.zallador.apigateway.api.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import java.io.Serializable;

/**
 * Null fields are dropped from the JSON, so an unset apiId simply does not appear.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Version implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * One version of an API: its version number and the id of the API holding it.
     */
    private String versionNumber;
    private String apiId;

    public Version() {
    }

    public Version(String versionNumber, String apiId) {
        this.versionNumber = versionNumber;
        this.apiId = apiId;
    }

    public String getVersionNumber() {
        return versionNumber;
    }

    public void setVersionNumber(String versionNumber) {
        this.versionNumber = versionNumber;
    }

    public String getApiId() {
        return apiId;
    }

    public void setApiId(String apiId) {
        this.apiId = apiId;
    }
}
