/*
 * Base for the gateway's own REST model classes, holding the fields every model shares: type,
 * title, external docs, a reference and vendor extensions. A constructor copies these from a
 * Swagger model, and the initializer and setter keep the vendor extension map non-null.
 */
package com.zallador.apigateway.api.model.rest;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Unknown JSON properties are ignored instead of failing the read, and null fields are not
 * written.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class AbstractModel implements Model {
    private static final long serialVersionUID = 1L;

    private String type;
    private String title;
    private ExternalDocs externalDocs;
    private String reference;
    private Map<String, Object> vendorExtensions = new LinkedHashMap<>();

    public AbstractModel() {
    }

    /**
     * Copies the common fields of a Swagger model.
     */
    public AbstractModel(io.swagger.models.Model model) {
        if (model != null) {
            this.title = model.getTitle();
            this.reference = model.getReference();
            // External docs are converted into this package's ExternalDocs type; a null source
            // leaves the field null.
            this.externalDocs = model.getExternalDocs() == null ? null : new ExternalDocs(model.getExternalDocs());
            // Entries are added to this object's own LinkedHashMap, which keeps the source's
            // iteration order; the values are shared with the source but the map is not.
            if (model.getVendorExtensions() != null) {
                this.vendorExtensions.putAll(model.getVendorExtensions());
            }
        }
    }

    /**
     * The Swagger constructor does not copy type, so it stays null until it is set.
     */
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public ExternalDocs getExternalDocs() {
        return externalDocs;
    }

    public void setExternalDocs(ExternalDocs externalDocs) {
        this.externalDocs = externalDocs;
    }

    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public Map<String, Object> getVendorExtensions() {
        return vendorExtensions;
    }

    public void setVendorExtensions(Map<String, Object> vendorExtensions) {
        this.vendorExtensions = vendorExtensions == null ? new LinkedHashMap<>() : vendorExtensions;
    }

    /**
     * Only names with the x- prefix are kept.
     */
    public void setVendorExtension(String name, Object value) {
        // A null name is dropped too; for example "x-rate" is stored, while "rate" is silently
        // ignored.
        if (name != null && name.startsWith("x-")) {
            vendorExtensions.put(name, value);
        }
    }
}
