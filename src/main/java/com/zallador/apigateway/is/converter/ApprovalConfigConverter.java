/*
 * Converts ApprovalConfiguration objects to and from IData through JSON with Jackson. On input the
 * IData becomes a JSON string that is read into the model; on output the model is written to JSON
 * and parsed back into IData. A single configuration travels under the approvalConfig key, and
 * arrays are written under approvalConfigurations. The cursor-based methods log failures with a
 * localized message and rethrow them as BadRequestException, while the IData and array methods let
 * exceptions pass unwrapped.
 */
package com.zallador.apigateway.is.converter;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.approval.model.ApprovalConfiguration;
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

public class ApprovalConfigConverter extends AbstractConverter {

    // bean name and pipeline key
    public static final String BEAN_NAME = "approvalConfigConvertor";
    /**
     * Pipeline key under which convertToIDataArray puts the array of configuration documents.
     */
    public static final String APPROVAL_CONFIGURATIONS = "approvalConfigurations";
    private static final PGLoggingResources LOG_RES = new PGLoggingResources(APIResourceHandler.class,
            ILoggerProvider.LoggingFacility.APPROVAL);

    /**
     * The whole pipeline document is taken as the configuration, and Jackson errors propagate
     * unwrapped.
     */
    @Override
    public Object convertToObject(IData pipelineData) throws Exception {
        String approvalConfigPayload = documentToJsonString(pipelineData);
        ObjectMapper mapper = new ObjectMapper();
        ApprovalConfiguration approvalConfiguration = mapper.readValue(approvalConfigPayload,
                ApprovalConfiguration.class);
        return approvalConfiguration;
    }

    @Override
    public Object convertToObject(IDataCursor cursor) throws Exception {
        String approvalConfigPayload = null;
        ApprovalConfiguration approvalConfiguration = null;
        IData approvalConfigDocument = IDataUtil.getIData(cursor, "approvalConfig");
        try {

            // The BadRequestException thrown for a missing approvalConfig document is itself
            // caught by the handler below, logged a second time and rethrown wrapped in a new
            // BadRequestException.
            if (approvalConfigDocument == null) {
                // log error and raise exception
                LocalizedMessage msg = new LocalizedMessage("0002.0001", new Object[] { "", "", "" },
                        LOG_RES.bundleName(), getClass().getClassLoader());
                LOG_RES.logger().errorString(msg);
                throw new BadRequestException(msg.getMessage());
            } else {
                approvalConfigPayload = documentToJsonString(approvalConfigDocument);
                LOG_RES.logger()
                        .traceString("Processing the approval config create request for the payload"+ approvalConfigPayload);
                ObjectMapper mapper = new ObjectMapper();
                // Any Jackson parse or mapping failure ends in the catch block below as
                // BadRequestException.
                approvalConfiguration = mapper.readValue(approvalConfigPayload, ApprovalConfiguration.class);
                return approvalConfiguration;
            }
        } catch (Exception e) {
            // log error and raise exception
            LocalizedMessage msg = new LocalizedMessage("0002.0001", new Object[] { "", approvalConfigPayload,
                    e.getMessage() }, LOG_RES.bundleName(), getClass().getClassLoader());
            // The logged message includes the payload when conversion got that far; the payload is
            // still null if the document was missing.
            LOG_RES.logger().error("0002.9999", msg.getMessage());
            throw new BadRequestException(e);
        }
    }

    @Override
    public void convertToIData(Object object, IDataCursor pipelineCursor) throws Exception {
        // A null object writes nothing, leaving the pipeline unchanged.
        if (object == null) {
            return;
        }
        ApprovalConfiguration approvalConfiguration = (ApprovalConfiguration) object;
        ObjectMapper mapper = new ObjectMapper();
        String approvalConfigAsString = null;
        try {
            approvalConfigAsString = mapper.writeValueAsString(approvalConfiguration);
            // The configuration goes from object to JSON to IData under approvalConfig. Jackson's
            // JsonProcessingException is an IOException, so serialization failures are caught and
            // rethrown as BadRequestException.
            IData approvalConfigData = jsonStringToDocument(approvalConfigAsString);
            IDataUtil.put(pipelineCursor, "approvalConfig", approvalConfigData);
            return;
        } catch (IOException e) {
            // log error and raise exception
            LocalizedMessage msg = new LocalizedMessage("0002.0001", new Object[] { "", approvalConfigAsString,
                    e.getMessage() }, LOG_RES.bundleName(), getClass().getClassLoader());
            LOG_RES.logger().error("0002.9999", msg.getMessage());
            throw new BadRequestException(e);
        }
    }

    @Override
    public void convertToIDataArray(Object[] objects, IDataCursor pipelineCursor) throws Exception {
        // Every element must be an ApprovalConfiguration. Exceptions propagate without wrapping,
        // and an empty input still writes an empty array.
        List<IData> approvalConfigData = new ArrayList<IData>();
        ObjectMapper mapper = new ObjectMapper();
        for (Object object : objects) {
            ApprovalConfiguration approvalConfiguration = (ApprovalConfiguration) object;
            String approvalConfigPayload = mapper.writeValueAsString(approvalConfiguration);
            IData policyActionIData = jsonStringToDocument(approvalConfigPayload);
            approvalConfigData.add(policyActionIData);
        }
        IDataUtil.put(pipelineCursor, APPROVAL_CONFIGURATIONS,
                approvalConfigData.toArray(new IData[approvalConfigData.size()]));
    }
}
