/*
 * Converts a fabric8 Deployment into an app-mesh Service model. It reads name, namespace and uid
 * from the metadata, then resolves the API linked to the deployment and fetches that API's name
 * through the "apiManager" bean. In minimal mode it stops there. Otherwise it also serializes the
 * whole deployment to YAML and reads the injection annotation to decide whether a microgateway is
 * present.
 */
package com.zallador.apigateway.core.appmesh.k8s.client.convertors;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.appmesh.Service;
import com.zallador.apigateway.core.appmesh.client.AppMeshUtils;
import com.zallador.apigateway.core.manager.APIManager;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;

import io.fabric8.kubernetes.api.model.ObjectMeta;
import io.fabric8.kubernetes.api.model.apps.Deployment;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Map;

public class DeploymentConvertor implements K8AppMeshConvertor<Deployment, Service> {
	private final static ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider()
			.getLoggingResources(DeploymentConvertor.class, ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);
	private final static ILogger logger = LOG_RES.logger();
	private static String LOGHDR = "AppMesh: ";
	/**
	 * Set by the constructor for each instance: true builds only identity and API fields, false
	 * also adds the YAML spec and the microgateway flag.
	 */
	private boolean isMinimalConvertor = true;

	public DeploymentConvertor(boolean isMinimalConvertor) {
		this.isMinimalConvertor = isMinimalConvertor;
	}

	/**
	 * Backed by a YAMLFactory, so writeValue produces YAML text rather than JSON; every convert
	 * call on this instance reuses it.
	 */
	ObjectMapper om = new ObjectMapper(new YAMLFactory());

	@Override
	public Service convert(Deployment deployment) {
		logger.debugString(() -> LOGHDR + "Deployment convertor, minimal=" + isMinimalConvertor
				+ ", received deployment:\n" + deployment);
		ObjectMeta metadata = deployment.getMetadata();
		String name = metadata.getName();
		String namespace = metadata.getNamespace();
		String id = metadata.getUid();
		boolean isMicrogatewayPresent = false;
		Map<String, String> annotations = metadata.getAnnotations();

		String apiID = AppMeshUtils.getAPIForDeployment(metadata.getName(), namespace);
		APIManager apiManager = (APIManager) ConfigProvider.getInstance().getBeanProvider().getBean("apiManager");
		String apiName = null;
		// A case-insensitive match on the "ServiceNotFound" sentinel leaves apiName null, while
		// the sentinel itself is still passed on as the API id.
		if (!"ServiceNotFound".equalsIgnoreCase(apiID)) {
			GatewayAPI api = apiManager.getApi(apiID);
			apiName = api.getApiName();
		}

		// The minimal path skips YAML serialization and annotation parsing.
		if (isMinimalConvertor) {
			return new Service.Builder().withId(id).withName(name).withNamespace(namespace).withAPIId(apiID)
					.withAPIName(apiName).build();
		}

		// Stays empty if serialization fails, so the full Service is still built, just with an
		// empty specification.
		String yamlSpecification = "";

		StringWriter writer = new StringWriter();
		try {
			om.writeValue(writer, deployment);
			yamlSpecification = writer.toString();
		} catch (IOException e) {
			logger.debugString(
					() -> LOGHDR + "Error occured while converting Deployment.Reason:" + e.getLocalizedMessage());
			logger.error("0300.8889",
					new Object[] { "Error while getting deployment definition " + name + ". Ex- " + e.getMessage() },
					e);
		}

		// The annotations map can be null when the deployment has none. parseBoolean yields true
		// only for "true" in any case, so "yes" gives false.
		if (annotations != null) {
			String microgatewayDeployed = annotations.get("appmesh.microgateway.injected");
			if (microgatewayDeployed != null) {
				isMicrogatewayPresent = Boolean.parseBoolean(microgatewayDeployed);
			}
		}

		// The full form always reports no service mesh proxy.
		return new Service.Builder().withId(id).withName(name).withNamespace(namespace)
				.withYAMLSpecification(yamlSpecification).withDoesHaveMicrogateway(isMicrogatewayPresent)
				.withDoesHaveServiceMeshProxy(false).withAPIId(apiID).withAPIName(apiName).build();
	}
}
