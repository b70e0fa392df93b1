/*
 * Destination subtype that holds everything needed to send SNMP messages: the target name, the
 * host and port, the transport, and a user with two passwords. Each field is a plain String, and
 * any field left null is omitted from JSON.
 */
package com.zallador.apigateway.api.model.swaggerDoc;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.zallador.apigateway.api.model.swaggerDoc.Destination;
import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@JsonInclude(JsonInclude.Include.NON_NULL)
@ApiModel(value = "CSSNMPDestination", description = "This defines the configurations of the CentraSite SNMP destination")
public class CSSNMPDestination extends Destination {
    @ApiModelProperty(value = "Name of the SNMP target")
    private String targetName;

    @ApiModelProperty(value = "Host of the SNMP server")
    private String hostName;

    /**
     * port is a String, not a number, so a value such as "9162" is kept as text and not
     * range-checked here. A non-numeric value is also accepted by this class.
     */
    @ApiModelProperty(value = "Port of the SNMP server")
    private String port;

    /**
     * transport is free text, and nothing here rejects values other than the two described.
     */
    @ApiModelProperty(value = "Transport protocol, TCP or UDP")
    private String transport;

    @ApiModelProperty(value = "SNMP user name")
    private String username;

    /**
     * SNMP user security uses separate authentication and privacy secrets, so the two passwords
     * are stored independently, and either one may be set without the other.
     */
    @ApiModelProperty(value = "Authorization password of the SNMP user")
    private String authorizationPassword;

    @ApiModelProperty(value = "Privacy password of the SNMP user")
    private String privacyPassword;

    public String getTargetName() {
        return targetName;
    }

    public void setTargetName(String targetName) {
        this.targetName = targetName;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getTransport() {
        return transport;
    }

    public void setTransport(String transport) {
        this.transport = transport;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getAuthorizationPassword() {
        return authorizationPassword;
    }

    public void setAuthorizationPassword(String authorizationPassword) {
        this.authorizationPassword = authorizationPassword;
    }

    public String getPrivacyPassword() {
        return privacyPassword;
    }

    public void setPrivacyPassword(String privacyPassword) {
        this.privacyPassword = privacyPassword;
    }
}
