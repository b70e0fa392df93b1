/*
 * Holds the result of one flush run in quiesce mode: which flush type ran, its status and, on
 * failure, a message. It is Serializable and can be changed through setters, so a report can be
 * built empty and filled in, or built in one step through a constructor.
 */
package com.zallador.apigateway.webhook;

import com.zallador.apigateway.api.model.quiesce.FlushType;
import com.zallador.apigateway.migration.Status;

import java.io.Serializable;

public class QuiesceModeDataFlusherReport implements Serializable {

    private static final long serialVersionUID = 1L;
    private FlushType flushType;
    private Status status;
    private String failureMessage;

    public QuiesceModeDataFlusherReport() {
    }

    /**
     * Leaves failureMessage null, as for a flush that needs no message.
     */
    public QuiesceModeDataFlusherReport(FlushType flushType, Status status) {
        this.flushType = flushType;
        this.status = status;
    }

    public QuiesceModeDataFlusherReport(FlushType flushType, Status status, String failureMessage) {
        this(flushType, status);
        this.failureMessage = failureMessage;
    }

    /**
     * Leaves flushType null, for a status and message that belong to no single flush type.
     */
    public QuiesceModeDataFlusherReport(Status status, String failureMessage) {
        this.status = status;
        this.failureMessage = failureMessage;
    }

    public FlushType getFlushType() {
        return this.flushType;
    }

    public void setFlushType(FlushType flushType) {
        this.flushType = flushType;
    }

    public Status getStatus() {
        return this.status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public String getFailureMessage() {
        return this.failureMessage;
    }

    public void setFailureMessage(String failureMessage) {
        this.failureMessage = failureMessage;
    }

    /**
     * Puts the message in single quotes, so a null message prints as 'null'.
     */
    @Override
    public String toString() {
        return "QuiesceModeDataFlusherReport{" +
                "flushType=" + flushType +
                ", status=" + status +
                ", failureMessage='" + failureMessage + '\'' +
                '}';
    }
}
