/*
 * Turns a gateway API object into an ODataService. It gives the API an id if it has none and
 * builds one URL-rewriter policy. It then walks the entity types, functions, actions and batch map
 * of an OData definition, registering one ODataResource per map key with one ODataMethod per
 * method name. Input that is not a GatewayAPI yields null. Transports, system version, active flag
 * and API id are copied onto the service last, whether or not the definition was OData.
 */
package com.zallador.apigateway.runtime.provider.service.odata;

import com.zallador.apigateway.api.model.API;
import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.odata.EntityType;
import com.zallador.apigateway.api.model.odata.MethodParameters;
import com.zallador.apigateway.api.model.odata.ODataAPI;
import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.rest.MethodType;
import com.zallador.apigateway.runtime.provider.service.manager.AbstractServiceFactory;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.policy.IPolicy;
import com.zallador.pg.policy.IRuntimePolicyManager;
import com.zallador.pg.service.Service;
import com.zallador.pg.utils.PGUuidStringGenerator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;

/**
 * OData service factory creates OData PG services out of an OData api
 * definition
 */
public class ODataServiceFactory extends AbstractServiceFactory {
	/**
	 * Template key handed to the runtime policy manager when the rewriter policy action is built.
	 */
	private static final String URL_REWRITER_POLICY = "urlRewriterPolicy";

	@Override
	public Service createService(Serializable apiObject) throws Exception {
		ODataService service = null;
		// Any other input, null included, returns null instead of throwing.
		if (!(apiObject instanceof GatewayAPI))
			return service;
		GatewayAPI api = (GatewayAPI) apiObject;
		// The generated id is written back onto the caller's GatewayAPI object, so every later
		// api.getId() in this method sees the same value.
		if(api.getId() == null) {
	    	String apiId = PGUuidStringGenerator.generate();
	    	api.setId(apiId);
	    }
		API apiDefinition = getApi(api);
		service = new ODataService(api.getId(), api);
		// Created once per service and passed to every method of all four maps, so they share one
		// policy instance.
		IPolicy urlRewriterPolicy = createUrlRewriterPolicyAction();
		
		// A non-OData definition leaves the service without resources but still configured below.
		if (apiDefinition instanceof ODataAPI) {
			ODataAPI oDataApi = (ODataAPI) apiDefinition;
			Map<String, EntityType> entityTypes = oDataApi.getEntityTypes();
			if (entityTypes != null) {
				addEntityTypesToService(service, api.getId(), urlRewriterPolicy, entityTypes);
			}
			
			// Functions, actions and the batch map go through the same path as entity types, with
			// each map key used as the resource path.
			Map<String, EntityType> functions = oDataApi.getFunctions();
			if (functions != null) {
				addEntityTypesToService(service, api.getId(), urlRewriterPolicy, functions);
			}
			
			Map<String, EntityType> actions = oDataApi.getActions();
			if (actions != null) {
				addEntityTypesToService(service, api.getId(), urlRewriterPolicy, actions);
			}
			
			Map<String, EntityType> batchMap = oDataApi.getBatchMap();
			if (batchMap != null) {
				addEntityTypesToService(service, api.getId(), urlRewriterPolicy, batchMap);
			}
			
		}
		service.setExposedTransports(getTransports(api, null));
		service.setSystemVersion(api.getSystemVersion());
		service.setActive(api.getIsActive());
		service.setApiId(api.getId());
		return service;
	}

	private void addEntityTypesToService(ODataService service, String apiId, IPolicy urlRewriterPolicy,
			Map<String, EntityType> entityTypes) {
		for (Map.Entry<String, EntityType> entry : entityTypes.entrySet()) {

			addResourceToService(service, apiId, entry.getKey(),
					entry.getValue(), urlRewriterPolicy);
		}
	}

	/**
	 * Create PG URL rewriter policy that is used to rewrite OData urls.
	 */
	private IPolicy createUrlRewriterPolicyAction() throws Exception {
		// Builds a policy action with a fresh id, the rewriter template key and no parameters. The
		// runtime policy manager turns it into a runtime policy, and any exception from it
		// propagates out of createService.
		PolicyAction urlRewritePolicyAction = new PolicyAction();
		urlRewritePolicyAction.setId(PGUuidStringGenerator.generate());
		urlRewritePolicyAction.setTemplateKey(URL_REWRITER_POLICY);
		urlRewritePolicyAction.setParameters(new ArrayList<>());
		return getRuntimePolicyManager().createRuntimePolicyAction(urlRewritePolicyAction);
	}
	
	private static IRuntimePolicyManager getRuntimePolicyManager() {
		// Resolved from the bean registry on each call rather than kept in a field.
		return (IRuntimePolicyManager) BeanConfigUtil.getInstance().getBean("runtimePolicyManager");
	}

	private void addResourceToService(ODataService service, String apiId,
			String path, EntityType entityType, IPolicy urlRewritePolicy) {

		// A null EntityType is skipped, so no resource is registered under that path.
		if (entityType != null) {

			Map<String, MethodParameters> methods = entityType.getEntityMethods();

			ODataResource oDataResource = new ODataResource();

			// Each key of the entity's method map becomes one method on the same path. For
			// example, the key "get" becomes MethodType.valueOf("GET") if that constant exists,
			// otherwise CUSTOM.
			for (String methodName : methods.keySet()) {
				ODataMethod method = new ODataMethod(path, apiId, getMethodTypeFromString(methodName), urlRewritePolicy);
				oDataResource.addMethod(method);
			}

			service.addODataResource(path, oDataResource);
		}

	}

	/**
	 * Matching ignores case through upper-casing. Any name without a MethodType constant maps to
	 * CUSTOM, so several unknown names collapse to the same type. Only IllegalArgumentException is
	 * caught.
	 */
	static MethodType getMethodTypeFromString(String method) {
		try {
			return MethodType.valueOf(method.toUpperCase());
		} catch (IllegalArgumentException e) {
			return MethodType.CUSTOM;
		}
	}

	// ------------------------------------------------------------------------
	// Callback interface
	// ------------------------------------------------------------------------

	@Override
	public void postCreateService(String axisServiceId) {

	}

}
