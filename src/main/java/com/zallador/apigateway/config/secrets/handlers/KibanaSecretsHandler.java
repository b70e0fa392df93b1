/*
 * Stores Kibana's Elasticsearch password in the password manager and maps the
 * apigw_kibana_elasticsearch_password property back to it; a missing Kibana or Elasticsearch
 * section returns false.
 */
package com.zallador.apigateway.config.secrets.handlers;

import com.zallador.apigateway.config.models.APIGatewayConfig;
import com.zallador.apigateway.config.models.Kibana;

import java.util.HashMap;
import java.util.Map;

public class KibanaSecretsHandler extends AbstractSecretsHandler {

    @Override
    public boolean hideSecrets(APIGatewayConfig apigw) {
        Kibana kibana = apigw.getKibana();
        if (kibana != null) {
            Kibana.Elasticsearch es = kibana.getElasticsearch();
            if (es != null) {
                // Shares the @secure.elasticsearch.http.password entry with the Elasticsearch and
                // Filebeat handlers.
                return storeInPassman(es.getPassword(), es::setPassword, "@secure.elasticsearch.http.password");
            }
        }
        return false;
    }

    @Override
    public void retrieveSecrets(Map<String, String> properties) {
        Map<String, String> passmanKeyMap = new HashMap<String, String>();
        passmanKeyMap.put("apigw_kibana_elasticsearch_password", "@secure.elasticsearch.http.password");
        retrieveSecrets(properties, passmanKeyMap);
    }
}
