package com.zallador.pg.config;

/**
 * Runs before and after an asset (e.g. an API) is created, and when it is deleted.
 *
 * @param <T> the asset type
 */
public interface ICreationHandler<T> {

    void handlePreCreate(T object) throws Exception;

    void handlePostCreate(T object) throws Exception;

    void handleDelete(T object) throws Exception;
}
