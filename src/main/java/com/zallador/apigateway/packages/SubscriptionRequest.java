/*
 * A mutable carrier that pairs the package and plan ids to subscribe with details of the
 * application to create and of the person asking. It has only getters and setters with no
 * validation, so any field may be null. The array and the map are stored and returned as the same
 * references, so changes made through them show up in the request.
 */
package com.zallador.apigateway.packages;

import java.util.Map;

/**
 * A request to subscribe to a package under a plan: the application to create for it and who asks.
 */
public class SubscriptionRequest {

    /**
     * Together these two ids pick what is subscribed to. Nothing here checks that the plan belongs
     * to the package.
     */
    private String packageId;
    private String planId;
    private String applicationName;
    private String applicationDescription;
    /**
     * May be null or empty; the setter keeps the caller's array rather than a copy.
     */
    private String[] redirectURIs;
    /**
     * Separate id, name, first-name, last-name and email strings describe the requester, and none
     * is derived from another.
     */
    private String requesterId;
    private String requesterName;
    private String requesterFirstName;
    private String requesterLastName;
    private String requesterEmail;
    private String requesterComment;
    /**
     * Holds further requester attributes as string pairs. Unlike the lists in the stored entities,
     * it starts null rather than empty.
     */
    private Map<String, String> otherRequesterDetails;

    public String getPackageId() {
        return packageId;
    }

    public void setPackageId(String packageId) {
        this.packageId = packageId;
    }

    public String getPlanId() {
        return planId;
    }

    public void setPlanId(String planId) {
        this.planId = planId;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    public String getApplicationDescription() {
        return applicationDescription;
    }

    public void setApplicationDescription(String applicationDescription) {
        this.applicationDescription = applicationDescription;
    }

    public String[] getRedirectURIs() {
        return redirectURIs;
    }

    public void setRedirectURIs(String[] redirectURIs) {
        this.redirectURIs = redirectURIs;
    }

    public String getRequesterId() {
        return requesterId;
    }

    public void setRequesterId(String requesterId) {
        this.requesterId = requesterId;
    }

    public String getRequesterName() {
        return requesterName;
    }

    public void setRequesterName(String requesterName) {
        this.requesterName = requesterName;
    }

    public String getRequesterFirstName() {
        return requesterFirstName;
    }

    public void setRequesterFirstName(String requesterFirstName) {
        this.requesterFirstName = requesterFirstName;
    }

    public String getRequesterLastName() {
        return requesterLastName;
    }

    public void setRequesterLastName(String requesterLastName) {
        this.requesterLastName = requesterLastName;
    }

    public String getRequesterEmail() {
        return requesterEmail;
    }

    public void setRequesterEmail(String requesterEmail) {
        this.requesterEmail = requesterEmail;
    }

    public String getRequesterComment() {
        return requesterComment;
    }

    public void setRequesterComment(String requesterComment) {
        this.requesterComment = requesterComment;
    }

    public Map<String, String> getOtherRequesterDetails() {
        return otherRequesterDetails;
    }

    public void setOtherRequesterDetails(Map<String, String> otherRequesterDetails) {
        this.otherRequesterDetails = otherRequesterDetails;
    }
}
