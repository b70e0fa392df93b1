// Stand-in for the host server's enterprise gateway (not served by any registry): only the members this project calls.
package com.zallador.is.enterprisegateway;

public final class EnterpriseGatewayConstants {

    private EnterpriseGatewayConstants() {
    }

    /** Limits of the JSON threat protection filter; the limit name is its parameter key. */
    public enum JSONThreatLimit {
        CONTAINER_DEPTH("maxContainerDepth"),
        STRING_VALUE_LENGTH("maxStringValueLength"),
        ARRAY_ELEMENT_COUNT("maxArrayElementCount"),
        OBJECT_ENTRY_COUNT("maxObjectEntryCount"),
        OBJECT_ENTRY_NAME_LENGTH("maxObjectEntryNameLength");

        private final String limitName;

        JSONThreatLimit(String limitName) {
            this.limitName = limitName;
        }

        public String getLimitName() {
            return limitName;
        }
    }

    /** Limits of the XML threat protection filter; the limit name is its parameter key. */
    public enum XMLThreatLimit {
        ELEMENT_DEPTH("maxElementDepth"),
        ELEMENT_NAME_LENGTH("maxElementNameLength"),
        CHILD_COUNT("maxChildCount"),
        ATTRIBUTE_COUNT("maxAttributeCount"),
        ATTRIBUTE_NAME_LENGTH("maxAttributeNameLength"),
        ATTRIBUTE_VALUE_LENGTH("maxAttributeValueLength"),
        TEXT_LENGTH("maxTextLength"),
        NAMESPACE_COUNT("maxNamespaceCount");

        private final String limitName;

        XMLThreatLimit(String limitName) {
            this.limitName = limitName;
        }

        public String getLimitName() {
            return limitName;
        }
    }
}
