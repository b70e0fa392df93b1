package com.zallador.pg.response;

import java.io.Serializable;

/**
 * The status, body and redirect location of an HTTP call made by the gateway. The default status, 0, means that no
 * response was received.
 */
public class APIPortalResponse implements Serializable {

    private static final long serialVersionUID = 1L;

    private int status;

    private String statusMessage;

    private byte[] responseData;

    private String redirectURI;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public void setStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
    }

    public byte[] getResponseData() {
        return responseData;
    }

    public void setResponseData(byte[] responseData) {
        this.responseData = responseData;
    }

    /**
     * @return the URL the call was redirected to, null when it was not
     */
    public String getRedirectURI() {
        return redirectURI;
    }

    public void setRedirectURI(String redirectURI) {
        this.redirectURI = redirectURI;
    }
}
