/*
 * Translates webMethods IData pipeline records into registered-consumer-name request models, and
 * turns response models back into a pipeline record. The three public readers all look up the same
 * top-level record and differ only in the inner array key they read: update, remove or replace
 * details. Each inner entry goes through extractNamesObject or extractRemoveDetails, which need a
 * consumer-names record and throw IllegalArgumentException without one. Replace entries are split:
 * entries with names become update requests flagged as replacing, and entries without names become
 * remove requests. responsesToIData gathers both kinds of response into one array under a single
 * output key.
 */
package com.zallador.apigateway.is.deployment;

import com.zallador.apigateway.api.model.application.RegisteredConsumerNames;
import com.zallador.apigateway.api.model.deployment.RegisteredConsumerNamesRemoveInput;
import com.zallador.apigateway.api.model.deployment.RegisteredConsumerNamesRemoveResponse;
import com.zallador.apigateway.api.model.deployment.RegisteredConsumerNamesUpdateInput;
import com.zallador.apigateway.api.model.deployment.RegisteredConsumerNamesUpdateResponse;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.utils.CollectionUtils;
import com.webmethods.sc.LocalizedMessage;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.util.Collection;
import java.util.HashSet;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Utility to convert a pipeline to a deployment model.
 */
public final class RegisteredConsumerNamesSimplePayloadConverter {
    static final PGLoggingResources LOG_RES = DeploymentPayload.LOG_RES;
    private static final String KEY_PREFIX = DeploymentPayload.getKeyPrefix();
    /**
     * Every key carries the shared prefix from DeploymentPayload, so a prefix change there renames
     * all pipeline fields read and written here.
     */
    private static final String REG_CONS_UPDATE_KEY = KEY_PREFIX + "registeredConsumerNames";
    private static final String REG_CONS_DETAILS_KEY = KEY_PREFIX + "registerUpdateInfo";
    private static final String REG_CONS_SVC_NAME_KEY = KEY_PREFIX + "serviceName";
    private static final String REG_CONS_MOD_DATE_KEY = KEY_PREFIX + "modifiedDate";
    private static final String REG_CONS_CONSUMER_NAMES_KEY = KEY_PREFIX + "consumerNames";
    private static final String REG_CONS_CONS_NAME_KEY = KEY_PREFIX + "name";
    /**
     * Remove and replace input share the update top-level key, so the inner details key alone
     * decides which reader finds entries in that record.
     */
    private static final String REG_CONS_REMOVE_KEY = REG_CONS_UPDATE_KEY;
    private static final String REG_CONS_REMOVE_DETAILS_KEY = KEY_PREFIX + "registerRemoveInfo";
    private static final String REG_CONS_REMOVE_SVC_NAME_KEY = KEY_PREFIX + "serviceName";
    private static final String REG_CONS_REMOVE_CONSUMER_NAMES_KEY = KEY_PREFIX + "consumerNames";
    private static final String REG_CONS_REMOVE_CONS_NAME_KEY = KEY_PREFIX + "name";
    /**
     * These keys describe the record built by responsesToIData: one record under registerResponses
     * holding a returnInfo array whose entries carry serviceName, consumerNames/name, status code
     * and status message.
     */
    private static final String REG_CONS_RESP_OUT_KEY = KEY_PREFIX + "registerResponses";
    private static final String ONE_REG_CONS_RESP_KEY = KEY_PREFIX + "returnInfo";
    private static final String REG_CONS_RESP_SVC_NAME_KEY = KEY_PREFIX + "serviceName";
    private static final String REG_CONS_RESP_CONSUMER_NAMES_KEY = KEY_PREFIX + "consumerNames";
    private static final String REG_CONS_RESP_CONS_NAME_KEY = KEY_PREFIX + "name";
    private static final String REG_CONS_REPLACE_KEY = REG_CONS_UPDATE_KEY;
    private static final String REG_CONS_REPLACE_DETAILS_KEY = KEY_PREFIX + "registerReplaceInfo";
    private static final String REG_CONS_REPLACE_SVC_NAME_KEY = KEY_PREFIX + "serviceName";
    private static final String REG_CONS_REPLACE_CONSUMER_NAMES_KEY = KEY_PREFIX + "consumerNames";
    private static final String REG_CONS_REPLACE_CONS_NAME_KEY = KEY_PREFIX + "name";
    private static final String STATUS_CODE_KEY = DeploymentPayload.STATUS_CODE_KEY;
    private static final String STATUS_MSG_KEY = DeploymentPayload.STATUS_MSG_KEY;

