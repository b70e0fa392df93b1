package com.zallador.pg.common;

import com.zallador.pg.pgmen.events.MetricsInfoWrapper;
import com.zallador.pg.utils.Utils;

/**
 * Implemented by CentraSiteMetricsSender.
 */
public interface ICentraSiteMetricsSender {

    void sendEvent(MetricsInfoWrapper metrics, String serviceKey, String serviceName);

    boolean canSendEventViaRESTAPI();

    String getPassword();

    /** Id of the configuration that holds the CentraSite communication destination. */
    String CS_DESTINATION_CONFIG = "centraSiteDestinationCommunicationConfig";

    /**
     * @return the base URL joined with the "metricsPath" property of the destination, or null when
     *         either is unset (no metrics are sent then)
     */
    default String getCentraSiteUrl() {
        return csUrl("metricsPath");
    }

    /**
     * @return the base URL joined with the "versionFinderPath" property of the destination, or null
     *         when either is unset
     */
    default String getCentraSiteVersionFinderUrl() {
        return csUrl("versionFinderPath");
    }

    default String getUsername() {
        return csProperty("userName");
    }

    default String getTrustStore() {
        return csProperty("truststoreName");
    }

    default String getKeyStore() {
        return csProperty("keystoreName");
    }

    default String getKeyStoreAlias() {
        return csProperty("keystoreAlias");
    }

    /** @return protocol://hostName:UDDIPort followed by the path property, or null */
    private static String csUrl(String pathProperty) {
        String host = csProperty("hostName");
        String protocol = csProperty("protocol");
        String port = csProperty("UDDIPort");
        String path = csProperty(pathProperty);
        if (host == null || host.isEmpty() || protocol == null || protocol.isEmpty() || port == null
                || port.isEmpty() || path == null || path.isEmpty()) {
            return null;
        }
        return protocol + "://" + host + ":" + port + (path.startsWith("/") ? path : "/" + path);
    }

    private static String csProperty(String name) {
        Object value = Utils.getConfigurationPropertyValue(CS_DESTINATION_CONFIG, name);
        return value == null ? null : value.toString();
    }
}
