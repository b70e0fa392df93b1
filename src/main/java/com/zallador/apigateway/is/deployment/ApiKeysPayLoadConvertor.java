package com.zallador.apigateway.is.deployment;

import com.zallador.apigateway.api.model.deployment.apikeys.ApiKeyUndeployResponse;
import com.zallador.apigateway.api.model.deployment.apikeys.ApiKeysDeployInput;
import com.zallador.apigateway.api.model.deployment.apikeys.ApiKeysDeployResponse;
import com.zallador.apigateway.api.model.deployment.apikeys.ApiKeysUndeployInput;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.XMLGregorianCalendar;

public class ApiKeysPayLoadConvertor extends ConsumerAppsSimplePayloadConverter {

    private static final PGLoggingResources LOG_RES = new PGLoggingResources(ApiKeysPayLoadConvertor.class, ILoggerProvider.LoggingFacility.CENTRASITE_DEPLOYMENT);

    private static final String API_KEY = "apiKey";

    protected static final String KEY_APIKEYS_KEY = "med:apiKeys";
    protected static final String KEY_DEPLOYMENT_INPUTS = "med:deployAPIKeyInput";
    protected static final String KEY_DEPLOYMENT_API_KEY = "med:apikey";
    protected static final String KEY_DEPLOYMENT_SERVICE_NAME = "med:serviceName";
    protected static final String KEY_DEPLOYMENT_EXPIRATION_DATE = "med:expirationDate";
    protected static final String KEY_DEPLOYMENT_CLIENT_NAME = "med:clientName";
    protected static final String KEY_DEPLOYMENT_RESPONSE = "med:deployAPIKeyResponse";
    protected static final String ONE_KEY_DEPLOY_RESPONSE = "med:deployAPIKeyOutput";
    protected static final String KEY_UNDEPLOYMENT_INPUT = "med:undeployAPIKeyInput";
    protected static final String KEY_UNDEPLOYMENT_RESPONSE = "med:undeployAPIKeyResponse";
    protected static final String ONE_KEY_UNDEPLOY_RESPONSE = "med:undeployAPIKeyOutput";

    /**
     * Convert the API key documents in the pipeline to a list of deployInputs
     *
     * @param crs         - the IData cursor
     * @param deployInput - the list of deployment inputs
     */
    public static void iDataToApiKeyDeployRequest(IDataCursor crs, List<ApiKeysDeployInput> deployInput) throws DatatypeConfigurationException {
        IData appsData = IDataUtil.getIData(crs, KEY_APIKEYS_KEY);
        // A pipeline without med:apiKeys is not an error: it is only logged at debug level and the
        // list is left unchanged.
        if (appsData == null) {
            LOG_RES.logger().debug("0030.0619");
        } else {
            IDataCursor appsCsr = appsData.getCursor();
            try {
                // update or deploy

                IData[] allDetails = IDataUtil.getIDataArray(appsCsr, KEY_DEPLOYMENT_INPUTS);
                // Without med:deployAPIKeyInput, nothing is added and no trace is written.
                if (allDetails != null) {
                    extractDeploymentsDetails(allDetails, deployInput);
                }
            } finally {
                if (appsCsr != null) {
                    appsCsr.destroy();
                }
            }
        }
    }

    /**
     * Extracts all API key details and adds them to the given list.
     *
     * @param allDetails  - all the documents details of all the API keys to deploy.
     * @param deployInput - the list of deployment inputs to add to.
     */
    private static void extractDeploymentsDetails(IData[] allDetails, Collection<ApiKeysDeployInput> deployInput) throws DatatypeConfigurationException {
        // The caller's collection is appended to, not cleared, so it may already hold entries. The
        // trace logs the size before and after, e.g. 2 existing plus 3 documents logs 2 and 5.
        int startingRequestCount = deployInput.size();
        for (IData nextData : allDetails) {
            ApiKeysDeployInput deployRequest = extractDeploymentsDetails(nextData);
            deployInput.add(deployRequest);
        }

        // Build the parameters only when trace is on, so the extra size call and array are skipped
        // otherwise.
        if (LOG_RES.logger().isTraceEnabled()) {
            int endingRequestCount = deployInput.size();
            Object[] params = new Object[]{"update", startingRequestCount, endingRequestCount};
            LOG_RES.logger().trace("0030.0620", params);
        }
    }

