/*
 * Turns a pipeline IData document into a MigrationConfig by rendering it as JSON and reading it
 * with Jackson. Bad input is reported as BadRequestException. The cursor-based overload and both
 * output directions do no conversion.
 */
package com.zallador.apigateway.is.converter;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.migration.MigrationConfig;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.webmethods.sc.LocalizedMessage;
import com.wm.data.IData;
import com.wm.data.IDataCursor;

public class MigrationConfigConvertor extends AbstractConverter {

    private static final PGLoggingResources LOG_RES = new PGLoggingResources(MigrationConfigConvertor.class,
            ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);

    /**
     * Returns null. Only the IData overload below builds a MigrationConfig.
     */
    @Override
    public Object convertToObject(IDataCursor pipelineCursor) throws Exception {
        return null;
    }

    @Override
    public Object convertToObject(IData pipelineData) throws Exception {
        // The inherited validate runs before any conversion, and its exceptions propagate
        // unwrapped.
        validate(pipelineData);
        String configPayload = null;
        try {
            configPayload = documentToJsonString(pipelineData);
            ObjectMapper mapper = new ObjectMapper();
            // Unknown JSON properties are ignored, so extra pipeline keys do not fail the mapping.
            mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
            MigrationConfig config = mapper.readValue(configPayload, MigrationConfig.class);
            return config;
        } catch (JsonProcessingException e) {
            // The message combines the JSON payload with Jackson's original error text. It is
            // logged at debug level and becomes the BadRequestException message.
            LocalizedMessage msg = new LocalizedMessage("0300.8889",
                    new Object[] { configPayload, e.getOriginalMessage() }, LOG_RES.bundleName(), getClass().getClassLoader());
            LOG_RES.logger().debugString(msg.getMessage());
            throw new BadRequestException(msg.getMessage());
        } catch (Exception e) {
            throw new BadRequestException(e.getMessage());
        }
    }

    @Override
    public void convertToIData(Object object, IDataCursor pipelineCursor) throws Exception {
        // The output direction only logs, so the pipeline is left unchanged.
        LOG_RES.logger().debugString("Unsupported operation");
    }

    @Override
    public void convertToIDataArray(Object[] objects, IDataCursor pipelineCursor) throws Exception {
        LOG_RES.logger().debugString("Unsupported operation");
    }
}
