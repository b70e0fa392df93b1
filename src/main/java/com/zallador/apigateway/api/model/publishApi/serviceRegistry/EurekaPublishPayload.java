/*
 * Carries one instance registration for a Eureka registry: instance id, application, host name and
 * IP, plain and secure VIP addresses, status, plain and secure ports, and the home, status and
 * health-check URLs. All twelve values are strings, ports included. The copy constructor yields a
 * separate object with the same values, which can then be changed without touching the source.
 */
package com.zallador.apigateway.api.model.publishApi.serviceRegistry;

import com.fasterxml.jackson.annotation.JsonInclude;
import java.io.Serializable;

/**
 * Null fields are left out of the JSON, so only the values that were set are written.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class EurekaPublishPayload implements Serializable {
    private String instanceId;
    private String app;
    private String hostName;
    private String ipAddr;
    private String vipAddress;
    private String secureVipAddress;
    private String status;
    /**
     * Held as text, so a port is written as a JSON string, e.g. "8080" rather than 8080, and its
     * range is not checked here.
     */
    private String port;
    private String securePort;
    private String homePageUrl;
    private String statusPageUrl;
    private String healthCheckUrl;

    private static final long serialVersionUID = 1L;

    /**
     * The instance registered with a Eureka registry for one gateway endpoint of an API.
     */
    public EurekaPublishPayload() {
    }

    /**
     * Copies every field one by one; all are immutable Strings, so the copy shares no mutable
     * state with other. A null argument throws NullPointerException at the first field read.
     */
    public EurekaPublishPayload(EurekaPublishPayload other) {
        this.instanceId = other.instanceId;
        this.app = other.app;
        this.hostName = other.hostName;
        this.ipAddr = other.ipAddr;
        this.vipAddress = other.vipAddress;
        this.secureVipAddress = other.secureVipAddress;
        this.status = other.status;
        this.port = other.port;
        this.securePort = other.securePort;
        this.homePageUrl = other.homePageUrl;
        this.statusPageUrl = other.statusPageUrl;
        this.healthCheckUrl = other.healthCheckUrl;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    public String getApp() {
        return app;
    }

    public void setApp(String app) {
        this.app = app;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public String getIpAddr() {
        return ipAddr;
    }

    public void setIpAddr(String ipAddr) {
        this.ipAddr = ipAddr;
    }

    public String getVipAddress() {
        return vipAddress;
    }

    public void setVipAddress(String vipAddress) {
        this.vipAddress = vipAddress;
    }

    public String getSecureVipAddress() {
        return secureVipAddress;
    }

    public void setSecureVipAddress(String secureVipAddress) {
        this.secureVipAddress = secureVipAddress;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getSecurePort() {
        return securePort;
    }

    public void setSecurePort(String securePort) {
        this.securePort = securePort;
    }

    public String getHomePageUrl() {
        return homePageUrl;
    }

    public void setHomePageUrl(String homePageUrl) {
        this.homePageUrl = homePageUrl;
    }

    public String getStatusPageUrl() {
        return statusPageUrl;
    }

    public void setStatusPageUrl(String statusPageUrl) {
        this.statusPageUrl = statusPageUrl;
    }

    public String getHealthCheckUrl() {
        return healthCheckUrl;
    }

    public void setHealthCheckUrl(String healthCheckUrl) {
        this.healthCheckUrl = healthCheckUrl;
    }
}