    /**
     * Extracts a given API key's details and return the request as an object.
     *
     * @param nextData - the data for the next API key.
     * @return - a request based on the given API key details.
     */
    private static ApiKeysDeployInput extractDeploymentsDetails(IData nextData) throws DatatypeConfigurationException {
        ApiKeysDeployInput returnRequest = null;
        IDataCursor csr = nextData.getCursor();
        try {
            returnRequest = new ApiKeysDeployInput();
            // The name is always the fixed value apiKey, whatever the incoming document holds.
            returnRequest.setName(API_KEY);
            // Each absent field comes back as null from IDataUtil.getString and is passed through
            // as null; nothing here requires any field.
            returnRequest.setKey(IDataUtil.getString(csr, "med:key"));
            returnRequest.setVersion(IDataUtil.getString(csr, "med:version"));
            returnRequest.setOwner(IDataUtil.getString(csr, "med:owner"));
            returnRequest.setApiKey(IDataUtil.getString(csr, KEY_DEPLOYMENT_API_KEY));
            returnRequest.setClientName(IDataUtil.getString(csr, KEY_DEPLOYMENT_CLIENT_NAME));
            returnRequest.setPartnerid(IDataUtil.getString(csr, "med:partnerId"));
            returnRequest.setServiceName(IDataUtil.getString(csr, KEY_DEPLOYMENT_SERVICE_NAME));

            String tempString = IDataUtil.getString(csr, KEY_DEPLOYMENT_EXPIRATION_DATE);
            if (tempString != null) {
                // The expiration date is set only when the field is present and converts to a
                // non-null calendar; otherwise it stays unset rather than failing the whole key.
                XMLGregorianCalendar tempDate = stringToCalendar(tempString);
                if (tempDate != null) {
                    returnRequest.setExpirationDate(tempDate);
                }
            }
            returnRequest.setCertificateString(IDataUtil.getString(csr, "med:wss-cert"));
            extractIpAddresses(csr, returnRequest);
            extractIdTokens(csr, returnRequest);
        } finally {
            csr.destroy();
        }
        return returnRequest;
    }

    /**
     * Utility method for calculating a simple one-key deployment response
     *
     * @param inResponse - the deployment response of one API key
     * @return an IData object to combine with other responses and return to the calling application.
     */
    private static IData createDeployResponse(ApiKeysDeployResponse inResponse) {
        IData returnData = IDataFactory.create();
        IDataCursor csr = returnData.getCursor();
        try {
            // Each entry carries med:key plus status code and message in that order, the same
            // shape as the undeploy entries.
            csr.insertAfter("med:key", inResponse.getKey());
            csr.insertAfter(STATUS_CODE_KEY, inResponse.getStatusCode());
            csr.insertAfter(STATUS_MSG_KEY, inResponse.getStatusMessage());
        } finally {
            csr.destroy();
        }
        return returnData;
    }

    /**
     * Utility method for calculating a simple one-key undeployment response
     *
     * @param inResponse - the undeployment response of one API key
     * @return an IData object to combine with other responses and return to the calling application.
     */
    private static IData createUndeployResponse(ApiKeyUndeployResponse inResponse) {
        IData returnData = IDataFactory.create();
        IDataCursor csr = returnData.getCursor();
        try {
            csr.insertAfter("med:key", inResponse.getKey());
            csr.insertAfter(STATUS_CODE_KEY, inResponse.getStatusCode());
            csr.insertAfter(STATUS_MSG_KEY, inResponse.getStatusMessage());
        } finally {
            csr.destroy();
        }
        return returnData;
    }

    /**
     * Convert the API key documents in the pipeline to a list of undeployInputs
     *
     * @param crs           - the IData cursor
     * @param undeployInput - the inputs for removal
     */
    public static void iDataToApiKeyUndeployRequest(IDataCursor crs, List<ApiKeysUndeployInput> undeployInput) {

        IData appsData = IDataUtil.getIData(crs, KEY_APIKEYS_KEY);
        // A missing med:apiKeys document is only logged at debug level, and the undeploy list is
        // left unchanged.
        if (appsData == null) {
            LOG_RES.logger().debug("0030.0621");
        } else {
            IDataCursor appsCsr = appsData.getCursor();
            try {
                IData[] allDetails = IDataUtil.getIDataArray(appsCsr, KEY_UNDEPLOYMENT_INPUT);
                // Without med:undeployAPIKeyInput, nothing is added.
                if (allDetails != null) {
                    extractUndeploymentsDetails(allDetails, undeployInput);
                }
            } finally {
                if (appsCsr != null) {
                    appsCsr.destroy();
                }
            }
        }
    }

