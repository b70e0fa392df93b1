/*
 * Writes a migration status object into the pipeline as a document under "migrationStatus" by
 * serializing it to JSON with Jackson and converting that JSON back to IData. Both object-reading
 * overloads return null, and the array variant only logs a debug line.
 */
package com.zallador.apigateway.is.converter;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

public class Migrationv2StatusResponseConverter extends AbstractConverter {
    private static final PGLoggingResources LOG_RES = new PGLoggingResources(Migrationv2StatusResponseConverter.class, ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);
    @Override
    public Object convertToObject(IDataCursor pipelineCursor) throws Exception {

        return null;
    }

    @Override
    public Object convertToObject(IData pipelineData) throws Exception {

        return null;
    }

    @Override
    public void convertToIData(Object object, IDataCursor pipelineCursor) throws Exception {

        ObjectMapper mapper = new ObjectMapper();
        // NON_NULL drops null-valued properties, so unset fields are absent from the document
        // rather than present with null values.
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        String responsePayload = mapper.writeValueAsString(object);
        IData responseOutput = jsonStringToDocument(responsePayload);

        // IDataUtil.put replaces an existing "migrationStatus" entry or adds a new one.
        IDataUtil.put(pipelineCursor, "migrationStatus", responseOutput);
    }

    @Override
    public void convertToIDataArray(Object[] objects, IDataCursor pipelineCursor) throws Exception {
        LOG_RES.logger().debugString("Unsupported operation");
    }
}
