package com.zallador.apigateway.auth.saml;

/**
 * model for the Json response received from IC.
 *
 */
public class IntegrationRes {
    /**
     * Held as Object so that Gson accepts any JSON type here. Only serviceData is read by
     * ICSAMLAssertionIssuer.
     */
    private Object message;
    private ServiceData serviceData;

    /**
     * @return the message
     */
    public Object getMessage() {
        return message;
    }

    /**
     * @param message the message to set
     */
    public void setMessage(Object message) {
        this.message = message;
    }

    /**
     * @return the serviceData
     */
    public ServiceData getServiceData() {
        return serviceData;
    }

    /**
     * @param serviceData the serviceData to set
     */
    public void setServiceData(ServiceData serviceData) {
        this.serviceData = serviceData;
    }


}
