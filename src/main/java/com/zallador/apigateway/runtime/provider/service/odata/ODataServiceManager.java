/*
 * Keeps OData services in a concurrent map keyed by API id and mirrors each one into the path tree
 * of an injected RestServiceFinder. getByUrl uses that tree to resolve a request path back to a
 * service. setServiceFinder must run before add, remove, getByUrl or getServiceTree. The policy
 * methods read the API's resource-to-actions tree from the association store bean and map each
 * scope key to an ODataMethod of the service. They then apply or dismantle the policy actions on
 * that method.
 */
package com.zallador.apigateway.runtime.provider.service.odata;

import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.ServiceType;
import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.rest.MethodType;
import com.zallador.apigateway.runtime.provider.service.manager.AbstractServiceManager;
import com.zallador.pg.dispatch.RestServiceFinder;
import com.zallador.pg.dispatch.ServiceFinderMatch;
import com.zallador.pg.dispatch.ServicePathTree;
import com.zallador.pg.exceptions.EffectivePolicyException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.pgmen.config.ConfigManager;
import com.zallador.pg.service.IAPIPolicyAssociationStore;
import com.zallador.pg.service.Service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A singleton ODataServiceManager Manages OData service details
 */
public class ODataServiceManager extends AbstractServiceManager {

	public static final String BEAN_NAME = "oDataServiceManager";
	private RestServiceFinder serviceFinder;
	/**
	 * Eagerly created instance returned by getInstance.
	 */
	private static ODataServiceManager _me = new ODataServiceManager();

	/**
	 * Keyed by API id, the same key that add stores under and that get, contains and remove take.
	 */
	private ConcurrentHashMap<String, ODataService> services = new ConcurrentHashMap<String, ODataService>();

	/**
	 * Returns ODataServiceManager instance
	 */
	public static ODataServiceManager getInstance() {
		return _me;
	}

	@Override
	public void add(Service service) {
		log("add service (" + canHandle(service) + "): " + service.getApiId());
		if (canHandle(service)) {
			ODataService odataService = (ODataService)service;
			// A second add with the same API id replaces the stored service.
			String apiId = service.getApiId();
			services.put(apiId, (ODataService) service);
			// The trie entry is built from name, id, API and system versions, URL and the latest
			// and first version keys.
			getServiceTree().addToTrie(odataService.getApiName(), odataService.getApiId(), odataService.getApiVersion(), 
					odataService.getSystemVersion(), odataService.getUrl(), service.getLatestVersionKey(), service.getFirstVersionKey());
		}
	}

	public Service getByUrl(String path) {
		// The tree match only yields a key, which is then looked up in the map. A key present in
		// the tree but absent from the map also gives null.
		ServiceFinderMatch match = getServiceFinder().findServiceFromURL(path);
		String name = match.getServiceKey();
		return name == null ? null : get(name);
	}

	public Service get(String name) {
		return services.get(name);
	}

	@Override
	public Collection<Service> getServices() {
		// Returns a new list, so changes to it do not touch the map.
		return new ArrayList<Service>(services.values());
	}

	/** check if service exists by service key */
	public boolean contains(String name) {
		return services.containsKey(name);
	}

	public Service remove(String key, String latestVersionKey, String firstVersionKey) {
		log("remove service: " + key);
		Service service = services.get(key);
		// An unknown key returns null and leaves the trie untouched.
		if (service == null)
			return null;
		// The trie entry is removed before the map entry, using the service's endpoint prefix as
		// the URL.
		removeFromTrie(service, latestVersionKey, firstVersionKey);
		return services.remove(key);
	}

	public void removeFromTrie(Service service, String latestVersionKey, String firstVersionKey) {
		removeFromTrie(service, service.getEndpointPrefix(), latestVersionKey, firstVersionKey);
	}

	public void removeFromTrie(Service service, String customUrl, String latestVersionKey, String firstVersionKey) {
		getServiceTree().removeFromTrie(service, customUrl, latestVersionKey, firstVersionKey);
	}

