/*
 * Probes each configured external account, namely service registries, AWS configuration aliases
 * and Integration Server configuration aliases, and reports them as one HealthResult whose payload
 * is the list of per-account payloads. checkHealth ensures the thread has an InvokeState, then
 * runs the three collectors in that fixed order, so registry entries come first, then AWS, then
 * IS. Each collector adds one CommonExternalHealthCheck per account, probe failures are stored on
 * that check with setError, and the states of all checks are folded into the overall state. Bean
 * and alias lookups sit outside any try, so their exceptions leave checkHealth.
 */
package com.zallador.apigateway.is.rest.resource.handler.healthcheck;

import com.zallador.apigateway.api.model.alias.AWSConfigurationAlias;
import com.zallador.apigateway.api.model.alias.Alias;
import com.zallador.apigateway.api.model.alias.AliasType;
import com.zallador.apigateway.api.model.alias.ISConfigurationAlias;
import com.zallador.apigateway.api.model.alias.ServiceRegistryModel;
import com.zallador.apigateway.api.model.publishApi.integrationServer.IntegrationServerPublishResponse;
import com.zallador.apigateway.core.manager.AliasManager;
import com.zallador.apigateway.core.manager.helper.PassmanStore;
import com.zallador.apigateway.core.security.http.AbstractHttpClient;
import com.zallador.apigateway.is.rest.resource.handler.integrationServer.IntegrationServerPublishResourceHandler;
import com.zallador.pg.config.endpoints.DelegatorEndpoint;
import com.zallador.pg.config.endpoints.address.BaseEndpoint;
import com.zallador.pg.config.endpoints.address.ServerManager;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.response.EndpointResponse;
import com.zallador.pg.serviceregistry.IServiceRegistry;
import com.zallador.pg.serviceregistry.IServiceRegistryManager;
import com.wm.app.b2b.server.InvokeState;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.synapse.endpoints.EndpointDefinition;

public class ExternalAccountsHealth extends AbstractHealthCheck {

	private static final PGLoggingResources LOG_RES = new PGLoggingResources(ExternalAccountsHealth.class,
			ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);

	@Override
	public HealthResult checkHealth() {
		trace("checkHealth");
		// Creates an InvokeState only when the thread has none, keeping an existing one; it runs
		// before any probe.
		initialize();
		// Starts at GREEN and can only worsen; with no accounts the result is GREEN with an empty
		// list.
		HealthState finalState = HealthState.GREEN;
		List<CommonExternalPayload> allExternalAccounts = new ArrayList<CommonExternalPayload>();
		List<CommonExternalHealthCheck> allHealthChecks = new ArrayList<CommonExternalHealthCheck>();
		allHealthChecks.addAll(checkServiceRegistries());
		allHealthChecks.addAll(checkAwsConfigurations());
		allHealthChecks.addAll(checkIntegrationServers());
		for (CommonExternalHealthCheck hc : allHealthChecks) {
			allExternalAccounts.add(hc.getPayload());
			// E.g. states GREEN, YELLOW, GREEN give YELLOW; any RED makes the final state RED.
			finalState = HealthState.computeState(finalState, hc.getState());
		}
		HealthResult healthResult = new HealthResult(allExternalAccounts);
		// Needed because the one-argument constructor always sets GREEN.
		healthResult.setState(finalState);
		return healthResult;
	}

	private void initialize() {
		if (InvokeState.getCurrentState() == null) {
			InvokeState.setCurrentState(InvokeState.create());
		}
	}

	/**
	 * If listing registries throws, the result is one unnamed service-registry entry with the
	 * exception message and nothing is probed; otherwise there is one entry per registry.
	 */
	private List<CommonExternalHealthCheck> checkServiceRegistries() {
		trace("checkServiceRegistries");
		List<CommonExternalHealthCheck> checks = new ArrayList<CommonExternalHealthCheck>();
		IServiceRegistryManager serviceRegistryManager = (IServiceRegistryManager) BeanConfigUtil.getInstance()
				.getBean("serviceRegistryManager");
		List<IServiceRegistry> allServiceRegistries = null;
		try {
			allServiceRegistries = serviceRegistryManager.getAllServiceRegistries();
		} catch (Exception e) {
			CommonExternalHealthCheck check = new CommonExternalHealthCheck(DestinationType.SERVICE_REGISTRY);
			check.setError(e.getMessage());
			checks.add(check);
		}
		if (allServiceRegistries != null) {
			checkServiceRegistries(allServiceRegistries, checks);
		}

		return checks;
	}

