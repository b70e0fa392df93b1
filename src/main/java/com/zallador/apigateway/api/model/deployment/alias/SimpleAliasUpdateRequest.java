/*
 * Alias update request for a simple alias that carries one string value; the constructor sets the
 * alias type to AliasType.simple after the parent constructor runs.
 */
package com.zallador.apigateway.api.model.deployment.alias;

import com.zallador.apigateway.api.model.alias.AliasType;

public class SimpleAliasUpdateRequest extends AliasUpdateRequest {

    private String value;

    public SimpleAliasUpdateRequest() {
        super();
        this.aliasType =  AliasType.simple;
    }

    public String getValue() {
        return value;
    }
    public void setValue(String val) {
        this.value = val;
    }

}
