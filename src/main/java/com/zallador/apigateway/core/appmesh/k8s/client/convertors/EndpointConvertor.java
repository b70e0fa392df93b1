/*
 * Converts a Kubernetes Service into Endpoint models: one per service port, plus at most one for
 * an ingress that routes to the service. For each port it resolves the numeric target port, using
 * the deployment's container ports for named targets. It then splits microservice and microgateway
 * ports by annotation and builds a URL either from the cluster IP or through the client's service
 * URL lookup. After the port loop it lists ingresses in the service's namespace and appends an
 * endpoint for the first path whose backend names this service. The client and deployment are
 * fixed at construction.
 */
package com.zallador.apigateway.core.appmesh.k8s.client.convertors;

import com.zallador.apigateway.appmesh.Endpoint;
import com.zallador.apigateway.core.appmesh.client.AppMeshUtils;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;

import io.fabric8.kubernetes.api.model.IntOrString;
import io.fabric8.kubernetes.api.model.ObjectMeta;
import io.fabric8.kubernetes.api.model.Service;
import io.fabric8.kubernetes.api.model.ServicePort;
import io.fabric8.kubernetes.api.model.ServiceSpec;
import io.fabric8.kubernetes.api.model.apps.Deployment;
import io.fabric8.kubernetes.api.model.extensions.HTTPIngressPath;
import io.fabric8.kubernetes.api.model.extensions.HTTPIngressRuleValue;
import io.fabric8.kubernetes.api.model.extensions.Ingress;
import io.fabric8.kubernetes.api.model.extensions.IngressBackend;
import io.fabric8.kubernetes.api.model.extensions.IngressList;
import io.fabric8.kubernetes.api.model.extensions.IngressRule;
import io.fabric8.kubernetes.client.KubernetesClient;
import io.fabric8.kubernetes.client.dsl.NonNamespaceOperation;
import io.fabric8.kubernetes.client.dsl.ServiceResource;
import io.fabric8.kubernetes.client.utils.URLFromServiceUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class EndpointConvertor implements K8AppMeshConvertor<Service, List<Endpoint>> {
	private final static ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider()
			.getLoggingResources(EndpointConvertor.class, ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);
	private final static ILogger logger = LOG_RES.logger();
	private static String LOGHDR = "AppMesh: ";
	/**
	 * Marker that replaces a missing or ClusterIP service type; getType maps it to "internal", and
	 * getURL uses it to choose the cluster-IP URL form.
	 */
	private static String defaultPortType = "default";
	/**
	 * Used only to turn named target ports into container port numbers.
	 */
	private Deployment deployment;
	/**
	 * Used for URL lookup of non-default services and for listing ingresses.
	 */
	private KubernetesClient client;

	public EndpointConvertor(KubernetesClient client, Deployment deployment) {
		this.client = client;
		this.deployment = deployment;
	}

	@Override
	public List<Endpoint> convert(Service service) {
		List<Endpoint> returnEndpoints = new ArrayList<Endpoint>();
		logger.debugString(() -> LOGHDR + "convert(): " + service);

		// A null service gives an empty list and skips the ingress search.
		if (service == null) {
			return returnEndpoints;
		}

		ServiceSpec serviceSpec = service.getSpec();
		ObjectMeta serviceMetadata = service.getMetadata();

		List<ServicePort> ports = serviceSpec.getPorts();

		for (ServicePort port : ports) {
			logger.debugString(() -> LOGHDR + "Processing service port: " + port);

			// The type is the same for every port but is normalized inside the loop; for example,
			// "NodePort" stays as is and "ClusterIP" becomes "default".
			String type = serviceSpec.getType();
			if (type == null || "ClusterIP".equals(type)) {
				type = defaultPortType;
			}

			// An unnamed port becomes "", so the endpoint name falls back to the service name and
			// the annotation key becomes "appmesh.serviceport.".
			String portName = port.getName() != null ? port.getName() : "";
			Integer portAsInt = port.getPort();
			String portValue = portAsInt.toString();
			String targetPort = getTargetPort(port);
			Map<String, String> additionalProperties = serviceMetadata.getAnnotations();
			String microservicePort = null;

			String microgatewayPort = null;
			if (additionalProperties != null) {
				microservicePort = additionalProperties
						.get("appmesh.serviceport." + portName);
			}

			// Example: with annotation appmesh.serviceport.http=8080 and target port 9090, the
			// microservice port is 8080 and the microgateway port is 9090; with no annotation, the
			// microservice port is 9090 and the microgateway port comes from AppMeshUtils.
			if (microservicePort == null) {
				microservicePort = targetPort;
				// This is microservice port, now retrieve microgateway port from configuration.
			} else {
				// If microservice port is defined, then target port should be microgateway port
				microgatewayPort = targetPort;
			}

			// User did not set the microgateway port, use default from microgateway injection configuration
			if (microgatewayPort == null) {
				microgatewayPort = AppMeshUtils.getMicrogatewayPort();
			}

			// Yields "" when the lookup throws, so one failing port does not abort the conversion.
			String url = getURL(service, portName, type);

			logger.debugString(
					() -> LOGHDR + "Url for service port " + portName + ": " + url + ", targetPort: " + targetPort);

			// Each port gives one endpoint with a single-URL list; type is the normalized
			// "internal" or "external", while serviceType keeps the raw spec type, which may be
			// null.
			returnEndpoints.add(new Endpoint.Builder().withName(getEndpointName(serviceMetadata, portName))
					.withProtocol(port.getProtocol()).withType(getType(type)).withServiceType(serviceSpec.getType())
					.withUrl(Collections.singletonList(url)).withTargetPort(targetPort).withPort(portValue)
					.withMicroservicePort(microservicePort).withMicrogatewayPort(microgatewayPort)
					.withNamespace(serviceMetadata.getNamespace()).build());
		}
		// The ingress endpoint, if any, always comes after all port endpoints.
		discoverIngress(service, returnEndpoints);
		logger.debugString(() -> LOGHDR + "convert(): number of endpoints: " + returnEndpoints.size());
		return returnEndpoints;
	}

	/**
	 * For example, service "orders" with port "http" gives "orders:http", and an empty port name
	 * gives "orders".
	 */
	private String getEndpointName(ObjectMeta serviceMetadata, String portName) {
		return portName.isEmpty() ? serviceMetadata.getName() : serviceMetadata.getName() + ":" + portName;
	}

	/**
	 * Only the default marker is internal; NodePort, LoadBalancer and any other type count as
	 * external.
	 */
	private String getType(String type) {
		if (defaultPortType.equals(type)) {
			return "internal";
		}
		return "external";
	}

	private String getURL(Service service, String portName, String type) {
		try {
			if (!portName.isEmpty() && defaultPortType.equalsIgnoreCase(type)) {
				ServiceSpec serviceSpec = service.getSpec();
				String clusterIP = serviceSpec.getClusterIP();
				ServicePort port = URLFromServiceUtil.getServicePortByName(service, portName);
				Integer portAsInteger = port.getPort();
				return port.getProtocol() + "://" + clusterIP + ":" + portAsInteger;
			}
			ObjectMeta serviceMetadata = service.getMetadata();
			return client.services().inNamespace(serviceMetadata.getNamespace()).withName(serviceMetadata.getName())
					.getURL(portName);
		} catch (Exception e) {
			logger.warnString(LOGHDR + "exception in getURL: " + e);
			return "";
		}
	}

	private String getTargetPort(ServicePort port) {
		IntOrString targetPortAsInt = port.getTargetPort();
		// A named target port such as "web" is looked up among the deployment's container ports.
		Integer kind = targetPortAsInt.getKind();
		if (kind == 0) {// it is Int
			return Integer.toString(targetPortAsInt.getIntVal());
		}
		// it is String, need to obtain the Int value
		Integer targetPortFromContainerDef = AppMeshUtils.getContainerPortFromDeployment(deployment, targetPortAsInt.getStrVal());
		// When no container port matches the name, null is returned and flows into the endpoint's
		// targetPort and possibly its microservicePort.
		if (targetPortFromContainerDef != null) {
			return Integer.toString(targetPortFromContainerDef);
		}

		// this is error
		return null;
	}

	/**
	 * Finds ingress associated with the supplied service
	 **/

	private void discoverIngress(Service k8sService, List<Endpoint> returnEndpoints) {
		IngressInfo ingressInfo = getIngressForService(k8sService);
		if (ingressInfo != null) { // found
			// Ingress endpoints use fixed protocol "https", type and service type "ingress", the
			// rule's host as the only URL, and serviceFlow false.
			returnEndpoints
					.add(new Endpoint.Builder().withName(ingressInfo.getIngressName()).withProtocol("https")
							.withType("ingress").withServiceType("ingress")
							.withUrl(Collections.singletonList(ingressInfo.getHostName()))
							.withNamespace(ingressInfo.getNamespace()).withServiceFlow(Boolean.FALSE).build());
		}

	}

	/**
	 * Finds ingress associated with the supplied service
	 **/
	private IngressInfo getIngressForService(Service k8sService) {
		String serviceName = k8sService.getMetadata().getName();
		String namespace = k8sService.getMetadata().getNamespace();
		logger.debugString(() -> LOGHDR + "getIngressForService: " + serviceName + ", namespace: " + namespace);
		// The search runs ingress, then rule, then path, and the first backend naming this service
		// wins, so a service referenced by several ingresses yields only the first match.
		List<Ingress> ingresses = discoverIngresses(namespace);
		for (Ingress ingress : ingresses) {
			List<IngressRule> ingressRules = ingress.getSpec().getRules();
			for (IngressRule ingressRule : ingressRules) {
				String hostName = ingressRule.getHost();
				HTTPIngressRuleValue rule = ingressRule.getHttp();
				// Rules without an http section have no paths to check.
				if (rule == null) {
					continue;
				}
				List<HTTPIngressPath> paths = rule.getPaths();
				for (HTTPIngressPath p : paths) {
					IngressBackend backend = p.getBackend();
					String referenceServiceName = backend.getServiceName();
					// The match compares only the backend service name within this namespace, not
					// the port.
					if (serviceName.equals(referenceServiceName)) {
						logger.debugString(() -> LOGHDR + "getIngressForService: ingress " + serviceName + " found");
						return new IngressInfo(ingress.getMetadata().getName(), ingress.getMetadata().getNamespace(),
								hostName);
					}
				}
			}
		}

		logger.debugString(() -> LOGHDR + "getIngressForService: no ingress");
		return null;
	}

	 /**
	  * Carries the matched ingress's name, namespace and the host of the matching rule back to
	  * discoverIngress.
	  */
	 private static class IngressInfo {
		private String ingressName;
		private String hostName;
		private String namespace;

		public IngressInfo(String ingressName, String namespace, String hostName) {
			this.ingressName = ingressName;
			this.namespace = namespace;
			this.hostName = hostName;
		}

		public String getIngressName() {
			return ingressName;
		}

		public String getHostName() {
			return hostName;
		}

		public String getNamespace() {
			return namespace;
		}
	}

	/**
	 * Returns a list of all ingresses found in a given namespace.
	 **/
	private List<Ingress> discoverIngresses(String namespace) {
		// Any listing failure returns an empty list, so convert still returns the port endpoints.
		try {
			return client.extensions().ingresses().inNamespace(namespace).list().getItems();
		} catch (Exception e) {
			logger.warnString(LOGHDR + "exception in discoverIngresses: " + e);
			return Collections.emptyList();
		}

	}
}