    /**
     * Private because the class holds only static helpers and is never instantiated.
     */
    private RegisteredConsumerNamesSimplePayloadConverter() {
    }

    /**
     * Extract update requests from map.
     * <p/>
     * @param inCursor pipeline
     * @param inTarget collection of incoming update requests
     * @throws DatatypeConfigurationException 
     */
    public static void iDataToUpdateRequests(IDataCursor inCursor, Collection<RegisteredConsumerNamesUpdateInput> inTarget)
    		throws DatatypeConfigurationException {
        // A missing top-level record is not an error: it is logged at debug and inTarget is left
        // unchanged.
        IData namesData = IDataUtil.getIData(inCursor, REG_CONS_UPDATE_KEY);
        if (null == namesData) {
            LOG_RES.logger().debug("0030.0536");
        } else {
            IDataCursor namesCsr = namesData.getCursor();
            try {
                IData[] allDetails = IDataUtil.getIDataArray(namesCsr, REG_CONS_DETAILS_KEY);
                // A missing details array adds nothing. Otherwise entries are appended in array
                // order, and the first malformed entry stops the loop after the earlier entries
                // have already been added to inTarget.
                if (null != allDetails) {
                    extractUpdateDetails(allDetails, inTarget);
                }
            } finally {
                if (null != namesCsr) {
                    // The cursor is destroyed in finally, so an exception from entry parsing still
                    // releases it.
                    namesCsr.destroy();
                }
            }
        }
    }

    /**
     * Extract remove requests from map.
     * <p/>
     * @param inCursor pipeline
     * @param inTarget collection of incoming remove requests
     */
    public static void iDataToRemoveRequests(IDataCursor inCursor, Collection<RegisteredConsumerNamesRemoveInput> inTarget) {
        IData namesData = IDataUtil.getIData(inCursor, REG_CONS_REMOVE_KEY);
        if (null == namesData) {
            LOG_RES.logger().debug("0030.0537");
        } else {
            IDataCursor namesCsr = namesData.getCursor();
            try {
                // This reader has the same shape as the update reader but reads the remove details
                // array, and its entries need no modified date.
                IData[] allDetails = IDataUtil.getIDataArray(namesCsr, REG_CONS_REMOVE_DETAILS_KEY);
                if (null != allDetails) {
                    extractRemoveDetails(allDetails, inTarget);
                }
            } finally {
                if (null != namesCsr) {
                    namesCsr.destroy();
                }
            }
        }
    }

    /**
     * Extract replace requests from map.
     * <p/>
     * @param inCursor pipeline
     * @param inUpdateTarget collection of incoming update requests
     * @param inRemoveTarget collection of incoming remove requests
     * @throws DatatypeConfigurationException 
     */
    public static void iDataToReplaceRequests(IDataCursor inCursor,
    										  Collection<RegisteredConsumerNamesUpdateInput> inUpdateTarget,
                                              Collection<RegisteredConsumerNamesRemoveInput> inRemoveTarget)
                                              		  throws DatatypeConfigurationException {
        IData appsData = IDataUtil.getIData(inCursor, REG_CONS_REPLACE_KEY);
        if (null == appsData) {
            LOG_RES.logger().debug("0030.0541");
        } else {
            IDataCursor appsCsr = appsData.getCursor();
            try {
                IData[] allDetails = IDataUtil.getIDataArray(appsCsr, REG_CONS_REPLACE_DETAILS_KEY);
                // Unlike the update and remove readers, this one turns a missing replace array
                // into an empty one, so extractReplaceDetails still runs and takes its no-entries
                // branch.
                if (null == allDetails) {
                    allDetails = new IData[0];
                }
                extractReplaceDetails(allDetails, inUpdateTarget, inRemoveTarget);
            } finally {
                if (null != appsCsr) {
                    appsCsr.destroy();
                }
            }
        }
    }

