/*
 * Holds one access entry, an id paired with a privilege bit set and the source that created it,
 * with Jackson reading and writing the bit set through the custom BitSet serializer and
 * deserializer classes. Setters and getters pass references straight through, so a BitSet handed
 * in or read out stays shared with this object.
 */
package com.zallador.apigateway.api.model.team;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.zallador.apigateway.api.model.umc.BitSetDeSerializer;
import com.zallador.apigateway.api.model.umc.BitSetSerializer;

import io.swagger.annotations.ApiModelProperty;

import java.util.BitSet;

public class AccessControl {


    @ApiModelProperty(name = "id", value = "id will be team or user id")
    private String id;

    /**
     * Starts as an empty BitSet; the 3 is only a size hint, since BitSet grows on demand when a
     * higher bit is set.
     */
    @JsonSerialize(using = BitSetSerializer.class)
    @JsonDeserialize(using = BitSetDeSerializer.class)
    @ApiModelProperty(name = "privilege", value = "Read/Edit/Delete privileges assigned to the asset")
    BitSet privilege = new BitSet(3);

    @ApiModelProperty(name = "accessControlSource", value = "The value is to identify whether the access control is " + 
    		"created from global team assignment or from user or by system")
    private AccessControlSource accessControlSource;

	public void setAccessControlSource(AccessControlSource accessControlSource) {
		this.accessControlSource = accessControlSource;
	}

	public AccessControlSource getAccessControlSource() {
		return accessControlSource;
	}
    
    /**
     * Stores the given reference without a copy or null check, replacing the default empty set.
     */
    public void setPrivilege(BitSet privilege) {
        this.privilege = privilege;
    }

    public BitSet getPrivilege() {
        return privilege;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
