/*
 * Holds the list of external JWT issuers the gateway trusts, each with an issuer name and a
 * description, both documented for Swagger by ApiModelProperty.
 */
package com.zallador.apigateway.api.model.jwt;

import io.swagger.annotations.ApiModelProperty;

import java.util.List;

public class ThirdPartyJWTConfig {

    @ApiModelProperty(name = "trustedIssuers", value = "Lists of external JWT issuers configured in APIGateway")
    private List<TrustedIssuers> trustedIssuers;

    public void setTrustedIssuers(List<TrustedIssuers> trustedIssuers){
        this.trustedIssuers = trustedIssuers;
    }

    public List<TrustedIssuers> getTrustedIssuers(){
        return this.trustedIssuers;
    }

    /**
     * A non-static inner class, so each TrustedIssuers instance is tied to an enclosing
     * ThirdPartyJWTConfig and cannot be created without one.
     */
    class TrustedIssuers{

        @ApiModelProperty(name = "issuer", value = "Name of the external JWT issuer")
        private String issuer;

        @ApiModelProperty(name = "description", value="Description of the external JWT issuer")
        private String description;

        public void setIssuer(String issuer){
            this.issuer = issuer;
        }

        public String getIssuer(){
            return this.issuer;
        }

        public void setDescription(String description){
            this.description = description;
        }

        public String getDescription(){
            return this.description;
        }
    }
}
