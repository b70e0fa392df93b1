/*
 * Holds two lists of whitelisted private addresses, one general and one for IPv6, both starting
 * null. Getters and setters pass the list references straight through. Unlike Port's host lists,
 * nothing is copied, so a caller editing a list it passed in or got back changes this object.
 */
package com.zallador.apigateway.api.model.swaggerDoc;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

@ApiModel(value = "WhiteListedIPs", description = "This defines the whitelisting of private IPs configured in the API Gateway.")
public class WhiteListedIPs {
    @ApiModelProperty(name = "privateIPs", value = "List of private whitelisted IPs to be considered while API is created / updated by importing a url and import an archive")
    private List<String> privateIPs = null;

    @ApiModelProperty(name = "privateV6IPs", value = "List of whitelisted IPV6 private IPs to be considered while API is created / updated by importing a url and import an archive")
    private List<String> privateV6IPs = null;

    public List<String> getPrivateIPs() {
        return privateIPs;
    }

    public void setPrivateIPs(List<String> privateIPs) {
        this.privateIPs = privateIPs;
    }

    public List<String> getPrivateV6IPs() {
        return privateV6IPs;
    }

    public void setPrivateV6IPs(List<String> privateV6IPs) {
        this.privateV6IPs = privateV6IPs;
    }
}
