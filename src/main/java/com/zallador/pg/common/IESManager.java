/*
 * Declares sending an event to an Elasticsearch index and reading the destination password.
 * Default methods read the user name, trust store, key store and key store alias from the
 * Elasticsearch destination configuration. getElasticsearchUrl builds the document endpoint from
 * that configuration's host, protocol and port.
 */
package com.zallador.pg.common;

import com.zallador.pg.pgmen.events.es.ESEvent;
import com.zallador.pg.utils.Utils;

/**
 * Implemented by ISESManager.
 */
public interface IESManager {

    void sendToES(ESEvent esEvent, String indexName) throws Exception;

    String getESPassword();

    /** Id of the configuration that holds the Elasticsearch event destination. */
    String ES_DESTINATION_CONFIG = "elasticsearchDestinationConfig";

    default String getESUsername() {
        return esProperty("userName");
    }

    default String getESTrustStore() {
        return esProperty("truststoreName");
    }

    default String getESKeyStore() {
        return esProperty("keystoreName");
    }

    default String getESKeyStoreAlias() {
        return esProperty("keystoreAlias");
    }

    /**
     * @return protocol://hostName:port/indexName/_doc of the destination (protocol http when
     *         unset), or null when no host name is configured
     */
    default String getElasticsearchUrl(ESEvent event, String indexName) {
        String host = esProperty("hostName");
        // Without a host no endpoint can be built, so null is returned instead of a URL with an
        // empty host.
        if (host == null || host.isEmpty()) {
            return null;
        }
        String protocol = esProperty("protocol");
        String port = esProperty("port");
        return (protocol == null || protocol.isEmpty() ? "http" : protocol.toLowerCase()) + "://" + host
                + (port == null || port.isEmpty() ? "" : ":" + port) + "/" + indexName + "/_doc";
    }

    private static String esProperty(String name) {
        // A configured value of any type is returned as its toString form, and a missing one stays
        // null.
        Object value = Utils.getConfigurationPropertyValue(ES_DESTINATION_CONFIG, name);
        return value == null ? null : value.toString();
    }
}
