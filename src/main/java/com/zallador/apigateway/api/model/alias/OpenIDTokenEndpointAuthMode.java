/*
 * Lists token endpoint client authentication modes. @JsonValue on toString makes Jackson write
 * each constant as its stored string, here equal to the constant name, e.g. client_secret_post.
 */
package com.zallador.apigateway.api.model.alias;

import com.fasterxml.jackson.annotation.JsonValue;

public enum OpenIDTokenEndpointAuthMode {

    client_secret_basic("client_secret_basic"),
    client_secret_post("client_secret_post"),
    none("none");

    private final String openIDTokenEndpointAuthMode;

    private OpenIDTokenEndpointAuthMode(String openIDTokenEndpointAuthMode){
        this.openIDTokenEndpointAuthMode = openIDTokenEndpointAuthMode;
    }

    @JsonValue
    @Override
    public String toString(){
        return openIDTokenEndpointAuthMode;
    }


}
