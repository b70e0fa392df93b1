/*
 * Moves approval requests between the pipeline and the ApprovalRequest model, using a JSON string
 * as the bridge. Reading takes the approvalRequest document, renders it with the inherited
 * documentToJsonString and binds it with Jackson. Writing serialises with Jackson and turns the
 * result into a document with jsonStringToDocument. A single request is stored under
 * approvalRequest and a batch under approvalRequests. Failures on either path are logged with the
 * payload and the error text, then thrown as BadRequestException.
 */
package com.zallador.apigateway.is.converter;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.approval.model.ApprovalRequest;
import com.zallador.apigateway.is.rest.resource.handler.api.APIResourceHandler;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.webmethods.sc.LocalizedMessage;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ApprovalRequestConverter extends AbstractConverter{
    public static final String BEAN_NAME = "approvalRequestConvertor";
    /**
     * Pipeline key for the array written by convertToIDataArray. The single-object methods use the
     * literal approvalRequest instead.
     */
    public static final String APPROVAL_REQUESTS = "approvalRequests";

    private static final PGLoggingResources LOG_RES = new PGLoggingResources(APIResourceHandler.class,
            ILoggerProvider.LoggingFacility.APPROVAL);

    @Override
    public Object convertToObject(IDataCursor cursor) throws BadRequestException, Exception {
        String approvalRequestPayload = null;
        ApprovalRequest approvalRequest = null;

        // The document is read before the try, so a failure inside this cursor call is not wrapped
        // as a bad request.
        IData approvalRequestDocument = IDataUtil.getIData(cursor, "approvalRequest");

        try {

            // A missing document throws inside the try. The catch below therefore logs it a second
            // time and rethrows it wrapped in a new BadRequestException.
            if (approvalRequestDocument == null) {
                LocalizedMessage msg =  new LocalizedMessage("0002.0001", new Object[] { "", "", "" }, LOG_RES.bundleName(), getClass().getClassLoader());
                LOG_RES.logger().errorString(msg);
                throw new BadRequestException(msg.getMessage());
            }
            approvalRequestPayload = documentToJsonString(approvalRequestDocument);
            LOG_RES.logger().traceString("Processing the approval request update request for the payload" + approvalRequestPayload);
            ObjectMapper mapper = new ObjectMapper();
            approvalRequest = mapper.readValue(approvalRequestPayload, ApprovalRequest.class);
            
            return approvalRequest;
        } catch (Exception e) {
            // The payload is still null when the document was missing or rendering failed, so the
            // message then carries null in that slot.
            LocalizedMessage msg =  new LocalizedMessage("0002.0001",
                    new Object[] { "", approvalRequestPayload, e.getMessage() }, LOG_RES.bundleName(), getClass().getClassLoader());
            LOG_RES.logger().error("0002.9999", msg.getMessage());
            throw new BadRequestException(e);
        }
    }

    @Override
    public void convertToIData(Object object, IDataCursor pipelineCursor) throws Exception {
        // A null object writes nothing and leaves any existing approvalRequest entry in the
        // pipeline as it was.
        if (object == null) {
            return; // NO_OP
        }
        ApprovalRequest approvalRequest = (ApprovalRequest) object;
        ObjectMapper mapper = new ObjectMapper();
        String approvalRequestAsString = null;
        try {
            approvalRequestAsString = mapper.writeValueAsString(approvalRequest);
            IData approvalRequestData = jsonStringToDocument(approvalRequestAsString);
            IDataUtil.put(pipelineCursor, "approvalRequest", approvalRequestData);
        } catch (IOException e) {
            // Only IOException, which includes Jackson's processing errors, is mapped to a bad
            // request. Other exceptions from jsonStringToDocument pass through unchanged.
            LocalizedMessage msg = new LocalizedMessage("0002.0001",
                    new Object[] { "", approvalRequestAsString, e.getMessage() }, LOG_RES.bundleName(), getClass().getClassLoader());
            LOG_RES.logger().error("0002.9999", msg.getMessage());
            throw new BadRequestException(e);
        }

    }

    @Override
    public void convertToIDataArray(Object[] objects, IDataCursor pipelineCursor) throws Exception {
        // Builds one document per input, in input order. objects must be non-null and each element
        // must be an ApprovalRequest, or the cast fails. An empty input stores an empty array.
        List <IData> approvalRequestData = new ArrayList<>();
        ObjectMapper mapper = new ObjectMapper();
        for (Object object : objects) {
            ApprovalRequest approvalRequest = (ApprovalRequest) object;
            String approvalRequestPayload = mapper.writeValueAsString(approvalRequest);
            IData policyActionIData = jsonStringToDocument(approvalRequestPayload);
            approvalRequestData.add(policyActionIData);
        }
        IDataUtil.put(pipelineCursor, APPROVAL_REQUESTS, approvalRequestData.toArray(new IData[approvalRequestData.size()]));
    }
}
