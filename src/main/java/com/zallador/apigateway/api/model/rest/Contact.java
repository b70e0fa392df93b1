/*
 * Holds an API's contact details with vendor extensions, buildable from either a Swagger 2 or an
 * OpenAPI 3 contact model. Both converting constructors copy the same three fields and take the
 * extensions from the source's own extension map. A null source leaves name, url and email null.
 */
package com.zallador.apigateway.api.model.rest;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;

/**
 * Null fields are left out of the JSON, so an unset name, url or email produces no key at all.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Contact extends VendorExtensions implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name;
    private String url;
    private String email;

    public Contact() {
    }

    public Contact(io.swagger.models.Contact contact) {
        if (contact != null) {
            this.name = contact.getName();
            this.url = contact.getUrl();
            this.email = contact.getEmail();
            this.setVendorExtensions(contact.getVendorExtensions());
        }
    }

    public Contact(io.swagger.v3.oas.models.info.Contact contact) {
        if (contact != null) {
            this.name = contact.getName();
            this.url = contact.getUrl();
            this.email = contact.getEmail();
            this.setVendorExtensions(contact.getExtensions());
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
