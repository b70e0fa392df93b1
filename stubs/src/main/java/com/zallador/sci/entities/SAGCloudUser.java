// Stand-in for the cloud identity manager client (not served by any registry): only the members this project calls.
package com.zallador.sci.entities;

import java.util.Collections;
import java.util.Set;

/** A cloud user's profile and roles. */
public class SAGCloudUser {

    private final String userName;
    private final String firstName;
    private final String lastName;
    private final String emailId;
    private final Set<String> roles;

    public SAGCloudUser(String userName, String firstName, String lastName, String emailId, Set<String> roles) {
        this.userName = userName;
        this.firstName = firstName;
        this.lastName = lastName;
        this.emailId = emailId;
        this.roles = roles == null ? Collections.emptySet() : roles;
    }

    public String getUserName() {
        return userName;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getEmailId() {
        return emailId;
    }

    public Set<String> getRoles() {
        return roles;
    }
}