	public boolean canHandle(Service service) {
		return ServiceType.ODATA == service.getServiceType();
	}

	public Enumeration<String> names() {
		return services.keys();
	}

	public int size() {
		return services.size();
	}
	
	@Override
	public ServicePathTree getServiceTree() {
		// Throws NullPointerException if setServiceFinder was never called.
		return serviceFinder.getServiceTree();
	}
	
	public void setServiceFinder(RestServiceFinder serviceFinder) {
		this.serviceFinder = serviceFinder;
	}
	
	public RestServiceFinder getServiceFinder() {
		return serviceFinder;
	}

	@Override
	public void handlePolicyEnforcementsAssociation(Service service, GatewayAPI api) throws EffectivePolicyException {
		IAPIPolicyAssociationStore associationManager = (IAPIPolicyAssociationStore )BeanConfigUtil.getInstance().getBean("apiPolicyAssociationStore");
		Map<String, List<PolicyAction>> resourceEnforcementForAPI = associationManager.getTreeForAPI(api.getId());
		// The tree is fetched first and then cleared in the store, before the loop applies each
		// action list to its method.
		associationManager.cleanTreeForApi(api.getId());
		for(Map.Entry<String, List<PolicyAction>> entry : resourceEnforcementForAPI.entrySet()) {
			ODataMethod oDataMethod = getODataMethodFromTreeKey(entry.getKey(), (ODataService)service);
			handlePolicyEnforcements(oDataMethod, entry.getValue(), service);
		}
	}
	
	private ODataMethod getODataMethodFromTreeKey(String resourceID, ODataService service) {
		// A scope key carries both resource path and operation, and ConfigManager splits them
		// apart.
		String operation=ConfigManager.getMethodFromScopeKey(resourceID);
		String path=ConfigManager.getResourceFromScopeKey(resourceID);
		ODataResource oDataResourceForPath = service.getODataResourceForPath(path);
		// Unlike the factory's conversion, there is no CUSTOM fallback here: an operation name
		// without a MethodType constant throws IllegalArgumentException.
		return oDataResourceForPath.getMethod(MethodType.valueOf(operation.toUpperCase()));
	}

	@Override
	public void handlePolicyEnforcementsDisassociation(Service service, GatewayAPI api) throws EffectivePolicyException {
		IAPIPolicyAssociationStore associationManager = (IAPIPolicyAssociationStore )BeanConfigUtil.getInstance().getBean("apiPolicyAssociationStore");
		Map<String, List<PolicyAction>> resourceEnforcementForAPI = associationManager.getTreeForAPI(api.getId());
		for(Map.Entry<String, List<PolicyAction>> entry : resourceEnforcementForAPI.entrySet()) {
			ODataMethod oDataMethod = getODataMethodFromTreeKey(entry.getKey(), (ODataService)service);
			dismantlePolicyEnforcements(oDataMethod, entry.getValue());
		}
		// Here the stored tree is cleared only after every method's enforcements are dismantled,
		// the reverse order of association.
		associationManager.cleanTreeForApi(api.getId());
	}
	
	@Override
	public void handlePolicyEnforcementsDisassociation(Service service, GatewayAPI api, List<PolicyAction> policyActions) throws EffectivePolicyException {
		IAPIPolicyAssociationStore associationManager = (IAPIPolicyAssociationStore )BeanConfigUtil.getInstance().getBean("apiPolicyAssociationStore");
		Map<String, List<PolicyAction>> resourceEnforcementForAPI = associationManager.getTreeForAPI(api.getId());
		// Dismantles the given actions from every resource in the stored tree, not that tree's own
		// lists. It leaves the stored tree in place.
		for(String resourceID : resourceEnforcementForAPI.keySet()) {
			ODataMethod oDataMethod = getODataMethodFromTreeKey(resourceID, (ODataService)service);
			dismantlePolicyEnforcements(oDataMethod, policyActions);
		}
	}
	
	

}
