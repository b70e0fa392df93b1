package com.zallador.apigateway.api.observer;

/**
 * Observes one property of the extended settings. The raw stored values are converted to V before
 * onChange is called.
 *
 * @param <V> the type of the property's value
 */
public interface ExtendedPropertyObserver<V> {

    /** The name of the observed extended property. */
    String getPropertyName();

    /** Converts a stored value (which may be null) to the property's type. */
    V convert(Object value);

    /** Called when the property was changed, with the new and the previous value. */
    void onChange(V newValue, V oldValue);
}