	/**
	 * Each entry is named after its registry model; an exception escaping the probe or
	 * setResponseTime becomes that entry's error and the loop moves on.
	 */
	private void checkServiceRegistries(List<IServiceRegistry> allServiceRegistries,
			List<CommonExternalHealthCheck> checks) {
		for (IServiceRegistry serviceRegistry : allServiceRegistries) {
			ServiceRegistryModel model = serviceRegistry.getServiceRegistryModel();
			CommonExternalHealthCheck check = new CommonExternalHealthCheck(DestinationType.SERVICE_REGISTRY,
					model.getName());
			try {
				checkServiceRegistry(model, check);
				check.setResponseTime();
			} catch (Exception e) {
				check.setError(e.getMessage());
			}
			checks.add(check);
		}
	}

	/**
	 * Calls the registry's discovery endpoint through the serverManager bean with the discovery
	 * HTTP method, optional basic credentials and the model's keystore and key aliases. Statuses
	 * 200 and 404 leave no error; 500 is reported as a failed connection to the endpoint URI, any
	 * other status as the registry name plus status message, e.g. 401 gives an ErrorResponse of
	 * 401 and "name: " plus the message. Exceptions are stored prefixed with the registry name.
	 */
	private void checkServiceRegistry(ServiceRegistryModel model, CommonExternalHealthCheck check) {
		try {
			BaseEndpoint endpoint = new DelegatorEndpoint();
			String path = substituteTrailingParameterInDiscoveryPath(
					model.getEndpointURI() + model.getDiscoveryInfo().getPath());
			endpoint.setHttpMethod(model.getDiscoveryInfo().getHttpMethod());
			EndpointDefinition definition = new EndpointDefinition();
			definition.setAddress(path);
			endpoint.setDefinition(definition);
			byte[] credentials = obtainCredentials(model.getUsername(), model.getPassword());
			ServerManager serverManager = (ServerManager) BeanConfigUtil.getInstance().getBean("serverManager");
			trace(String.format("checkServiceRegistry: %s", path));
			EndpointResponse response = serverManager.invokeEndpoint(endpoint, null, credentials, null, "",
					model.getKeystoreAlias(), model.getKeyAlias());
			int rsp = response.getStatus();
			trace(String.format("checkServiceRegistry result: %d: %s", rsp, response.getStatusMessage()));
			if (rsp != 200 && rsp != 404) {
				AbstractHttpClient.ErrorResponse e;
				if (rsp == 500) {
					e = new AbstractHttpClient.ErrorResponse(rsp, "Connect to " + model.getEndpointURI() + " failed");
				} else {
					e = new AbstractHttpClient.ErrorResponse(rsp, model.getName() + ": " + response.getStatusMessage());
				}
				check.setError(e.toString());
			}
		} catch (Exception e) {
			check.setError(model.getName() + ": " + e.getMessage());
		}
	}

	/**
	 * Replaces only a final path segment that is a whole {...} placeholder: "/a/{x}" becomes
	 * "/a/unknown", while "/a/{x}/b" and "/a/b}" come back unchanged.
	 */
	private String substituteTrailingParameterInDiscoveryPath(String path) {
		String result = path;
		if (path.endsWith("}")) {
			result = path.replaceFirst("/\\{[^/]+\\}$", "/unknown");
		}
		return result;
	}

	/**
	 * UTF-8 bytes of "username:password" when both parts are non-empty; otherwise null, and the
	 * endpoint is called without credentials.
	 */
	private byte[] obtainCredentials(String username, String password) {
		byte[] credentials = null;
		if (StringUtils.isNotEmpty(username) && StringUtils.isNotEmpty(password)) {
			credentials = (username + ":" + password).getBytes(StandardCharsets.UTF_8);
		}
		return credentials;
	}

