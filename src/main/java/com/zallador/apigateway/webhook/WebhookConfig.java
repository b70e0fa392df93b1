/*
 * Holds the delivery settings for a webhook call: the target URL, extra HTTP headers, optional
 * credentials for the endpoint and the alias of the truststore to use for the request. It is a
 * plain mutable bean that Jackson reads and writes, leaving out null fields and skipping unknown
 * ones.
 */
package com.zallador.apigateway.webhook;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@ApiModel(value = "WebhookConfig", description = "This model contains webhook configuration details like url, headers, etc in API Gateway")
public class WebhookConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    @ApiModelProperty(name = "url", value = "The URL to which API Gateway sends the payload when the event is occurred", required = true)
    private String url;

    @ApiModelProperty(name = "headers", value = "The HTTP headers to be sent in the request when the event is occurred")
    private Map<String, String> headers;

    @ApiModelProperty(name = "username", value = "The user name required to authenticate against if authentication is enabled for the webhook endpoint.")
    private String username;

    /**
     * Stored and returned as given, and written to JSON with the other fields whenever it is
     * non-null.
     */
    @ApiModelProperty(name = "password", value = "The password required to authenticate if authentication is enabled for the webhook endpoint.")
    private String password;

    @ApiModelProperty(name = "truststoreAlias",
        value = "Specify the truststore that needs to be used by API Gateway while sending the request to the webhook endpoint.")
    private String truststoreAlias;

    /**
     * Starts headers as an empty map, so a config without headers still gives a map to add to.
     */
    public WebhookConfig() {
        this.headers = new HashMap<>();
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Returns the map itself, so puts through it change this config.
     */
    public Map<String, String> getHeaders() {
        return headers;
    }

    /**
     * Replaces the whole map; passing null removes the headers field from JSON output.
     */
    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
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

    public String getTruststoreAlias() {
        return truststoreAlias;
    }

    public void setTruststoreAlias(String truststoreAlias) {
        this.truststoreAlias = truststoreAlias;
    }

}
