/*
 * Holds one approval request as a serializable bean: requestor details, approver list, status,
 * timestamps and the raw JSON payload of the event awaiting approval. Jackson leaves null fields
 * out when writing it. Most members are plain accessors. The two derived getters parse the stored
 * payload string with a new ObjectMapper on each call and choose which fields to read by
 * approvalEvent, so both the payload and the event must be set before either is called. Both
 * derived getters, and assetSpecificTeams, are marked @JsonIgnore and so are left out of JSON.
 */
package com.zallador.apigateway.approval.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.api.model.annotation.Document;
import com.zallador.apigateway.api.model.annotation.Id;

import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Domain Class
 *
 * representing an entity in API Gateway. A entity can be a user, application,
 * policy, etc.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@Document(
        indexName = "gateway_{0}",
        typeName = "approvalrequest"
)
public class ApprovalRequest implements Serializable {

    /**
     * Approval request property type
     */
    public static final String APPROVAL_REQUEST = "approvalRequest";
    /**
     * Default Serial Version UID
     */
    private static final long serialVersionUID = 1L;
    public static final String TEAM = "team";

    @Id
    private String id;

    @ApiModelProperty(
            name = "approversGroupId",
            value = "Approvers Accessprofile Identifier. Whoever belongs to the "
            + "selected team will be considered as Approvers"
    )
    private String approversGroupId;

    @ApiModelProperty(
            name = "approvalEvent",
            value = "Type of the approval event",
            allowableValues = "createApplication,updateApplication,registerApplication,subscribePackage,changeOwner"
    )
    private String approvalEvent;

    @ApiModelProperty(
            name = "requestorId",
            value = "User name of the requestor"
    )
    private String requestorId;

    @ApiModelProperty(
            name = "requestorName",
            value = "User name of the requestor"
    )
    private String requestorName;

    @ApiModelProperty(
            name = "requestorFirstName",
            value = "First name of the requestor user name"
    )
    private String requestorFirstName;

    @ApiModelProperty(
            name = "requestorLastName",
            value = "Last name of the requestor user name"
    )
    private String requestorLastName;

    @ApiModelProperty(
            name = "requestorMail",
            value = "Mail id of the requestor"
    )
    private String requestorMail;

    @ApiModelProperty(
            name = "mode",
            value = "Mode of the request approval and 'anyone' is the only allowed value"
    )
    private String mode;

    @ApiModelProperty(
            name = "created",
            value = "Approval creation time"
    )
    private String created;

    @ApiModelProperty(
            name = "created",
            value = "Approval last updated time"
    )
    private String lastUpdated;

    @ApiModelProperty(
            name = "status",
            value = "Current status of the request",
            allowableValues = "pending,approved,rejected"
    )
    private String status;

    @ApiModelProperty(
            name = "requesterComment",
            value = "Comment added by the requestor"
    )
    private String requesterComment;

    @ApiModelProperty(hidden = true)
    private String subjectId;

    /**
     * JSON text that getAssetId and getTeamIds read into a Map, so it must hold a JSON object.
     * Malformed text makes both getters throw JsonProcessingException, whatever the event type.
     */
    @ApiModelProperty(hidden = true)
    private String approvalEventPayloadAsString;

    private List<Approver> approvers;

    /**
     * Free-form string pairs. They are hidden from the API model docs but still serialized, since
     * nothing else excludes them.
     */
    @ApiModelProperty(hidden = true)
    private Map<String, String> properties;

    @ApiModelProperty(hidden = true)
    @JsonIgnore
    private List<String> assetSpecificTeams;

    public List<String> getAssetSpecificTeams() {
        return assetSpecificTeams;
    }

    public void setAssetSpecificTeams(List<String> assetSpecificTeams) {
        this.assetSpecificTeams = assetSpecificTeams;
    }

    public List<Approver> getApprovers() {
        return approvers;
    }

