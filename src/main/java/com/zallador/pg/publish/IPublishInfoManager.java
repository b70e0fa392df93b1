/*
 * Declares the operations to create, read by entity id, update (given the new and old record) and
 * remove by id the publish record of an API, plus a helper that turns a list of service registry
 * publish entries into a map keyed by String.
 */
package com.zallador.pg.publish;

import com.zallador.apigateway.api.model.publishApi.PublishInfo;
import com.zallador.apigateway.api.model.publishApi.serviceRegistry.ServiceRegistryPublishInfo;

import java.util.HashMap;
import java.util.List;

/**
 * Keeps the record of where each API has been published (service registries, integration
 * servers).
 */
public interface IPublishInfoManager {

    void createPublishInfo(PublishInfo publishInfo) throws Exception;

    PublishInfo getPublishInfo(String entityId);

    void updatePublishInfo(PublishInfo newPublishInfo, PublishInfo oldPublishInfo);

    void removePublishInfo(String publishInfoId) throws Exception;

    HashMap<String, ServiceRegistryPublishInfo> convertListToMap(List<ServiceRegistryPublishInfo> objs);
}
