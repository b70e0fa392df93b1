package com.zallador.apigateway.is.deployment;

import com.zallador.apigateway.api.model.deployment.VirtualServiceDeployInput;
import com.zallador.apigateway.api.model.deployment.VirtualServiceDeployResponse;
import com.zallador.apigateway.api.model.deployment.VirtualServiceUndeployInput;
import com.zallador.apigateway.api.model.deployment.VirtualServiceUndeployResponse;
import com.zallador.pg.logging.PGLoggingResources;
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
 * Convertor helper: converts to/from name/value representation of service deployment requests
 */
public final class ServicesSimplePayloadConverter {

    /**
     * Shares DeploymentPayload's logging resources, so message codes logged here come from the
     * same resources.
     */
    static final PGLoggingResources LOG_RES = DeploymentPayload.LOG_RES;

    // service deployment tags
    private final static String KEY_PREFIX = "med:";
    /**
     * The incoming IData is read by these "med:"-prefixed names, so renaming a constant changes
     * which input entries are found.
     */
    private final static String SVCS_DEPLOY_KEY = KEY_PREFIX + "serviceInfos";
    private final static String SVC_DETAILS_KEY = KEY_PREFIX + "serviceDeployInfo";
    private final static String SVC_NAME_KEY = KEY_PREFIX + "name";
    private final static String SVC_KEY_KEY = KEY_PREFIX + "key";
    private final static String SVC_DISPLAY_NAME = KEY_PREFIX + "displayName";
    private final static String SVC_SCHEMA_VERSION_KEY = KEY_PREFIX + "vsdSchemaVersion";
    private final static String SVC_MOD_DATE_KEY = KEY_PREFIX + "modifiedDate";
    private final static String SVC_VSD_BYTES_KEY = KEY_PREFIX + "vsdDoc";
    private final static String SVC_WSDL_JAR_KEY = KEY_PREFIX + "wsdlJarBytes";

    // service undeployment requests
    private final static String SVCS_UNDEPLOY_KEY = KEY_PREFIX + "serviceInfos";
    /**
     * This key resolves to the same "med:serviceInfos" container as SVCS_DEPLOY_KEY. Deploy and
     * undeploy entries are told apart by the detail key inside it ("serviceDeployInfo" versus
     * "serviceUndeployInfo") and by the request type chosen in SimpleDeploymentPayload.
     */
    private final static String SVC_UNDEPLOY_DETAILS_KEY = KEY_PREFIX + "serviceUndeployInfo";
    private final static String SVC_UNDEPLOY_NAME_KEY = KEY_PREFIX + "name";
    private final static String SVC_UNDEPLOY_KEY_KEY = KEY_PREFIX + "key";

    // service deployment responses
    private final static String SVC_RESP_OUT_KEY = KEY_PREFIX + "serviceResponses";
    /**
     * One array under this key holds every response row, deploy and undeploy alike, inside the
     * "med:serviceResponses" document.
     */
    private final static String ONE_SVC_RESP_KEY = KEY_PREFIX + "returnInfo";
    private final static String SVC_RESP_KEY_KEY = KEY_PREFIX + "key";
    private final static String SVC_ENDPOINTS_KEY = KEY_PREFIX + "bindingEndPoints";
    private final static String SVC_ENDPOINT_KEY = KEY_PREFIX + "endPoint";
    private final static String STATUS_CODE_KEY = DeploymentPayload.STATUS_CODE_KEY;
    private final static String STATUS_MSG_KEY = DeploymentPayload.STATUS_MSG_KEY;


    /**
     * Hidden constructor
     */
    private ServicesSimplePayloadConverter() {
        // all methods are static
    }


