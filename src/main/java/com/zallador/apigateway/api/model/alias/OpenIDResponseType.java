/*
 * Enumerates response types. @JsonValue on toString makes Jackson write the wire string, e.g.
 * token_id_token is written as "token id_token", with a space.
 */
package com.zallador.apigateway.api.model.alias;

import com.fasterxml.jackson.annotation.JsonValue;

public enum OpenIDResponseType {

    code("code"),
    id_token("id_token"),
    token_id_token("token id_token"),
    id_token_token("id_token token");

    private final String openIDResponseType;

    private OpenIDResponseType(String openIDResponseType){
        this.openIDResponseType = openIDResponseType;
    }

    @JsonValue
    @Override
    public String toString(){
        return openIDResponseType;
    }

}
