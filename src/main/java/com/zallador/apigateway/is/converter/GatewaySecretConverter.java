/*
 * Wraps a SecretsStore.Reader so that each secret lookup also passes the matching PasswordWrapper
 * from the default custom data store to a collector. The collector is called first, with the same
 * handle, and the wrapped reader is called after it. If retrieval or collection throws, the
 * delegate is never read.
 */
package com.zallador.apigateway.is.converter;

import com.zallador.apigateway.api.model.alias.SecretsStore;
import com.zallador.apigateway.passman.datastore.CustomDataStore;
import com.webmethods.sc.security.passman.PasswordWrapper;

public class GatewaySecretConverter {

    public static interface PasswordWrapperCollector {
        public void collect(String handle, PasswordWrapper passwordWrapper);
    }

    public static class GatewaySecretPassmanSerializer implements SecretsStore.Reader {

        private PasswordWrapperCollector collector;
        private SecretsStore.Reader reader;

        public GatewaySecretPassmanSerializer(PasswordWrapperCollector collector,
                SecretsStore.Reader reader) {
            this.collector = collector;
            this.reader = reader;
        }

        @Override
        public String readSecret(String handle) {
            collector.collect(handle, CustomDataStore.getDefaultDataStoreInstance().retrieve(handle));
            return reader.readSecret(handle);
        }

    }


}
