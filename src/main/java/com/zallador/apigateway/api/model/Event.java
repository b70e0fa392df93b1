/*
 * Records one gateway event as a serializable bean with no logic of its own: its id, an event
 * type, the identifier and details of the gateway it came from, and a creation time. Callers set
 * each value through its setter.
 */
package com.zallador.apigateway.api.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.zallador.apigateway.api.model.annotation.Id;

import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;

public class Event implements Serializable {
    private static final long serialVersionUID = 1L;

    @Id
    private String id;
    private String eventType;

    private String sourceGateway;

    private String sourceGatewayDetails;

    /**
     * NON_DEFAULT leaves the field out of the JSON while it holds 0, so an event whose time was
     * never set has no creationDate key at all.
     */
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    @ApiModelProperty(value = "Creation time of the transaction.")
    private long creationDate;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public String getEventType() {
        return eventType;
    }
    
    public long getCreationDate() {
        return creationDate;
    }

    /**
     * Stores the value exactly as given, with no conversion or check.
     */
    public void setCreationDate(long ts) {
        this.creationDate = ts;
    }
    
    /**
     * Returns the identifier of the API Gateway from which this event originated
     */
    public String getSourceGateway() {
        return sourceGateway;
    }

    /**
     * Sets the identifier of the API Gateway from which this event originated
     * @param sourceGateway
     */
    public void setSourceGateway(String sourceGateway) {
        this.sourceGateway = sourceGateway;
    }

    public String getSourceGatewayDetails() {
        return sourceGatewayDetails;
    }

    public void setSourceGatewayDetails(String sourceGatewayDetails) {
        this.sourceGatewayDetails = sourceGatewayDetails;
    }
}
