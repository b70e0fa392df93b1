/*
 * A mutable bean with no validation or defaults: every field is null until its setter runs.
 */
package com.zallador.apigateway.approval.model;

import java.io.Serializable;

/**
 * One notification mail: recipient, subject and content.
 */
public class Email implements Serializable {

    /**
     * Fixed at 1L. Changing the fields without changing this value can break reading instances
     * serialized earlier.
     */
    private static final long serialVersionUID = 1L;

    private String to;
    private String emailSubject;
    private String emailContent;

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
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
}