    /**
     * Converts from iData to deployment request objects
     * @param  inCursor Container of incoming name/value representation of deployment requests
     * @param  inTarget Container for the method to put converted representation of deployment requests
     * @throws DatatypeConfigurationException Any date number conversion problems are wrapped in
     *         this exception
     */
    public static void iDataToDeployRequests(IDataCursor inCursor, Collection<VirtualServiceDeployInput> inTarget)
        throws DatatypeConfigurationException {

        // An absent container is not an error. Only a debug message is logged and inTarget is left
        // untouched.
        IData svcsData = IDataUtil.getIData(inCursor, SVCS_DEPLOY_KEY);
        if (svcsData == null) {
            LOG_RES.logger().debug("0030.0521");
        } else {
            IDataCursor svcsCsr = svcsData.getCursor();
            try {
                // A container without detail entries also adds nothing. Otherwise each array
                // element becomes exactly one request.
                IData[] allDetails = IDataUtil.getIDataArray(svcsCsr, SVC_DETAILS_KEY);
                if (allDetails != null) {
                    extractDeployDetails(allDetails, inTarget);
                }
            } finally {
                if (svcsCsr != null) {
                    // Runs even when a date conversion or a missing VSD aborts extraction
                    // part-way.
                    svcsCsr.destroy();
                }
            }
        }
    }

    /**
     * Converts from iData request objects to the required undeployment request objects.
     * @param  inCursor Container of incoming name/value representation of deployment requests
     * @param  inTarget Container for the method to put converted representation of deployment requests
     * @throws DatatypeConfigurationException Any date number conversion problems are wrapped in
     *         this exception
     */
    public static void iDataToUndeployRequests(IDataCursor inCursor, Collection<VirtualServiceUndeployInput> inTarget)
        throws DatatypeConfigurationException {

        // Same contract as the deploy path: an absent container only logs at debug and adds
        // nothing.
        IData svcsData = IDataUtil.getIData(inCursor, SVCS_UNDEPLOY_KEY);
        if (svcsData == null) {
            LOG_RES.logger().debug("0030.0529");
        } else {
            IDataCursor svcsCsr = svcsData.getCursor();
            try {
                IData[] allDetails = IDataUtil.getIDataArray(svcsCsr, SVC_UNDEPLOY_DETAILS_KEY);
                if (allDetails != null) {
                    extractUndeployDetails(allDetails, inTarget);
                }
            } finally {
                if (svcsCsr != null) {
                    svcsCsr.destroy();
                }
            }
        }
    }

    /**
     * Converts from raw response datatypes into name/value pairs, then appends result to iData input
     * @param vsDeployResponses Various deployment response objects
     * @param inUndeployResponses Various undeployment response objects
     * @param inCursor The output container handling details of the responses
     */
    public static void responsesToIData(Collection<VirtualServiceDeployResponse> vsDeployResponses,
        Collection<VirtualServiceUndeployResponse> inUndeployResponses, IDataCursor inCursor) {
        // A HashSet is used, so the order of rows in the output array follows hash iteration, not
        // the order of the input collections. Deploy and undeploy rows may end up interleaved.
        Collection<IData> responseDatas = new HashSet<IData>();

        // think of each response as one input row
        convertDeployResponses(vsDeployResponses, responseDatas);
        // Neither collection is null-checked before iteration, so callers pass empty collections
        // when there are no responses of a kind.
        convertUndeployResponses(inUndeployResponses, responseDatas);
        IData respData = combineResponseData(responseDatas);
        // insertAfter adds a new entry after the cursor position. It does not replace an existing
        // entry with the same key.
        inCursor.insertAfter(SVC_RESP_OUT_KEY, respData);
    }


    /**
     * Extracts details for individual deployment requests, adding results to the supplied collection
     * @param inArray Array of input deployment request objects
     * @param inTarget Object that will handle request objects converted from the input name/value pairs
     * @throws DatatypeConfigurationException Any date number conversion problems are wrapped in
     *        this exception
     */
    private static void extractDeployDetails(IData[] inArray, Collection<VirtualServiceDeployInput> inTarget)
        throws DatatypeConfigurationException {
        // Requests are added in input order. If one entry fails, for example with a missing VSD,
        // the exception stops the loop and the entries already added stay in inTarget.
        for (IData nextData : inArray) {
            VirtualServiceDeployInput deployRequest = extractDeployDetails(nextData);
            inTarget.add(deployRequest);
        }
    }

