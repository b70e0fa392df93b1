/*
 * Reads the mapped value from the query parameter map by the name configured in the mapping,
 * leaving the XPath lookup and payload update to AbstractMapper.map.
 */
package com.zallador.pg.rest2soap.mapper;

import java.util.Map;

import com.zallador.apigateway.api.model.rest.maping.MappedQueryParameter;

/**
 * Maps a query parameter of the REST request into the SOAP request.
 */
public class QueryParamMapper extends AbstractMapper {

    private final MappedQueryParameter mapping;

    public QueryParamMapper(MappedQueryParameter mapping) {
        super(mapping);
        this.mapping = mapping;
    }

    @Override
    public String getParameterName() {
        return mapping.getParameter() == null ? null : mapping.getParameter().getName();
    }

    @Override
    public String getValue(Map<String, String> pathParameters, Map<String, String> queryParameters) {
        String name = getParameterName();
        // No configured name or a null map gives null, which makes map return false without
        // touching the payload.
        return name == null || queryParameters == null ? null : queryParameters.get(name);
    }
}
