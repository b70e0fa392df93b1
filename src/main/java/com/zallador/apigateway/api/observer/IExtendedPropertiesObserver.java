package com.zallador.apigateway.api.observer;

/**
 * Dispatches changes of the extended settings to the observers registered per property.
 */
public interface IExtendedPropertiesObserver {

    void registerObserver(ExtendedPropertyObserver<?> observer);
}
