package com.zallador.apigateway.auth.model.idm;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A user of the cloud identity service. The snake_case properties are the ones the service sends;
 * the camel-case accessors are aliases of the same values for the login processor.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UserInfo extends com.zallador.apigateway.auth.model.ic.UserInfo {

    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @JsonIgnore
    public String getUsername() {
        return getUser_name();
    }

    @JsonIgnore
    public void setUsername(String username) {
        setUser_name(username);
    }

    @JsonIgnore
    public void setFirstName(String firstName) {
        setFirst_name(firstName);
    }

    @JsonIgnore
    public void setLastName(String lastName) {
        setLast_name(lastName);
    }
}
