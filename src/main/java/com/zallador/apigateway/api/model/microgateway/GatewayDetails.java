/*
 * Keeps the source gateway name and its details in one shared, lazily created instance.
 * getInstance builds it on the first call and returns that same object afterwards, so a setter
 * call changes the state every getInstance caller sees.
 */
package com.zallador.apigateway.api.model.microgateway;

public final class GatewayDetails{

    private static GatewayDetails gatewayDetails = null;
    private String sourceGateway;
    private String sourceGatewayDetails;

    private GatewayDetails() {
    }

    public static GatewayDetails getInstance(){
        if(gatewayDetails == null )
            gatewayDetails = new GatewayDetails();
        return gatewayDetails;
    }

    public String getSourceGateway() {
        return sourceGateway;
    }

    public void setSourceGateway(String sourceGateway) {
        this.sourceGateway = sourceGateway;
    }

    public String getSourceGatewayDetails() {
        return sourceGatewayDetails;
    }

    public void setSourceGatewayDetails(String sourceGatewayDetails) {
        this.sourceGatewayDetails = sourceGatewayDetails;
    }

}
