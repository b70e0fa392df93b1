/*
 * Holds one mail template with an on/off switch. getEnabled never returns null, and getCopy gives
 * the field-by-field clone that ApprovalConfiguration uses for its deep copy.
 */
package com.zallador.apigateway.approval.model;

import java.io.Serializable;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * Mail template of one approval step. requestType is "initiate", "approved" or "rejected" and
 * decides who receives the mail.
 */
public class EmailConfiguration implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    private String requestType;
    /**
     * Starts as FALSE, but setEnabled also accepts null.
     */
    private Boolean enabled = Boolean.FALSE;
    private String emailSubject;
    private String emailContent;

    public String getRequestType() {
        return requestType;
    }

    public void setRequestType(String requestType) {
        this.requestType = requestType;
    }

    public Boolean getEnabled() {
        // A null field reads as false. For example, after setEnabled(null), getEnabled() returns
        // false rather than null.
        return enabled != null && enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public String getEmailSubject() {
        return emailSubject;
    }

    public void setEmailSubject(String emailSubject) {
        this.emailSubject = emailSubject;
    }

    public String getEmailContent() {
        return emailContent;
    }

    public void setEmailContent(String emailContent) {
        this.emailContent = emailContent;
    }

    @JsonIgnore
    public EmailConfiguration getCopy() throws CloneNotSupportedException {
        // The clone shares the field values, which is enough because String and Boolean are
        // immutable.
        return (EmailConfiguration) super.clone();
    }
}
