/*
 * Enumerates the alias kinds, each tied to the wire name used in JSON and in the "type" field,
 * plus a human-readable display name chosen in the constructor. value parses a string into a
 * constant by wire name and toString returns that wire name, so the two round-trip;
 * httpTransportSecurity prints as "httpTransportSecurityAlias" and parses back to itself.
 */
package com.zallador.apigateway.api.model.alias;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;

public enum AliasType{

        @JsonProperty("simple")
        simple("simple"),
        @JsonProperty("httpTransportSecurityAlias")
        httpTransportSecurity("httpTransportSecurityAlias"),
        @JsonProperty("soapMessageSecurityAlias")
        soapMessageSecurity("soapMessageSecurityAlias"),
        @JsonProperty("endpoint")
        endpoint("endpoint"),
        @JsonProperty("samlIssuerAlias")
        samlIssuer("samlIssuerAlias"),
        @JsonProperty("thirdPartyOAuth2Alias")
        thirdpartyOAuth2("thirdPartyOAuth2Alias"),
        @JsonProperty("authServerAlias")
        authServerAlias("authServerAlias"),
        @JsonProperty("clientMetadataMapping")
        clientMetadataMapping("clientMetadataMapping"),
        @JsonProperty("openIDProviderAlias")
        openIDProvider("openIDProviderAlias"),
        @JsonProperty("webmethodsAlias")
        webmethods("webmethodsAlias"),
        @JsonProperty("transformationAlias")
        transformation("transformationAlias"),
        @JsonProperty("serviceRegistryAlias")
        serviceRegistryAlias("serviceRegistryAlias"),
        @JsonProperty("awsConfigurationAlias")
        awsConfigurationAlias("awsConfigurationAlias"),
        @JsonProperty("isConfigurationAlias")
        isConfigurationAlias("isConfigurationAlias");

        /**
         * The wire name, which value matches on and toString returns.
         */
        private String aliasTypeName;

        /**
         * A label for display only; value never looks at it.
         */
        private String aliasTypeDisplayName;

        AliasType(String aliasTypeName) {
                this.aliasTypeName = aliasTypeName;

                // Switches on the wire name, not the constant name; kinds with no case here, such
                // as thirdPartyOAuth2Alias and openIDProviderAlias, fall to default and show their
                // wire name as display name.
                switch (aliasTypeName) {

                        case "simple":
                                aliasTypeDisplayName = "Simple alias";
                                break;
                        case "httpTransportSecurityAlias":
                                aliasTypeDisplayName = "HTTP Transport security alias";
                                break;
                        case "soapMessageSecurityAlias":
                                aliasTypeDisplayName = "SOAP message security alias";
                                break;
                        case "endpoint":
                                aliasTypeDisplayName = "Endpoint alias";
                                break;
                        case "samlIssuerAlias":
                                aliasTypeDisplayName = "SAML issuer";
                                break;
                        case "authServerAlias":
                                aliasTypeDisplayName = "External authorization servers";
                                break;
                        case "clientMetadataMapping":
                                aliasTypeDisplayName = "Providers";
                                break;
                        case "webmethodsAlias":
                                aliasTypeDisplayName = "webMethods IS service alias";
                                break;
                        case "transformationAlias":
                                aliasTypeDisplayName = "XSLT Transformation alias";
                                break;
                        case "serviceRegistryAlias":
                                aliasTypeDisplayName = "Service registry";
                                break;
                        case "awsConfigurationAlias":
                                aliasTypeDisplayName = "AWS configuration";
                                break;
                        case "isConfigurationAlias":
                                aliasTypeDisplayName = "Integration Servers";
                                break;
                        default:
                                aliasTypeDisplayName = aliasTypeName;

                }
        }

        public static AliasType value(String aliasTypeName){
                if(aliasTypeName == null){
                        return null;
                }
                // Trimming lets " endpoint " match, and a blank input returns null here before any
                // search.
                String aliasTypeName1 = aliasTypeName.trim();
                if(aliasTypeName1.length()==0){
                        return null;
                }
                // Compares against wire names ignoring case, so "ENDPOINT" gives endpoint, but the
                // constant name "httpTransportSecurity" gives null because its wire name is
                // "httpTransportSecurityAlias".
                return Arrays.stream(values()).filter(x->x.aliasTypeName.equalsIgnoreCase(aliasTypeName1)).findFirst().orElse(null);
        }

        @Override
        public String toString() {
                // Returns the wire name, which the Alias constructor stores as the type field.
                return this.aliasTypeName;
        }

        public String getAliasTypeDisplayName(){
                // Not used in parsing, so changing a label does not change what value accepts.
                return aliasTypeDisplayName;
        }

}
