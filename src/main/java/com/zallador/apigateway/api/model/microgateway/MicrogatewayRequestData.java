/*
 * Holds string constants for microgateway registration: the resource path, the asset and heartbeat
 * resource names, an entry description, and three MG_ACCESS_FAIL_ values.
 */
package com.zallador.apigateway.api.model.microgateway;

public class MicrogatewayRequestData {
    public static final String MICRO_GATEWAY_REGISTRATION_RESOURCE_URL = "/microgateways";
    public static final String MG_RESOURCE_NAME_ASSETS = "assets";
    public static final String MG_RESOURCE_NAME_HEARTBEAT = "heartbeat";
    public static final String MG_ENTRY_DESCRIPTION = "webMethods Microgateway";
    public static final String MG_ACCESS_FAIL_HOST = "host";
    public static final String MG_ACCESS_FAIL_PORT = "port";
    public static final String MG_ACCESS_FAIL_SSL = "ssl";
}
