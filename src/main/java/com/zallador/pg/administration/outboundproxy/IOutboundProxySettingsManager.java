/*
 * Declares operations on outbound proxy settings: saving one, listing all, looking one up, and
 * deleting, enabling or disabling one named by its alias string.
 */
package com.zallador.pg.administration.outboundproxy;

import com.zallador.apigateway.api.model.administration.OutboundProxySettings;

import java.util.Collection;

/**
 * Manages the outbound proxy aliases of the gateway.
 */
public interface IOutboundProxySettingsManager {

    void saveOutboundProxySettings(OutboundProxySettings obs) throws Exception;

    Collection<OutboundProxySettings> getAllOutbonudProxies() throws Exception;

    /**
     * Unlike the other operations, this lookup takes a proxy id rather than an alias and declares
     * no checked exception.
     */
    OutboundProxySettings getOutboundProxy(String proxyId);

    void deleteOutboundProxySettings(String proxyAlias) throws Exception;

    void enableOutboundProxySettings(String proxyAlias) throws Exception;

    void disableOutboundProxySettings(String proxyAlias) throws Exception;
}
