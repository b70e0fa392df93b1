/*
 * Moves outbound proxy settings between pipeline documents and OutboundProxySettings objects using
 * Jackson and the inherited JSON helpers. An incoming document is bound to an object that is
 * stamped with the invoking user. A single object is written under "outboundProxySettings", and an
 * array or a map is written under "proxyServerList". Nothing in this file sets NON_NULL, so null
 * fields appear as null entries in the output documents.
 */
package com.zallador.apigateway.is.converter;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.api.model.administration.OutboundProxySettings;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.wm.app.b2b.server.InvokeState;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * OutboundProxySettings converter
 */
public class OutboundProxySettingsConvertor extends AbstractConverter {

    public static final String BEAN_NAME = "outboundProxySettingsConvertor";
    private static final PGLoggingResources LOG_RES = new PGLoggingResources(PortConverter.class, ILoggerProvider.LoggingFacility.ADMINISTRATION);
    public static final String OUTBOUND_PROXY_SETTINGS = "outboundProxySettings";

    @Override
    public Object convertToObject(IDataCursor pipelineCursor) throws BadRequestException, Exception {
        return null;
    }

    /**
     * Convert custom settings idata structure to OutboundProxySettings object
     */
    @Override
    public Object convertToObject(IData pipeline) throws BadRequestException, Exception {
        ObjectMapper mapper = new ObjectMapper();
        String outboundProxySettings = documentToJsonString(pipeline);

        // Unknown keys in the document are ignored rather than failing the bind.
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        OutboundProxySettings obs = mapper.readValue(outboundProxySettings, OutboundProxySettings.class);
        // The caller always comes from the current invoke state and replaces any caller value in
        // the payload; this needs a current user, because getName is called on it directly.
        obs.setCaller(InvokeState.getCurrentUser().getName());

        return obs;
    }

    /**
     * Convert outboundProxySetting to IData
     */
    @Override
    public void convertToIData(Object object, IDataCursor pipelineCursor) throws Exception {
        // Throws ClassCastException for any other type before anything is put into the pipeline.
        OutboundProxySettings obps = (OutboundProxySettings)object;

        ObjectMapper mapper = new ObjectMapper();
        String cs1_jsonString = mapper.writeValueAsString(obps);
        IDataUtil.put(pipelineCursor, OUTBOUND_PROXY_SETTINGS, jsonStringToDocument(cs1_jsonString));
    }

    @Override
    public void convertToIDataArray(Object[] objects, IDataCursor pipelineCursor) throws Exception {
        List<IData> obpsIdata = new ArrayList<>();
        OutboundProxySettings obps;
        ObjectMapper mapper = new ObjectMapper();

        // Every element must be an OutboundProxySettings. Output order follows input order, and an
        // empty input array yields an empty IData array.
        for (Object obj : objects) {
            obps = (OutboundProxySettings)obj;

            String responsePayload = mapper.writeValueAsString(obps);
            IData responseIData = jsonStringToDocument(responsePayload);
            obpsIdata.add(responseIData);
        }
        IDataUtil.put(pipelineCursor, "proxyServerList", obpsIdata.toArray(new IData[obpsIdata.size()]));
    }

    /**
     * Serializes the whole map as one JSON object keyed by the map's keys, so "proxyServerList"
     * holds a single document here. The array variant writes an IData array under the same key.
     */
    public void convertMapToIData(Map<String, OutboundProxySettings> results, IDataCursor cursor) throws Exception {

        ObjectMapper mapper = new ObjectMapper();
        String cs1_jsonString = mapper.writeValueAsString(results);
        IDataUtil.put(cursor, "proxyServerList", jsonStringToDocument(cs1_jsonString));
    }
}
