/*
 * Makes sure each newly created gateway API has a routing action and an entry-protocol action,
 * plus a schema-validation action for GraphQL APIs. After creation, handlePostCreate scans the
 * policies the API already references. For each action it cannot find, it builds one from a
 * template, persists it through createPolicyAction and wraps it in a stage enforcement.
 * createUpdatePolicy then merges those stages into the API's first service-scoped policy, or
 * creates a new service-scoped policy and saves the API with its ID. The routing endpoint comes
 * from the API definition's URIs or, for SOAP, from the WSDL port addresses, and on delete every
 * service-scoped policy the API references is removed.
 */
package com.zallador.apigateway.core.policy;

import com.ibm.wsdl.xml.WSDLReaderImpl;
import com.zallador.apigateway.api.model.API;
import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.GatewayEntityType;
import com.zallador.apigateway.api.model.PolicyEnforcements;
import com.zallador.apigateway.api.model.graphql.GraphQLAPI;
import com.zallador.apigateway.api.model.odata.ODataAPI;
import com.zallador.apigateway.api.model.policy.Policy;
import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.apigateway.api.model.policy.PolicyScope;
import com.zallador.apigateway.api.model.rest.RestAPI;
import com.zallador.apigateway.api.model.soap.SOAPAPI;
import com.zallador.apigateway.core.api.apis.BaseGatewayAPI;
import com.zallador.apigateway.core.manager.PolicyConstants;
import com.zallador.apigateway.core.manager.PolicyManager;
import com.zallador.apigateway.core.soap.ReferenceFileStore;
import com.zallador.pg.config.ICreationHandler;
import com.zallador.pg.exceptions.PGException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.persistence.PersistenceHandlerUtil;
import com.zallador.pg.policy.BasePolicyUtils;
import com.zallador.pg.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.wsdl.Definition;
import javax.wsdl.Port;
import javax.wsdl.Service;
import javax.wsdl.WSDLException;
import javax.wsdl.extensions.soap.SOAPAddress;
import javax.wsdl.extensions.soap12.SOAP12Address;
import javax.xml.namespace.QName;

/*
 * For each new api, a default routing and entry protocol policy action gets created and enforced policy get created.
 */
public class DefaultPolicyActionsCreator implements ICreationHandler<BaseGatewayAPI>, PolicyConstants {
	private static final PGLoggingResources LOG_RES =
			new PGLoggingResources(DefaultPolicyActionsCreator.class, ILoggerProvider.LoggingFacility.SERVICE_MANAGEMENT);
	private static final PGLogger logger = LOG_RES.logger();
	/**
	 * Error code used both for the log entry and for the PGException thrown when reading the WSDL
	 * in getRoutingEndPoint fails.
	 */
	private static final String ERR_CODE_EXCEPTION = "0001.9999";

