/*
 * Stores and looks up client metadata mappings by provider name through the repository passed to
 * the constructor. save ignores a null mapping and a mapping with no provider name, so it never
 * calls index on either.
 */
package com.zallador.apigateway.core.persistence.handlers.oauth2;

import com.zallador.apigateway.api.model.oauth2.ClientMetadataMapping;
import com.zallador.apigateway.core.cluster.AbstractNotificationResolver;
import com.zallador.apigateway.core.datastore.repo.ClientMetadataMappingRepository;

public class ClientMetadataMappingPersistenceHandler extends AbstractNotificationResolver {

    /**
     * Public constant string for referring to this handler by name.
     */
    public static final String BEAN_NAME = "clientMetadataMappingPersistenceHandler";
    private ClientMetadataMappingRepository repository;

    public ClientMetadataMappingPersistenceHandler(ClientMetadataMappingRepository repository) {
        this.repository = repository;
    }

    public void save(ClientMetadataMapping mapping) {
        if (mapping == null || mapping.getProviderName() == null) {
            return;
        }
        repository.index(mapping);
    }

    public ClientMetadataMapping getMapping(String providerName) {
        // The provider name is the lookup id here, which is why save drops mappings that have
        // none.
        return repository.findOne(providerName);
    }

    @Override
    public void solveCacheOutOfSync() {

    }
}
