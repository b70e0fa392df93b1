/*
 * Holds the XML serialization hints of a schema or property: its name, namespace and prefix, plus
 * the attribute and wrapped flags. It can be built from either the Swagger 2 or the OpenAPI 3
 * library object. Both conversion constructors read the same five fields, and only the OpenAPI 3
 * one also carries vendor extensions.
 */
package com.zallador.apigateway.api.model.rest;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;
import java.util.Map;

/**
 * Null fields are left out of the JSON, so a field that no constructor or setter has set does not
 * appear at all.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Xml implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name;
    private String namespace;
    private String prefix;
    private Boolean attribute;
    private Boolean wrapped;
    private Map<String, Object> vendorExtensions;

    public Xml() {
    }

    /**
     * A null argument leaves every field null. This path never sets vendorExtensions, so it stays
     * null.
     */
    public Xml(io.swagger.models.Xml xml) {
        if (xml != null) {
            this.name = xml.getName();
            this.namespace = xml.getNamespace();
            this.prefix = xml.getPrefix();
            this.attribute = xml.getAttribute();
            this.wrapped = xml.getWrapped();
        }
    }

    public Xml(io.swagger.v3.oas.models.media.XML xml) {
        if (xml != null) {
            this.name = xml.getName();
            this.namespace = xml.getNamespace();
            this.prefix = xml.getPrefix();
            this.attribute = xml.getAttribute();
            this.wrapped = xml.getWrapped();
            // The extension map is assigned as it is returned, and no copy is made here.
            this.vendorExtensions = xml.getExtensions();
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNamespace() {
        return namespace;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public Boolean getAttribute() {
        return attribute;
    }

    public void setAttribute(Boolean attribute) {
        this.attribute = attribute;
    }

    public Boolean getWrapped() {
        return wrapped;
    }

    public void setWrapped(Boolean wrapped) {
        this.wrapped = wrapped;
    }

    public Map<String, Object> getVendorExtensions() {
        return vendorExtensions;
    }

    public void setVendorExtensions(Map<String, Object> vendorExtensions) {
        this.vendorExtensions = vendorExtensions;
    }
}
