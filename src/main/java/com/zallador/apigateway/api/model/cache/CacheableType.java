package com.zallador.apigateway.api.model.cache;

/**
 * A kind of object the gateway keeps in a cache (entity types, reverse indexes). Implemented by
 * enums, so name() is the constant name.
 */
public interface CacheableType {

    String getCacheBaseName();

    String getType();

    String name();
}
