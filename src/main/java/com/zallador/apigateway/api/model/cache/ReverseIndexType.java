/*
 * Lists the reverse index kinds, and each constant serves both as a cacheable type and as a
 * supplier type. The cache base name comes from the constant's own name, so renaming a constant
 * changes the name of its cache.
 */
package com.zallador.apigateway.api.model.cache;

import com.zallador.apigateway.api.SupplierType;

/**
 * CacheableType - Type for which a node instance can maintain a cache
 * SupplierType - Type for which an in-memory hashMap can be created
 */
public enum ReverseIndexType implements CacheableType, SupplierType {
    /**
     * The #n notes match each constant's ordinal. Inserting a constant anywhere but at the end
     * shifts the ordinal of every constant after it.
     */
    registeredApis,             //#0
    username,                   //#1
    accessProfile,              //#2
    apiKey,                     //#3
    ipV4AddressRange,           //#4
    ipV6AddressRange,           //#5
    hostNameAddress,            //#6
    jwtClaims,                  //#7
    oAuth2Token,                //#8
    payloadElement,             //#9
    httpsCertificate,           //#10
    XPathExpression,            //#11
    token,                      //#12
    partnerId,                  //#13
    httpHeaders,                //#14
    jsOrigin,                   //#15
    locale,                     //#16
    strategies,                 //#17
    clientId,                   //#18
    resourceUris,               //#19
    oAuth2Scopes,               //#20
    oAuth2ScopeName,            //#21
    audience,                   //#22
    teamToApi,                  //#23
    teamToApp,                  //#24
    teamToPlan,                 //#25
    teamToPackage,              //#26
    ownerToApi,                 //#27
    ownerToApplication,         //#28
    assetIdToAccessControlList,  //#29
    ruleTypeToRule,              //#30
    aliasName,                   //#31
    apiTags,                     //#32
    apiToUrlAlias,               //#33
    /**
     * This is the last constant. It has no note, and its ordinal is 34.
     */
    accessToken;


    @Override
    public String getCacheBaseName() {
        // For example, apiKey gives "apiKeyCache" and XPathExpression gives
        // "XPathExpressionCache".
        return name() + "Cache";
    }

    @Override
    public String getType() {
        // Every constant returns this same literal.
        return "reverseindextype";
    }
}
