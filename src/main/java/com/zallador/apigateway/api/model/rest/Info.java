/*
 * General API information, either built empty or converted from a Swagger 2 or OpenAPI 3 info
 * object. Both converting constructors copy the description, terms of service, title, version and
 * vendor extensions. They also wrap the contact and license into this package's Contact and
 * Licence types. A null source leaves every field null, and null fields are omitted from JSON.
 */
package com.zallador.apigateway.api.model.rest;

import com.fasterxml.jackson.annotation.JsonInclude;

import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;

/**
 * General information about the application
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class Info extends VendorExtensions implements Serializable {
    private static final long serialVersionUID = 3497392487174280938L;

    @ApiModelProperty(value = "A short description of the application")
    private String description;
    @ApiModelProperty(value = "Version of the API")
    private String version;
    @ApiModelProperty(value = "The title of the application")
    private String title;
    @ApiModelProperty(value = "A URL to the Terms of Service for the API")
    private String termsOfService;
    @ApiModelProperty(value = "The contact information for the exposed API")
    private Contact contact;
    @ApiModelProperty(value = "The license information for the exposed API")
    private Licence license;

    public Info() {
    }

    /**
     * Converts a Swagger 2 info object; its vendor extensions come from getVendorExtensions.
     */
    public Info(io.swagger.models.Info info) {
        if (info != null) {
            this.description = info.getDescription();
            // Wraps the contact only when one is present, so a missing contact stays null instead
            // of becoming an empty Contact; the license on the next line follows the same rule.
            this.contact = (info.getContact() == null) ? null : new Contact(info.getContact());
            this.license = (info.getLicense() == null) ? null : new Licence(info.getLicense());
            this.termsOfService = info.getTermsOfService();
            this.title = info.getTitle();
            this.setVendorExtensions(info.getVendorExtensions());
            this.version = info.getVersion();
        }
    }

    /**
     * Converts an OpenAPI 3 info object with the same mapping as the Swagger 2 constructor. The
     * differences are that extensions come from getExtensions and that Licence uses its OpenAPI 3
     * constructor.
     */
    public Info(io.swagger.v3.oas.models.info.Info info) {
        if (info != null) {
            this.description = info.getDescription();
            this.contact = (info.getContact() == null) ? null : new Contact(info.getContact());
            this.license = (info.getLicense() == null) ? null : new Licence(info.getLicense());
            this.termsOfService = info.getTermsOfService();
            this.title = info.getTitle();
            this.setVendorExtensions(info.getExtensions());
            this.version = info.getVersion();
        }
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTermsOfService() {
        return termsOfService;
    }

    public void setTermsOfService(String termsOfService) {
        this.termsOfService = termsOfService;
    }

    public Contact getContact() {
        return contact;
    }

    public void setContact(Contact contact) {
        this.contact = contact;
    }

    public Licence getLicense() {
        return license;
    }

    public void setLicense(Licence license) {
        this.license = license;
    }
}
