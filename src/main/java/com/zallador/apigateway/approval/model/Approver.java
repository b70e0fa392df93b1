package com.zallador.apigateway.approval.model;

import java.io.Serializable;

import com.zallador.apigateway.api.model.annotation.Document;

/**
 * One approver of an approval request: a user (id, name) or an LDAP group, with its own approval status.
 * Its type, approver, has an index of its own among the gateway's asset indices (backed up and migrated with them).
 */
@Document(indexName = "gateway_{0}", typeName = "approver")
public class Approver implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    private String firstName;
    private String lastName;
    private String email;
    private String ldapGroupId;
    private String status;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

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

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getLdapGroupId() {
        return ldapGroupId;
    }

    public void setLdapGroupId(String ldapGroupId) {
        this.ldapGroupId = ldapGroupId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
