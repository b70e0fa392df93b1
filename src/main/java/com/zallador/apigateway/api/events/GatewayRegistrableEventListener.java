package com.zallador.apigateway.api.events;

import java.util.List;

/**
 * Interface for listening extensible gateway events after specified operation performs.
 *
 * @param <T> Entity type {@link Class} for which events to be published
 * @param <I> Extensible Type {@link Class} for which this listener
 */
public interface GatewayRegistrableEventListener<T, I> extends GatewayEventListener<T> {

    /**
     * Called when an asset is registered.
     *
     * @param item being registered
     * @param subItems items involved in the registration event
     */
    void onRegister(T item, List<I> subItems);

    /**
     * Called when an asset is unregistered.
     *
     * @param item being unregistered
     * @param subItems items involved in the unregistration event
     */
    void onUnRegister(T item, List<I> subItems);

    /**
     * Called when items of an asset is reregistered.
     *
     * @param item being re-registered
     * @param subItems items involved in the re-registration event
     */
    void onReRegister(T item, List<I> subItems);

}
