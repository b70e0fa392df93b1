package com.zallador.apigateway.api.model.swaggerDoc;

import io.swagger.annotations.ApiModel;

/**
 * Defines the error message configuration. The configured error message will be sent to the invoking client in case API Gateway encounters an exception. 
 *
 */
@ApiModel(value="ErrorProcessing", description = "Defines the error message configuration. The configured error message will be sent to the invoking client in case API Gateway encounters an exception.")
public class ErrorProcessing {

    
    /**
     * All three fields start as null and the setters store values unchanged, so an unset message
     * reads back as null.
     */
    private String fallbackErrorMessage;
    private String defaultErrorMessage;
    /**
     * Held as a String rather than a boolean, so this class keeps whatever text the caller
     * supplies; nothing here parses or checks it.
     */
    private String sendNativeProviderFault;
    
    
    /**
     *Specifies the fallback error message (any custom message) that API Gateway must send to the client application in case of a fatal error 
     */
    public String getFallbackErrorMessage() {
        return fallbackErrorMessage;
    }

    /**
     * Specify the fallback error message
     * @param fallbackErrorMessage
     */
    public void setFallbackErrorMessage(String fallbackErrorMessage) {
        this.fallbackErrorMessage = fallbackErrorMessage;
    }

    /**
     * Specifies the error message that API Gateway must send to the client application
     */
    public String getDefaultErrorMessage() {
        return defaultErrorMessage;
    }

    /**
     * Sets the error message that API Gateway must send to the client application
     * @param defaultErrorMessage 
     */
    public void setDefaultErrorMessage(String defaultErrorMessage) {
        this.defaultErrorMessage = defaultErrorMessage;
    }
    
    /**
     * Indicates whether API Gateway must send the error message and fault details from the native provider to the client application 
     */
    public String getSendNativeProviderFault() {
        return sendNativeProviderFault;
    }

    /**
     * Sets whether the API Gateway must send the error message and fault detail from the native provider to the client application 
     */
    public void setSendNativeProviderFault(String sendNativeProviderFault) {
        this.sendNativeProviderFault = sendNativeProviderFault;
    }


    
}
