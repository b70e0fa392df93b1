/*
 * Binds a whole pipeline document to a Shutdown object. The IData overload of convertToObject
 * calls the inherited validate on the document, serializes it to JSON and reads it with Jackson.
 * The cursor overload returns null, and both output methods throw UnsupportedOperationException,
 * so only the input direction produces a result.
 */
package com.zallador.apigateway.is.converter;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.api.model.shutdown.Shutdown;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.webmethods.sc.LocalizedMessage;
import com.wm.data.IData;
import com.wm.data.IDataCursor;

import java.io.IOException;

public class ShutdownConvertor extends AbstractConverter {

    private static final PGLoggingResources LOG_RES = new PGLoggingResources(ShutdownConvertor.class, ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);

    @Override
    public Object convertToObject(IDataCursor pipelineCursor) throws Exception {
        return null;
    }

    @Override
    public Object convertToObject(IData pipelineData) throws Exception {

        validate(pipelineData);
        // Declared before the try so the catch can include the JSON text, which stays null if
        // serialization itself failed.
        String payload = null;
        try {
            payload = documentToJsonString(pipelineData);
            ObjectMapper mapper = new ObjectMapper();
            Shutdown shutdown = mapper.readValue(payload, Shutdown.class);
            return shutdown;

        } catch (IOException e) {
            // Jackson's parse and mapping errors are IOExceptions, so they land here. The message
            // is logged only at debug level and carried in the BadRequestException together with
            // the cause.
            LocalizedMessage msg = new LocalizedMessage("0004.0001", new Object[] { payload, e.getMessage() }, LOG_RES.bundleName(), getClass().getClassLoader());
            LOG_RES.logger().debugString(msg.getMessage());
            throw new BadRequestException(msg.getMessage(), e);
        }
    }

    @Override
    public void convertToIData(Object object, IDataCursor pipelineCursor) throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public void convertToIDataArray(Object[] objects, IDataCursor pipelineCursor) throws Exception {
        throw new UnsupportedOperationException();
    }
}
