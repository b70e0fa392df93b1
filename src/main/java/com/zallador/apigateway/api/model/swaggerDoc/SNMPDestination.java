/*
 * Extends Destination with the settings for sending events to an SNMP manager: host, port,
 * transport, a community name and SNMPv3 credentials. Community-based SNMP and SNMPv3 share this
 * one bean, so for a given setup some fields stay null and are then dropped from the JSON. No
 * field is validated or converted here.
 */
package com.zallador.apigateway.api.model.swaggerDoc;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.zallador.apigateway.api.model.swaggerDoc.Destination;
import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@JsonInclude(JsonInclude.Include.NON_NULL)
@ApiModel(value = "SNMPDestination", description = "This defines the configurations of the SNMP destination")
public class SNMPDestination extends Destination {
    @ApiModelProperty(value = "Host of the SNMP server")
    private String hostName;

    /**
     * The port is text, so no range check or numeric parsing happens here.
     */
    @ApiModelProperty(value = "Port of the SNMP server")
    private String port;

    @ApiModelProperty(value = "Transport protocol, TCP or UDP")
    private String transport;

    /**
     * Belongs to community-based SNMP, while the next three fields are described as SNMPv3 only.
     * This class does not stop both groups from being set at once.
     */
    @ApiModelProperty(value = "SNMP community name")
    private String communityName;

    @ApiModelProperty(value = "SNMP user name, for SNMPv3")
    private String username;

    /**
     * The authorization and privacy passwords are separate strings, each omitted from the JSON
     * when null.
     */
    @ApiModelProperty(value = "Authorization password, for SNMPv3")
    private String authorizationPassword;

    @ApiModelProperty(value = "Privacy password, for SNMPv3")
    private String privacyPassword;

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

    public String getCommunityName() {
        return communityName;
    }

    public void setCommunityName(String communityName) {
        this.communityName = communityName;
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