	@Override
	public void handlePostCreate(BaseGatewayAPI api) throws Exception {
		List<String> policyEnforcements = api.getPolicies();

		PolicyAction routingPolicyAction = null;
		PolicyAction entryProtocolPolicy = null;
		PolicyAction validateAPISpecPolicy = null;
		Policy serviceLevelPolicy = null;
		if (policyEnforcements != null) {
			for (String policyEnforcement : policyEnforcements) {
				Policy policy = PolicyUtils.getPolicyManager().getPolicy(policyEnforcement);
				// Only the first service-scoped policy is remembered; it is the one later extended
				// with any newly created actions.
				if (serviceLevelPolicy == null && PolicyScope.SERVICE == policy.getPolicyScope()) {
					serviceLevelPolicy = policy;
				}
				if (routingPolicyAction == null) {
					// The list is copied so that removing a key for websocket APIs only changes
					// this local list.
					List<String> routingTemplateKeys = new ArrayList<>(BasePolicyUtils.getRoutingTemplateKeys());
					if (api.isWebsocketAPI()) {
						// For websocket APIs, an action under the customPolicy key does not count
						// as their routing action.
						routingTemplateKeys.remove("customPolicy");
					}
					routingPolicyAction = PolicyUtils.getPolicyActionFromPolicy(policy, routingTemplateKeys, "routing");
				}
				if (entryProtocolPolicy == null) {
					entryProtocolPolicy = PolicyUtils.getPolicyActionFromPolicy(policy, BasePolicyUtils.getentryProtocolTemplateKeys(), "transport");
				}
				if (api.isGraphQLAPI() && validateAPISpecPolicy == null) {
					validateAPISpecPolicy = BasePolicyUtils.getPolicyActionFromPolicy(policy, "validateAPISpec", "requestPayloadProcessing");
				}

				if (routingPolicyAction != null && entryProtocolPolicy != null)
					break;
			}

			// Anything still missing after the scan is created below, and the new enforcements are
			// collected per stage key.
			if (routingPolicyAction == null || entryProtocolPolicy == null || (api.isGraphQLAPI() && validateAPISpecPolicy == null)) {
				List<PolicyEnforcements> policyEnforcementsList = new ArrayList<>();
				// Websocket APIs never get a default entry-protocol action; createEntryProtocol
				// would return null for them anyway.
				if (entryProtocolPolicy == null && !"websocket".equalsIgnoreCase(api.getType())) {
					logger.debugString("Creating a new entry  protocol policy for API " + api.getApiName());
					entryProtocolPolicy = createEntryProtocol(api);
					PolicyAction transportPolicyAction = createPolicyAction(entryProtocolPolicy);
					policyEnforcementsList.add(PolicyUtils.createPolicyEnforcement("transport", transportPolicyAction));
				}
				if (routingPolicyAction == null) {
					logger.debugString("Creating a new Routing protocol policy for API " + api.getApiName());
					routingPolicyAction = createStraightThroughRouting(api);
					PolicyAction straightThroughRoutingAction = createPolicyAction(routingPolicyAction);
					policyEnforcementsList.add(PolicyUtils.createPolicyEnforcement("routing", straightThroughRoutingAction));
				}

				// The default validation action is only added when the API had no policies
				// attached at all.
				if (api.isGraphQLAPI() && policyEnforcements.isEmpty() && validateAPISpecPolicy==null) {
					logger.debugString("Creating a new Validate API specification policy for API " + api.getApiName());
					validateAPISpecPolicy = createValidateAPISpec(api);
					PolicyAction validateAPISpecPolicyAction = createPolicyAction(validateAPISpecPolicy);
					policyEnforcementsList.add(PolicyUtils.createPolicyEnforcement("requestPayloadProcessing",
							validateAPISpecPolicyAction));
				}
				// A null serviceLevelPolicy means a new service-scoped policy is created;
				// otherwise the new stages are merged into it.
				createUpdatePolicy(serviceLevelPolicy, policyEnforcementsList, api);
			}
		}
	}

	@Override
	public void handlePreCreate(BaseGatewayAPI api) throws Exception {
		// Not required.
	}

	/**
	 * Deletes every service-scoped policy the API references; policies of other scopes, or IDs the
	 * manager resolves to null, are left in place.
	 */
	@Override
	public void handleDelete(BaseGatewayAPI api) throws Exception {
		List<String> policyEnforcements = api.getPolicies();
		if (policyEnforcements != null) {
			for (String policyEnforcement : policyEnforcements) {
				PolicyManager policyManager = getPolicyManager();
				Policy policy = policyManager.getPolicy(policyEnforcement);
				if (policy != null && policy.getPolicyScope() != null && PolicyScope.SERVICE == policy.getPolicyScope()) {
					policyManager.deletePolicy(policyEnforcement);
				}
			}
		}
	}

	/**
	 * Builds the default routing action from the straightThroughRouting template, with endpointUri
	 * set to the single URI from getRoutingEndPoint, which may be an empty string.
	 */
	private PolicyAction createStraightThroughRouting(GatewayAPI api) {
		String name = "Default Routing Action for API " + api.getApiName();
		String uri = getRoutingEndPoint(api);
		PolicyActionParameter endPointParamerter = PolicyUtils.createPolicyActionParameterFromTemplateKey("endpointUri",
				Collections.singletonList(uri));

		return PolicyUtils.createPolicyActionFromTemplateKey("straightThroughRouting", name, "",
				Collections.singletonList(endPointParamerter));
	}

