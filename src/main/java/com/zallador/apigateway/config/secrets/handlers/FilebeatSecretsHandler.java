/*
 * Stores the Filebeat Elasticsearch output password in the password manager and restores it for
 * the apigw_filebeat_output_elasticsearch_password property; a missing Filebeat, output or
 * Elasticsearch section returns false.
 */
package com.zallador.apigateway.config.secrets.handlers;

import com.zallador.apigateway.config.models.APIGatewayConfig;
import com.zallador.apigateway.config.models.Filebeat;

import java.util.HashMap;
import java.util.Map;

public class FilebeatSecretsHandler extends AbstractSecretsHandler {

    @Override
    public boolean hideSecrets(APIGatewayConfig apigw) {
        Filebeat filebeat = apigw.getFilebeat();
        if (filebeat != null) {
            Filebeat.Output output = filebeat.getOutput();
            if (output != null) {
                Filebeat.Output.Elasticsearch es = output.getElasticsearch();
                if (es != null) {
                    // Uses the same key as the Elasticsearch handler's HTTP password, so both read
                    // and write one stored entry.
                    return storeInPassman(es.getPassword(), es::setPassword, "@secure.elasticsearch.http.password");
                }
            }
        }
        return false;
    }

    @Override
    public void retrieveSecrets(Map<String, String> properties) {
        Map<String, String> passmanKeyMap = new HashMap<String, String>();
        passmanKeyMap.put("apigw_filebeat_output_elasticsearch_password", "@secure.elasticsearch.http.password");
        retrieveSecrets(properties, passmanKeyMap);
    }
}
