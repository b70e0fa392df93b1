/*
 * Moves the Elasticsearch HTTP password and HTTPS keystore and truststore passwords into the
 * password manager under fixed @secure.elasticsearch keys, and maps the matching
 * apigw_elasticsearch_* properties back to them. The result is true when at least one was stored.
 */
package com.zallador.apigateway.config.secrets.handlers;

import com.zallador.apigateway.config.models.APIGatewayConfig;
import com.zallador.apigateway.config.models.Elasticsearch;

import java.util.HashMap;
import java.util.Map;

public class ElasticsearchSecretsHandler extends AbstractSecretsHandler {
    @Override
    public boolean hideSecrets(APIGatewayConfig apigw) {
        boolean secretsHidden = false;
        Elasticsearch elasticsearch = apigw.getElasticsearch();
        if (elasticsearch != null) {
            Elasticsearch.Http http = elasticsearch.getHttp();
            if (http != null) {
                // The first result is assigned directly; the later ones are ORed in with the call
                // placed first, so each store still happens.
                secretsHidden = storeInPassman(http.getPassword(), http::setPassword, "@secure.elasticsearch.http.password");
            }
            Elasticsearch.Https https = elasticsearch.getHttps();
            if (https != null) {
            	secretsHidden = storeInPassman(https.getKeystorePassword(), https::setKeystorePassword, "@secure.elasticsearch.http.keystore.password") || secretsHidden;
            	secretsHidden = storeInPassman(https.getTruststorePassword(), https::setTruststorePassword, "@secure.elasticsearch.http.truststore.password") || secretsHidden;
            }
        }
        return secretsHidden;
    }

    @Override
    public void retrieveSecrets(Map<String, String> properties) {
        Map<String, String> passmanKeyMap = new HashMap<String, String>();
        // These keys must equal the strings used in hideSecrets exactly, including the http
        // segment in the HTTPS keys, or the placeholders will not resolve.
        passmanKeyMap.put("apigw_elasticsearch_http_password", "@secure.elasticsearch.http.password");
        passmanKeyMap.put("apigw_elasticsearch_https_keystorePassword", "@secure.elasticsearch.http.keystore.password");
        passmanKeyMap.put("apigw_elasticsearch_https_truststorePassword", "@secure.elasticsearch.http.truststore.password");
        retrieveSecrets(properties, passmanKeyMap);
    }
}
