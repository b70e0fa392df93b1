/*
 * Holds the outcome of one entry in a bulk write: its id, whether it failed, and the reason. A
 * null id or message is left out of JSON, but failed is a primitive, so it is always written.
 */
package com.zallador.apigateway.api.model.operations;

import com.fasterxml.jackson.annotation.JsonInclude;
import java.io.Serializable;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class Item implements Serializable {
    private String id;
    private boolean failed;
    private String failureMessage;

    private static final long serialVersionUID = 1L;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean isFailed() {
        return failed;
    }

    public void setFailed(boolean failed) {
        this.failed = failed;
    }

    public String getFailureMessage() {
        return failureMessage;
    }

    public void setFailureMessage(String failureMessage) {
        this.failureMessage = failureMessage;
    }
}
