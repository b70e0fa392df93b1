package com.zallador.apigateway.api.events;

/**
 * Interface for listening basic gateway events like create, update, delete and load.
 *
 * @param <T> Asset type {@link Class} for which events to be published
 */
public interface GatewayEventListener<T> {

    /**
     * Called prior to an asset creation. The default implementation does nothing.
     *
     * @param item awaiting creation
     */
    default void preCreate(T item) {

    }

    /**
     * Called when an asset is created.
     *
     * @param item being created
     */
    void onCreate(T item);

    /**
     * Called when an asset is deleted.
     *
     * @param item being deleted
     */
    void onDelete(T item);

    /**
     * Called prior to an asset update. The default implementation does nothing.
     *
     * @param item       being updated
     * @param previous instance
     */
    default void preUpdate(T item, T previous) {
    }


    /**
     * Called when an asset is updated.
     *
     * @param item       being updated
     * @param previous instance
     */
    void onUpdate(T item, T previous);

    /**
     * Called when an asset is loaded.
     *
     * @param item being loaded
     */
    void onLoad(T item);

}
