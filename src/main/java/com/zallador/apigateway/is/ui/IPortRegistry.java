/*
 * Lookup of ports and schemes for the default server listener, the web HTTP and HTTPS connectors
 * and Elasticsearch; getPort selects one port by PortType.
 */
package com.zallador.apigateway.is.ui;

public interface IPortRegistry {

    enum PortType {
        IS_DEFAULT, WEB_HTTP, WEB_HTTPS, ES_HTTP, ES_TCP
    }

    int getISDefaultPort();

    String getISDefaultScheme();

    String getISDefaultIPAddress();

    String getElasticsearchHTTPScheme();

    int getWebHttpPort();

    int getWebHttpsPort();

    int getElasticsearchHTTPPort();

    int getElasticsearchTCPPort();

    int getPort(PortType type);

}
