/*
 * Extends Destination with the settings needed to send events by email through an SMTP server:
 * host, port, login, sender address and transport security mode. It holds values only; no
 * connection is opened and no value is checked here. As with the other destination beans, null
 * properties are omitted when Jackson writes the JSON, so a partly filled object yields a partial
 * document.
 */
package com.zallador.apigateway.api.model.swaggerDoc;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.zallador.apigateway.api.model.swaggerDoc.Destination;
import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@JsonInclude(JsonInclude.Include.NON_NULL)
@ApiModel(value = "EmailDestination", description = "This defines the configurations of the email destination")
public class EmailDestination extends Destination {
    @ApiModelProperty(value = "Host of the SMTP server")
    private String smtpServer;

    /**
     * Kept as a string, so any text is accepted; conversion to a number and any range check are
     * left to the caller.
     */
    @ApiModelProperty(value = "Port of the SMTP server")
    private String port;

    @ApiModelProperty(value = "User name for the SMTP server")
    private String username;

    @ApiModelProperty(value = "Password of that user")
    private String password;

    @ApiModelProperty(value = "Sender address of the emails")
    private String fromEmailAddress;

    /**
     * Free text; nothing here restricts it to the three values the Swagger description names.
     */
    @ApiModelProperty(value = "Transport security: none, explicit or implicit")
    private String transportLayerSecurity;

    public String getSmtpServer() {
        return smtpServer;
    }

    public void setSmtpServer(String smtpServer) {
        this.smtpServer = smtpServer;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getFromEmailAddress() {
        return fromEmailAddress;
    }

    public void setFromEmailAddress(String fromEmailAddress) {
        this.fromEmailAddress = fromEmailAddress;
    }

    public String getTransportLayerSecurity() {
        return transportLayerSecurity;
    }

    public void setTransportLayerSecurity(String transportLayerSecurity) {
        this.transportLayerSecurity = transportLayerSecurity;
    }
}
