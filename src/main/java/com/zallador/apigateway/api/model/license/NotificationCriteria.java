/*
 * Describes when and how a user is notified for a transaction-based license, stored as a
 * notificationCriteria document in the gateway_{0}_license index pattern and described for the API
 * through Swagger annotations. It is a plain bean: each field has a getter and setter, and nothing
 * checks the values.
 */
package com.zallador.apigateway.api.model.license;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.zallador.apigateway.api.model.annotation.Document;
import com.zallador.apigateway.api.model.annotation.Id;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;

/** A class representing the notification criteria for a user. */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
@Document(indexName = "gateway_{0}_license", typeName = "notificationCriteria")
@ApiModel(
        value = "NotificationCriteria",
        description =
                "This defines the notification criteria required for the "
                        + "transaction based license to generate notifications.")
public class NotificationCriteria implements Serializable {

    /**
     * Fixes the Java serialization identity; changing it makes previously serialized instances
     * fail to deserialize.
     */
    private static final long serialVersionUID = 6844326770137853823L;

    @Id private String id;

    /**
     * String fields such as user, email and notificationType are omitted from JSON when null.
     */
    @ApiModelProperty(name = "user", value = "User")
    private String user;

    /**
     * A primitive int, so it reads 0 when never set and is still always written despite NON_NULL.
     */
    @ApiModelProperty(name = "notifyAt", value = "When to notify")
    private int notifyAt;

    @ApiModelProperty(name = "email", value = "Email address")
    private String email;

    @ApiModelProperty(name = "notificationType", value = "Type of notification")
    private String notificationType;

    /**
     * Kept as a plain string; no date parsing or format check happens here.
     */
    @ApiModelProperty(name = "creationDate", value = "Date of creation")
    private String creationDate;

    /**
     * Defaults to false. Jackson exposes it through isDefaultNotificationCriteria as the property
     * defaultNotificationCriteria, and it is always serialized because a primitive is never null.
     */
    @ApiModelProperty(name = "defaultNotificationCriteria", value = "Default notification criteria")
    private boolean defaultNotificationCriteria;

    public boolean isDefaultNotificationCriteria() {
        return defaultNotificationCriteria;
    }

    public void setDefaultNotificationCriteria(boolean defaultNotificationCriteria) {
        this.defaultNotificationCriteria = defaultNotificationCriteria;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNotificationType() {
        return notificationType;
    }

    public void setNotificationType(String notificationType) {
        this.notificationType = notificationType;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public int getNotifyAt() {
        return notifyAt;
    }

    public void setNotifyAt(int notifyAt) {
        this.notifyAt = notifyAt;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(String creationDate) {
        this.creationDate = creationDate;
    }
}
