/*
 * Creates, updates and deletes keystores, deleting either from a KeyStore model or by alias within
 * a package; create and update take an overwrite flag.
 */
package com.zallador.apigateway.core.administration;

import com.zallador.apigateway.api.model.administration.KeyStore;

public interface ISKeyStoreManager {
    String BEAN_NAME = "ISKeyStoreManager";

    void create(KeyStore keyStore, boolean overwrite) throws Exception;
    void update(KeyStore keyStore, boolean overwrite) throws Exception;
    void delete(KeyStore keyStore) throws Exception;
    void delete(String alias, String packageName) throws Exception;

}
