package com.zallador.apigateway.api.model.alias;

/**
 * Ties a configuration to the entity it belongs to through their IDs.
 */
public interface ConfigMapper {

    /**
     * @return ID of the configuration.
     */
    String getConfigId();

    /**
     * @return ID of the entity.
     */
    String getEntityId();

}
