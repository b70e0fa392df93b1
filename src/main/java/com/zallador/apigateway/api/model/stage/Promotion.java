/*
 * Describes one promotion of gateway assets to other stages. The request part holds a name, a
 * description, destination stage ids, asset ids grouped by asset type and three include flags; the
 * outcome part holds the owner, creation time, status, error reason and per-stage
 * PrintArchiveResults. Instances come either from the all-fields constructor or from the nested
 * Builder, which Jackson uses when reading JSON, and they are not changed afterwards because the
 * class has no setters. The Document and Id annotations tie it to a store type named promotions,
 * and getEntityId exposes the id for the GatewayEntity contract.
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The collection getters never return null, and Jackson serializes through getters. So missing
 * lists and maps are written as empty arrays or objects instead of being omitted; only the String
 * fields are actually dropped when null.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@Document(indexName = "gateway_{0}", typeName = "promotions")
@JsonDeserialize(builder = Promotion.Builder.class)
public class Promotion implements Serializable, GatewayEntity {

	public static final String PROMOTION_ID = "promotion";

	@Id
	@ApiModelProperty(accessMode = ApiModelProperty.AccessMode.READ_ONLY)
	private String id;

	@ApiModelProperty(value = "Description for the promotion")
	private String description;

	@ApiModelProperty(value = "Name for the promotion")
	private String name;

	@ApiModelProperty(value = "List of target stages (specified by stage ids) that you want to promote the assets")
	private List<String> destinationStages;

	/**
	 * Hidden from the Swagger model but still read and written as JSON through
	 * withValueSubstitution and getValueSubstitution.
	 */
	@ApiModelProperty(hidden = true)
	private List<KeyValuePair> valueSubstitution;

	@ApiModelProperty(value = "Map of assets with its associated asset ids to be promoted where key is the asset type and value is the list of asset ids. " +
			"Possible asset types are \"USER\", \"GROUP\", \"USERS\", \"GROUPS\", \"ACCESSPROFILES\", \"LDAPGROUPS\", \"CDSGROUPS\", \"ASSERTION\", \"APPLICATION\", \"API\", \"ALIAS\", \"POLICY\", \"POLICY_ACTION\", \"PLAN\", \"PACKAGE\", \"ADMINISTRATOR_SETTING\", \"PORTAL_GATEWAY\", \"OAUTH2_SCOPE_DATA\", \"SUBSCRIPTION\", \"API_DOCUMENT\", \"APPROVAL_CONFIGURATION\", \"OUTBOUND_PROXY\", \"URL_ALIAS\", \"KEYSTORE\", \"TRUSTSTORE\", \"KERBEROS_SETTING\", \"JNDI_PROVIDER_ALIAS\", \"JMS_CONNECTION_ALIAS\", \"JMS_TRIGGER\", \"WEB_SERVICE_ENDPOINT_ALIAS\".")
	private Map<String, List<String>> promotedAssets;

	@ApiModelProperty(accessMode = ApiModelProperty.AccessMode.READ_ONLY)
	private String creationTime;

	@ApiModelProperty(accessMode = ApiModelProperty.AccessMode.READ_ONLY, value = "The user who initiates this promotion")
	private String owner;

	@ApiModelProperty(accessMode = ApiModelProperty.AccessMode.READ_ONLY, value = "Overall status of the promotion whether it's success or failure")
	private String status;

	@ApiModelProperty(accessMode = ApiModelProperty.AccessMode.READ_ONLY, value = "Reason for the promotion if it's failed")
	private String errorReason;

	@ApiModelProperty(accessMode = ApiModelProperty.AccessMode.READ_ONLY, value = "Result of the individual assets that is promoted to all destination stages " +
			"along with the reason where key is the stage name")
	private Map<String, PrintArchiveResults> promotionResults;

	/**
	 * These primitive flags default to false when a JSON body omits them, because the Builder
	 * fields start false. They are always written out, since a primitive is never null.
	 */
	@ApiModelProperty(value = "Include the APIs associated with the applications during the promotion of applications")
	private boolean includeApis;

	@ApiModelProperty(value = "Include the applications associated with the APIs during the promotion of APIs")
	private boolean includeApplications;

	@ApiModelProperty(value = "Include the subscriptions associated with the packages during the promotion of packages")
	private boolean includeSubscriptions;

	public boolean isIncludeApis() {
		return includeApis;
	}

	public boolean isIncludeApplications() {
		return includeApplications;
	}

	public boolean isIncludeSubscriptions() {
		return includeSubscriptions;
	}

	public String getId() {
		return id;
	}

	public String getDescription() {
		return description;
	}

	public String getName() {
		return name;
	}

	/**
	 * Returns a new empty list when the field is null, so changes made to that returned list are
	 * lost. The other three collection getters below behave the same way.
	 */
	public List<String> getDestinationStages() {
		if (destinationStages == null) {
			return new ArrayList<>();
		}
		return destinationStages;
	}

	public Map<String, PrintArchiveResults> getPromotionResults() {
		if (promotionResults == null) {
			return new HashMap<>();
		}
		return promotionResults;
	}

	public List<KeyValuePair> getValueSubstitution() {
		if (valueSubstitution == null) {
			return new ArrayList<>();
		}
		return valueSubstitution;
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

	public String getStatus() {
		return status;
	}

	public String getErrorReason() {
		return errorReason;
	}

	/**
	 * Parameter order differs from field declaration order: name comes before description and
	 * promotionResults comes last. build passes its fields in exactly this order, so a new field
	 * needs a constructor parameter, a Builder field, a with method and an updated build call.
	 */
	public Promotion(String id, String name, String description, List<String> destinationStages, List<KeyValuePair> valueSubstitution,
					 Map<String, List<String>> promotedAssets, String creationTime, String owner, String status, String errorReason,
					 boolean includeApis, boolean includeApplications, boolean includeSubscriptions, Map<String, PrintArchiveResults> promotionResults) {
		this.id = id;
		this.name = name;
		this.description = description;
		this.destinationStages = destinationStages;
		this.valueSubstitution = valueSubstitution;
		this.promotedAssets = promotedAssets;
		this.creationTime = creationTime;
		this.owner = owner;
		this.status = status;
		this.errorReason = errorReason;
		this.includeApis = includeApis;
		this.includeApplications = includeApplications;
		this.includeSubscriptions = includeSubscriptions;
		this.promotionResults = promotionResults;
	}

	@Override
	@JsonIgnore
	public String getEntityId() {
		return getId();
	}

	/**
	 * With default settings, JsonPOJOBuilder makes Jackson call the with-prefixed method for each
	 * JSON property and then call build. For example, a property named promotionResults maps to
	 * withPromotionResults.
	 */
	@JsonPOJOBuilder
	public static class Builder {
		/**
		 * These package-private fields start as null or false. Each with method overwrites one
		 * field and returns the same Builder so calls can chain, and the last call for a field
		 * wins.
		 */
		String id;
		String description;
		String name;
		List<String> destinationStages;
		List<KeyValuePair> valueSubstitution;
		Map<String, List<String>> promotedAssets;
		String creationTime;
		String owner;
		String status;
		String errorReason;
		boolean includeApis;
		boolean includeApplications;
		boolean includeSubscriptions;
		Map<String, PrintArchiveResults> promotionResults;

		public Builder withName(String name) {
			this.name = name;
			return this;
		}

		public Builder withDescription(String description) {
			this.description = description;
			return this;
		}

		public Builder withDestinationStages(List<String> destinationStages) {
			this.destinationStages = destinationStages;
			return this;
		}

		public Builder withValueSubstitution(List<KeyValuePair> valueSubstitution) {
			this.valueSubstitution = valueSubstitution;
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

		public Builder withStatus(String status) {
			this.status = status;
			return this;
		}

		public Builder withErrorReason(String errorReason) {
			this.errorReason = errorReason;
			return this;
		}

		public Builder withId(String id) {
			this.id = id;
			return this;
		}

		public Builder withIncludeApis(boolean includeApis) {
			this.includeApis = includeApis;
			return this;
		}

		public Builder withIncludeApplications(boolean includeApplications) {
			this.includeApplications = includeApplications;
			return this;
		}

		public Builder withIncludeSubscriptions(boolean includeSubscriptions) {
			this.includeSubscriptions = includeSubscriptions;
			return this;
		}

		public Builder withPromotionResults(Map<String, PrintArchiveResults> promotionResults) {
			this.promotionResults = promotionResults;
			return this;
		}

		/**
		 * Passes the collections on by reference, so later changes to a list or map handed to the
		 * Builder show up in the built Promotion.
		 */
		public Promotion build() {
			return new Promotion(id, name, description, destinationStages, valueSubstitution, promotedAssets, creationTime,
					owner, status, errorReason, includeApis, includeApplications, includeSubscriptions, promotionResults);
		}
	}

}
