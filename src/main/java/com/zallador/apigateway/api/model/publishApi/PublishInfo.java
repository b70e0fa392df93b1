/*
 * Stored record of where one API is published, keyed by apiId: service registry entries grouped by
 * node name, plus integration server entries. Instances come from a PublishPayload for a single
 * node, from a copy of another PublishInfo, or from Jackson through the Builder. getEntityId hands
 * apiId to the GatewayEntity side.
 */
package com.zallador.apigateway.api.model.publishApi;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import com.zallador.apigateway.api.model.GatewayEntity;
import com.zallador.apigateway.api.model.annotation.Document;
import com.zallador.apigateway.api.model.annotation.Id;
import com.zallador.apigateway.api.model.publishApi.integrationServer.IntegrationServerPublishInfo;
import com.zallador.apigateway.api.model.publishApi.serviceRegistry.ServiceRegistryPublishInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Document(indexName = "gateway_{0}", typeName = "publishInfo")
@JsonDeserialize(builder = PublishInfo.Builder.class)
public class PublishInfo implements Serializable, GatewayEntity {

  private static final long serialVersionUID = 1L;
  @Id
  private String apiId;
  private Map<String, List<ServiceRegistryPublishInfo>> nodeVsServiceRegistryPublishInfos;
  private List<IntegrationServerPublishInfo> integrationServerPublishInfos;

  /**
   * Copy constructor that builds a new map and new lists holding a new ServiceRegistryPublishInfo
   * for each entry, while the integration server list stays the same list object as the source's.
   * The source map and its lists must be non-null, or the loop throws NullPointerException.
   */
  public PublishInfo(PublishInfo publishInfo) {
    this.apiId = publishInfo.apiId;
    this.nodeVsServiceRegistryPublishInfos = new HashMap<>();
    for (Map.Entry<String, List<ServiceRegistryPublishInfo>> entry : publishInfo.nodeVsServiceRegistryPublishInfos
        .entrySet()) {
      List<ServiceRegistryPublishInfo> infos = entry.getValue();
      List<ServiceRegistryPublishInfo> clonedList = new ArrayList<>();
      for (ServiceRegistryPublishInfo info : infos) {
        ServiceRegistryPublishInfo clonedObject = new ServiceRegistryPublishInfo(info);
        clonedList.add(clonedObject);
      }
      nodeVsServiceRegistryPublishInfos.put(entry.getKey(), clonedList);

    }
    this.integrationServerPublishInfos = publishInfo.integrationServerPublishInfos;

  }

  /**
   * Stores the given map and list as is, without copying; build relies on this.
   */
  public PublishInfo(String apiId,
      Map<String, List<ServiceRegistryPublishInfo>> nodeVsServiceRegistryPublishInfos,
      List<IntegrationServerPublishInfo> integrationServerPublishInfos) {
    super();
    this.apiId = apiId;
    this.nodeVsServiceRegistryPublishInfos = nodeVsServiceRegistryPublishInfos;
    this.integrationServerPublishInfos = integrationServerPublishInfos;

  }

  /**
   * Wraps the payload's registry entries under the single key node; for example, two entries and
   * node "n1" give the map {n1=[copy1, copy2]}. The payload's registry list must be non-null,
   * which holds for payloads made by PublishPayload.Builder. The integration server list is shared
   * with the payload.
   */
  public PublishInfo(PublishPayload publishPayload, String node) {
    this.apiId = publishPayload.getApiId();
    this.nodeVsServiceRegistryPublishInfos = new HashMap<>();
    List<ServiceRegistryPublishInfo> infos = publishPayload.getServiceRegistryPublishInfo();
    List<ServiceRegistryPublishInfo> clonedList = new ArrayList<>();
    for (ServiceRegistryPublishInfo info : infos) {
      ServiceRegistryPublishInfo clonedObject = new ServiceRegistryPublishInfo(info);
      clonedList.add(clonedObject);
    }
    this.integrationServerPublishInfos = publishPayload.getIntegrationServerPublishInfo();
    nodeVsServiceRegistryPublishInfos.put(node, clonedList);
  }

  public Map<String, List<ServiceRegistryPublishInfo>> getNodeVsServiceRegistryPublishInfos() {
    return nodeVsServiceRegistryPublishInfos;
  }

  public List<IntegrationServerPublishInfo> getIntegrationServerPublishInfos() {
    return integrationServerPublishInfos;
  }

  public String getApiId() {
    return apiId;
  }

  /**
   * Ignored by Jackson, so the entity id is not written as a separate JSON field next to apiId.
   */
  @JsonIgnore
  public String getEntityId() {
    return apiId;
  }

  /**
   * Used by Jackson to deserialize; collections missing from the input stay empty rather than
   * null.
   */
  @JsonPOJOBuilder
  public static class Builder {

    private String apiId;
    private Map<String, List<ServiceRegistryPublishInfo>> nodeVsServiceRegistryPublishInfos =
        new HashMap<>();
    private List<IntegrationServerPublishInfo> integrationServerPublishInfos = new ArrayList<>();

    public Builder withApiId(String apiId) {
      this.apiId = apiId;
      return this;
    }

    public Builder withNodeVsServiceRegistryPublishInfos(
        Map<String, List<ServiceRegistryPublishInfo>> nodeVsServiceRegistryPublishInfos) {
      if (nodeVsServiceRegistryPublishInfos != null) {
        // Merges into the existing map, so repeated calls add nodes and a repeated node key
        // replaces the earlier list; null is ignored.
        this.nodeVsServiceRegistryPublishInfos.putAll(nodeVsServiceRegistryPublishInfos);
      }
      return this;
    }

    public Builder withIntegrationServerPublishInfos(
        List<IntegrationServerPublishInfo> integrationServerPublishInfos) {
      if (integrationServerPublishInfos != null) {
        // Appends, so repeated calls accumulate entries; null is ignored.
        this.integrationServerPublishInfos.addAll(integrationServerPublishInfos);
      }
      return this;
    }

    /**
     * Passes the builder's own map and list, so any later with calls on this builder also change
     * the built object.
     */
    public PublishInfo build() {
      return new PublishInfo(this.apiId, this.nodeVsServiceRegistryPublishInfos,
          this.integrationServerPublishInfos);
    }

  }
}
