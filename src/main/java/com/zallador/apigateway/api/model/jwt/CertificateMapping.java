/*
 * Plain data holder that ties a third-party token issuer to a truststore alias, a certificate
 * alias and a JSON Web Key URI, with a free-text description. The Swagger annotations describe
 * each field in the generated API documentation.
 */
package com.zallador.apigateway.api.model.jwt;

import io.swagger.annotations.ApiModelProperty;

public class CertificateMapping {

    /**
     * No field has a default, so each getter returns null until its setter has been called.
     */
    @ApiModelProperty(name="issuer", value = "Third party issuer name")
    private String issuer;

    @ApiModelProperty(name="trustStoreAlias", value = "Truststore alias")
    private String trustStoreAlias;

    @ApiModelProperty(name="certificateAlias", value = "Certificate alias")
    private String certificateAlias;

    /**
     * Stored exactly as given: nothing here checks that it is a well-formed URI, or that it is set
     * together with the aliases.
     */
    @ApiModelProperty(name="jwksuri", value = "JSON Web Key URI")
    private String jwksuri;

    @ApiModelProperty(name="description", value = "Third party issuer description")
    private String description;

    public String getIssuer() {
        return issuer;
    }

    public void setIssuer(String issuer) {
        this.issuer = issuer;
    }

    public String getTrustStoreAlias() {
        return trustStoreAlias;
    }

    public void setTrustStoreAlias(String trustStoreAlias) {
        this.trustStoreAlias = trustStoreAlias;
    }

    public String getCertificateAlias() {
        return certificateAlias;
    }

    public void setCertificateAlias(String certificateAlias) {
        this.certificateAlias = certificateAlias;
    }

    public String getJwksuri() {
        return jwksuri;
    }

    public void setJwksuri(String jwksuri) {
        this.jwksuri = jwksuri;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
