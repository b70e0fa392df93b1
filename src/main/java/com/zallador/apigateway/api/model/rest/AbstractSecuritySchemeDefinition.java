/*
 * Base bean for security scheme definitions. It holds a description, a type string that subclass
 * constructors fill in, an optional descriptor, and a vendor extension map that is created only
 * when first needed.
 */
package com.zallador.apigateway.api.model.rest;

import java.util.HashMap;
import java.util.Map;

public class AbstractSecuritySchemeDefinition implements SecuritySchemeDefinition {
    private Map vendorExtensions = null;
    private String description;
    protected String type;
    private SecuritySchemeDescriptor describedBy;

    public void setSecuritySchemeDescriptor(SecuritySchemeDescriptor describedBy) {
        this.describedBy = describedBy;
    }

    public SecuritySchemeDescriptor getSecuritySchemeDescriptor() {
        return describedBy;
    }

    public Map getVendorExtensions() {
        return this.vendorExtensions;
    }

    /**
     * Adds one extension only if its name starts with "x-", so "x-scope" is stored but "scope" is
     * silently dropped, and a null name throws NullPointerException. The map is created on the
     * first accepted name.
     */
    public void setVendorExtension(String name, Object value) {
        if (name.startsWith("x-")) {
            if (vendorExtensions == null) {
                vendorExtensions = new HashMap();
            }
            vendorExtensions.put(name, value);
        }
    }

    public void setVendorExtensions(Map vendorExtensions) {
        this.vendorExtensions = vendorExtensions;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
