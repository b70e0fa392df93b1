package com.zallador.pg.serviceregistry;

import com.zallador.apigateway.api.model.alias.ServiceRegistryModel;

/**
 * Builds the registry client of a service registry alias.
 */
public final class ServiceRegistryFactory {

    private ServiceRegistryFactory() {
    }

    /**
     * @return the registry client, or null for a null model or a model without registry type
     */
    public static IServiceRegistry buildServiceRegistry(ServiceRegistryModel model) {
        if (model == null || model.getServiceRegistryType() == null) {
            return null;
        }
        return new HttpServiceRegistry(model);
    }
}
