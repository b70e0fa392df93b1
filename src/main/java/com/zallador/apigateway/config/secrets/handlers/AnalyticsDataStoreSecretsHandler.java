/*
 * Hides the analytics data store's HTTP password and its HTTPS keystore and truststore passwords
 * in the password manager, and restores them into flat apigw_analyticsDataStore_* properties.
 * hideSecrets returns true if any of the three was stored, and a missing Http or Https section
 * simply skips its passwords.
 */
package com.zallador.apigateway.config.secrets.handlers;

import com.zallador.apigateway.config.models.APIGatewayConfig;
import com.zallador.apigateway.config.models.AnalyticsDataStore;

import java.util.HashMap;
import java.util.Map;

public class AnalyticsDataStoreSecretsHandler extends AbstractSecretsHandler {

	@Override
	public boolean hideSecrets(APIGatewayConfig apigw) {
		boolean secretsHidden = false;
        AnalyticsDataStore analyticsDataStore = apigw.getAnalyticsDataStore();
        if (analyticsDataStore != null) {
            AnalyticsDataStore.Http http = analyticsDataStore.getHttp();
            if (http != null) {
                secretsHidden = storeInPassman(http.getPassword(), http::setPassword, "@secure.analytics.ds.http.password");
            }
            AnalyticsDataStore.Https https = analyticsDataStore.getHttps();
            if (https != null) {
            	// storeInPassman is called before the || so it runs for every field even after an
            	// earlier success; with the operands reversed, a true secretsHidden would skip the
            	// store.
            	secretsHidden = storeInPassman(https.getKeystorePassword(), https::setKeystorePassword, "@secure.analytics.ds.http.keystore.password") || secretsHidden;
            	secretsHidden = storeInPassman(https.getTruststorePassword(), https::setTruststorePassword, "@secure.analytics.ds.http.truststore.password") || secretsHidden;
            }
        }
        return secretsHidden;
	}

	@Override
	public void retrieveSecrets(Map<String, String> properties) {
		Map<String, String> passmanKeyMap = new HashMap<String, String>();
	    // Each property name maps to the same key hideSecrets used, so a placeholder written there
	    // resolves back to its secret.
	    passmanKeyMap.put("apigw_analyticsDataStore_http_password", "@secure.analytics.ds.http.password");
	    passmanKeyMap.put("apigw_analyticsDataStore_https_keystorePassword", "@secure.analytics.ds.http.keystore.password");
	    passmanKeyMap.put("apigw_analyticsDataStore_https_truststorePassword", "@secure.analytics.ds.http.truststore.password");
	    retrieveSecrets(properties, passmanKeyMap);
	}
}