    /**
     * Convert update and remove responses to a map, insert into the pipeline.
     * <p/>
     * @param inUpdateResponses update Responses
     * @param inRemoveResponses remove Responses
     * @param inCursor pipeline
     */
    public static void responsesToIData(Collection<RegisteredConsumerNamesUpdateResponse> inUpdateResponses,
                                        Collection<RegisteredConsumerNamesRemoveResponse> inRemoveResponses,
                                        IDataCursor inCursor) {
        // Because the entries are collected in a HashSet, their order in the output array does not
        // follow the order of the input collections.
        Collection<IData> responseDatas = new HashSet<IData>();
        convertUpdateResponses(inUpdateResponses, responseDatas);
        convertRemoveResponses(inRemoveResponses, responseDatas);
        IData respData = combineResponseData(responseDatas);
        // The combined record is inserted after the cursor's current position, so the caller
        // controls where it lands in the pipeline.
        inCursor.insertAfter(REG_CONS_RESP_OUT_KEY, respData);
    }

    private static void extractUpdateDetails(IData[] inArray, Collection<RegisteredConsumerNamesUpdateInput> inTarget) throws DatatypeConfigurationException {
        for (IData nextData : inArray) {
            RegisteredConsumerNamesUpdateInput updateRequest = extractUpdateDetails(nextData);
            inTarget.add(updateRequest);
        }
    }

    /**
     * Parses the entry through the shared names extraction and copies its service name, modified
     * date and consumer names into an update request. The cursor is destroyed even if parsing
     * throws.
     */
    private static RegisteredConsumerNamesUpdateInput extractUpdateDetails(IData inData) throws DatatypeConfigurationException {
        RegisteredConsumerNamesUpdateInput returnRequest = null;
        IDataCursor csr = inData.getCursor();
        try {
            returnRequest = new RegisteredConsumerNamesUpdateInput();
            RegisteredConsumerNames namesObj = extractNamesObject(csr);
            returnRequest.setServiceName(namesObj.getServiceName());
            returnRequest.setModified(namesObj.getModified());
            returnRequest.setConsumerNames(namesObj.getConsumerNames());
        } finally {
            csr.destroy();
        }
        return returnRequest;
    }

    /**
     * Reads serviceName, the consumerNames record and modifiedDate from the cursor's current
     * record. A missing consumerNames record, or one without a name array, gives null and aborts
     * with IllegalArgumentException, while a null service name is passed through. For example,
     * serviceName "S" with names ["a","b"] gives an object with service "S" and consumers a and b.
     */
    private static RegisteredConsumerNames extractNamesObject(IDataCursor inCursor) throws DatatypeConfigurationException {
        RegisteredConsumerNames returnNames = null;
        String svcName = extractServiceName(inCursor, REG_CONS_SVC_NAME_KEY);
        String[] nameStrings = extractConsumerNames(inCursor, REG_CONS_CONSUMER_NAMES_KEY, REG_CONS_CONS_NAME_KEY, svcName);
        if (nameStrings == null) {
            Object[] params = {"extractConsumerNames", REG_CONS_CONS_NAME_KEY};
            LOG_RES.logger().error("0030.0517", params);
            LocalizedMessage msg = LOG_RES.newMessage("0030.0517", params);
            throw new IllegalArgumentException(msg.getMessage());
        }
        returnNames = new RegisteredConsumerNames();
        returnNames.setServiceName(svcName);
        for (String nextConsumerName : nameStrings) {
            returnNames.addConsumerName(nextConsumerName);
        }
        // The date is optional: modified is set only when stringToCalendar returns non-null, and a
        // DatatypeConfigurationException from it propagates to the caller.
        String tempString = IDataUtil.getString(inCursor, REG_CONS_MOD_DATE_KEY);
        XMLGregorianCalendar tempDate = stringToCalendar(tempString);
        if (tempDate != null) {
            returnNames.setModified(tempDate);
        }
        return returnNames;
    }

