/*
 * Fluent builder for ODataService. It adds OData-specific fields to the name, descriptions, id and
 * key fields it inherits. Each with-method stores a value and returns this builder so calls can be
 * chained. createODataService then passes everything positionally to the ODataService constructor,
 * and any field never set goes in as null.
 */
package com.zallador.apigateway.acdl.odata.builder;

import com.zallador.apigateway.acdl.base.builder.AbstractBuilder;
import com.zallador.apigateway.model.api.ODataService;

import java.util.UUID;

public class ODataServiceBuilder extends AbstractBuilder{

    private String accessToken;
    private String version;
    private String icon;
    private String odataVersion;

    private String systemVersion;
    private String versionFamilyRef;
    private String apiFamilyRef;

    public ODataServiceBuilder withAccessToken(String accessToken) {
        this.accessToken = accessToken;
        return this;
    }

    public ODataServiceBuilder withVersion(String version) {
        this.version = version;
        return this;
    }

    public ODataServiceBuilder withSystemVersion(String systemVersion) {
        this.systemVersion = systemVersion;
        return this;
    }

    public ODataServiceBuilder withVersionFamilyRef(String versionFamilyRef) {
        this.versionFamilyRef = versionFamilyRef;
        return this;
    }

    public ODataServiceBuilder withApiFamilyRef(String apiFamilyRef) {
        this.apiFamilyRef = apiFamilyRef;
        return this;
    }

    public ODataServiceBuilder withIcon(String icon) {
        this.icon = icon;
        return this;
    }

    @Override
    public ODataServiceBuilder withLongDescription(String longDescription) {
        // The plain string is wrapped as an internationalised string and handed to the inherited
        // overload. The cast assumes that overload returns this same builder.
        return (ODataServiceBuilder) withLongDescription(createI18NString(longDescription));
    }

    @Override
    public ODataServiceBuilder withName(String name) {
        // Follows the same wrap-and-delegate path as withLongDescription.
        return (ODataServiceBuilder) withName(createI18NString(name));
    }

    @Override
    public ODataServiceBuilder withKey(String key) {
        // UUID.fromString throws IllegalArgumentException when the key is not in UUID form and
        // NullPointerException when it is null. The key is therefore checked at build time, not
        // when it is used.
        centraSiteKey = UUID.fromString(key);
        return this;
    }

    public ODataServiceBuilder withODataVersion(String odataVersion) {
        this.odataVersion = odataVersion;
        return this;
    }

    public ODataService createODataService() {
        // The argument order must match the ODataService constructor exactly. The three literal
        // nulls fill its unset positions between longDescription and centraSiteKey, so reordering
        // any fields here silently swaps values of the same type.
        return new ODataService(id, name, shortDescription, longDescription,
                null, null, null, centraSiteKey, icon, accessToken, systemVersion, version,
        versionFamilyRef, apiFamilyRef, odataVersion);
    }


}
