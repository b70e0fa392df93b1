/*
 * Turns a request's JSON body and URL query parameters into a typed object. The body and the
 * parsed query map are merged into one map before being converted to the target class.
 */
package com.zallador.apigateway.runtime.provider.service.internal;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.api.content.type.IContent;
import com.zallador.pg.dispatch.ServiceFinderMatch;
import com.zallador.pg.utils.BaseUtils;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.synapse.MessageContext;

public class JSONRequest {

    public <T>T convertContent(IContent content, Class<T> clazz, Map<String, List<String>> queryParams) throws IOException {
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        // A null body is parsed as an empty object, so only query parameters reach the result.
        Map obj = mapper.readValue(content.getAsString()==null?"{}":content.getAsString(), Map.class);
        // Query values are lists of strings and overwrite body fields of the same name, so target
        // fields must accept a list.
        obj.putAll(queryParams);
        return mapper.convertValue(obj,clazz);
    }

    public Map<String, List<String>> getQueryParameterValuesMap(MessageContext synMsgContext) {
    	Map<String, List<String>> result = null;
        ServiceFinderMatch requestUrl = ((ServiceFinderMatch) synMsgContext.getProperty("client.request.url-parts"));
        String queryOption = requestUrl.getQueryOption();
        // The stored query option begins with '?', so it is stripped before BaseUtils parses the
        // pairs; for "?a=1" the parser receives "a=1".
        if (!StringUtils.isEmpty(queryOption)) {
			// remove the '?'
        	result = BaseUtils.getAllURLEncodedParameters(queryOption.substring(1));
        }
        // An empty map, never null, when there is no query string.
        return result != null ? result : Collections.<String, List<String>>emptyMap();
    }
}
