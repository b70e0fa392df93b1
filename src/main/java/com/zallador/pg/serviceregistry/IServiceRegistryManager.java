/*
 * Declares persistence of service registry clients: create, update, lookup by name, deletion and
 * listing. Every method declares Exception, so callers must handle failures on each operation.
 */
package com.zallador.pg.serviceregistry;

import java.util.List;

/**
 * Stores the service registries (as service registry aliases).
 */
public interface IServiceRegistryManager {

    void createServiceRegistry(IServiceRegistry serviceRegistry) throws Exception;

    void updateServiceRegistry(IServiceRegistry serviceRegistry) throws Exception;

    IServiceRegistry getServiceRegistry(String serviceRegistryName) throws Exception;

    void deleteServiceRegistry(String serviceRegistryName) throws Exception;

    List<IServiceRegistry> getAllServiceRegistries() throws Exception;
}