    private static String extractServiceName(IDataCursor inCursor, String inKey) {
        return IDataUtil.getString(inCursor, inKey);
    }

    /**
     * Returns null both when the consumerNames record is absent, which is logged at debug with the
     * service name, and when that record lacks the name key. Callers treat both cases as an error.
     */
    private static String[] extractConsumerNames(IDataCursor inCursor, String inAllNamesKey, String inNameKey, String inSvcName) {
        String[] returnNames = null;
        IData namesData = IDataUtil.getIData(inCursor, inAllNamesKey);
        if (null != namesData) {
            IDataCursor namesCursor = namesData.getCursor();
            try {
                // Only the inner cursor is destroyed here, so the caller's cursor stays open for
                // its remaining reads.
                returnNames = IDataUtil.getStringArray(namesCursor, inNameKey);
            } finally {
                namesCursor.destroy();
            }
        } else {
            LOG_RES.logger().debug("0030.0531", new Object[]{inSvcName});
        }
        return returnNames;
    }

    private static void extractRemoveDetails(IData[] inArray, Collection<RegisteredConsumerNamesRemoveInput> inTarget) {
        for (IData nextData : inArray) {
            RegisteredConsumerNamesRemoveInput removeRequest = extractRemoveDetails(nextData);
            inTarget.add(removeRequest);
        }
    }

    /**
     * Builds a remove request from serviceName and the name array. The service name is set first
     * so that the debug log for a missing names record can include it.
     */
    private static RegisteredConsumerNamesRemoveInput extractRemoveDetails(IData inData) {
        RegisteredConsumerNamesRemoveInput returnRequest = null;
        IDataCursor csr = inData.getCursor();
        try {
            returnRequest = new RegisteredConsumerNamesRemoveInput();
            returnRequest.setServiceName(extractServiceName(csr, REG_CONS_REMOVE_SVC_NAME_KEY));
            String[] nameStrings = extractConsumerNames(csr,
            											REG_CONS_REMOVE_CONSUMER_NAMES_KEY,
            											REG_CONS_REMOVE_CONS_NAME_KEY,
            											returnRequest.getServiceName());
            if (nameStrings == null) {
                Object[] params = {"extractConsumerNames", REG_CONS_REMOVE_CONS_NAME_KEY};
                LOG_RES.logger().error("0030.0517", params);
                LocalizedMessage msg = LOG_RES.newMessage("0030.0517", params);
                throw new IllegalArgumentException(msg.getMessage());
            }
            // An empty name array passes the null check and adds no names.
            returnRequest.addConsumerNames(nameStrings);
        } finally {
            csr.destroy();
        }
        return returnRequest;
    }

