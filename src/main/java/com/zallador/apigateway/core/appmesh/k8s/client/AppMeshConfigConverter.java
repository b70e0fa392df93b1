/*
 * Turns the kubeconfig-shaped configuration of an AppMeshConfiguration into a fabric8 client
 * Config. The configuration is written out as JSON with Jackson and read back as the fabric8
 * kubeconfig model, skipping fields the model lacks. The server URL and CA data come from the
 * first cluster, and the token, client certificate and key come from the first user.
 */
package com.zallador.apigateway.core.appmesh.k8s.client;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.api.model.appmesh.AppMeshConfiguration;

import io.fabric8.kubernetes.api.model.Cluster;
import io.fabric8.kubernetes.api.model.NamedAuthInfo;
import io.fabric8.kubernetes.api.model.NamedCluster;
import io.fabric8.kubernetes.client.Config;
import io.fabric8.kubernetes.client.ConfigBuilder;

import java.io.IOException;
import java.util.Map;

public class AppMeshConfigConverter {
	
	public static final String BEAN_NAME = "k8ConfigConverter";
	 /**
	  * Shared across calls, and getConfig reconfigures it on each call before reading.
	  */
	 ObjectMapper mapper = new ObjectMapper();
	 /**
	  * Only exposed through the accessors; getConfig does not read it.
	  */
	 Map<String, String> configMapper;

	public Map<String, String> getConfigMapper() {
		return configMapper;
	}
	public void setConfigMapper(Map<String, String> configMapper) {
		this.configMapper = configMapper;
	}
	
	public Config getConfig(AppMeshConfiguration configuration) throws IOException {
		String payload = mapper.writeValueAsString(configuration.getConfiguration());
		// Sets a JVM-wide system property that turns off fabric8's automatic configuration, so the
		// client gets only what the builder sets; this also affects other clients built later in
		// the JVM.
		System.setProperty(AppMeshConstants.KUBERNETES_AUTOCONFIG_PROP, "true");
		mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

		io.fabric8.kubernetes.api.model.Config configK8Resource = mapper.readValue(payload, io.fabric8.kubernetes.api.model.Config.class);

		ConfigBuilder builder = new ConfigBuilder();
		

		// Only the first cluster is used; an empty cluster list throws IndexOutOfBoundsException.
		Cluster cluster = configK8Resource.getClusters().get(0).getCluster();

		builder.withApiVersion(configK8Resource.getApiVersion()).withMasterUrl(cluster.getServer());
		//other way to Authenticate
		NamedAuthInfo namedAuthInfo = configK8Resource.getUsers().get(0);
		// The user name is the entry name, not a credential; token and certificate fields are
		// copied even when null.
		builder.withUsername(namedAuthInfo.getName()).withOauthToken(namedAuthInfo.getUser().getToken());
		
		builder.withCaCertData(cluster.getCertificateAuthorityData());
                        		
          
		// client certificate authentication
		builder.withClientCertData(namedAuthInfo.getUser().getClientCertificateData()).
		withClientKeyData(namedAuthInfo.getUser().getClientKeyData());
		return builder.build();
	}
	
}
