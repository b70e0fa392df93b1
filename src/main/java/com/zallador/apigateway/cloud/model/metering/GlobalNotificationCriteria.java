/*
 * Carries four text values of a customer's notification criteria through plain getter and setter
 * pairs that store their input unchanged, without validation.
 */
package com.zallador.apigateway.cloud.model.metering;

/**
 * Usage notification criteria of a cloud customer, stored in the metering index.
 */
public class GlobalNotificationCriteria {

    private String id;
    private String customer;
    private String user;
    /**
     * Held as plain text rather than a date type, so this class checks no format and accepts any
     * string.
     */
    private String creationDate;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCustomer() {
        return customer;
    }

    public void setCustomer(String customer) {
        this.customer = customer;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(String creationDate) {
        this.creationDate = creationDate;
    }
}
