package com.zallador.apigateway.core.api;

import com.zallador.apigateway.api.model.APIResponse;
import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.ServiceType;
import com.zallador.apigateway.core.api.apis.BaseGatewayAPI;
import com.zallador.apigateway.persistence.PersistenceHandler;
import com.zallador.pg.service.IApiRuntimeManager;

/**
 * The main API gateway interface for general API operations for any type of API (e.g. REST, SOAP, etc.)<br/>
 * Each specific API operation is done by specific implementation of each API type, this class represents the main entry point of all operations<br/><br/>
 * The following types of operations can be executed:<br/>
 * <ul>
 * <li>create / register API - creates the API gateway definition, persists it and configures the needed policies</li>
 * <li>update API - updates the gateway definition in difference (and persist it) and reconfigure the needed policies</li>
 * <li>delete API - removed the API configuration and unpersists it</li>
 * <li>activate API - activates the configuration and the given API (also move the old active API to inactive)</li>
 * <li>deactivate API - deactivates the configuration and the given API </li>
 * </ul>
 *
 */
public interface APIGatewayEngine {

    <T extends IBaseAPIManager> T getAPIManager(ServiceType serviceType, Class<T> managerType);

    /**
     * Registers gatewayAPIToImport as a version of oldApi. serverLevelTestMode is a boxed Boolean,
     * so callers can pass null.
     */
    void registerAPIVersion(final Boolean serverLevelTestMode, BaseGatewayAPI gatewayAPIToImport, BaseGatewayAPI oldApi) throws Exception;

    void registerAPI(BaseGatewayAPI newAPI) throws Exception;

    void updateAPI(BaseGatewayAPI gatewayAPIToImport, BaseGatewayAPI oldApi) throws Exception;

    /**
     * Deletes the API from the active configuration
     * 
     * @param api
     *        The API to delete
     * 
     * @throws Exception
     */
    void deleteAPI(BaseGatewayAPI api) throws Exception;

    /**
     * This overload receives the currently active version explicitly. The interface description
     * says that version is moved to inactive. The outcome is reported through response.
     */
    void activateAPI(BaseGatewayAPI apiToActivate, BaseGatewayAPI oldActiveAPI, boolean newApi, boolean retainMockResponses, boolean keepTestModeActive, APIResponse response)
            throws Exception;

    /**
     * Same as the overload above, but without a previously active version.
     */
    void activateAPI(BaseGatewayAPI apiToActivate, boolean newApi, boolean retainMockResponses, boolean keepTestModeActive, APIResponse response) throws Exception;

    /**
     * Deactivates the API and disables the policies execution
     * 
     * @param apiToDeactivate
     *        The API version to deactivate
     * 
     * @throws Exception
     */
    void deactivateAPI(BaseGatewayAPI apiToDeactivate, boolean retainMockResponses, APIResponse response) throws Exception;

    /**
     * Overload without retainActiveVersion and without a response object.
     */
    void deactivateAPI(BaseGatewayAPI apiToDeactivate, boolean retainMockResponses) throws Exception;

    /**
     * retainActiveVersion comes before retainMockResponses. Both are plain booleans, so swapping
     * the arguments still compiles.
     */
    void deactivateAPI(BaseGatewayAPI apiToDeactivate, boolean retainActiveVersion, boolean retainMockResponses) throws Exception;

    PersistenceHandler.GatewayPersistenceHandler<String, BaseGatewayAPI> getApiPersistenceManager();

    IApiRuntimeManager getApiRuntimeManager();

    /**
     * Looks up the API by its id string.
     */
    BaseGatewayAPI getAPI(String apiId);

    /**
     * Return the old API definition, based on the gateway version, from existing persisted API (can be null if the API does not exists)
     * 
     * @param newAPI
     *        The API whose persisted definition is looked up
     * 
     * @param targetAPIClassType
     *        The target API class type according to the gateway version
     * 
     * @param <T>
     *        The target API class type according to the gateway version
     */
    <T extends IBaseGatewayAPI> T getClonedOldAPIByType(GatewayAPI newAPI, Class<T> targetAPIClassType);
}
