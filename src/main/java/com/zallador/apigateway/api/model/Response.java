/*
 * Holds the result for one item as a plain bean that Jackson and Java serialization can both
 * handle. It has a no-argument constructor for building it from JSON, plus a three-argument
 * constructor that sets every field at once.
 */
package com.zallador.apigateway.api.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import java.io.Serializable;

/**
 * Null fields are left out of the JSON, so a response built without a message has no message key.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Response implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Outcome of an operation on one asset: its id, a status and a readable message.
     */
    private String id;
    private ResponseStatus status;
    private String message;

    public Response() {
    }

    public Response(String id, ResponseStatus status, String message) {
        this.id = id;
        this.status = status;
        this.message = message;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public ResponseStatus getStatus() {
        return status;
    }

    public void setStatus(ResponseStatus status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
