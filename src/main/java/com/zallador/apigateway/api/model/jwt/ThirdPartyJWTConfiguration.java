/*
 * Groups the certificate mappings and the accepted audience list for tokens from third-party
 * issuers. NON_NULL inclusion makes Jackson leave either list out of the JSON when it is null.
 */
package com.zallador.apigateway.api.model.jwt;

import com.fasterxml.jackson.annotation.JsonInclude;

import io.swagger.annotations.ApiModelProperty;

import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class ThirdPartyJWTConfiguration {

    /**
     * Unlike in JWTConfiguration, these lists start as null, so callers must handle a missing
     * list.
     */
    @ApiModelProperty(name="certificateMappings", value = "List of thirdparty certificate mappings")
    private List<CertificateMapping> certificateMappings;

    @ApiModelProperty(name = "audience", value = "Audience list")
    private List<String> audience;

    public List<CertificateMapping> getCertificateMappings() {
        return certificateMappings;
    }

    public void setCertificateMappings(List<CertificateMapping> certificateMappings) {
        this.certificateMappings = certificateMappings;
    }

    public List<String> getAudience() {
        return audience;
    }

    public void setAudience(List<String> audience) {
        this.audience = audience;
    }
}
