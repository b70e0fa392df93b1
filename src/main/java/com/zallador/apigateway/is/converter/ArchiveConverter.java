/*
 * Writes archive results to the pipeline as an ArchiveResult array, wrapping each asset object in
 * a one-key JSON document named by its asset type. Reading returns null and single-object writing
 * does nothing.
 */
package com.zallador.apigateway.is.converter;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zallador.apigateway.api.model.stage.PrintArchiveResult;
import com.zallador.pg.exceptions.BadRequestException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Converts PrintArchiveResult to IData.
 */
public class ArchiveConverter extends AbstractConverter {
    public static final String BEAN_NAME = "archiveConverter";

    @Override
    public Object convertToObject(IDataCursor pipelineCursor) throws BadRequestException, Exception {
        return null;
    }

    @Override
    public void convertToIData(Object object, IDataCursor pipelineCursor) throws Exception {
    }

    @Override
    public void convertToIDataArray(Object[] objects, IDataCursor pipelineCursor) throws Exception {
        List<IData> archiveIData = new ArrayList<>();
        ObjectMapper mapper = new ObjectMapper();
        for (Object object : objects) {
            PrintArchiveResult importResult = (PrintArchiveResult) object;
            ObjectNode node = mapper.createObjectNode();
            // For asset type A and object O the node becomes {A: O}. putPOJO leaves O to be
            // serialised by writeValueAsString, so O must be serialisable by Jackson. Two results
            // with the same type still give two separate documents.
            node.putPOJO(importResult.getAssetType(), importResult.getAssetObject());
            IData iData = jsonStringToDocument(mapper.writeValueAsString(node));
            archiveIData.add(iData);
        }
        IDataUtil.put(pipelineCursor, "ArchiveResult", archiveIData.toArray(new IData[archiveIData.size()]));
    }


}
