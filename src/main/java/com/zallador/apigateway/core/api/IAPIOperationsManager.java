/*
 * Declares the lifecycle operations run for one API type T: create, update, delete, activate,
 * deactivate, mock and unmock. Each takes an ImporterContext and returns a T, so callers get the
 * resulting API back.
 */
package com.zallador.apigateway.core.api;

import com.zallador.apigateway.core.api.apis.BaseGatewayAPI;
import com.zallador.apigateway.core.api.operations.BaseAPIOperations;
import com.zallador.apigateway.core.importer.ImporterContext;
import com.zallador.pg.common.LogUtils;
import com.zallador.pg.logging.provider.ILoggerProvider;

public interface IAPIOperationsManager<T extends BaseGatewayAPI> {

    /**
     * Interface fields are implicitly static and final, so this one logger is shared by every
     * implementation.
     */
    public static final LogUtils log = new LogUtils(BaseAPIOperations.class, ILoggerProvider.LoggingFacility.SERVICE_MANAGEMENT);

    T createAPI(ImporterContext importerContext) throws Exception;

    T updateAPI(T apiToUpdate, ImporterContext importerContext) throws Exception;

    T deleteAPI(T apiToDelate, ImporterContext importerContext) throws Exception;

    T activateAPI(T apiToActivate, ImporterContext importerContext) throws Exception;

    T deactivateAPI(T apiToDeactivate, ImporterContext importerContext) throws Exception;

    T mockAPI(T apiToMock, ImporterContext importerContext) throws Exception;

    T unmockAPI(T apiToUnmove, ImporterContext importerContext) throws Exception;

}