	/**
	 * Picks the backend URI that the default routing forwards to and appends the runtime
	 * placeholder each API type needs.
	 */
	private String getRoutingEndPoint(GatewayAPI api) {
		API apiDefinition = api.getApiDefinition();
		Set<String> urls = new HashSet<String>();
		if (apiDefinition instanceof SOAPAPI) {
			WSDLReaderImpl wsdlReader = new WSDLReaderImpl();
			Map<QName, Service> services = null;

			// The WSDL and its references are stored so the reader can load them from a URI;
			// cleanup runs in finally, so it happens whether parsing succeeds or fails.
			ReferenceFileStore rfs = new ReferenceFileStore();
			String wsdlURI = rfs.storeReferences(api);

			try {
				Definition definition = wsdlReader.readWSDL(wsdlURI);
				services = definition.getServices();
				Set<String> soap12Urls = new HashSet<String>();
				if (services != null) {
					for (Map.Entry<QName, Service> entry : services.entrySet()) {
						Service service = entry.getValue();

						Map<String, Port> ports = service.getPorts();
						if (ports == null)
							continue;
						for (Map.Entry<String, Port> portEntry : ports.entrySet()) {
							Port port = portEntry.getValue();
							// SOAP 1.1 addresses go into urls and SOAP 1.2 addresses into a
							// separate set, so the two can be preferred in order.
							for (Object oext : port.getExtensibilityElements()) {
								if (oext instanceof SOAPAddress) {
									String tempUri = ((SOAPAddress) oext).getLocationURI();
									urls.add(tempUri);
								} else if (oext instanceof SOAP12Address) {
									String tempUri = ((SOAP12Address) oext).getLocationURI();
									soap12Urls.add(tempUri);
								}
							}
						}
					}
					// SOAP 1.2 addresses are used only when the WSDL declares no SOAP 1.1 address
					// at all.
					if (urls.isEmpty()) {
						urls.addAll(soap12Urls);
					}
				}

			} catch (WSDLException e) {
				String message = e.getMessage();
				// The full message is logged, but the thrown exception carries it with the stored
				// WSDL's directory stripped.
				logger.error(ERR_CODE_EXCEPTION, message);
				message = removeAbsolutePathFromMessage(message, wsdlURI);
				throw new PGException(DefaultPolicyActionsCreator.class, e, ERR_CODE_EXCEPTION, message);
			} catch (Exception e) {
				// Other failures are logged and rethrown, so a SOAP API never gets an empty endpoint.
				logger.error(ERR_CODE_EXCEPTION, e.getMessage());
				throw new PGException(DefaultPolicyActionsCreator.class, e, ERR_CODE_EXCEPTION, e.getMessage());
			} finally {
				rfs.cleanup();
			}
		} else {
			urls = apiDefinition.getUri();
		}

		String uri = "";
		if (urls != null && !urls.isEmpty()) {
			// Only the first URI the set yields is used; for a HashSet, as in the SOAP case, that
			// order is unspecified.
			uri = (String) urls.toArray()[0];
			// Replace the {version} placeholder in the URI with the actual API version.
			if (apiDefinition.getVersion() != null) {
				uri = uri.replace("{version}", apiDefinition.getVersion());
			}
			// Example: with version 2, a path ending in /v{version} becomes /v2, and a REST API
			// then gets /v2/${sys:resource_path}; a GraphQL endpoint gets ${sys:query_string}
			// appended with no slash.
			if ((apiDefinition instanceof RestAPI) || (apiDefinition instanceof ODataAPI)) {
				uri = Utils.removeTrailingSlash(uri);
				uri += "/${sys:resource_path}";
			} else if (apiDefinition instanceof GraphQLAPI) {
				uri = Utils.removeTrailingSlash(uri);
				uri += "${sys:query_string}";
			}
		} else {// Setting default endpoint for graphql API
			if (apiDefinition instanceof GraphQLAPI) {
				uri = "${sys:query_string}";
			}
		}
		return uri;
	}

	/**
	 * Removes the directory part of the WSDL path from a message, in both its original form and
	 * its forward-slash form. Example: for dir\sub\a.wsdl, both dir\sub\ and dir/sub/ are removed.
	 * With no separator, fileNamePos is -1, the prefix is empty and the message is returned
	 * unchanged.
	 */
	private String removeAbsolutePathFromMessage(String message, String wsdlURIPath) {
		int fileNamePos = wsdlURIPath.lastIndexOf('/');
		if (fileNamePos < 0) {
			fileNamePos = wsdlURIPath.lastIndexOf('\\');
		}
		wsdlURIPath = wsdlURIPath.substring(0, fileNamePos + 1);
		message = message.replace(wsdlURIPath, "");
		message = message.replace(wsdlURIPath.replace('\\', '/'), "");
		return message;
	}

