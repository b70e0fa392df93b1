/*
 * Repository for API usage detail beans on the shared gateway store; its replaceDot returns the
 * given bean as is and ignores the other three arguments.
 */
package com.zallador.apigateway.core.datastore.repo;

import com.zallador.apigateway.api.model.license.APIUsageDetails;
import com.zallador.apigateway.core.datastore.GatewayElasticsearchRepository;

/**
 * Repository for API Usage Details.
 *
 */
public class LicenseAPIUsageDetailsRepository extends GatewayElasticsearchRepository<APIUsageDetails> {

    public APIUsageDetails replaceDot(APIUsageDetails dataBean, String underscore, String dot, String fieldName) {
        return dataBean;
    }

}