    /**
     * Takes the input name/value pair and creates a service deployment request
     * @param inData Current name/value parameters for a service deployment
     * @return The new deployment request
     * @throws DatatypeConfigurationException Any date number conversion problems are wrapped in
     *        this exception
     */
    private static VirtualServiceDeployInput extractDeployDetails(IData inData) throws DatatypeConfigurationException {
        VirtualServiceDeployInput returnRequest = null;
        IDataCursor csr = inData.getCursor();
        try {
            returnRequest = new VirtualServiceDeployInput();
            returnRequest.setName(IDataUtil.getString(csr, SVC_NAME_KEY));
            returnRequest.setKey(IDataUtil.getString(csr, SVC_KEY_KEY));
            returnRequest.setServiceDisplayName(IDataUtil.getString(csr, SVC_DISPLAY_NAME));
            returnRequest.setVsdSchemaVersion(IDataUtil.getString(csr, SVC_SCHEMA_VERSION_KEY));
            // The modified date is optional. When conversion yields null, the deployed date is
            // simply not set.
            String tempString = IDataUtil.getString(csr, SVC_MOD_DATE_KEY);
            XMLGregorianCalendar modDate = stringToCalendar(tempString);
            if (modDate != null) {
                returnRequest.setDeployedDate(modDate);
            }

            // The VSD is mandatory and checked before the jar is decoded, so a request without a
            // VSD fails without decoding the jar.
            transferVsd(returnRequest, csr);

            // wsdl schema jar
            transferWsdlSchemaJar(returnRequest, csr);
        } finally {
            csr.destroy();
        }
        // The dump runs after the cursor is released, and inspect() is only called when debug
        // logging is on.
        if (LOG_RES.logger().isDebugEnabled()) {
            Object[] params = { returnRequest.inspect() };
            LOG_RES.logger().debug("0030.9999", params);
        }
        return returnRequest;
    }

    /**
     * Converts the raw VSD into the name/value pair
     * @param inRequest The current deployment input object
     * @param inCursor The transient iData container currently be processed (input and output)
     */
    private static void transferVsd(VirtualServiceDeployInput inRequest, IDataCursor inCursor) {
        // a missing or empty VSD is rejected
        String rawString = IDataUtil.getString(inCursor, SVC_VSD_BYTES_KEY);
        // Null and empty strings are both rejected. The service name is logged as an error and the
        // same localized message is thrown as IllegalArgumentException.
        if (DeploymentPayload.neitherNullNorEmpty(rawString)) {
            inRequest.setVsdString(rawString);
        } else {
            Object[] params = { inRequest.getName() };
            LOG_RES.logger().error("0030.0528", params);
            LocalizedMessage msg = LOG_RES.newMessage("0030.0528", params);
            throw new IllegalArgumentException(msg.getMessage());
        }
    }

    /**
     * Converts the raw WSDL schema jar into the name/value pair
     * @param inRequest The current deployment input object
     * @param inCursor The transient iData container currently be processed (input and output)
     */
    private static void transferWsdlSchemaJar(VirtualServiceDeployInput inRequest, IDataCursor inCursor) {

        String rawString = IDataUtil.getString(inCursor, SVC_WSDL_JAR_KEY);
        // Unlike the VSD, a missing or empty jar string is accepted and the WSDL bytes are left
        // unset.
        if (DeploymentPayload.neitherNullNorEmpty(rawString)) {
            byte[] decodedBytes = decodeToBytes(rawString);
            inRequest.setWsdlBytes(decodedBytes);
            if (LOG_RES.logger().isTraceEnabled()) {
                // The trace reports the decoded byte count, not the length of the encoded string.
                Object[] params = { decodedBytes.length };
                LOG_RES.logger().trace("0030.0642", params);
            }
        }
    }

