/*
 * Builds a SoapMethod from chained setters: the name and descriptions from the shared base, a key
 * parsed as a UUID, and the input and output content types, all passed to the constructor by
 * createSoapMethod.
 */
package com.zallador.apigateway.acdl.soap.builder;

import com.zallador.apigateway.acdl.base.builder.AbstractBuilder;
import com.zallador.apigateway.model.api.SoapMethod;

import java.util.UUID;

public class SoapMethodBuilder extends AbstractBuilder {

    private String inputContentType;
    private String outputContentType;

    public SoapMethodBuilder withInputContentType(String inputContentType) {
        this.inputContentType = inputContentType;
        return this;
    }

    public SoapMethodBuilder withOutputContentType(String outputContentType) {
        this.outputContentType = outputContentType;
        return this;
    }

    @Override
    public SoapMethodBuilder withName(String name) {
        // Overridden only to narrow the return type, so a chain that starts with withName can
        // still reach withInputContentType; the cast depends on the base setter returning this
        // same builder.
        return (SoapMethodBuilder) super.withName(name);
    }

    @Override
    public SoapMethodBuilder withShortDescription(String shortDescription) {
        return (SoapMethodBuilder) super.withShortDescription(shortDescription);
    }

    @Override
    public SoapMethodBuilder withLongDescription(String longDescription) {
        return (SoapMethodBuilder) super.withLongDescription(longDescription);
    }

    @Override
    public SoapMethodBuilder withKey(String key) {
        // Parses eagerly: text not in UUID form throws IllegalArgumentException at this call.
        this.centraSiteKey = UUID.fromString(key);
        return this;
    }
    /**
     * Method to create a soap method instance based on the specified field values
     * @return A SoapMethod object
     */
    public SoapMethod createSoapMethod() {
        // Unset fields, including the key, reach the constructor as null; the three nulls fill
        // slots that have no setter.
        return new SoapMethod(this.id, this.name, this.shortDescription, this.longDescription, null, null, null,
            this.centraSiteKey, this.inputContentType, this.outputContentType);
    }
}