    private static void extractReplaceDetails(IData[] inArray,
            								  Collection<RegisteredConsumerNamesUpdateInput> inUpdateTarget,
                                              Collection<RegisteredConsumerNamesRemoveInput> inRemoveTarget)
                                              		  throws DatatypeConfigurationException {
        // The counts are taken before any additions, so the trace log reports how many requests
        // the replace pass added to each collection; for example, the update count goes from 2 to
        // 5 when three entries carry names.
        int startingUpdateRequestCount = inUpdateTarget.size();
        int startingRemoveRequestCount = inRemoveTarget.size();
        // An empty replace array takes the remove-all branch, which adds one name-only remove
        // request per service name returned by calculateServiceRemoveTargets.
        if (inArray.length == 0) {
            removeRequestsForAll(inRemoveTarget);
        } else {
            for (IData nextData : inArray) {
                RegisteredConsumerNames namesObj = extractNamesObject(nextData);
                // An entry whose consumer names come back null or empty, as tested by
                // CollectionUtils.eitherNullOrEmpty, becomes a remove request carrying only the
                // service name. An entry whose names record is missing entirely never reaches this
                // check, because extractNamesObject throws.
                if (hasNoConsumerNames(namesObj)) {
                    RegisteredConsumerNamesRemoveInput removeRequest = createRemoveRequest(namesObj.getServiceName());
                    inRemoveTarget.add(removeRequest);
                } else {
                    RegisteredConsumerNamesUpdateInput updateRequest = updateRequestFromNames(namesObj);
                    // The replacing flag marks update requests that come from a replace entry,
                    // unlike those built by iDataToUpdateRequests.
                    updateRequest.setReplacing(true);
                    inUpdateTarget.add(updateRequest);
                }
            }
        }
        // The size calls and parameter arrays are built only when trace logging is on.
        if (LOG_RES.logger().isTraceEnabled()) {
            int endingUpdateRequestCount = inUpdateTarget.size();
            Object[] params = {"replace", startingUpdateRequestCount, endingUpdateRequestCount};
            LOG_RES.logger().trace("0030.0542", params);
            int endingRemoveRequestCount = inRemoveTarget.size();
            params = new Object[]{"replace", startingRemoveRequestCount, endingRemoveRequestCount};
            LOG_RES.logger().trace("0030.0543", params);
        }
    }   

    private static void removeRequestsForAll(Collection<RegisteredConsumerNamesRemoveInput> inRemoveTarget) {
        Collection<String> keysToRemove = calculateServiceRemoveTargets();
        for (String nextKey : keysToRemove) {
            RegisteredConsumerNamesRemoveInput removeRequest = createRemoveRequest(nextKey);
            inRemoveTarget.add(removeRequest);
        }
    }

    private static Collection<String> calculateServiceRemoveTargets() {
        return new HashSet<String>();
    }

    /**
     * Sets only the service name and no consumer names.
     */
    private static RegisteredConsumerNamesRemoveInput createRemoveRequest(String inName) {
        RegisteredConsumerNamesRemoveInput returnRequest = new RegisteredConsumerNamesRemoveInput();
        returnRequest.setServiceName(inName);
        return returnRequest;
    }

    private static boolean hasNoConsumerNames(RegisteredConsumerNames inNamesObj) {
        String[] nameStrings = inNamesObj.getConsumerNamesArray();
        return CollectionUtils.eitherNullOrEmpty(nameStrings);
    }

    /**
     * The replace path uses this overload: it opens a cursor on one entry, delegates to the
     * cursor-based extractNamesObject and always destroys the cursor.
     */
    private static RegisteredConsumerNames extractNamesObject(IData inData) throws DatatypeConfigurationException {
        RegisteredConsumerNames returnNames = null;
        IDataCursor csr = inData.getCursor();
        try {
            returnNames = extractNamesObject(csr);
        } finally {
            csr.destroy();
        }
        return returnNames;
    }

    /**
     * Copies the service name, modified date and consumer names, and leaves the replacing flag for
     * the caller to set.
     */
    private static RegisteredConsumerNamesUpdateInput updateRequestFromNames(RegisteredConsumerNames inNames) {
        RegisteredConsumerNamesUpdateInput returnRequest = new RegisteredConsumerNamesUpdateInput();
        returnRequest.setServiceName(inNames.getServiceName());
        returnRequest.setModified(inNames.getModified());
        returnRequest.setConsumerNames(inNames.getConsumerNames());
        return returnRequest;
    }