	@SuppressWarnings("unchecked")
	private void createUpdatePolicy(Policy policyObject, List<PolicyEnforcements> enforcements, BaseGatewayAPI api)
			throws Exception {

		PolicyManager policyManager = getPolicyManager();

		// With no existing service policy, one is created holding all the new stages, and its ID
		// is added to the API, which is then saved so the link persists.
		if (policyObject == null) {
			// Creating new policy for api
			policyObject = PolicyUtils.createPolicy("Default Policy for API " + api.getApiName(), "");
			policyObject.setPolicyScope(PolicyScope.SERVICE);
			policyObject.setPolicyEnforcements(enforcements);
			policyManager.createPolicy(policyObject, true);
			api.getPolicies().add(policyObject.getId());
			PersistenceHandlerUtil.getPersistenceHandler(GatewayEntityType.APIS).saveEntity(api.getEntityId(), api);
		} else {
			// Example: new transport and routing stages against a policy holding only ROUTING; the
			// routing actions are appended to ROUTING because keys match ignoring case, and then
			// transport is added as a stage of its own.
			for (int i = 0; i < enforcements.size(); i++) {
				for (int j = 0; j < policyObject.getPolicyEnforcements().size(); j++) {
					if (enforcements.get(i).getStageKey()
							.equalsIgnoreCase(policyObject.getPolicyEnforcements().get(j).getStageKey())) {
						policyObject.getPolicyEnforcements().get(j).getEnforcements()
								.addAll(enforcements.get(i).getEnforcements());
						enforcements.get(i).setEnforcements(null);
						break;
					}
				}
			}
			for (PolicyEnforcements policyEnforcements : enforcements) {
				// Stages merged into the existing policy above have no enforcements left
				if (policyEnforcements.getEnforcements() != null && !policyEnforcements.getEnforcements().isEmpty()) {
					policyObject.getPolicyEnforcements().add(policyEnforcements);
				}
			}
			// Updating existing policy for api
			policyManager.updatePolicy(policyObject);
		}
	}

	/**
	 * Persists the action through the policy manager and returns the same instance, so the caller
	 * wraps the stored action in its enforcement.
	 */
	protected PolicyAction createPolicyAction(PolicyAction policyAction) throws Exception {
		PolicyUtils.getPolicyManager().createPolicyAction(policyAction);
		return policyAction;
	}

	/**
	 * Builds the default transport action from the entryProtocolPolicy template with protocol
	 * http, adding soapVersion soap for SOAP APIs; for websocket APIs it returns null.
	 */
	private PolicyAction createEntryProtocol(GatewayAPI api) {
		String name = "Default Transports for API " + api.getApiName();
		String protocol = "http";
		PolicyActionParameter protocolParameter = null;
		if (!"websocket".equalsIgnoreCase(api.getType())) {
			protocolParameter = PolicyUtils.createPolicyActionParameterFromTemplateKey("protocol",
					Collections.singletonList(protocol));
		}
		List<PolicyActionParameter> policyActionParameters = new ArrayList<>(Arrays.asList(protocolParameter));
		if ("soap".equalsIgnoreCase(api.getType())) {
			PolicyActionParameter soapVersionParameter = PolicyUtils.createPolicyActionParameterFromTemplateKey("soapVersion",
					Collections.singletonList("soap"));
			policyActionParameters.add(soapVersionParameter);
		}

		PolicyAction policyAction = null;
		if(!"websocket".equalsIgnoreCase(api.getType())){
			policyAction = PolicyUtils.createPolicyActionFromTemplateKey("entryProtocolPolicy", name, "",
					policyActionParameters);
		}
		return policyAction;
	}

	private PolicyAction createValidateAPISpec(GatewayAPI api) {
		String name = "Default Validate API Spec for API " + api.getApiName();
		// Schema validation is switched on in the default action.
		PolicyActionParameter schemaValFlag = PolicyUtils.createPolicyActionParameterFromTemplateKey("schemaValidationFlag",
				Collections.singletonList("true"));
		return PolicyUtils.createPolicyActionFromTemplateKey("validateAPISpec", name, "",
				Collections.singletonList(schemaValFlag));
	}

	/**
	 * Looks up the policyManager bean on each call; handleDelete and createUpdatePolicy use it,
	 * while handlePostCreate and createPolicyAction go through PolicyUtils.getPolicyManager().
	 */
	public PolicyManager getPolicyManager() {
		return (PolicyManager) BeanConfigUtil.getInstance().getBean("policyManager");
	}
}
