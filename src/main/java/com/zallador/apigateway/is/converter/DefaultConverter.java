/*
 * Generic Jackson-backed converter set up with a pipeline key for one object, a key for arrays,
 * and the class to bind into. Reading needs the IData form, because the IDataCursor form returns
 * null. GatewayScopeConverter is a ready-made instance for GatewayScope that uses the keys scope
 * and scopes.
 */
package com.zallador.apigateway.is.converter;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.api.model.solution.GatewayScope;
import com.zallador.pg.exceptions.BadRequestException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.util.ArrayList;
import java.util.List;

public class DefaultConverter  <T, K extends ConverterContext> extends AbstractConverter<T, K> {

    private final Class<T> entityClass;

    private final String fieldName;

    private final String fieldNamePlural;

    public DefaultConverter(String fieldName, String fieldNamePlural, Class<T> entityClass) {
        this.entityClass = entityClass;
        this.fieldName = fieldName;
        this.fieldNamePlural = fieldNamePlural;
    }

    @Override
    public T convertToObject(IDataCursor pipelineCursor) throws BadRequestException, Exception {
        return null;
    }

    @Override
    public T convertToObject(IData pipelineData) throws BadRequestException, Exception {
        String strategyPayload = documentToJsonString(pipelineData);
        ObjectMapper mapper = new ObjectMapper();

        return mapper.readValue(strategyPayload, entityClass);
    }

    @Override
    public void convertToIData(T object, IDataCursor pipelineCursor) throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        String json = mapper.writeValueAsString(object);
        // Overwrites any existing entry under fieldName.
        IDataUtil.put(pipelineCursor, fieldName, jsonStringToDocument(json));
    }

    @Override
    public void convertToIDataArray(T[] objects, IDataCursor pipelineCursor) throws Exception {
        // Keeps input order, and objects must be non-null. The result is stored under
        // fieldNamePlural, and an empty input stores an empty array.
        List<IData> result = new ArrayList<IData>();
        ObjectMapper mapper = new ObjectMapper();
        for (T object : objects) {
            String payload = mapper.writeValueAsString(object);
            IData solutionIData = jsonStringToDocument(payload);
            result.add(solutionIData);
        }
        IDataUtil.put(pipelineCursor, fieldNamePlural,
                result.toArray(new IData[result.size()]));
    }

    /**
     * Empty context type that only fixes the K parameter for GatewayScopeConverter.
     */
    public static class GatewayScopeConverterContext implements ConverterContext {}

    public static class GatewayScopeConverter extends DefaultConverter <GatewayScope, GatewayScopeConverterContext> {

        public GatewayScopeConverter() {
            super("scope", "scopes", GatewayScope.class);
        }
    }
}
