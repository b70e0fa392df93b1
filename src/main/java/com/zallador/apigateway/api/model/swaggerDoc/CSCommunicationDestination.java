/*
 * Destination subtype that holds the address and credentials of the remote server named in its
 * model description, on top of the inherited Destination fields.
 */
package com.zallador.apigateway.api.model.swaggerDoc;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.zallador.apigateway.api.model.swaggerDoc.Destination;
import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@JsonInclude(JsonInclude.Include.NON_NULL)
@ApiModel(value = "CSCommunicationDestination", description = "This defines the configurations of the CentraSite communication destination")
public class CSCommunicationDestination extends Destination {
    /**
     * url, username and password are plain strings with no format checks. Any of them left null is
     * omitted from JSON by NON_NULL.
     */
    @ApiModelProperty(value = "URL of the CentraSite server")
    private String url;

    @ApiModelProperty(value = "User name to access CentraSite")
    private String username;

    @ApiModelProperty(value = "Password of that user")
    private String password;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