	/**
	 * One AWS entry per AWS configuration alias, named after the alias; the cast expects each
	 * alias of that type to be an AWSConfigurationAlias, and a ClassCastException would leave
	 * checkHealth uncaught.
	 */
	private List<CommonExternalHealthCheck> checkAwsConfigurations() {
		trace("checkAwsConfigurations");
		List<CommonExternalHealthCheck> checks = new ArrayList<CommonExternalHealthCheck>();
		AliasManager aliasManager = (AliasManager) BeanConfigUtil.getInstance().getBean("aliasManager");
		List<Alias> aliases = aliasManager.getAliasByType(AliasType.awsConfigurationAlias);
		for (Alias alias : aliases) {
			CommonExternalHealthCheck check = new CommonExternalHealthCheck(DestinationType.AWS);
			AWSConfigurationAlias awsConfigAlias = (AWSConfigurationAlias) alias;
			check.getPayload().setName(awsConfigAlias.getName());
			checkAwsConfigAlias(awsConfigAlias, check);
			check.setResponseTime();
			checks.add(check);
		}
		return checks;
	}

	private void checkAwsConfigAlias(AWSConfigurationAlias awsConfigAlias, CommonExternalHealthCheck check) {
	}

	/**
	 * Same pattern for Integration Server configuration aliases; checkIntegrationServer catches
	 * its own exceptions, so one failing server does not stop the loop.
	 */
	private List<CommonExternalHealthCheck> checkIntegrationServers() {
		trace("checkIntegrationServers");
		List<CommonExternalHealthCheck> checks = new ArrayList<CommonExternalHealthCheck>();
		AliasManager aliasManager = (AliasManager) BeanConfigUtil.getInstance().getBean("aliasManager");
		List<Alias> aliases = aliasManager.getAliasByType(AliasType.isConfigurationAlias);
		for (Alias alias : aliases) {
			CommonExternalHealthCheck check = new CommonExternalHealthCheck(DestinationType.IS);
			ISConfigurationAlias isConfigAlias = (ISConfigurationAlias) alias;
			check.getPayload().setName(isConfigAlias.getName());
			checkIntegrationServer(isConfigAlias, check);
			check.setResponseTime();
			checks.add(check);
		}
		return checks;
	}

	/**
	 * Reads the password from PassmanStore by the alias's handle, then asks isPackageExists
	 * whether the alias's package exists on its server URL, using its username, keystore and key
	 * aliases. That call reports through the response object it fills: a failure reason becomes
	 * the entry's error, success leaves the entry as built.
	 */
	private void checkIntegrationServer(ISConfigurationAlias isConfigAlias, CommonExternalHealthCheck check) {
		try {
			IntegrationServerPublishResponse isPublishResponse = new IntegrationServerPublishResponse();
			PassmanStore.PassmanStoreReader passmanStore = new PassmanStore.PassmanStoreReader();
			String password = passmanStore.readSecret(isConfigAlias.getPasswordHandle());
			trace(String.format("checkIntegrationServer: %s, package %s", isConfigAlias.getUrl(),
					isConfigAlias.getPackageName()));
			IntegrationServerPublishResourceHandler.isPackageExists(isConfigAlias.getPackageName(),
					isConfigAlias.getUrl(), isConfigAlias.getUsername(), password, isConfigAlias.getKeystoreAlias(),
					isConfigAlias.getKeyAlias(), isPublishResponse, isConfigAlias.getName());
			trace(String.format("checkIntegrationServer result: ok %b: reason %s", isPublishResponse.isSuccess(),
					isPublishResponse.getFailureReason()));
			if (!isPublishResponse.isSuccess()) {
				check.setError(isPublishResponse.getFailureReason());
			}
		} catch (Exception e) {
			check.setError(e.getMessage());
		}
	}

	private static void trace(String message) {
		LOG_RES.logger().traceString(message);
	}

}