    /**
     * Extracts details for individual undeployment requests, adding results to the supplied collection
     * @param inArray Array of input deployment request objects
     * @param inTarget Object that will handle request objects converted from the input name/value pairs
     */
    private static void extractUndeployDetails(IData[] inArray, Collection<VirtualServiceUndeployInput> inTarget) {
        for (IData nextData : inArray) {
            VirtualServiceUndeployInput undeployRequest = extractUndeployDetails(nextData);
            inTarget.add(undeployRequest);
        }
    }

    /**
     * Takes the input name/value pair and creates a service undeployment request
     * @param inData Current name/value parameters for a service deployment
     * @return The new undeployment request
     */
    private static VirtualServiceUndeployInput extractUndeployDetails(IData inData) {
        VirtualServiceUndeployInput returnRequest = null;
        // Undeploy entries carry only name and key. No date or document is read, so this path
        // cannot throw DatatypeConfigurationException.
        IDataCursor csr = inData.getCursor();
        try {
            returnRequest = new VirtualServiceUndeployInput();
            returnRequest.setName(IDataUtil.getString(csr, SVC_UNDEPLOY_NAME_KEY));
            returnRequest.setKey(IDataUtil.getString(csr, SVC_UNDEPLOY_KEY_KEY));
        } finally {
            csr.destroy();
        }

        if (LOG_RES.logger().isDebugEnabled()) {
            Object[] params = { returnRequest.inspect() };
            LOG_RES.logger().debug("0030.9999", params);
        }
        return returnRequest;
    }

    /**
     * Converts from raw response datatypes into name/value pairs
     * @param inResponses Various deployment response objects
     * @param inDatas The output container handling details of the deployment responses
     */
    private static void convertDeployResponses(Collection<VirtualServiceDeployResponse> inResponses,
        Collection<IData> inDatas) {

        for (VirtualServiceDeployResponse nextResponse : inResponses) {
            inDatas.add(createDeployResponse(nextResponse));
        }
    }


    /**
     * Converts from raw response datatypes into name/value pairs
     * @param inResponses Undeployment response objects
     * @param inDatas The output container handling details of the undeployment responses
     */
    private static void convertUndeployResponses(Collection<VirtualServiceUndeployResponse> inResponses,
        Collection<IData> inDatas) {

        for (VirtualServiceUndeployResponse nextResponse : inResponses) {
            inDatas.add(createUndeployResponse(nextResponse));
        }
    }

    /**
     * Combines raw details into the name/value pair
     * @param inDatas Details need to be compacted
     * @return The name/value pair representation
     */
    private static IData combineResponseData(Collection<IData> inDatas) {
        IData returnData = IDataFactory.create();
        IDataCursor casCsr = returnData.getCursor();
        try {
            // The array is sized from the collection, so an empty collection still yields an entry
            // holding a zero-length array.
            IData[] respData = inDatas.toArray(new IData[inDatas.size()]);
            casCsr.insertAfter(ONE_SVC_RESP_KEY, respData);
        } finally {
            casCsr.destroy();
        }
        return returnData;
    }

    /**
     * Converts from raw response datatypes into a name/values pair
     * @param inResponse A deployment response object to be processed
     * @return The name/value pair representation of the same response
     */
    private static IData createDeployResponse(VirtualServiceDeployResponse inResponse) {
        IData returnData = IDataFactory.create();
        IDataCursor csr = returnData.getCursor();
        try {
            // Deploy and undeploy rows use the same keys: key, status code, status message and
            // endpoints.
            csr.insertAfter(SVC_RESP_KEY_KEY, inResponse.getKey());
            csr.insertAfter(STATUS_CODE_KEY, inResponse.getStatusCode());
            csr.insertAfter(STATUS_MSG_KEY, inResponse.getStatusMessage());
            IData endpointsData = createDistributeEndpointsOutput(inResponse);
            csr.insertAfter(SVC_ENDPOINTS_KEY, endpointsData);
        } finally {
            csr.destroy();
        }
        return returnData;
    }

