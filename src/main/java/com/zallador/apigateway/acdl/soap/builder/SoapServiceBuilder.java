/*
 * Gathers the descriptive and versioning data of a SOAP service (name, descriptions, key, icon,
 * access token, system and API versions, version and API family references) and passes it to a
 * single SoapService constructor call. Setters only store a value and return the builder, so they
 * may be called in any order, with createSoapService last.
 */
package com.zallador.apigateway.acdl.soap.builder;

import com.zallador.apigateway.acdl.base.builder.AbstractBuilder;
import com.zallador.apigateway.model.api.SoapService;

import java.util.UUID;

public class SoapServiceBuilder extends AbstractBuilder {

    private String icon;
    private String version;
    private String accessToken;
    private String systemVersion;
    private String versionFamilyRef;
    private String apiFamilyRef;

    @Override
    public SoapServiceBuilder withName(String name) {
        // The narrowed return type keeps the chain typed as SoapServiceBuilder, so
        // service-specific setters stay callable after this one.
        return (SoapServiceBuilder) super.withName(name);
    }

    @Override
    public SoapServiceBuilder withShortDescription(String shortDescription) {
        return (SoapServiceBuilder) super.withShortDescription(shortDescription);
    }

    @Override
    public SoapServiceBuilder withLongDescription(String longDescription) {
        return (SoapServiceBuilder) super.withLongDescription(longDescription);
    }

    @Override
    public SoapServiceBuilder withKey(String key) {
        // Malformed key text throws IllegalArgumentException here, before any service is built.
        this.centraSiteKey = UUID.fromString(key);
        return this;
    }

    public SoapServiceBuilder withSystemVersion(String systemVersion) {
        this.systemVersion = systemVersion;
        return this;
    }

    public SoapServiceBuilder withVersionFamilyRef(String versionFamilyRef) {
        this.versionFamilyRef = versionFamilyRef;
        return this;
    }

    public SoapServiceBuilder withApiFamilyRef(String apiFamilyRef) {
        this.apiFamilyRef = apiFamilyRef;
        return this;
    }

    public SoapServiceBuilder withVersion(String version) {
        this.version = version;
        return this;
    }

    public SoapServiceBuilder withIcon(String icon) {
        this.icon = icon;
        return this;
    }

    public SoapServiceBuilder withAccessToken(String accessToken) {
        this.accessToken = accessToken;
        return this;
    }

    public SoapService createSoapService() {
        // Argument order differs from field order: the access token comes before the system
        // version, so keep this call in step with the SoapService constructor when editing either.
        return new SoapService(this.id, this.name, this.shortDescription, this.longDescription, null, null, null, this.centraSiteKey,
                this.icon, this.accessToken, this.systemVersion, this.version, this.versionFamilyRef, this.apiFamilyRef);
    }
}
