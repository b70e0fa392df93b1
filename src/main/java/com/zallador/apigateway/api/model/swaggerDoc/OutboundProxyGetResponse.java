/*
 * Represents one outbound proxy alias as the gateway returns it: alias name, protocol, host, port,
 * user name, status, default flag and two protocol-specific fields. Every field is a string and
 * nothing is validated or converted here. Because nulls are omitted, the FTP and SOCKS fields drop
 * out of the JSON when a proxy of another protocol leaves them unset.
 */
package com.zallador.apigateway.api.model.swaggerDoc;

import com.fasterxml.jackson.annotation.JsonInclude;
import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@JsonInclude(JsonInclude.Include.NON_NULL)
@ApiModel(value = "OutboundProxyGetResponse", description = "An outbound proxy alias as returned by API Gateway")
public class OutboundProxyGetResponse {
    @ApiModelProperty(value = "Name of the proxy alias")
    private String proxyAlias;

    @ApiModelProperty(value = "Protocol of the proxy: HTTP, HTTPS, FTP or SOCKS")
    private String protocol;

    @ApiModelProperty(value = "Host of the proxy server")
    private String host;

    @ApiModelProperty(value = "Port of the proxy server")
    private String port;

    @ApiModelProperty(value = "User name for the proxy server")
    private String username;

    /**
     * Status is free text; nothing here limits it to the two values the description lists.
     */
    @ApiModelProperty(value = "Enabled or Disabled")
    private String status;

    /**
     * A string flag, not a boolean, so readers must compare text such as Y; no other value is
     * mapped or interpreted here.
     */
    @ApiModelProperty(value = "Y when this is the default proxy")
    private String isDefault;

    /**
     * Meaningful only when the protocol is FTP, as socksVersion is only for SOCKS; this class does
     * not enforce either pairing.
     */
    @ApiModelProperty(value = "FTP transfer mode, for FTP proxies")
    private String ftpType;

    @ApiModelProperty(value = "SOCKS version, for SOCKS proxies")
    private String socksVersion;

    public String getProxyAlias() {
        return proxyAlias;
    }

    public void setProxyAlias(String proxyAlias) {
        this.proxyAlias = proxyAlias;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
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
