package com.zallador.pg.dispatch;

import java.util.Collections;
import java.util.Map;

/**
 * The resource a request path matched, its path template and the values of its path parameters.
 * Without a match the resource and location are null.
 */
public class ResourceFinderMatch {

    private final Object matchedResource;
    private final String matchedHTTPLocation;
    private final Map<String, String> pathParameters;

    public ResourceFinderMatch(Object matchedResource, String matchedHTTPLocation, Map<String, String> pathParameters) {
        this.matchedResource = matchedResource;
        this.matchedHTTPLocation = matchedHTTPLocation;
        this.pathParameters = pathParameters == null ? Collections.emptyMap() : pathParameters;
    }

    public Object getMatchedResource() {
        return matchedResource;
    }

    /**
     * The path template that matched, such as "/pets/{id}".
     */
    public String getMatchedHTTPLocation() {
        return matchedHTTPLocation;
    }

    public Map<String, String> getPathParameters() {
        return pathParameters;
    }
}
