/*
 * Turns an incoming pipeline document into a MigrateRequest by serializing the document to JSON
 * with the inherited helper and binding that JSON with Jackson. Any failure along the way reaches
 * the caller as a BadRequestException, and JSON parse errors are also logged at debug level with
 * the raw payload. The cursor overload returns null, and the two pipeline-writing overrides only
 * log a debug line.
 */
package com.zallador.apigateway.is.converter;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.is.migration.model.MigrateRequest;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.webmethods.sc.LocalizedMessage;
import com.wm.data.IData;
import com.wm.data.IDataCursor;

public class Migrationv2RequestConverter  extends AbstractConverter {
    private static final PGLoggingResources LOG_RES = new PGLoggingResources(Migrationv2RequestConverter.class, ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);
    @Override
    public Object convertToObject(IDataCursor pipelineCursor) throws Exception {

        return null;
    }

    @Override
    public Object convertToObject(IData pipelineData) throws Exception {
        // Declared outside the try so the catch can put the raw JSON into the error message; it is
        // still null if the failure came before serialization returned.
        String sourcePayload = null;
        try {
            sourcePayload = documentToJsonString(pipelineData);
            ObjectMapper mapper = new ObjectMapper();

            // Extra fields in the request are ignored instead of rejected; only properties that
            // MigrateRequest maps are bound.
            mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
            MigrateRequest sourceRequest = mapper.readValue(sourcePayload, MigrateRequest.class);

            return sourceRequest;

        } catch (JsonProcessingException e) {
            // The message carries the payload and Jackson's original message, which leaves out
            // location details; the same text is logged and becomes the exception text.
            LocalizedMessage msg = new LocalizedMessage("0300.8889", new Object[]{sourcePayload, e.getOriginalMessage()}, LOG_RES.bundleName(), this.getClass().getClassLoader());
            LOG_RES.logger().debugString(msg.getMessage());

            throw new BadRequestException(msg.getMessage());
        } catch (Exception e) {
            // Any other exception becomes a bad request that keeps only the original message, so
            // its stack trace is not passed on.
            throw new com.zallador.pg.exceptions.BadRequestException(e.getMessage());

        }
    }

    @Override
    public void convertToIData(Object object, IDataCursor pipelineCursor) throws Exception {
        LOG_RES.logger().debugString("Unsupported operation");
    }

    @Override
    public void convertToIDataArray(Object[] objects, IDataCursor pipelineCursor) throws Exception {
        LOG_RES.logger().debugString("Unsupported operation");
    }


}
