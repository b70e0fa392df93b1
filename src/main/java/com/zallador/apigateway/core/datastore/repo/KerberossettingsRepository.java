/*
 * Repository for Kerberos settings that inherits all storage operations and exposes its bean name.
 */
package com.zallador.apigateway.core.datastore.repo;

import com.zallador.apigateway.api.model.administration.KerberosSettings;
import com.zallador.apigateway.core.datastore.GatewayElasticsearchRepository;

public class KerberossettingsRepository extends GatewayElasticsearchRepository<KerberosSettings> {
    //Spring bean mapping name
    public static final String BEAN_NAME = "kerberossettingsRepository";
}
