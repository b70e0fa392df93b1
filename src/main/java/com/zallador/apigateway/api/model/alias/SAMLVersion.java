/*
 * Lists the SAML versions. @JsonValue on toString makes Jackson write each one as its stored
 * string, which matches the constant name.
 */
package com.zallador.apigateway.api.model.alias;

import com.fasterxml.jackson.annotation.JsonValue;

public enum SAMLVersion {
	
	SAML1_1 ("SAML1_1"),
	SAML_2_0 ("SAML_2_0");

	private final String samlVersion;
	
    private SAMLVersion (String samlVersion) {
		this.samlVersion = samlVersion;
	}
    
    @JsonValue
    @Override
	public String toString(){
		return samlVersion;
	}
   
}
