/*
 * Writes ClusterSettings to the pipeline as a clusterSettings document, using Jackson and the
 * inherited jsonStringToDocument. Reading returns null and array writing does nothing.
 */
package com.zallador.apigateway.is.converter;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.api.model.administration.ClusterSettings;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

public class ClusterSettingsConvertor extends AbstractConverter{

    public static final String BEAN_NAME = "clusterSettingsConvertor";
    private static final PGLoggingResources LOG_RES = new PGLoggingResources(PortConverter.class, ILoggerProvider.LoggingFacility.ADMINISTRATION);

    @Override
    public Object convertToObject(IDataCursor pipelineCursor) throws BadRequestException, Exception {
        return null;
    }

    @Override
    public void convertToIData(Object object, IDataCursor pipelineCursor) throws Exception {
        // There is no null guard or exception mapping here, so Jackson and conversion errors
        // propagate as thrown. object must be a ClusterSettings, or the cast fails.
        ClusterSettings cs = (ClusterSettings) object;
        ObjectMapper mapper = new ObjectMapper();
        String cs_jsonString = mapper.writeValueAsString(cs);
        IDataUtil.put(pipelineCursor, "clusterSettings", jsonStringToDocument(cs_jsonString));
    }

    @Override
    public void convertToIDataArray(Object[] objects, IDataCursor pipelineCursor) throws Exception {
        
    }
}
