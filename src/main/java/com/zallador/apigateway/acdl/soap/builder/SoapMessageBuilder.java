/*
 * Collects a SOAP message's name, descriptions and its input, output and fault message texts
 * through chained setters, then hands them to one SoapMessage constructor call.
 */
package com.zallador.apigateway.acdl.soap.builder;

import com.zallador.apigateway.acdl.base.builder.AbstractBuilder;
import com.zallador.apigateway.model.api.SoapMessage;

import java.util.UUID;

public class SoapMessageBuilder extends AbstractBuilder {

    private String inputMessage;
    private String outputMessage;
    private String faultMessage;

    public SoapMessageBuilder withInputMessage(String inputMessage) {
        this.inputMessage = inputMessage;
        return this;
    }

    public SoapMessageBuilder withOutputMessage(String outputMessage) {
        this.outputMessage = outputMessage;
        return this;
    }

    public SoapMessageBuilder withFaultMessage(String faultMessage) {
        this.faultMessage = faultMessage;
        return this;
    }

    @Override
    public SoapMessageBuilder withKey(String key) {
        // UUID.fromString rejects text that is not in UUID form with an IllegalArgumentException,
        // so a bad key fails at this call rather than at createSoapMessage.
        this.centraSiteKey = UUID.fromString(key);
        return this;
    }

    /**
     * Method to create a SoapMessage instance based on the specified field values
     * @return A SoapMessage object
     */
    public SoapMessage createSoapMessage() {
        // The three nulls fill constructor slots that have no setter here; any field left unset
        // also reaches the constructor as null.
        return new SoapMessage(this.id, this.name, this.shortDescription, this.longDescription, null, null, null,
                this.inputMessage, this.outputMessage, this.faultMessage);
    }
}
