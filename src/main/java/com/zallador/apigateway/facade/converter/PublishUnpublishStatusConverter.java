/*
 * Writes the status of a publish or unpublish operation into the pipeline. Only the output
 * direction does work. convertToIData serializes an APIPackageResponse to JSON, leaving out nulls
 * and sorting map keys. It converts that JSON to an IData document and stores it under
 * publishResponse, the same key the publish acknowledgement converter uses.
 */
package com.zallador.apigateway.facade.converter;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.zallador.apigateway.is.converter.AbstractConverter;
import com.zallador.apigateway.portalgateway.model.APIPackageResponse;
import com.zallador.pg.exceptions.BadRequestException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

public class PublishUnpublishStatusConverter extends AbstractConverter {

    private static final String PUBLISH_RESPONSE = "publishResponse";

    /**
     * 
     * Converts IDataCursor to respective object type.
     */
    @Override
    public Object convertToObject(IDataCursor pipelineCursor) throws BadRequestException, Exception {
        // Reading a request from the pipeline yields no object from this converter.
        return null;
    }

    /**
     * Converts object to IData Cursor.
     * 
     */
    @Override
    public void convertToIData(Object object, IDataCursor pipelineCursor) throws Exception {

        // The cast fixes the accepted type to APIPackageResponse; any other object fails with a
        // ClassCastException.
        APIPackageResponse response = (APIPackageResponse) object;
        ObjectMapper mapper = new ObjectMapper();
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        mapper.configure(SerializationFeature.ORDER_MAP_ENTRIES_BY_KEYS, true);

        String publishResponsePayload = null;

        try {
            // Only generation and mapping failures are caught below; other exceptions from
            // serialization or from jsonStringToDocument reach the caller.
            publishResponsePayload = mapper.writeValueAsString(response);
            IData apiResponseOutput = jsonStringToDocument(publishResponsePayload);
            IDataUtil.put(pipelineCursor, PUBLISH_RESPONSE, apiResponseOutput);
        } catch (JsonGenerationException | JsonMappingException e) {
            // serialization failures are ignored; no response is put into the pipeline
        }

    }

    @Override
    public void convertToIDataArray(Object[] objects, IDataCursor pipelineCursor) throws Exception {

    }

}
