/*
 * Records a licence usage notification as a document of type notifications in the
 * gateway_{0}_license index pattern, keyed by id. Every member is a plain get or set. NON_NULL
 * keeps unset strings out of the JSON, while notifyAt and creationDate, being primitives, always
 * appear.
 */
package com.zallador.apigateway.api.model.license;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.zallador.apigateway.api.model.annotation.Document;
import com.zallador.apigateway.api.model.annotation.Id;
import java.io.Serializable;

@JsonInclude(JsonInclude.Include.NON_NULL)
@Document(indexName = "gateway_{0}_license", typeName = "notifications")
public class Notifications implements Serializable {
    private String monthAndYear;
    /**
     * A long threshold; an unset value reads as 0 and cannot be told apart from an explicit 0.
     */
    private long notifyAt;
    /**
     * Type and message are free text; this class limits neither to any set of values.
     */
    private String notificationType;
    private String message;
    /**
     * A primitive long, 0 when never set; no unit is fixed here.
     */
    private long creationDate;

    private static final long serialVersionUID = 1L;

    /**
     * A licence usage notification: raised once the usage of a month ("MM/yyyy") reaches notifyAt percent.
     */
    @Id
    private String id;
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getMonthAndYear() {
        return monthAndYear;
    }

    public void setMonthAndYear(String monthAndYear) {
        this.monthAndYear = monthAndYear;
    }

    public long getNotifyAt() {
        return notifyAt;
    }

    public void setNotifyAt(long notifyAt) {
        this.notifyAt = notifyAt;
    }

    public String getNotificationType() {
        return notificationType;
    }

    public void setNotificationType(String notificationType) {
        this.notificationType = notificationType;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public long getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(long creationDate) {
        this.creationDate = creationDate;
    }
}
