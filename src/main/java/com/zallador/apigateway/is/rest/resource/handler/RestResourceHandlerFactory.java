/*
 * Maps each resource type to its handler through a map supplied by the setter. Lookups return null
 * for unmapped types and throw a NullPointerException if the map was never set.
 */
package com.zallador.apigateway.is.rest.resource.handler;

import com.zallador.apigateway.is.ResourceType;

import java.util.Map;

public class RestResourceHandlerFactory {
    private Map<ResourceType, IResourceHandler> resourceHandlerMap;

    public Map<ResourceType, IResourceHandler> getResourceHandlerMap() {
        return resourceHandlerMap;
    }

    public void setResourceHandlerMap(Map<ResourceType, IResourceHandler> resourceHandlerMap) {
        this.resourceHandlerMap = resourceHandlerMap;
    }

    public IResourceHandler getResourceHandler(ResourceType resourceType) {
        return resourceHandlerMap.get(resourceType);
    }
}
