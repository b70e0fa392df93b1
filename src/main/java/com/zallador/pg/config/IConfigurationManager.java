package com.zallador.pg.config;

import java.util.Collection;

import com.zallador.apigateway.api.model.configuration.Configuration;

/**
 * Holds the gateway configurations (by configuration id, e.g. "extended", "keystore").
 */
public interface IConfigurationManager {

    Configuration getConfiguration(String configId);

    Collection<Configuration> getAll();

    void putConfiguration(Configuration configuration);

    void removeConfiguration(String configId);

    void save(Configuration config) throws Exception;
}
