/*
 * Mutable bean naming which SAML assertion attribute fills each gateway user profile field: first
 * name, last name and email. Every field starts null and is simply stored and returned, with no
 * validation. It is nested inside the SSO configuration, which holds and returns the same instance
 * rather than a copy.
 */
package com.zallador.apigateway.api.model.sso;

import io.swagger.annotations.ApiModelProperty;

public class UserProfileMapping {

    @ApiModelProperty(value = "Specifies the attribute from SAML assertion to be"
            + " mapped with APIGateway user profile's first name.")
    private String firstName;

    @ApiModelProperty(value = "Specifies the attribute from SAML assertion to be"
            + " mapped with APIGateway user profile's last name.")
    private String lastName;

    /**
     * Holds a single attribute name as one String. Nothing here splits or checks it.
     */
    @ApiModelProperty(value = "Specifies the attribute from SAML assertion to be"
            + " mapped with APIGateway user profile's email address.")
    private String emailAddresses;

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getEmailAddresses() {
        return emailAddresses;
    }

    public void setEmailAddresses(String emailAddresses) {
        this.emailAddresses = emailAddresses;
    }


}