    public void setApprovers(List<Approver> approvers) {
        this.approvers = approvers;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, String> properties) {
        this.properties = properties;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getRequestorId() {
        return requestorId;
    }

    public void setRequestorId(String requestorId) {
        this.requestorId = requestorId;
    }

    public String getRequestorName() {
        return requestorName;
    }

    public void setRequestorName(String requestorName) {
        this.requestorName = requestorName;
    }

    public String getRequestorFirstName() {
        return requestorFirstName;
    }

    public void setRequestorFirstName(String requestorFirstName) {
        this.requestorFirstName = requestorFirstName;
    }

    public String getRequestorLastName() {
        return requestorLastName;
    }

    public void setRequestorLastName(String requestorLastName) {
        this.requestorLastName = requestorLastName;
    }

    public String getRequestorMail() {
        return requestorMail;
    }

    public void setRequestorMail(String requestorMail) {
        this.requestorMail = requestorMail;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public String getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated(String lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public String getRequesterComment() {
        return requesterComment;
    }

    public void setRequesterComment(String requesterComment) {
        this.requesterComment = requesterComment;
    }

    public String getApprovalEventPayloadAsString() {
        return approvalEventPayloadAsString;
    }

    public void setApprovalEventPayloadAsString(String approvalEventPayloadAsString) {
        this.approvalEventPayloadAsString = approvalEventPayloadAsString;
    }

    public String getApprovalEvent() {
        return approvalEvent;
    }

    public void setApprovalEvent(String approvalEvent) {
        this.approvalEvent = approvalEvent;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getSubjectId() {
        return subjectId;
    }

    public void setSubjectId(String subjectId) {
        this.subjectId = subjectId;
    }

    public String getApproversGroupId() {
        return approversGroupId;
    }

    public void setApproversGroupId(String approversGroupId) {
        this.approversGroupId = approversGroupId;
    }


    /**
     * Returns the assetId from approvalEventPayloadAsString or Administrators using approvalEvent
     * @return  assetId or Administrators
     * @throws JsonProcessingException
     */
    @JsonIgnore
    public String getAssetId() throws JsonProcessingException {
        // The payload is read untyped, so the casts below are unchecked. A key that is missing or
        // of another shape shows up only when its value is used.
        Map<String, Object> approvalEventPayload = new ObjectMapper().readValue(getApprovalEventPayloadAsString(), Map.class);
        // Only the first element is used. For a payload of {"apiIds":["a1","a2"]} this returns
        // "a1". An empty list throws IndexOutOfBoundsException, and a missing key throws
        // NullPointerException.
        if ("registerApplication".equals(getApprovalEvent())) {
            return ((List<String>) approvalEventPayload.get("apiIds")).get(0);
        } else if ("subscribePackage".equals(getApprovalEvent())) {
            // A missing packageId returns null rather than throwing. A non-string value throws
            // ClassCastException at this cast.
            return (String) approvalEventPayload.get("packageId");
        } else if ("changeOwner".equals(getApprovalEvent())) {
            // Same first-element rule as registerApplication, applied to assetIds.
            return ((List<String>) approvalEventPayload.get("assetIds")).get(0);
        }
    	// Every other event, and a null approvalEvent, ends here. The payload has still been
    	// parsed above, so bad JSON throws before this fallback is reached.
    	return "Administrators";
    }


    /**
     * Returns the team ids from approvalEventPayloadAsString using approvalEvent
     * @return a list of team ids
     * @throws JsonProcessingException
     */
    @JsonIgnore
    public List<String> getTeamIds() throws JsonProcessingException {
        // Parsed again on each call, just like getAssetId. Nothing is cached between the two
        // getters.
        Map<String, Object> approvalEventPayload = new ObjectMapper().readValue(getApprovalEventPayloadAsString(), Map.class);
        // Only these four event types collect teams. Every other event, and a null event, falls
        // through to the empty list at the end.
        if ("createApplication".equals(getApprovalEvent())
                || "updateApplication".equals(getApprovalEvent())
                || "updateSubscription".equals(getApprovalEvent())
                || "removeSubscription".equals(getApprovalEvent())) {
            // "Administrators" is always the first entry of the result for these events, whatever
            // the payload contains.
            List<String> defaultTeam = new ArrayList<>();
            defaultTeam.add("Administrators");
            // Each team is expected to be an object with an "id" field. Entries of another shape
            // fail only when the stream below reads them.
            List<Map<String,String>> teams = (List<Map<String, String>>) approvalEventPayload.get("teams");
            // With no teams, the result is just ["Administrators"].
            if (teams == null || teams.isEmpty()) {
                return defaultTeam;
            }
            // Administrators is filtered out here so it is not listed twice. For teams
            // [{"id":"t1"},{"id":"Administrators"},{"id":"t2"}] the result is
            // ["Administrators","t1","t2"]. A team with no id adds a null entry, and other
            // repeated ids are kept as they are.
            defaultTeam.addAll(
                    teams.stream()
                    .filter(team -> !"Administrators".equals(team.get("id")))
                    .map(team -> team.get("id"))
                    .collect(Collectors.toList())
            );
            return defaultTeam;
        }
        // Unlike getAssetId, the fallback here is an empty mutable list, not "Administrators".
        return new ArrayList<>();
    }
}
