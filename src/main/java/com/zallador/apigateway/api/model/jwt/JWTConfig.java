/*
 * Carries the gateway's JWT issuing settings: issuer name, token and key-set endpoint lists,
 * signing algorithm and expiry. The ApiModelProperty annotations give Swagger the snake_case
 * property names and descriptions. The class itself only stores and returns values.
 */
package com.zallador.apigateway.api.model.jwt;

import io.swagger.annotations.ApiModelProperty;

import java.util.List;

public class JWTConfig {

    @ApiModelProperty(name = "issuer", value = "Name for the issuer configured in APIGateway")
    private String issuer;

    @ApiModelProperty(name = "token_endpoint", value = "This endpoint is used to fetch the JWT")
    private List<String> token_endpoint;

    @ApiModelProperty(name = "jwks_uri", value = "API Gateway generates the JWT by signing with its private key. This endpoint is used to fetch the corresponding public key of APIGateway which can be used by any parties to validate the signature of APIGateway")
    private List<String> jwks_uri;

    @ApiModelProperty(name = "jwt_token_signing_alg_values_supported", value= "The algorithm used by API Gateway while generating JWT")
    private String jwt_token_signing_alg_values_supported;

    /**
     * A primitive int, so it reads 0 until set.
     */
    @ApiModelProperty(name = "expiry", value = "The expiry time interval of the JWT")
    private int expiry;

    public String getIssuer() {
        return issuer;
    }

    public void setIssuer(String issuer) {
        this.issuer = issuer;
    }

    public List<String> getToken_endpoint() {
        return token_endpoint;
    }

    public void setToken_endpoint(List<String> token_endpoint) {
        this.token_endpoint = token_endpoint;
    }

    public List<String> getJwks_uri() {
        return jwks_uri;
    }

    public void setJwks_uri(List<String> jwks_uri) {
        this.jwks_uri = jwks_uri;
    }

    public String getJwt_token_signing_alg_values_supported() {
        return jwt_token_signing_alg_values_supported;
    }

    public void setJwt_token_signing_alg_values_supported(String jwt_token_signing_alg_values_supported) {
        this.jwt_token_signing_alg_values_supported = jwt_token_signing_alg_values_supported;
    }

    public int getExpiry() {
        return expiry;
    }

    public void setExpiry(int expiry) {
        this.expiry = expiry;
    }
}
