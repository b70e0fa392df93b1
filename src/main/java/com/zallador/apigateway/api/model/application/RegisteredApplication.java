/*
 * Holds an application's id, the ids of its APIs, a last-update time and a mutable primary Node.
 * Jackson reads it from JSON through the nested Builder, calling its with-methods and then build.
 * The entity id equals the application id, except through the three-argument constructor that
 * takes an explicit entity id, which also fixes the update time at zero. The class joins the
 * visitor scheme through accept and is Serializable.
 */
package com.zallador.apigateway.api.model.application;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import com.zallador.apigateway.api.model.GatewayEntity;
import com.zallador.apigateway.api.model.ModelAcceptVisitor;
import com.zallador.apigateway.api.model.ModelVisitor;
import com.zallador.apigateway.api.model.annotation.Document;
import com.zallador.apigateway.api.model.annotation.Id;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@Document(indexName = "gateway_{0}", typeName = "registeredapplications", numberOfShards = 2)
@JsonDeserialize(builder = RegisteredApplication.Builder.class)
public class RegisteredApplication implements ModelAcceptVisitor<ModelVisitor>, Serializable, GatewayEntity.DistributedValue {

    private static final long serialVersionUID = 8202016061641671118L;

    /** The application id. */
    @Id
    private final String applicationId;

    /** The api ids. */
    private final List<String> apiIds;

    /** The last updated. */
    private final long lastUpdated;

    private Node primaryNode;

    private final String entityId;

    /**
     * Delegates with a null primary node, so the entity id again equals aid.
     */
    public RegisteredApplication(String aid, List<String> apis, long lastPersist) {
        this(aid, apis, lastPersist, null);
    }

    /**
     * Instantiates a new registered application.
     * 
     * @param aid
     *            the application id
     * @param apis
     *            the api ids
     */
    public RegisteredApplication(
        String aid,
        List<String> apis,
        long lastPersist,
        Node primaryNode) {
        this.applicationId = aid;
        // The list is stored as given, not copied, and getApiIds wraps this same reference.
        this.apiIds = apis;
        this.lastUpdated = lastPersist;
        this.primaryNode = primaryNode;
        // The Builder has no entity id of its own, so every instance built here or through the
        // Builder mirrors the application id.
        this.entityId = aid;
    }

    /**
     * Instantiates a new registered application with an explicit entity id.
     * 
     * @param aid
     * @param apis
     */
    public RegisteredApplication(
        String aid,
        List<String> apis,
        String entityId) {
        this.applicationId = aid;
        this.apiIds = apis;
        // This path sets no primary node, so it stays null until setPrimaryNode is called.
        this.lastUpdated = 0l;
        this.entityId = entityId;
    }

    /**
     * Gets the application id.
     * 
     * @return the applicationId
     */
    public String getApplicationId() {
        return applicationId;
    }

    /**
     * Gets the unmodifiable api ids.
     * 
     * @return the apiIds
     */
    public List<String> getApiIds() {
        // A read-only view over the stored list: callers cannot change it through the view, but
        // later changes to the underlying list remain visible through it.
        return Collections.unmodifiableList(apiIds);
    }

    /**
     * Gets the update time.
     * 
     * @return the modified date time.
     */
    public long getLastUpdated() {
        return lastUpdated;
    }

    /**
     * Gets the entity id.
     * 
     * @return the entity id
     */
    @JsonIgnore
    public String getEntityId() {
        // @JsonIgnore keeps the entity id out of JSON, and a deserialized instance gets it from
        // the application id through the four-argument constructor.
        return entityId;
    }

    /**
     * @see com.zallador.apigateway.api.model.ModelAcceptVisitor#accept(com.zallador.apigateway.api.model.ModelVisitor)
     */
    @Override
    public void accept(ModelVisitor v) throws Exception {
        // Double dispatch: the visit overload for RegisteredApplication is chosen at compile time,
        // and any Exception it throws propagates to the caller.
        v.visit(this);
    }

    public Node getPrimaryNode() {
        return primaryNode;
    }

    public void setPrimaryNode(Node node) {
        this.primaryNode = node;
    }

    /**
     * Jackson maps each JSON property to the with-prefixed method of the same name and then calls
     * build; entity id is not one of these properties.
     */
    @JsonPOJOBuilder
    public static class Builder {
        private String applicationId;
        private List<String> apiIds;
        private long lastUpdated;
        private Node primaryNode;

        public Builder() {
            // Starts with an empty list so withApiIds can always append and build never receives a
            // null list.
            this.apiIds = new ArrayList<>();
        }

        public Builder withApplicationId(String applicationId) {
            this.applicationId = applicationId;

            return this;
        }

        public Builder withApiIds(List<String> apiIds) {
            if (apiIds == null) {
                return this;
            }

            // Appends rather than replaces, so repeated calls accumulate, e.g. [a] then [b, c]
            // gives [a, b, c]; a null argument is ignored.
            this.apiIds.addAll(apiIds);

            return this;
        }

        public Builder withLastUpdated(long lastPersist) {
            this.lastUpdated = lastPersist;

            return this;
        }

        public Builder withPrimaryNode(Node primaryNode) {
            this.primaryNode = primaryNode;

            return this;
        }

        public RegisteredApplication build() {
            // The builder's own list is handed over without a copy, so later withApiIds calls on
            // this builder also change instances it has already built.
            return new RegisteredApplication(this.applicationId, this.apiIds, this.lastUpdated, this.primaryNode);
        }
    }
}
