/*
 * Declares how APIs become runtime services: deploying, undeploying and finding a service by key,
 * with or without an API type. The two deployService overloads differ only in whether the
 * previously deployed API is passed along with the new one.
 */
package com.zallador.pg.service;

import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.ServiceType;
import com.zallador.apigateway.api.model.policy.PolicyAction;

/**
 * Deploys APIs to the runtime and finds their services.
 */
public interface IApiRuntimeManager {

    Service getService(String serviceKey);

    Service getService(String serviceKey, ServiceType type);

    Service deployService(GatewayAPI input, GatewayAPI oldApi, String latestVersionKey, String firstVersionKey, boolean isHotDeploy, PolicyAction policyAction) throws Exception;

    Service deployService(GatewayAPI input, String latestVersionKey, String firstVersionKey, boolean isHotDeploy, PolicyAction policyAction) throws Exception;

    Service undeployService(String serviceKey, ServiceType type, String apiName, String latestVersionKey, String firstVersionKey, PolicyAction policyAction, boolean isShutdown);
}
