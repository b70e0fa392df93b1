/*
 * Stores a saved set of assets to promote under a store type named promotionSets: a description,
 * destination stage ids, asset ids grouped by type, an owner and a creation time. It follows the
 * same pattern as Promotion, with no setters, a constructor taking every field, and a Builder that
 * Jackson uses when reading JSON.
 */
package com.zallador.apigateway.api.model.stage;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import com.zallador.apigateway.api.model.GatewayEntity;
import com.zallador.apigateway.api.model.annotation.Document;
import com.zallador.apigateway.api.model.annotation.Id;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Because the collection getters below substitute empty collections for null, written JSON keeps
 * destinationStages and promotedAssets as empty values; only null Strings are left out.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@Document(indexName = "gateway_{0}", typeName = "promotionSets")
@JsonDeserialize(builder = PromotionSet.Builder.class)
public class PromotionSet implements Serializable, GatewayEntity {

	public static final String PROMOTION_ID = "promotionSet";

	@Id
	private String id;

	private String description;

	private List<String> destinationStages;

	private Map<String, List<String>> promotedAssets;

	private String creationTime;

	private String owner;

	public String getId() {
		return id;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * A null field gives a new empty list on each call, so additions to the result are not stored.
	 * getPromotedAssets does the same with a HashMap.
	 */
	public List<String> getDestinationStages() {
		if (destinationStages == null) {
			return new ArrayList<>();
		}
		return destinationStages;
	}

	public Map<String, List<String>> getPromotedAssets() {
		if (promotedAssets == null) {
			return new HashMap<>();
		}
		return promotedAssets;
	}

	public String getCreationTime() {
		return creationTime;
	}

	public String getOwner() {
		return owner;
	}

	public PromotionSet(String id, String description, List<String> destinationStages, Map<String, List<String>> promotedAssets,
						String creationTime, String owner) {
		this.id = id;
		this.description = description;
		this.destinationStages = destinationStages;
		this.promotedAssets = promotedAssets;
		this.creationTime = creationTime;
		this.owner = owner;
	}

	@Override
	@JsonIgnore
	public String getEntityId() {
		// JsonIgnore keeps this from being written as an extra property alongside id.
		return id;
	}

	@JsonPOJOBuilder
	public static class Builder {

		String id;
		String description;
		List<String> destinationStages;
		Map<String, List<String>> promotedAssets;
		String creationTime;
		String owner;

		public Builder withDescription(String description) {
			this.description = description;
			return this;
		}

		public Builder withDestinationStages(List<String> destinationStages) {
			this.destinationStages = destinationStages;
			return this;
		}

		public Builder withPromotedAssets(Map<String, List<String>> promotedAssets) {
			this.promotedAssets = promotedAssets;
			return this;
		}

		public Builder withCreationTime(String creationTime) {
			this.creationTime = creationTime;
			return this;
		}

		public Builder withOwner(String owner) {
			this.owner = owner;
			return this;
		}

		public Builder withId(String id) {
			this.id = id;
			return this;
		}

		/**
		 * Fields that were never set stay null. For example, a body with only an id builds a set
		 * whose collection getters still return empty collections.
		 */
		public PromotionSet build() {
			return new PromotionSet(id, description, destinationStages, promotedAssets, creationTime, owner);
		}

	}

}
