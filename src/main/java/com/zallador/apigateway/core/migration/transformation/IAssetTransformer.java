package com.zallador.apigateway.core.migration.transformation;

import java.util.Map;

public interface IAssetTransformer {

    String BEAN_NAME = "assetTransformer";

    String SEPARATOR = "_";
    /**
     * These are the values for the sequence argument of convertPayload;
     * ImportAssetTransformationHandler always passes SEQUENCE_REQUEST.
     */
    String SEQUENCE_REQUEST = "request";
    String SEQUENCE_RESPONSE = "response";
     String PASSWORD_MANAGER = "passwordManager";
     String STAGE = "stage";
     String POLICY_HELPER = "policyHelper";
     String PARENT_POLICY = "parentPolicy";
     String DEPENDENCY_LIST = "dependencyList";

    /**
     * Converts the payload by calling the binded freemarker template based on the asset-version and sequence
     * @param mode - instance migration from one version to another or REST
     * @param payload -the initial payload which is published from the version
     * @param version - the version for which the payload was published
     * @param assetType - the type of asset(REST methods use this)
     * @param sequence - request, response or processing(REST methods use this)
     * @param otherValues - additional values which needs to be published
     * @return converted payload
     * @throws AssetTransformerException - for any failures in the transformation process
     */
    String convertPayload(AssetTransformationMode mode, String payload, String version, String assetType, String sequence, Map<String, Object> otherValues) throws AssetTransformerException;

    /**
     * ImportAssetTransformationHandler uses ARCHIVE both as the mode argument and as the string
     * stored under transformationMode.
     */
    enum AssetTransformationMode {
        REST, MIGRATION, ARCHIVE, ALL
    }
}
