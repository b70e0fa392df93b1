/*
 * Records, per API, which resources a policy applies to and which methods on each, keyed by
 * resource name in a concurrent map. Entries are created with putIfAbsent, so concurrent adds for
 * one resource end up sharing a single ResourceMethodIndex. addAllResources merges another index's
 * resources and methods into this one.
 */
package com.zallador.apigateway.api.model.policy;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class APIResourceIndex implements Serializable {

    private static final long serialVersionUID = -1528017796855528937L;

    private String apiId;

    private Map<String, ResourceMethodIndex> applicableResources = new ConcurrentHashMap<String, ResourceMethodIndex>();

    /**
     * Adds all resources and their applicable methods from the given index.
     * 
     * @param apiMethodIndex the index whose resources are merged into this one
     */
    public void addAllResources(APIResourceIndex apiMethodIndex) {
        // A null or empty source changes nothing.
        if ( apiMethodIndex != null && apiMethodIndex.getApplicableResources().size() > 0 ) {
            for ( ResourceMethodIndex resourceIndex : apiMethodIndex.getApplicableResources().values() ) {
                ResourceMethodIndex index = new ResourceMethodIndex();

                index.setResourceName(resourceIndex.getResourceName());
                // Whichever index ends up in the map receives the source methods: the existing one
                // if the resource was already present, otherwise the new one just inserted.
                ResourceMethodIndex oldIndex = getApplicableResources().putIfAbsent(
                        resourceIndex.getResourceName(), index);

                if ( oldIndex != null ) {
                    oldIndex.addAllMethods(resourceIndex);
                } else {
                    index.addAllMethods(resourceIndex);
                }
            }
        }
    }

    public void addMethod(String resource, String method) {
        ResourceMethodIndex index = new ResourceMethodIndex();
        ResourceMethodIndex oldIndex = getApplicableResources().putIfAbsent(resource,
                index);
        if ( oldIndex != null ) {
            index = oldIndex;
        }
        // The name is set on the stored index even when it already existed.
        index.setResourceName(resource);
        index.addApplicableMethod(method);
    }

    public void addResource(String resource) {
        // Ensures the resource has an entry by calling addMethod with a null method.
        addMethod(resource, null);
    }

    public String getApiId() {
        return apiId;
    }

    public Map<String, ResourceMethodIndex> getApplicableResources() {
        return applicableResources;
    }

    public boolean isMethodApplicable(String resource, String method) {
        ResourceMethodIndex index = getApplicableResources().get(resource);
        // An unknown resource gives false without consulting any method list.
        return index != null && index.isMethodApplicable(method);
    }

    public boolean isResourceApplicable(String resource) {
        return getApplicableResources().containsKey(resource);
    }

    public void setApiId(String apiId) {
        this.apiId = apiId;
    }
}
