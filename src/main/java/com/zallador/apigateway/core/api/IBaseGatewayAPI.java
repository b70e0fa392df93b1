package com.zallador.apigateway.core.api;

import com.zallador.apigateway.core.importer.ImporterContext;

import java.io.IOException;

/**
 * This is the base interface which identify the base class used in each version for the definition of an API (as a POJO class) used for the gateway engine<br> 
 *
 * @param <A>
 *        The target class type which is cloned
 */
public interface IBaseGatewayAPI<A extends IBaseGatewayAPI<A>> {

    /**
     * Checks whether there is an operation existing in the API definition which is enabled.
     *
     * @throws Exception
     *         E.g. when no operation is available
     */
    void checkIfOperationExists() throws Exception;

    /**
     * Generates the mock responses for all the existing API paths and operations.
     * 
     * @throws Exception
     */
    void generateDefaultMockedResponses() throws Exception;

    /**
     * Copies all the mock responses which were configured in the old API definition, so that they are used also in the new generated version.
     * 
     * @param oldApi
     *        The old API
     * 
     * @throws Exception
     */
    void retainDefaultMockedResponses(A oldApi) throws Exception;

    /**
     * Converts the API into the newer model of the same API type
     * 
     * @throws IOException
     */
    void convertToNewModel() throws IOException;

    /**
     * Converts the API into the old model of the same API type; may be null when there is no old model
     */
    A convertToOldModel();

    /**
     * Builds a new version of this API from the importer context. Because of the self-referencing
     * bound on A, this method, cloneAPI and convertToOldModel return the concrete API class.
     */
    A createNewVersion(ImporterContext importerContext) throws Exception;

    /**
     * Clones the API by serialization / deserialization
     * 
     * @throws IOException
     *         When the serialization / deserialization fails
     */
    A cloneAPI() throws IOException;

}
