/*
 * Records which resources and methods of which APIs a global policy applies to, keyed by API id in
 * a concurrent map of APIResourceIndex entries. Entries come from addMethod, addResource, or from
 * merging another index with addAllAPIs, and are queried through the two isApplicable checks. Each
 * insert goes through putIfAbsent, so concurrent adders for the same API id end up sharing one
 * entry instead of replacing each other's.
 */
package com.zallador.apigateway.api.model.policy;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class GlobalPolicyAPIMethodIndex implements Serializable{
  
  private static final long serialVersionUID = 1990805047089623799L;
  
  private Map<String, APIResourceIndex> applicableApis = new ConcurrentHashMap<>(); // APIIds
  
  public GlobalPolicyAPIMethodIndex() {
  }
  
  /**
   * For each API in the other index a fresh entry is offered; if this map already has one, the
   * other index's resources are merged into that, otherwise the fresh entry is filled, so the
   * other index's entry objects are not put into this map. A null or empty argument does nothing.
   */
  public void addAllAPIs(GlobalPolicyAPIMethodIndex globalPolicyIndex) {
    if(globalPolicyIndex != null && globalPolicyIndex.getApplicableApis().size() > 0) {
      APIResourceIndex oldIndex;
      for (APIResourceIndex resourceIndex: globalPolicyIndex.getApplicableApis().values()) {
        APIResourceIndex index = new APIResourceIndex();
        index.setApiId(resourceIndex.getApiId());
        oldIndex = getApplicableApis().putIfAbsent(resourceIndex.getApiId(), index);
       if(oldIndex != null) {
          oldIndex.addAllResources(resourceIndex);
        } else {
          index.addAllResources(resourceIndex);
        }
      }
    } 
  }
  
  /**
   * Adds the method for the resource to the index, or only the resource when no method is given.
   */
  public void addMethod(String apiId, String resource, String method) {
    APIResourceIndex apiMethodIndex = new APIResourceIndex();
    APIResourceIndex oldAPIMethodIndex = getApplicableApis().putIfAbsent(apiId,apiMethodIndex);
    if(oldAPIMethodIndex!=null){
      // Switch to the entry that won the insert so the method is recorded where later lookups will
      // find it.
      apiMethodIndex=oldAPIMethodIndex;
    }
    apiMethodIndex.setApiId(apiId);
    // A null or whitespace-only method records the resource alone.
    if(neitherNullNorEmpty(method)){
      apiMethodIndex.addMethod(resource, method);
    } else {
      apiMethodIndex.addResource(resource);
    }
  }
  
  /**
   * Adds a resource, default method
   */
  public void addResource(String apiId, String resource) {
    addMethod(apiId, resource, null);
  }
  
  public Map<String, APIResourceIndex> getApplicableApis() {
    return applicableApis;
  }
  
  /**
   * Defaults to true: a blank resource or method, or an API with no entry, counts as applicable;
   * only an indexed API can answer false.
   */
  public boolean isMethodApplicable(String apiId, String resource, String method) {
    boolean isApplicable = true;
    if(neitherNullNorEmpty(resource) && neitherNullNorEmpty(method)){
      APIResourceIndex index = getApplicableApis().get(apiId);
      if(index!=null){
        isApplicable = index.isMethodApplicable(resource, method);
      }
    }
    return isApplicable;
  }
  
  /**
   * Unlike isMethodApplicable this defaults to false, so a blank resource or an unindexed API is
   * not applicable.
   */
  public boolean isResourceApplicable(String apiId, String resource) {
    boolean isApplicable =  false;
    if(neitherNullNorEmpty(resource)){
      APIResourceIndex index = getApplicableApis().get(apiId);
      if(index!=null){
        isApplicable = index.isResourceApplicable(resource);
      }
    }
    return isApplicable;
  }
  
  public void removeAPI(String apiId) {
    getApplicableApis().remove(apiId);
  }
  
  public void setApplicableApis(Map<String, APIResourceIndex> applicableApis) {
    this.applicableApis = applicableApis;
  }
  
  @Override
  public String toString() {
    ObjectMapper mapper = new ObjectMapper();
    String str = "";
    try {
      str = mapper.writeValueAsString(this);
    } catch (JsonProcessingException e) {
      e.printStackTrace();
      // We catch the exception and continue on, because the display text will just be blank
    }
    return str;
  }
  
  private boolean neitherNullNorEmpty(String value){
    if(value==null){
        return false;
    }else{
        String trimmedValue = value.trim();
        return !trimmedValue.isEmpty();
    }
  }
  
  
}
