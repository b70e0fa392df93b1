package com.zallador.apigateway.core.utils;

import com.zallador.apigateway.api.model.configuration.Configuration;
import com.zallador.pg.config.IConfigurationManager;
import com.zallador.pg.init.BeanConfigUtil;

public final class CentraSiteUtils {
    private CentraSiteUtils() {
        // This throws so that even reflective instantiation fails.
        throw new IllegalStateException("Utility class");
    }

    /**
     * Fetches the CentraSite destination URL configured as part of the Configuration objects, in the form protocol://hostName:port
     * @return the CentraSite URL, if all of hostName, protocol and port are configured. Null otherwise
     */
    public static String getCentraSiteURL() {
        IConfigurationManager configuration = (IConfigurationManager) BeanConfigUtil.getInstance().getBean("configManager");
        Configuration csConfig = configuration.getConfiguration("centraSiteDestinationCommunicationConfig");
        if (csConfig != null){
            String hostName = (String) csConfig.getProperties().get("hostName");
            String protocol = (String) csConfig.getProperties().get("protocol");
            String port = (String) csConfig.getProperties().get("UDDIPort");

            if (hostName != null && protocol != null && port != null && !protocol.isEmpty() && !port.isEmpty() && !hostName.isEmpty()) {
                StringBuilder s = new StringBuilder();
                s.append(protocol)
                    .append("://")
                    .append(hostName)
                    .append(":")
                    .append(port);
                return s.toString();
            }
        }
        return null;
    }
}
