/*
 * Ties each property key for outbound event notification to a display label and a type name, and
 * readByPropertyKey looks a constant up by its exact key.
 */
package com.zallador.apigateway.portalinteractions;

/**
 *
 * Enum providing the gateway configuration parameters
 *
 */
public enum PortalGatewayConfiguration {

    PROVIDER_PUBLISH_ENDPOINT("com.aris.umc.apiportal.external.event.notify.endpoint", "Relative endpoint to be notified for new events"), 
    PROVIDER_PUBLISH_METHOD("com.aris.umc.apiportal.external.event.notify.method", "HTTP Method to be used for notifying events"),
    PROVIDER_PUBLISH_PAYLOAD("com.aris.umc.apiportal.external.event.notify.payload", "payload to be used for notifying events"),
    PROVIDER_PUBLISH_CONTENT_TYPE("com.aris.umc.apiportal.external.event.notify.contentType", "content type to be used for notifying events");

    private String property;

    private String displayName;

    private String type;

    /**
     * Defaults the type to "String"; all four constants use this form.
     */
    private PortalGatewayConfiguration(String property, String displayName) {
        this.property = property;
        this.displayName = displayName;
        this.type = "String";
    }

    /**
     * Lets a constant name its own type; no constant here calls it.
     */
    private PortalGatewayConfiguration(String property, String displayName, String type) {
        this.property = property;
        this.displayName = displayName;
        this.type = type;
    }

    /**
     * Scans values() in declaration order with case-sensitive equals; a key matching no constant,
     * null included, returns null rather than throwing. Passing
     * PROVIDER_PUBLISH_METHOD.getProperty() returns PROVIDER_PUBLISH_METHOD.
     */
    public static PortalGatewayConfiguration readByPropertyKey(String key) {
        for (PortalGatewayConfiguration providerConf : PortalGatewayConfiguration.values()) {
            if (providerConf.property.equals(key)) {
                return providerConf;
            }
        }
        return null;
    }

    /**
     * @return the property
     */
    public String getProperty() {
        return property;
    }

    /**
     * @return the displayName
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * @return the type
     */
    public String getType() {
        return type;
    }

}
