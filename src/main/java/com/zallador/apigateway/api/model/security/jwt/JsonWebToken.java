/*
 * Mutable settings bean for issuing a signed JSON Web Token: issuer, RSA signing algorithm,
 * lifetime in minutes, an optional audience, and the keystore and key alias that locate the
 * signing key. The ApiModelProperty annotations describe the model in Swagger documentation, and
 * some of their names, such as issuerName, differ from the field names. Setters store values as
 * given without checks.
 */
package com.zallador.apigateway.api.model.security.jwt;

import io.swagger.annotations.ApiModelProperty;

public class JsonWebToken {

    @ApiModelProperty(name = "issuerName", value = "Name for the issuer in JWT", required = true)
    private String issuer;

    @ApiModelProperty(name = "algorithm", value = "Algorithm required for hashing", required = true)
    private JwtAlgorithm algorithm;

    /**
     * Counted in minutes; an unset value stays 0.
     */
    @ApiModelProperty(name = "expiry", value = "Time in minutes before the issued token gets expired", required = true)
    private int expiry;

    /**
     * The only field documented as optional; it stays null when never set.
     */
    @ApiModelProperty(name = "audience", value = "The recipients that the JWT is intended for", required = false)
    private String audience;

    /**
     * Holds the keystore's name as a string; keyAlias then selects the signing key inside it.
     */
    @ApiModelProperty(name = "keyStore", value = "A keystore is a repository of private key. This keystore contains the private key used by API Gateway to sign the JWT", required = true)
    private String keyStore;

    @ApiModelProperty(name = "keyAlias", value = "The key alias is the private key that is used sign JWT", required = true)
    private String keyAlias;

    public String getIssuer() {
        return issuer;
    }

    public void setIssuer(String issuer) {
        this.issuer = issuer;
    }

    public JwtAlgorithm getAlgorithm() {
        return algorithm;
    }

    public void setAlgorithm(JwtAlgorithm algorithm) {
        this.algorithm = algorithm;
    }

    public int getExpiry() {
        return expiry;
    }

    public void setExpiry(int expiry) {
        this.expiry = expiry;
    }

    public String getAudience() {
        return audience;
    }

    public void setAudience(String audience) {
        this.audience = audience;
    }

    public String getKeyStore() {
        return keyStore;
    }

    public void setKeyStore(String keyStore) {
        this.keyStore = keyStore;
    }

    public String getKeyAlias() {
        return keyAlias;
    }

    public void setKeyAlias(String keyAlias) {
        this.keyAlias = keyAlias;
    }
}