    /**
     * Extracts details for service deployment responses
     * @param inResponse The deployment response
     * @return The name/value representation of the endpoint data
     */
    private static IData createDistributeEndpointsOutput(VirtualServiceDeployResponse inResponse) {
        IData returnData = IDataFactory.create();
        IDataCursor csr = returnData.getCursor();
        try {
            if (inResponse != null) {
                Collection<String> epList = inResponse.getBindingEndPoints();
                // Deploy endpoints are stored as a single String[] value under "med:endPoint". For
                // example, two endpoints give one entry holding a two-element array.
                String[] epArray = epList.toArray(new String[epList.size()]);
                csr.insertAfter(SVC_ENDPOINT_KEY, epArray);
                if (LOG_RES.logger().isDebugEnabled()) {
                    Object[] params = { epList };
                    LOG_RES.logger().debug("0030.0643", params);
                }
            } else {
                LOG_RES.logger().debug("0030.0513", new Object[] { "Endpoints" });
            }
        } finally {
            csr.destroy();
        }
        return returnData;
    }

    /**
     * Converts from raw response datatypes into a name/values pair
     * @param inResponse An undeployment response to convert
     * @return The name/value pair data
     */
    private static IData createUndeployResponse(VirtualServiceUndeployResponse inResponse) {
        IData returnData = IDataFactory.create();
        IDataCursor csr = returnData.getCursor();
        try {
            csr.insertAfter(SVC_RESP_KEY_KEY, inResponse.getKey());
            csr.insertAfter(STATUS_CODE_KEY, inResponse.getStatusCode());
            csr.insertAfter(STATUS_MSG_KEY, inResponse.getStatusMessage());
            IData endpointsData = createDistributeEndpointsOutput(inResponse);
            csr.insertAfter(SVC_ENDPOINTS_KEY, endpointsData);
        } finally {
            csr.destroy();
        }
        return returnData;
    }

    /**
     * Converts from raw response datatypes into name/values pair
     * @param inResponse The undeployment response
     * @return The name/value pair for the endpoint data
     */
    private static IData createDistributeEndpointsOutput(VirtualServiceUndeployResponse inResponse) {
        IData returnData = IDataFactory.create();
        IDataCursor csr = returnData.getCursor();
        try {
            if (inResponse != null) {
                Collection<String> epList = inResponse.getBindingEndPoints();
                // Undeploy endpoints are inserted as one entry per endpoint, all under the same
                // "med:endPoint" key, rather than as one array. With no endpoints the returned
                // document is empty.
                for (String nextEp : epList) {
                    csr.insertAfter(SVC_ENDPOINT_KEY, nextEp);
                }
                if (LOG_RES.logger().isDebugEnabled()) {
                    Object[] params = { epList };
                    LOG_RES.logger().debug("0030.0643", params);
                }
            } else {
                LOG_RES.logger().trace("0030.0513", new Object[] { "Endpoints" });
            }
        } finally {
            csr.destroy();
        }
        return returnData;
    }

    /**
     * Converts from a displayable string to the correct time/date
     * @param inDateString The string, in the standard format
     * @return The calendar data object
     * @throws DatatypeConfigurationException Any date number conversion problems are wrapped in
     *          this exception
     */
    private static XMLGregorianCalendar stringToCalendar(String inDateString) throws DatatypeConfigurationException {
        return DeploymentPayload.stringToCalendar(inDateString);
    }

    /**
     * Converts string to a series of 'raw' binary bytes
     * @param inString String representation of all of the data
     * @return Series of bytes
     */
    private static byte[] decodeToBytes(String inString) {
        return DeploymentPayload.decodeToBytes(inString);
    }

}
