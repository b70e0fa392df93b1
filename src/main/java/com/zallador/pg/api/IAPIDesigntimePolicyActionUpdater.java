package com.zallador.pg.api;

import com.zallador.apigateway.api.model.GatewayAPI;

/**
 * Brings an API's design-time policy actions up to date.
 */
public interface IAPIDesigntimePolicyActionUpdater {

    void updateAPIDesignTimePolicyAction(GatewayAPI apiObject) throws Exception;
}
