/*
 * Records a promotion that can be rolled back: its name, description and status, the source stage,
 * who promoted it and when, the last rollback time, the id of the promotion it belongs to, the
 * promoted assets and a raw byte payload of exported data. Like Promotion, it is read from JSON
 * through its Builder. Unlike the other models here, getPromotedAssets returns null when unset
 * instead of an empty collection.
 */
package com.zallador.apigateway.api.model.stage;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import com.zallador.apigateway.api.model.GatewayEntity;
import com.zallador.apigateway.api.model.annotation.Document;
import com.zallador.apigateway.api.model.annotation.Id;

import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.util.Set;

/**
 * NON_NULL drops every null field here, including promotedAssets and exportedData, since none of
 * the getters substitute defaults.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@Document(indexName = "gateway_{0}", typeName = "rollback")
@JsonDeserialize(builder = Rollback.Builder.class)
public class Rollback implements GatewayEntity, Serializable {

	public static final String ROLLBACK_ID = "rollback";

	@Id
	@ApiModelProperty(accessMode = ApiModelProperty.AccessMode.READ_ONLY)
	private String id;

	@ApiModelProperty(value = "Name for the rollback")
	private String name;

	@ApiModelProperty(value = "Description for the rollback")
	private String description;

	@ApiModelProperty(accessMode = ApiModelProperty.AccessMode.READ_ONLY, value = "Overall status of the rollback whether it's success or failure")
	private String status;

	/**
	 * PrintArchiveResult does not override equals or hashCode, so this set compares entries by
	 * identity; two results with equal type and asset are both kept.
	 */
	@ApiModelProperty(hidden = true)
	private Set<PrintArchiveResult> promotedAssets;

	@ApiModelProperty(accessMode = ApiModelProperty.AccessMode.READ_ONLY, value = "Source stage of the promotion")
	private String sourceStage;

	@ApiModelProperty(accessMode = ApiModelProperty.AccessMode.READ_ONLY, value = "User who initiated the promotion")
	private String promotedBy;

	/**
	 * Hidden from the Swagger model. Jackson writes a byte array as a Base64 string and reads it
	 * back the same way.
	 */
	@ApiModelProperty(hidden = true)
	private byte[] exportedData;

	@ApiModelProperty(accessMode = ApiModelProperty.AccessMode.READ_ONLY, value = "Actual time of the promotion")
	private String promotionTime;

	@ApiModelProperty(accessMode = ApiModelProperty.AccessMode.READ_ONLY, value = "The time at which the asset promotion was rolled back")
	private String lastRollbackTime;

	/**
	 * Package-private and without the Id annotation, so the entity id remains the id field. This
	 * value links the rollback to the promotion from the source stage.
	 */
	@ApiModelProperty(readOnly = true, value = "Id of the promotion to map the rollback with the promotion from the source stage")
	String promotionId;

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getStatus() {
		return status;
	}

	public String getPromotionTime() {
		return promotionTime;
	}

	public String getLastRollbackTime() {
		return lastRollbackTime;
	}

	public String getPromotedBy() {
		return promotedBy;
	}

	public String getPromotionId() {
		return promotionId;
	}

	/**
	 * Callers that use this constructor instead of the Builder get a Rollback whose getPromotedBy
	 * returns null.
	 */
	public Rollback(String id, String name, String description, String status, String promotionTime, String lastRollbackTime,
					Set<PrintArchiveResult> promotedAssets, String sourceStage, byte[] exportedData, String promotionId) {
		this.id = id;
		this.name = name;
		this.description = description;
		this.status = status;
		this.promotionTime = promotionTime;
		this.lastRollbackTime = lastRollbackTime;
		this.promotedAssets = promotedAssets;
		this.sourceStage = sourceStage;
		this.exportedData = exportedData;
		this.promotionId = promotionId;
	}

	public String getId() {
		return id;
	}

	/**
	 * Returns the stored set itself, or null when none was given. Callers must null-check, unlike
	 * with Promotion's collection getters.
	 */
	public Set<PrintArchiveResult> getPromotedAssets() {
		return promotedAssets;
	}

	public String getSourceStage() {
		return sourceStage;
	}

	/**
	 * Returns the array reference held by the object, so writes into it change this Rollback's
	 * data.
	 */
	public byte[] getExportedData() {
		return exportedData;
	}

	@Override
	@JsonIgnore
	public String getEntityId() {
		return getId();
	}

	/**
	 * Jackson fills these fields through the with methods. For example, JSON
	 * {"id":"r1","promotedBy":"u"} calls withId and withPromotedBy, and build yields a Rollback
	 * with those two set and everything else null.
	 */
	@JsonPOJOBuilder
	public static class Builder {
		String id;
		String name;
		String description;
		String status;
		Set<PrintArchiveResult> promotedAssets;
		String sourceStage;
		String promotedBy;
		String promotionId;
		byte[] exportedData;
		String promotionTime;
		String lastRollbackTime;

		public Builder withPromotedAssets(Set<PrintArchiveResult> promotedAssets) {
			this.promotedAssets = promotedAssets;
			return this;
		}

		public Builder withPromotedBy(String promotedBy) {
			this.promotedBy = promotedBy;
			return this;
		}

		public Builder withPromotionId(String promotionId) {
			this.promotionId = promotionId;
			return this;
		}

		public Builder withSourceStage(String sourceStage) {
			this.sourceStage = sourceStage;
			return this;
		}

		public Builder withExportedData(byte[] exportedData) {
			this.exportedData = exportedData;
			return this;
		}

		public Builder withName(String name) {
			this.name = name;
			return this;
		}

		public Builder withDescription(String description) {
			this.description = description;
			return this;
		}

		public Builder withStatus(String status) {
			this.status = status;
			return this;
		}

		public Builder withPromotionTime(String promotionTime) {
			this.promotionTime = promotionTime;
			return this;
		}

		public Builder withLastRollbackTime(String lastRollbackTime) {
			this.lastRollbackTime = lastRollbackTime;
			return this;
		}

		public Builder withId(String id) {
			this.id = id;
			return this;
		}

		public Rollback build() {
			Rollback rollback = new Rollback(id, name, description, status, promotionTime, lastRollbackTime, promotedAssets,
					sourceStage, exportedData, promotionId);
			// the constructor has no promotedBy parameter, so carry it over here
			rollback.promotedBy = promotedBy;
			return rollback;
		}
	}

}
