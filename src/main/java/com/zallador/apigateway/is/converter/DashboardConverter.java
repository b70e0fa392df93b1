/*
 * Writes any object to the pipeline as a dashboard document through Jackson. Reading returns null
 * and array writing is a no-op.
 */
package com.zallador.apigateway.is.converter;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

public class DashboardConverter extends AbstractConverter {

    public final static String DASHBOARD = "dashboard";
    
    @Override
    public Object convertToObject(IDataCursor pipelineCursor) throws Exception {
        
        return null;
    }

    @Override
    public void convertToIData(Object object, IDataCursor pipelineCursor) throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        // Null-valued properties are dropped, so absent fields do not appear as null entries in
        // the document.
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        IData dashboardDocument = jsonStringToDocument(mapper.writeValueAsString(object));
        IDataUtil.put(pipelineCursor, DASHBOARD, dashboardDocument);
    }

    @Override
    public void convertToIDataArray(Object[] objects, IDataCursor pipelineCursor) throws Exception {
        // Not implemented
    }

}
