/*
 * Serializable settings for mocking a service: an on/off flag, a user to run as and a service
 * identifier.
 */
package com.zallador.apigateway.api.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;

/**
 * Null fields are left out of JSON, but enableMock is a primitive and is always written.
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class MockService implements Serializable {

	private static final long serialVersionUID = 1L;

    /**
     * Defaults to false, so mocking stays off until explicitly set.
     */
    private boolean enableMock = false;

    private String runAsUser;

    private String service;

    public boolean getEnableMock() {
        return enableMock;
    }

    public void setEnableMock(boolean enableMock) {
        this.enableMock = enableMock;
    }

    public String getRunAsUser() {
        return runAsUser;
    }

    public void setRunAsUser(String runAsUser) {
        this.runAsUser = runAsUser;
    }

    public String getService() {
        return service;
    }
    
    public void setService(String service) {
        this.service = service;
    }

}
