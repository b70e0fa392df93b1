package com.zallador.apigateway.api.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Request JSON model for change the owner.
 *
 *
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonDeserialize(builder = ChangeOwnerRequest.Builder.class)
public class ChangeOwnerRequest implements Serializable {

    @ApiModelProperty(value = "APIGateway asset type.", name = "assetType", readOnly = true)
    private final String assetType;
    @ApiModelProperty(value = "List of APIGateway assets for which change owner/team is requested.", name = "assetIds",
            readOnly = true)
    private final List<String> assetIds;
    @ApiModelProperty(value = "New owner of the APIGateway asset.", name = "newOwner", readOnly = true)
    private final String newOwner;
    @ApiModelProperty(value = "Type of the new owner of the APIGateway asset. By default, it is user. Possible values "
        + "are user and team.", name = "ownerType", readOnly = true, allowableValues = "user,team")
    private String ownerType;
    @ApiModelProperty(value = "Current owner of the APIGateway asset.", name = "currentOwner", readOnly = true)
    private final String currentOwner;
	@ApiModelProperty(value = "New teams of the APIGateway asset.", name = "currentTeams",
			readOnly = true)
    private final List<String> currentTeams;
	@ApiModelProperty(value = "Current teams of the APIGateway asset.", name = "newTeams",
			readOnly = true)
    private final List<String> newTeams;
    /**
     * Hidden from the API docs; it is filled in for the approval request.
     */
    @ApiModelProperty(hidden =  true, value = "assets matching the given criteria, this will be used for the approval "
        + "request")
    private final Map<String, Object> matchingAssets;

    private static final long serialVersionUID = 1L;

    /**
     * Instantiates a new change owner request.
     *
     * @param assetType the apiGateway asset type
     * @param assetIds the apiGateway asset ids
     * @param newOwner the new owner for the asset id
     * @param ownerType team or user owner type
     * @param currentOwner current owner of the apiGateway asset
     * @param matchingAssets the assets matching the given criteria for which change owner is requested
     * @param currentTeams the current teams of the asset
     * @param newTeams the new teams of the asset
     */
	public ChangeOwnerRequest(String assetType, List<String> assetIds,
                              String newOwner, String ownerType,
                              String currentOwner, Map<String, Object> matchingAssets,
                              List<String> currentTeams, List<String> newTeams) {
        // Lists and the map are stored as given, not copied. The builder wraps lists in read-only
        // views first.
        this.assetType = assetType;
        this.assetIds = assetIds;
        this.newOwner = newOwner;
        this.currentOwner = currentOwner;
        this.ownerType = ownerType;
        this.matchingAssets = matchingAssets;
        this.currentTeams = currentTeams;
        this.newTeams = newTeams;
    }

    /**
     * Gets the asset type.
     *
     * @return the asset type
     */
    public String getAssetType() {
        return assetType;
    }

    /**
     * Gets the asset ids.
     *
     * @return the asset ids
     */
    public List<String> getAssetIds() {
        // May be null when no asset ids were supplied.
        return assetIds;
    }

    /**
     * Gets the new owner.
     *
     * @return the new owner
     */
    public String getNewOwner() {
        return newOwner;
    }

    /**
     * Gets the current owner.
     *
     * @return the current owners
     */
    public String getCurrentOwner() {
        return currentOwner;
    }

    /**
     * Gets the matching assets.
     *
     * @return the matching assets
     */
    public Map<String, Object> getMatchingAssets() {
        return matchingAssets;
    }

	/**
	 * Gets the current teams.
	 *
	 * @return currentTeams the current teams
	 */
	public List<String> getCurrentTeams() {
		// A null list comes back as an immutable empty list. A non-null list comes back as the
		// stored reference.
		if (null == this.currentTeams) {
			return Collections.emptyList();
		} else {
			return this.currentTeams;
		}
	}

	/**
	 * Gets the new teams.
	 *
	 * @return newTeams the new teams
	 */
	public List<String> getNewTeams() {
		if (null == this.newTeams) {
			return Collections.emptyList();
		} else {
			return this.newTeams;
		}
	}

