/*
 * Destination subtype that adds one setting, the audit log location, to the inherited fields.
 */
package com.zallador.apigateway.api.model.swaggerDoc;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.zallador.apigateway.api.model.swaggerDoc.Destination;
import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@JsonInclude(JsonInclude.Include.NON_NULL)
@ApiModel(value = "AuditLogDestination", description = "This defines the configurations of the audit log destination")
public class AuditLogDestination extends Destination {
    /**
     * The location is free text, so values other than the two described are not rejected here.
     */
    @ApiModelProperty(value = "Where audit logs are written: database or file")
    private String auditLogLocation;

    public String getAuditLogLocation() {
        return auditLogLocation;
    }

    public void setAuditLogLocation(String auditLogLocation) {
        this.auditLogLocation = auditLogLocation;
    }
}
