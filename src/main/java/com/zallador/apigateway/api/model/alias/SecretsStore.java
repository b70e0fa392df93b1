/*
 * Splits secret storage into separate read, write and remove roles, each a nested interface that
 * the store hands out through its own getter.
 */
package com.zallador.apigateway.api.model.alias;

public interface SecretsStore {
    interface Reader {
        String readSecret(String key);
    }

    interface Writer {
        void storeSecret(String key, String secret) throws Exception;
    }
    interface Cleaner {
        void removeSecret(String key);
    }

    Reader getReader();
    Writer getWriter();
    Cleaner getCleaner();
}
