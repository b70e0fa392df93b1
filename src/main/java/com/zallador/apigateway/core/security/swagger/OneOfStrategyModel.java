/*
 * Describes the strategy payload to swagger as a flat bean: each annotated private field gives a
 * property's name and text, and plain getters return the fields. The type field tells which of the
 * other properties a strategy uses.
 */
package com.zallador.apigateway.core.security.swagger;

import com.zallador.apigateway.api.model.oauth2.ClientRegistration;
import com.zallador.apigateway.api.model.security.DynamicClientRegistrationConfig;
import com.zallador.apigateway.api.model.security.strategy.AuthStrategy;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * Documents the strategy payload of the strategy REST resources: one strategy of any type, with
 * the properties of all types (each type uses the ones that apply to it).
 */
@ApiModel(description = "A strategy of one of the types JWT_RSA, JWT_HSA, OPENID_CONNECT_RSA, OPENID_CONNECT_HSA, "
        + "OAUTH2, OAUTH2_LOCAL_RSA or OAUTH2_LOCAL_HSA")
public class OneOfStrategyModel {

    /**
     * readOnly marks the id as returned by the resources rather than supplied in a request.
     */
    @ApiModelProperty(name = "id", value = "A unique ID for the strategy", readOnly = true)
    private String id;

    @ApiModelProperty(name = "type", value = "The type of the strategy")
    private AuthStrategy.Type type;

    @ApiModelProperty(name = "name", value = "The name of the strategy")
    private String name;

    @ApiModelProperty(name = "description", value = "The description of the strategy")
    private String description;

    @ApiModelProperty(name = "authServerAlias", value = "The name of the authorization server alias")
    private String authServerAlias;

    /**
     * In the OpenID strategies a blank clientId falls back to the id of the clientRegistration.
     */
    @ApiModelProperty(name = "clientId", value = "The client the tokens are issued to")
    private String clientId;

    /**
     * The OpenID strategies require tokens to carry this audience in addition to the client.
     */
    @ApiModelProperty(name = "audience", value = "The audience the tokens must carry")
    private String audience;

    /**
     * The OpenID HSA strategy takes its key from the clientRegistration secret, not from this
     * property.
     */
    @ApiModelProperty(name = "secret", value = "The shared secret of HSA strategies")
    private String secret;

    @ApiModelProperty(name = "dcrConfig", value = "The configuration to register the client dynamically")
    private DynamicClientRegistrationConfig dcrConfig;

    /**
     * Holds the client secret that the OpenID HSA strategy verifies with.
     */
    @ApiModelProperty(name = "clientRegistration", value = "The registered client")
    private ClientRegistration clientRegistration;

    /**
     * Read-only accessors; the model declares no setters.
     */
    public String getId() {
        return id;
    }

    public AuthStrategy.Type getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getAuthServerAlias() {
        return authServerAlias;
    }

    public String getClientId() {
        return clientId;
    }

    public String getAudience() {
        return audience;
    }

    public String getSecret() {
        return secret;
    }

    public DynamicClientRegistrationConfig getDcrConfig() {
        return dcrConfig;
    }

    public ClientRegistration getClientRegistration() {
        return clientRegistration;
    }
}
