/*
 * Mutable bean pairing SAML assertion attribute names with a map from attribute values to gateway
 * group names. Both collections start empty, so the getters never return null unless a setter was
 * given null. Setters replace the whole collection, and getters return the live instances, so
 * callers can change them in place.
 */
package com.zallador.apigateway.api.model.sso;

import io.swagger.annotations.ApiModelProperty;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class GroupMapping {

    @ApiModelProperty(value = "Specifies list the attribute from SAML assertion."
            + "The value of these attributes will be used in mapping the group in APIGateway.")
    private Set<String> groupAttributes = new HashSet<>();

    @ApiModelProperty(value = "Specifies list the attribute values from SAML assertion to be used mapping APIGateway group.")
    private Map<String, String> attributeToGroupMap = new HashMap<>();

    public Set<String> getGroupAttributes() {
        return groupAttributes;
    }

    public void setGroupAttributes(Set<String> groupAttributes) {
        this.groupAttributes = groupAttributes;
    }

    public Map<String, String> getAttributeToGroupMap() {
        return attributeToGroupMap;
    }

    public void setAttributeToGroupMap(Map<String, String> attributeToGroupMap) {
        this.attributeToGroupMap = attributeToGroupMap;
    }

}
