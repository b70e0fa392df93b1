/*
 * Contract, registered under the BEAN_NAME constant, for managing micro gateway registrations and
 * reading a gateway's assets by configuration alias. Every method except deletion declares a
 * checked Exception.
 */
package com.zallador.apigateway.api.model.microgateway;

import java.util.List;

public interface IMicroGatewayRegistrationManager {

    public static final String BEAN_NAME = "microGatewayRegistrationManager";

	List<MicroGatewayRegistrationInfo> getAllMicroGatewayRegistrationInfoObjects() throws Exception;

	MicroGatewayAssets getMicroGatewayAssets(String scmConfigAlias) throws Exception;

    void refreshMicroGatewayRegistrationInfos() throws Exception;

    void checkAndCleanupInactiveMicroGateways() throws Exception;

    void deleteMicroGatewayRegistration(MicroGatewayRegistrationInfo microGatewayRegistration);
}