    /**
     * Extracts all API key details and adds them to the given list.
     *
     * @param allDetails    - all the documents details of all the API keys to remove.
     * @param undeployInput - the list of undeployment inputs to add to.
     */
    private static void extractUndeploymentsDetails(IData[] allDetails, List<ApiKeysUndeployInput> undeployInput) {
        // The caller's list is appended to, not cleared; the before and after sizes in the trace
        // differ by the number of documents read here.
        int startingRequestCount = undeployInput.size();
        for (IData nextData : allDetails) {
            ApiKeysUndeployInput deployRequest = extractUndeploymentsDetails(nextData);
            undeployInput.add(deployRequest);
        }

        if (LOG_RES.logger().isTraceEnabled()) {
            int endingRequestCount = undeployInput.size();
            Object[] params = new Object[]{"remove", startingRequestCount, endingRequestCount};
            LOG_RES.logger().trace("0030.0622", params);
        }
    }

    /**
     * Extracts a given API key's details and return the request as an object.
     *
     * @param nextData - the data for the next API key.
     * @return - a request based on the given API key details.
     */
    private static ApiKeysUndeployInput extractUndeploymentsDetails(IData nextData) {
        ApiKeysUndeployInput returnRequest = null;
        IDataCursor csr = nextData.getCursor();
        try {
            returnRequest = new ApiKeysUndeployInput();
            // Undeployment needs only med:key; any other fields in the document are ignored.
            returnRequest.setKey(IDataUtil.getString(csr, "med:key"));
        } finally {
            csr.destroy();
        }
        return returnRequest;
    }

    // Generate responses

    /**
     * Create a combined Response object from a collection of individual IData objects
     *
     * @param inDatas - the collection of IData objects
     * @param deploy  - true for deployment responses, false for undeployment responses
     * @return an IData object representing all of the responses to combine
     */
    protected static IData combineResponseData(Collection<IData> inDatas, boolean deploy) {
        IData returnData = IDataFactory.create();
        IDataCursor casCsr = returnData.getCursor();
        try {
            // An empty collection still yields an empty array, so the response always carries the
            // output key, even with zero entries.
            IData[] respData = inDatas.toArray(new IData[inDatas.size()]);
            // The flag picks the per-key output name, so deploy and undeploy results share one
            // builder but stay under distinct keys.
            if (deploy) {
                casCsr.insertAfter(ONE_KEY_DEPLOY_RESPONSE, respData);
            } else {
                casCsr.insertAfter(ONE_KEY_UNDEPLOY_RESPONSE, respData);
            }
        } finally {
            casCsr.destroy();
        }
        return returnData;
    }

    /**
     * Convert a collection of API Key Deployment responses to an IData response
     *
     * @param deployResponses - the collection of responses
     * @param csr             - the cursor to insert the final payload into
     */
    public static void deployResponsesToIData(Collection<ApiKeysDeployResponse> deployResponses, IDataCursor csr) {
        // A HashSet keeps no order, so the entries in the combined response need not follow the
        // order of deployResponses; callers should match results by med:key, not by position.
        Collection<IData> inDatas = new HashSet<>();
        for (ApiKeysDeployResponse nextResponse : deployResponses) {
            inDatas.add(createDeployResponse(nextResponse));
        }
        IData respData = combineResponseData(inDatas, true);
        // The payload goes in after the caller's current cursor position, and the caller still
        // owns that cursor.
        csr.insertAfter(KEY_DEPLOYMENT_RESPONSE, respData);
    }

    /**
     * Convert a collection of API Key Undeployment responses to an IData response
     *
     * @param deployResponses - the collection of responses
     * @param csr             - the cursor to insert the final payload into
     */
    public static void undeployResponsesToIData(Collection<ApiKeyUndeployResponse> deployResponses, IDataCursor csr) {
        // As with deploy responses, the HashSet drops input order, so each undeploy result is
        // identified only by its med:key.
        Collection<IData> inDatas = new HashSet<>();
        for (ApiKeyUndeployResponse nextResponse : deployResponses) {
            inDatas.add(createUndeployResponse(nextResponse));
        }
        IData respData = combineResponseData(inDatas, false);
        csr.insertAfter(KEY_UNDEPLOYMENT_RESPONSE, respData);
    }

}
