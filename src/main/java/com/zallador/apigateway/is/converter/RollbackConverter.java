/*
 * Maps between webMethods IData documents and Rollback model objects by way of a JSON string.
 * Inbound, documentToJsonString turns the document into JSON and Jackson reads it into a Rollback.
 * Outbound, Jackson writes JSON and jsonStringToDocument turns it back into a document. Only the
 * IData overload of convertToObject does any work. Results go into the pipeline under the key
 * "rollback", as one document or as an array of them.
 */
package com.zallador.apigateway.is.converter;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.api.model.stage.Rollback;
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

/**
 * Converts an IS 'document' From IS pipeline into the respective {@link com.zallador.apigateway.api.model.stage.Rollback} instance and vice versa
 */
public class RollbackConverter extends AbstractConverter {

    public final static String BEAN_NAME = "rollbackConverter";
    
    private static final PGLoggingResources LOG_RES = new PGLoggingResources(RollbackConverter.class, ILoggerProvider.LoggingFacility.STAGE_MANAGEMENT);

    /**
     * Not used
     */
    @Override
    public Object convertToObject(IDataCursor pipelineCursor) throws BadRequestException, Exception
    {
    return null;
    }
    
    @Override
    public Object convertToObject(IData pipelineData) throws BadRequestException {
        String rollbackPayload = null;
        Rollback rollback = null;

        try {
            rollbackPayload = documentToJsonString(pipelineData);
            // Unknown properties are ignored, so a document with keys that Rollback lacks still
            // converts; a new mapper is built on each call.
            ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            rollback = mapper.readValue(rollbackPayload, Rollback.class);
            
            return rollback;
          } catch (Exception e) {
        	    // Any failure is logged with the payload and the error text, then rethrown as
        	    // BadRequestException. If documentToJsonString itself failed, the payload is
        	    // logged as null.
        	    LocalizedMessage msg = LOG_RES.newMessage("0011.0001", new Object[]{rollbackPayload, e.getMessage()});
                LOG_RES.logger().errorString(msg);
                
                throw new BadRequestException(e);
          }
    }

    @Override
    public void convertToIData(Object object, IDataCursor pipelineCursor) throws Exception {
        // A null object writes nothing to the pipeline.
        if(object == null) return;

        // A non-Rollback argument fails this cast with ClassCastException, which is outside the
        // try and so is neither logged nor wrapped.
        Rollback rollback = (Rollback) object;
        ObjectMapper mapper = new ObjectMapper();
        String rollbackResponsePayload = null;

        try {
            rollbackResponsePayload = mapper.writeValueAsString(rollback);
            IData rollbackData = jsonStringToDocument(rollbackResponsePayload);
            IDataUtil.put(pipelineCursor, "rollback", rollbackData);
          } catch (IOException e) {
        	    // Jackson's write errors are IOException subtypes, so a failed serialization lands
        	    // here.
        	    LocalizedMessage msg = LOG_RES.newMessage("0011.0001", new Object[]{rollbackResponsePayload, e.getMessage()});
                LOG_RES.logger().errorString(msg);
                
                throw new BadRequestException(e);
          }
    }

    @Override
    public void convertToIDataArray(Object[] objects, IDataCursor pipelineCursor) throws Exception {
        // Each element is serialized in input order, and the whole batch is stored as one IData[]
        // under the same "rollback" key as the single-object path. An empty input stores an empty
        // array. There is no try block, so cast and Jackson errors propagate unlogged and
        // unwrapped.
        List<IData> rollbacksIData = new ArrayList<>();
        ObjectMapper mapper = new ObjectMapper();

        for (Object object : objects) {
            Rollback rollback = (Rollback) object;
            String rollbackResponsePayload = mapper.writeValueAsString(rollback);
            IData rollbackIData = jsonStringToDocument(rollbackResponsePayload);
            rollbacksIData.add(rollbackIData);
        }

        IDataUtil.put(pipelineCursor, "rollback", rollbacksIData.toArray(new IData[rollbacksIData.size()]));
    }
}
