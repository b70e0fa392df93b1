/*
 * Lists outbound proxy settings and saves, deletes, enables or disables them; deleting, enabling
 * and disabling identify a proxy by alias and package name.
 */
package com.zallador.apigateway.core.administration;

import com.zallador.apigateway.api.model.administration.OutboundProxySettings;

import java.util.List;

public interface ISOutboundProxySettingsManager {
    String BEAN_NAME = "isOutboundProxySettingsManager";
    
    List<OutboundProxySettings> getAllProxies() throws Exception ;
    
    void saveToIS(OutboundProxySettings outBoundProxySettings) throws Exception ;

    void delete(String alias,String packageName) throws Exception;
    
    void enable(String alias,String packageName) throws Exception;

    void disable(String alias,String packageName) throws Exception;
}
