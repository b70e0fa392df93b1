/*
 * Pairs a policy enforcement id with an order, held as a numeric string, and an optional parent
 * policy id, all documented for Swagger. Instances sort by order through compareTo. Equality and
 * hashing use only the enforcement id, so ordering and equality look at different fields: two
 * enforcements with the same id and different orders are equal but do not compare as 0.
 */
package com.zallador.apigateway.api.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.util.Objects;

@ApiModel(value = "Enforcement", description = "Model contains a policy  enforcement id and its order")
public class Enforcement implements Serializable, Comparable<Enforcement> {

    private static final long serialVersionUID = 1L;

    @ApiModelProperty(name="enforcementObjectId", value="Policy enforcement id")
    private String enforcementObjectId;
    
    @ApiModelProperty(name="order", value="enforcement order")
    private String order;

    /**
     * Left out of the JSON while null, so enforcements without a parent policy carry no such key.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String parentPolicyId;

    public String getEnforcementObjectId() {
        return enforcementObjectId;
    }

    public void setEnforcementObjectId(String enforcementObjectId) {
        this.enforcementObjectId = enforcementObjectId;
    }

    public String getOrder() {
        return order;
    }

    public void setOrder(String order) {
        this.order = order;
    }

    public String getParentPolicyId() {
        return parentPolicyId;
    }

    public void setParentPolicyId(String parentPolicyId) {
        this.parentPolicyId = parentPolicyId;
    }

    /**
     * Null orders sort before all others: null against null gives 0, and null against "3" gives
     * -1. When both orders are set, they are parsed as decimal ints and subtracted, so "2" against
     * "5" gives 2 - 5 = -3. A non-numeric order makes Integer.parseInt throw
     * NumberFormatException.
     */
    @Override
    public int compareTo(Enforcement enforcement2) {
        String customOrder = enforcement2.getOrder();       
        if (this.order == null && customOrder == null) {
             return 0;
        } else if (this.order == null && customOrder != null) {
            return -1;
        } else if (this.order != null && customOrder == null) {
            return 1;
        } else {
            int myorder = Integer.parseInt(this.order);
            int myOponentOrder = Integer.parseInt(customOrder);
            
            return myorder - myOponentOrder;
        }
    }
    
    @Override
    public boolean equals(Object anotherEnforcement) {

        if (this == anotherEnforcement) {
            return true;
        }
        if (anotherEnforcement == null) {
            return false;
        }

        // The exact class must match, so a subclass instance is never equal to an Enforcement; two
        // null ids count as equal.
        if (getClass() == anotherEnforcement.getClass()) {
            return Objects.equals(((Enforcement)anotherEnforcement).getEnforcementObjectId(), this.enforcementObjectId);
        }
        
        return false;
    }
    
    @Override
    public int hashCode() {
        // Hashes the same single field that equals compares, which keeps the two consistent; a
        // null id hashes to 0.
        return Objects.hashCode(enforcementObjectId);
    }
}