    /**
     * Gets the owner type.
     *
     * @return the owner type
     */
    public String getOwnerType() {
        return ownerType;
    }

    /**
     * Builder for {@link ChangeOwnerRequest}.
     *
     */
	public static class Builder {

        /** The asset type. */
        private String assetType;

        /** The asset ids. */
        private List<String> assetIds;

        /** The new owner. */
        private String newOwner;

        /** The owner type. */
        private String ownerType;

        /** The current owners. */
        private String currentOwner;

        /** The matching assets. */
        private Map<String, Object> matchingAssets;

		/** The current teams. */
		private List<String> currentTeams;

		/** The new teams. */
		private List<String> newTeams;

        /**
         * Instantiates a builder for {@link ChangeOwnerRequest}.
         *
         * @param changeOwnerRequest the change owner request
         */
        public Builder(ChangeOwnerRequest changeOwnerRequest) {
            this.newOwner = changeOwnerRequest.getNewOwner();
            this.ownerType = changeOwnerRequest.getOwnerType();
            // Fields are read directly, so null teams stay null here instead of becoming empty
            // lists.
            this.assetIds = changeOwnerRequest.assetIds;
            this.currentOwner = changeOwnerRequest.currentOwner;
            this.assetType = changeOwnerRequest.assetType;
            this.matchingAssets = changeOwnerRequest.getMatchingAssets();
            this.currentTeams = changeOwnerRequest.currentTeams;
            this.newTeams = changeOwnerRequest.newTeams;
        }

        /**
         * Instantiates a new builder.
         *
         * @param newOwner the new owner
         * @param ownerType type of the new owner
         * @param assetType the asset type
         */
        @JsonCreator
        public Builder(@JsonProperty("newOwner") String newOwner,
                       @JsonProperty("ownerType") String ownerType,
                       @JsonProperty("assetType") String assetType) {
            // Jackson builds requests through this constructor. The other fields arrive through
            // the with methods, matched by the default with prefix.
            this.newOwner = newOwner;
            this.ownerType = ownerType;
            this.assetType = assetType;
        }

        /**
         * Provides the asset ids list.
         *
         * @param assetIds the asset ids
         * @return the builder
         */
        public Builder withAssetIds(List<String> assetIds) {
            // A null list throws NullPointerException. The view is read-only but still shows later
            // changes to the caller's list.
            this.assetIds = Collections.unmodifiableList(assetIds);
            return this;
        }

        /**
         * Provides the current owner.
         *
         * @param currentOwner the current owners
         * @return the builder
         */
        public Builder withCurrentOwner(String currentOwner) {
            this.currentOwner = currentOwner;
            return this;
        }

        /**
         * Provides the matching assets.
         *
         * @param matchingAssets the matching assets
         * @return the builder
         */
        public Builder withMatchingAssets(Map<String, Object> matchingAssets) {
            this.matchingAssets = matchingAssets;
            return this;
        }
        
        /**
         * Provides the current teams.
         *
         * @param currentTeams the current teams
         * @return the builder
         */
        public Builder withCurrentTeams(List<String> currentTeams) {
        	// Same rules as withAssetIds: null throws, and the caller's list stays shared.
        	this.currentTeams = Collections.unmodifiableList(currentTeams);
            return this;
        }
        
        /**
         * Provides the new teams.
         *
         * @param newTeams the new teams
         * @return the builder
         */
        public Builder withNewTeams(List<String> newTeams) {
        	// Same rules as withAssetIds: null throws, and the caller's list stays shared.
        	this.newTeams = Collections.unmodifiableList(newTeams);
			return this;
		}

        /**
         * Builds the {@link ChangeOwnerRequest}.
         *
         * @return the change owner request
         */
        public ChangeOwnerRequest build() {
            // The arguments must follow the constructor's order, which differs from the field
            // order.
            return new ChangeOwnerRequest(assetType, assetIds, newOwner, ownerType, currentOwner, matchingAssets,
            		currentTeams, newTeams);
        }

    }
}
