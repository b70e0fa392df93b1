/*
 * Describes one outbound proxy, stored as an "outboundproxysettings" document. Its key is
 * proxyAlias, which getEntityId also returns. Every setting is held as text, and the object passes
 * itself to a ModelVisitor through accept. The caller field rides along in memory only.
 */
package com.zallador.apigateway.api.model.administration;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.zallador.apigateway.api.model.GatewayEntity;
import com.zallador.apigateway.api.model.ModelAcceptVisitor;
import com.zallador.apigateway.api.model.ModelVisitor;
import com.zallador.apigateway.api.model.annotation.Document;
import com.zallador.apigateway.api.model.annotation.Id;
import java.io.Serializable;

/**
 * Null fields are left out of the stored JSON, so a proxy with no username or password stored has
 * no such keys.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@Document(indexName = "gateway_{0}", typeName = "outboundproxysettings")
public class OutboundProxySettings implements ModelAcceptVisitor<ModelVisitor>, GatewayEntity, Serializable {
    private String host;
    /**
     * The port is a String, so nothing here checks that it is numeric or in range.
     */
    private String port;
    private String username;
    /**
     * The password and the passwordHandle are two independent fields, and this class never derives
     * one from the other.
     */
    private String password;
    private String passwordHandle;
    private String protocol;
    private String status;
    /**
     * This flag is a String, not a boolean, so callers must compare its text themselves.
     */
    private String isDefault;
    private String ftpType;
    private String socksVersion;

    private static final long serialVersionUID = 1L;

    /**
     * The alias name is the entity id.
     */
    @Id
    private String proxyAlias;
    /**
     * Who made the change; used for the cluster notification only, never stored.
     */
    @JsonIgnore
    private String caller;

    public String getProxyAlias() {
        return proxyAlias;
    }

    public void setProxyAlias(String proxyAlias) {
        this.proxyAlias = proxyAlias;
    }

    /**
     * The getter and setter are both ignored by JSON, so caller is neither written nor read.
     */
    @JsonIgnore
    public String getCaller() {
        return caller;
    }

    @JsonIgnore
    public void setCaller(String caller) {
        this.caller = caller;
    }

    /**
     * Returns proxyAlias. It is kept out of JSON so the alias is not repeated under a second name.
     */
    @JsonIgnore
    @Override
    public String getEntityId() {
        return proxyAlias;
    }

    /**
     * Hands this object to the visitor's matching overload and lets any exception pass through.
     */
    @Override
    public void accept(ModelVisitor v) throws Exception {
        v.visit(this);
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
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

    public String getPasswordHandle() {
        return passwordHandle;
    }

    public void setPasswordHandle(String passwordHandle) {
        this.passwordHandle = passwordHandle;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getIsDefault() {
        return isDefault;
    }

    public void setIsDefault(String isDefault) {
        this.isDefault = isDefault;
    }

    public String getFtpType() {
        return ftpType;
    }

    public void setFtpType(String ftpType) {
        this.ftpType = ftpType;
    }

    public String getSocksVersion() {
        return socksVersion;
    }

    public void setSocksVersion(String socksVersion) {
        this.socksVersion = socksVersion;
    }
}
