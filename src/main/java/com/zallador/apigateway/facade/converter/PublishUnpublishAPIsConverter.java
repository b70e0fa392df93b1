/*
 * Translates between the service pipeline and the publish/unpublish request and acknowledgement
 * types. convertToObject reads the communities, apis and $resourceID string entries from the
 * pipeline cursor. It rejects a request with no APIs or no portal gateway ID, supplies one fixed
 * community when none is given, and returns a filled PublishAPIsRequest. convertToIData serializes
 * an APIPortalPublishACK to JSON and stores it back into the pipeline as a document under
 * publishResponse.
 */
package com.zallador.apigateway.facade.converter;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.zallador.apigateway.is.converter.AbstractConverter;
import com.zallador.apigateway.portalgateway.model.APIPortalPublishACK;
import com.zallador.apigateway.portalgateway.model.PublishAPIsRequest;
import com.zallador.pg.exceptions.BadRequestException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

public class PublishUnpublishAPIsConverter extends AbstractConverter {

    /**
     * Pipeline key under which convertToIData stores the serialized acknowledgement.
     */
    private static final String PUBLISH_RESPONSE = "publishResponse";

    /**
     * 
     * Converts IDataCursor to respective object type.
     */
    @Override
    public Object convertToObject(IDataCursor pipelineCursor) throws BadRequestException, Exception {

        PublishAPIsRequest request = new PublishAPIsRequest();
        String[] communities = IDataUtil.getStringArray(pipelineCursor, "communities");
        String[] apis = IDataUtil.getStringArray(pipelineCursor, "apis");
        String portalGatewayId = IDataUtil.getString(pipelineCursor, "$resourceID");

        // The API check runs before the ID check, so a request missing both reports only the
        // absent APIs.
        if (apis == null || apis.length == 0) {
            throw new BadRequestException("No apis are selected");
        }
        if (communities == null || communities.length == 0) {
            // An absent or empty communities list is not an error; it is replaced by a one-element
            // array holding this fixed community ID.
            communities = new String[] { "3bdf8005-5685-3ef5-b132-de4681963fb6" };
        }
        if (portalGatewayId == null || portalGatewayId.isEmpty()) {
            throw new BadRequestException("Portal Gateway ID is empty");

        }

        request.setApis(apis);
        request.setCommunities(communities);
        request.setPortalId(portalGatewayId);

        return request;

    }

    /**
     * Converts object to IData Cursor.
     * 
     */
    @Override
    public void convertToIData(Object object, IDataCursor pipelineCursor) throws Exception {

        // The cast fixes the accepted type; any other object fails with a ClassCastException
        // before anything is written to the pipeline.
        APIPortalPublishACK response = (APIPortalPublishACK) object;
        ObjectMapper mapper = new ObjectMapper();
        // Null fields are left out of the JSON and map entries are written in key order, so the
        // document holds only set values in a stable order.
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        mapper.configure(SerializationFeature.ORDER_MAP_ENTRIES_BY_KEYS, true);

        String publishResponsePayload = null;

        try {
            publishResponsePayload = mapper.writeValueAsString(response);
            // The JSON text is turned back into an IData document through the inherited
            // jsonStringToDocument, so the pipeline gets a structured value rather than a string.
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
