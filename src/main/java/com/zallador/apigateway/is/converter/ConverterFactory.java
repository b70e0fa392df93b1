/*
 * Looks up registered converters by ResourceType in a map supplied at construction. A missing
 * entry comes back as null. The typed overload checks the converter against the requested class
 * through Class.cast, which throws ClassCastException on a mismatch. The plain overload is an
 * unchecked cast.
 */
package com.zallador.apigateway.is.converter;

import com.zallador.apigateway.is.ResourceType;

import java.util.Map;

public class ConverterFactory {

    public static final String BEAN_NAME = "converterFactory";

    private Map<ResourceType, Converter<?, ?>> converters;

    public ConverterFactory(Map<ResourceType, Converter<?, ?>> converters) {
        this.converters = converters;
    }

    public <T, K extends ConverterContext> Converter<T, K> getConverter(ResourceType converterType) {
        return (Converter<T, K>) converters.get(converterType);
    }

    public <T extends Converter<K, C>, K, C extends ConverterContext> T getConverter(ResourceType converterType, Class<T> clazz) {
        return clazz.cast(converters.get(converterType));
    }

}
