package com.zallador.apigateway.core.datastore.repo;

import com.zallador.apigateway.api.model.license.NotificationCriteria;
import com.zallador.apigateway.core.datastore.GatewayElasticsearchRepository;

/**
 * Repository for handling notification criteria data.
 *
 */
public class LicenseNotificationCriteriaRepository extends GatewayElasticsearchRepository<NotificationCriteria> {

}
