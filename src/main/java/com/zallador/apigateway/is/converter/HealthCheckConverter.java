/*
 * Flattens a HealthResponse into top-level pipeline entries, one per component, with status
 * written first. HealthValueConverter applies one rule to each key/value pair: null values are
 * skipped, strings are stored as they are, and other values are serialised with Jackson without
 * null properties. Those serialised values are then turned into documents through convertJson. An
 * object of any other type leaves the pipeline unchanged. Reading returns null and array writing
 * does nothing.
 */
package com.zallador.apigateway.is.converter;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.is.rest.resource.handler.healthcheck.HealthResponse;
import com.zallador.apigateway.is.rest.resource.handler.healthcheck.HealthResponseKeyValuePair;
import com.zallador.pg.exceptions.BadRequestException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

public class HealthCheckConverter extends AbstractConverter{

    @Override
    public Object convertToObject(IDataCursor pipelineCursor) throws BadRequestException, Exception {
        return null;
    }

    @Override
    public void convertToIData(Object object, IDataCursor pipelineCursor) throws Exception {
        if(object instanceof HealthResponse){
        HealthResponse healthResponse = (HealthResponse) object;
        // One helper per call, sharing a single mapper and the target cursor across all ten
        // entries.
        HealthValueConverter hc = new HealthValueConverter(pipelineCursor);
        hc.convert(new HealthResponseKeyValuePair("status", healthResponse.getStatus()));
        hc.convert(healthResponse.getUi());
        hc.convert(healthResponse.getKibana());
        hc.convert(healthResponse.getElasticSearch());
        hc.convert(healthResponse.getIs());
        hc.convert(healthResponse.getTerracotta());
        hc.convert(healthResponse.getClusterHealth());
        hc.convert(healthResponse.getRuntimeHealth());
        hc.convert(healthResponse.getDestinations());
        hc.convert(healthResponse.getExternalAccounts());
        }

    }

    @Override
    public void convertToIDataArray(Object[] objects, IDataCursor pipelineCursor) throws Exception {

    }

    public IData convertJson(String json) throws Exception{
        IData jsonOutput = jsonStringToDocument(json);
        return jsonOutput;
    }

    /**
     * Non-static inner class, so it can call the enclosing convertJson and, through it, the
     * inherited jsonStringToDocument.
     */
    class HealthValueConverter{
        private ObjectMapper mapper = new ObjectMapper();
        private IDataCursor pipelineCursor;

        HealthValueConverter(IDataCursor pipelineCursor){
            mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
            this.pipelineCursor = pipelineCursor;
        }

        void convert(HealthResponseKeyValuePair kv) throws Exception{
            // A String value, such as the status, is stored directly under its key. Any other
            // non-null value becomes a nested document under that key.
            if(kv.getValue() != null){
                if(kv.getValue() instanceof String) {
                    IDataUtil.put(pipelineCursor, kv.getKey(), kv.getValue());
                }else {
                    String pl = mapper.writeValueAsString(kv.getValue());
                    IData jsonOutput = convertJson(pl);
                    IDataUtil.put(pipelineCursor, kv.getKey(), jsonOutput);
                }
            }

        }
    }
}
