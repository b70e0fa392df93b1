/*
 * Process-wide registry, reached through getInstance, that hands out functions turning a string id
 * into an object for a given supplier type. Gateway entity types and reverse index types are each
 * served by one shared two-argument function installed by a setter. Other types are looked up in a
 * map filled by addSupplier, and a second map holds functions that also take a secondary key. The
 * returned lambdas read the shared functions only when applied, so a setter may run after
 * getSupplier but must run before the first lookup.
 */
package com.zallador.apigateway.api;

import com.zallador.apigateway.api.model.GatewayEntityType;
import com.zallador.apigateway.api.model.cache.ReverseIndexType;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;
import java.util.function.Function;

/**
 * Default implementation of the interface {@link SupplierContext}.
 */
public final class DefaultSupplierContext implements SupplierContext {

    private final Map<SupplierType, Function<String, ?>> suppliers;

    private final Map<SupplierType, BiFunction<String, String, ?>> suppliersWithSecondaryKey;

    /**
     * One function serves every GatewayEntityType; the requested type is passed as its second
     * argument.
     */
    private BiFunction<String, GatewayEntityType, ?> entityTypeSupplier;

    private BiFunction<String, ReverseIndexType, ?> reverseMapSupplier;

    private static final DefaultSupplierContext instance = new DefaultSupplierContext();

    public static DefaultSupplierContext getInstance() {
        return instance;
    }

    private DefaultSupplierContext() {
        suppliers = new ConcurrentHashMap<>();
        suppliersWithSecondaryKey = new ConcurrentHashMap<>();
    }


    @Override
    @SuppressWarnings("unchecked")
    public <T> Function<String, T> getSupplier(SupplierType supplierType, Class<T> clazz) {
        if (supplierType instanceof GatewayEntityType) {
            return id -> clazz.cast(entityTypeSupplier.apply(id, (GatewayEntityType) supplierType));
        } else if (supplierType instanceof ReverseIndexType) {
            return id -> clazz.cast(reverseMapSupplier.apply(id, (ReverseIndexType) supplierType));
        }
        // Other types get the registered function, unchecked against clazz, or null when none was
        // added.
        return (Function<String, T>) suppliers.get(supplierType);
    }

    @Override
    public <T> Function<String, T> getSupplier(SupplierType supplierType, String secondaryKey, Class<T> clazz) {
        BiFunction<String, String, ?> function = suppliersWithSecondaryKey.get(supplierType);
        // Unlike the single-key variant, a missing registration yields a function that answers
        // null for every id.
        if (function == null) {
            return id -> null;
        }
        return id -> clazz.cast(function.apply(id, secondaryKey));
    }

    public void addSupplier(SupplierType supplierType, Function<String, ?> supplier) {
        suppliers.put(supplierType, supplier);
    }

    public void addSupplier(SupplierType supplierType, BiFunction<String, String, ?> supplier) {
        suppliersWithSecondaryKey.put(supplierType, supplier);
    }

    public void setGatewayEntityTypeSupplier(BiFunction<String, GatewayEntityType, ?> supplier) {
        entityTypeSupplier = supplier;
    }

    public void setReverseIndexTypeSupplier(BiFunction<String, ReverseIndexType, ?> supplier) {
        reverseMapSupplier = supplier;
    }
}
