package com.zallador.apigateway.api;

import java.util.function.Function;

/**
 * Supplier Context interface acts as a handler for various suppliers implemented
 */
public interface SupplierContext {

    /**
     * Provides supplier based on type mentioned
     *
     * @param type Supplier type
     * @param clazz Generic class type of data model entity
     * @param <T> Data model type
     * @return Supplier applicable for the type
     */
    <T> Function<String, T> getSupplier(SupplierType type, Class<T> clazz);

    /**
     * Provides supplier based on type mentioned
     *
     * @param type Supplier type
     * @param json JSON representing model object
     * @param clazz Generic class type of data model entity
     * @param <T> Data model type
     * @return supplier applicable for the type
     */
    <T> Function<String, T> getSupplier(SupplierType type, String json, Class<T> clazz);
}
