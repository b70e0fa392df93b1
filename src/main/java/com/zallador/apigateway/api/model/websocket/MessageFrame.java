/*
 * Serializable JSON bean for one websocket message: who sent it, whether it is binary or text, its
 * payload and a description. Unknown properties are skipped when reading, and null fields are left
 * out when writing.
 */
package com.zallador.apigateway.api.model.websocket;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class MessageFrame implements Serializable {

	private static final long serialVersionUID = -8361184667753466399L;
	
	private MessageOrigin origin;
    private MessageType type;
    private String messagePayload;
    private String messageDescription;

    /**
     * Jackson writes and reads these constants by name by default, so the JSON values are
     * "Server", "Client", "Binary" and "Text".
     */
    private enum MessageOrigin implements Serializable {
        Server, Client
    }

    private enum MessageType implements Serializable {
        Binary, Text
    }

    public MessageOrigin getOrigin() {
        return origin;
    }

    public void setOrigin(MessageOrigin origin) {
        this.origin = origin;
    }

    public MessageType getType() {
        return type;
    }

    public void setType(MessageType messageType) {
        this.type = messageType;
    }

    public String getMessagePayload() {
        return messagePayload;
    }

    public void setMessagePayload(String sampleMessagePayload) {
        this.messagePayload = sampleMessagePayload;
    }
    public String getMessageDescription() {
        return messageDescription;
    }

    public void setMessageDescription(String messageDescription) {
        this.messageDescription = messageDescription;
    }
}
