/*
 * Declares the calls the gateway makes to target endpoints and host services, plus checks on
 * services, service specs and users. The invoke overloads differ in how the request is given:
 * either a String payload with content and accept types, or bytes with credentials given as bytes
 * or as user and password. Some overloads also take a form key, keystore handle and key alias, and
 * one adds a file name. The invokeTargetEndpoint overloads return IData and the invokeEndpoint
 * ones return EndpointResponse.
 */
package com.zallador.pg.config.endpoints.address;

import com.zallador.pg.response.EndpointResponse;
import com.wm.data.IData;
import java.util.Map;

/**
 * Calls target endpoints and host services on behalf of the gateway (bean "serverManager"); implemented by ISServerManager.
 */
public interface ServerManager {

    IData invokeTargetEndpoint(BaseEndpoint targetEndpoint, String payload, String contentType, String accept, byte[] credentials, Map<String, String> httpHeaders);

    IData invokeTargetEndpoint(BaseEndpoint targetEndpoint, byte[] payload, byte[] credentials, Map<String, String> httpHeaders);

    EndpointResponse invokeEndpoint(BaseEndpoint targetEndpoint, byte[] payload, byte[] credentials, Map<String, String> httpHeaders, String formKey, String keyStoreHandle, String keyAlias);

    EndpointResponse invokeEndpoint(BaseEndpoint targetEndpoint, byte[] payload, String user, String password, Map<String, String> httpHeaders, String formKey, String keyStoreHandle, String keyAlias);

    EndpointResponse invokeEndpoint(BaseEndpoint targetEndpoint, byte[] payload, String user, String password, Map<String, String> httpHeaders, String formKey, String keyStoreHandle, String keyAlias, String fileName);

    IData invokeTargetEndpoint(BaseEndpoint targetEndpoint, byte[] payload, byte[] credentials, Map<String, String> httpHeaders, String formKey, String keyStoreHandle, String keyAlias);

    String getCurrentInvokeStateUser();

    boolean doesServiceExists(String service);

    boolean validateEsbServiceSpec(String serviceName, String spec);

    boolean isValidUser(String runAsUser);
}