    private static void convertUpdateResponses(Collection<RegisteredConsumerNamesUpdateResponse> inResponses, Collection<IData> inDatas) {
        for (RegisteredConsumerNamesUpdateResponse nextResponse : inResponses) {
            inDatas.add(createUpdateResponse(nextResponse));
        }
    }

    private static void convertRemoveResponses(Collection<RegisteredConsumerNamesRemoveResponse> inResponses, Collection<IData> inDatas) {
        for (RegisteredConsumerNamesRemoveResponse nextResponse : inResponses) {
            inDatas.add(createRemoveResponse(nextResponse));
        }
    }

    private static IData combineResponseData(Collection<IData> inDatas) {
        IData returnData = IDataFactory.create();
        IDataCursor casCsr = returnData.getCursor();
        try {
            // Sizing the array from the collection lets toArray fill it directly. An empty
            // collection still writes an empty returnInfo array rather than leaving out the key.
            IData[] respData = inDatas.toArray(new IData[inDatas.size()]);
            casCsr.insertAfter(ONE_REG_CONS_RESP_KEY, respData);
        } finally {
            casCsr.destroy();
        }
        return returnData;
    }

    /**
     * Builds one returnInfo entry: the service name, a consumerNames record wrapping the name
     * array, then the status code and status message, in that key order.
     */
    private static IData createUpdateResponse(RegisteredConsumerNamesUpdateResponse inResponse) {
        IData returnData = IDataFactory.create();
        IDataCursor csr = returnData.getCursor();
        try {
            csr.insertAfter(REG_CONS_RESP_SVC_NAME_KEY, inResponse.getServiceName());
            IData namesData = getNamesIData(inResponse.getConsumerNames(), REG_CONS_RESP_CONS_NAME_KEY);
            csr.insertAfter(REG_CONS_RESP_CONSUMER_NAMES_KEY, namesData);
            csr.insertAfter(STATUS_CODE_KEY, inResponse.getStatusCode());
            csr.insertAfter(STATUS_MSG_KEY, inResponse.getStatusMessage());
        } finally {
            csr.destroy();
        }
        return returnData;
    }

    /**
     * Uses the same layout as update responses, so update and remove entries in the output cannot
     * be told apart by their shape.
     */
    private static IData createRemoveResponse(RegisteredConsumerNamesRemoveResponse inResponse) {
        IData returnData = IDataFactory.create();
        IDataCursor csr = returnData.getCursor();
        try {
            csr.insertAfter(REG_CONS_RESP_SVC_NAME_KEY, inResponse.getServiceName());
            IData namesData = getNamesIData(inResponse.getConsumerNames(), REG_CONS_RESP_CONS_NAME_KEY);
            csr.insertAfter(REG_CONS_RESP_CONSUMER_NAMES_KEY, namesData);
            csr.insertAfter(STATUS_CODE_KEY, inResponse.getStatusCode());
            csr.insertAfter(STATUS_MSG_KEY, inResponse.getStatusMessage());
        } finally {
            csr.destroy();
        }
        return returnData;
    }

    /**
     * Wraps the names as a string array under inNameKey inside a fresh record; for example, a
     * collection of two names gives a two-element array.
     */
    private static IData getNamesIData(Collection<String> inNames, String inNameKey) {
        IData returnData = IDataFactory.create();
        IDataCursor csr = returnData.getCursor();
        try {
            String[] namesArray = inNames.toArray(new String[inNames.size()]);
            csr.insertAfter(inNameKey, namesArray);
        } finally {
            csr.destroy();
        }
        return returnData;
    }

    /**
     * Delegates to DeploymentPayload.stringToCalendar, and a null result from it means the
     * modified date stays unset.
     */
    private static XMLGregorianCalendar stringToCalendar(String inDateString) throws DatatypeConfigurationException {
        return DeploymentPayload.stringToCalendar(inDateString);
    }
}
