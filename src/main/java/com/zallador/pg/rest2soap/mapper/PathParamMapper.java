/*
 * Reads the mapped value from the path parameter map by the name configured in the mapping,
 * leaving the XPath lookup and payload update to AbstractMapper.map.
 */
package com.zallador.pg.rest2soap.mapper;

import java.util.Map;

import com.zallador.apigateway.api.model.rest.maping.MappedPathParameter;

/**
 * Maps a path parameter of the REST request into the SOAP request.
 */
public class PathParamMapper extends AbstractMapper {

    private final MappedPathParameter mapping;

    public PathParamMapper(MappedPathParameter mapping) {
        super(mapping);
        this.mapping = mapping;
    }

    @Override
    public String getParameterName() {
        return mapping.getPathParameter() == null ? null : mapping.getPathParameter().getName();
    }

    @Override
    public String getValue(Map<String, String> pathParameters, Map<String, String> queryParameters) {
        String name = getParameterName();
        // No configured name or a null map gives null, which makes map return false without
        // touching the payload.
        return name == null || pathParameters == null ? null : pathParameters.get(name);
    }
}
