package com.zallador.apigateway.api.model.cache;

import com.zallador.apigateway.api.SupplierType;

/**
 * This enum represents the index types used for creating the caches and indexing. Each entry in the enum represents a different index.
 *
 */

public enum ReverseIndexType implements CacheableType, SupplierType {
    /**
     * Names are used verbatim in cache names; keep exact spelling and case.
     */
    registeredApis,
    username,
    accessProfile,
    apiKey,
    ipV4AddressRange,
    ipV6AddressRange,
    hostNameAddress,
    jwtClaims,
    oAuth2Token,
    payloadElement,
    httpsCertificate,
    XPathExpression,
    token,
    partnerId,
    httpHeaders,
    jsOrigin,
    locale,
    strategies,
    clientId,
    resourceUris,
    oAuth2Scopes,
    oAuth2ScopeName,
    audience,
    teamToApi,
    teamToApp,
    teamToPlan,
    teamToPackage,
    ownerToApi,
    ownerToApplication,
    assetIdToAccessControlList,
    ruleTypeToRule,
    aliasName;

    /**
     * The cache name is the constant name plus "Cache", e.g. apiKey gives apiKeyCache, so renaming
     * a constant renames its cache.
     */
    @Override
    public String getCacheBaseName() {
        return name() + "Cache";
    }

    /**
     * Every constant reports the same type string.
     */
    @Override
    public String getType() {
        return "reverseindextype";
    }
}
