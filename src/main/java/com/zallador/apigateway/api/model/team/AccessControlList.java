/*
 * Links one gateway asset, by assetId and entity type, to its list of AccessControl entries,
 * stored as a document and identified by id. Instances are made either through the public
 * constructor or through the nested Builder, which Jackson also uses to deserialize JSON. The
 * Builder gathers fields through chained with-methods, copies list elements into its own
 * ArrayList, and build() hands that list to the new object. accept() lets a ModelVisitor handle
 * this model through double dispatch.
 */
package com.zallador.apigateway.api.model.team;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import com.zallador.apigateway.api.model.GatewayEntity;
import com.zallador.apigateway.api.model.GatewayEntityType;
import com.zallador.apigateway.api.model.ModelAcceptVisitor;
import com.zallador.apigateway.api.model.ModelVisitor;
import com.zallador.apigateway.api.model.annotation.Document;
import com.zallador.apigateway.api.model.annotation.Id;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
@Document(indexName = "gateway_{0}", typeName = "accessControlList")
@ApiModel(value = "AccessControlList", description = "This model contains details about an Access Controls of " + 
"assets in API Gateway")
@JsonDeserialize(builder = AccessControlList.Builder.class)
public class AccessControlList  implements ModelAcceptVisitor<ModelVisitor>, Serializable, GatewayEntity {

    private static final long serialVersionUID = 1L;

    @Id
    @ApiModelProperty(value = "This will be the id AccessControlList", name = "id", readOnly = true)
    private final String id;

    @ApiModelProperty(value = "This will be the id of APIGateway asset", name = "assetId", readOnly = true)
    private final String assetId;

    @ApiModelProperty(name = "gatewayEntityType", value = "It contains the entity type of APIGateway asset")
    private final GatewayEntityType gatewayEntityType;

    @ApiModelProperty(name = "teamAccessControlList", value = "It contains the list of team this asset belongs")
    private final List<AccessControl> teamAccessControlList;
    
	/**
	 * Stores the list reference exactly as given, without copying; a null list stays null and is
	 * then left out of JSON because of NON_NULL.
	 */
	public AccessControlList(String id, String assetId, GatewayEntityType gatewayEntityType, List<AccessControl> teamAccessControlList) {
		this.id = id;
        this.assetId = assetId;
        this.gatewayEntityType = gatewayEntityType;
        this.teamAccessControlList = teamAccessControlList;
	}

	/**
	 * Kept out of JSON so the id is written only once, under the id property.
	 */
	@Override
	@JsonIgnore
	public String getEntityId() {
		return id;
	}
	
	/**
	 * With Jackson's default builder settings, deserialization calls the no-arg constructor, then
	 * a withX method for each JSON property, then build().
	 */
	@JsonPOJOBuilder
    public static class Builder {
        private String id;

        private String assetId;

        private GatewayEntityType gatewayEntityType;

        /**
         * Starts empty, so any object built from a Builder has a non-null list; passing null to
         * the four-argument constructor or to withTeamAccessControlList fails in addAll with a
         * NullPointerException.
         */
        private List<AccessControl> teamAccessControlList = new ArrayList<>();

        public Builder(String id,
                       String assetId,
                       GatewayEntityType gatewayEntityType,
                       List<AccessControl> accessControlList) {
            this.id = id;
            this.assetId = assetId;
            this.gatewayEntityType = gatewayEntityType;
            this.teamAccessControlList.addAll(accessControlList);
        }

        public Builder() {
        }

        /**
         * Copy constructor: a null source leaves every field null and the list empty; otherwise
         * the list's elements are copied into a new list, while the AccessControl objects
         * themselves stay shared with the source.
         */
        public Builder(AccessControlList accessControlList) {
            if (accessControlList == null) {
                return;
            }
            this.id = accessControlList.id;
            this.assetId = accessControlList.assetId;
            this.gatewayEntityType = accessControlList.gatewayEntityType;
            // Skips a null or empty source list, so addAll is never handed null.
            if (accessControlList.getTeamAccessControlList() != null 
            		&& !accessControlList.getTeamAccessControlList().isEmpty()) {
            	this.teamAccessControlList.addAll(accessControlList.teamAccessControlList);
            }
        }

        public Builder withId(String id) {
            this.id = id;
            return this;
        }

        public Builder withAssetId(String assetId) {
            this.assetId = assetId;
            return this;
        }

        public Builder withGatewayEntityType(GatewayEntityType gatewayEntityType) {
            this.gatewayEntityType = gatewayEntityType;
            return this;
        }

        /**
         * Appends rather than replaces: calling it with [a] and then [b] leaves [a, b], and a
         * Builder made from an existing list adds the new entries after the copied ones.
         */
        public Builder withTeamAccessControlList(List<AccessControl> teamAccessControlList) {
            this.teamAccessControlList.addAll(teamAccessControlList);
            return this;
        }

        /**
         * Passes the Builder's own list, so a later withTeamAccessControlList call on the same
         * Builder also changes the list held by the object already built.
         */
        public AccessControlList build() {
        	return new AccessControlList(id, assetId, gatewayEntityType, teamAccessControlList);
        }

    }
	public String getId() {
		return id;
	}

	public String getAssetId() {
		return assetId;
	}

	public GatewayEntityType getGatewayEntityType() {
		return gatewayEntityType;
	}

	public List<AccessControl> getTeamAccessControlList() {
		return teamAccessControlList;
	}

	/**
	 * Double dispatch: calls the visitor's visit overload for AccessControlList.
	 */
	@Override
	public void accept(ModelVisitor v) throws Exception {
		v.visit(this);
	}
}
