/*
 * Creates, updates and deletes truststores, deleting either from a TrustStore model or by alias
 * within a package.
 */
package com.zallador.apigateway.core.administration;

import com.zallador.apigateway.api.model.administration.TrustStore;

public interface ISTrustStoreManager {
    String BEAN_NAME = "ISTrustStoreManager";

    void create(TrustStore trustStore) throws Exception;

    void update(TrustStore trustStore) throws Exception;

    void delete(TrustStore trustStore) throws Exception;

    void delete(String alias, String packageName) throws Exception;

}
