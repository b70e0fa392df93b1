// Stand-in for the host server's class (not served by any registry): only the members this project calls.
package com.wm.lang.websvc;

/**
 * A web service endpoint alias with its transport.
 */
public class WSEndpoint {

    public static class TransportInfo {

        public enum TransportType {
            HTTP, HTTPS, JMS
        }

        private final TransportType transportType;

        public TransportInfo(TransportType transportType) {
            this.transportType = transportType;
        }

        public TransportType getTransportType() {
            return transportType;
        }
    }

    private final String alias;
    private final TransportInfo transportInfo;

    public WSEndpoint(String alias, TransportInfo transportInfo) {
        this.alias = alias;
        this.transportInfo = transportInfo;
    }

    public String getAlias() {
        return alias;
    }

    public TransportInfo getTransportInfo() {
        return transportInfo;
    }
}
