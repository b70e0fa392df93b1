package com.zallador.pg.persistence;

import java.util.List;
import java.util.Map;

/**
 * Maps gateway APIs to the portals they are published to.
 */
public interface IPortalDeploymentManager {

    String getExternalRefId(String apigatewayId, String providerId);

    List<String> findPortalId(String apigatewayId);

    Map<String, List<String>> findPortalId(List<String> apiIds);
}
