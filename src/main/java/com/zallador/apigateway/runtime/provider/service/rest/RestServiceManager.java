/*
 * Keeps the gateway's REST services in a map keyed by API id and mirrors each add and remove into
 * the path tree of the injected RestServiceFinder, so incoming URLs can be resolved to a service.
 * getByUrl goes from a URL, through the finder, to a service key and then to the map. The policy
 * methods read the per-API resource tree from the association store bean and turn each key into a
 * RestMethod. They then append a shared callback URL replacer action and apply or dismantle the
 * enforcements. setServiceFinder must be called before any method that touches the tree.
 */
package com.zallador.apigateway.runtime.provider.service.rest;

import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.InternationalizedString;
import com.zallador.apigateway.api.model.ServiceType;
import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.apigateway.api.model.rest.MethodType;
import com.zallador.apigateway.runtime.provider.policy.factory.ProxyPolicyCreator;
import com.zallador.apigateway.runtime.provider.service.manager.AbstractServiceManager;
import com.zallador.pg.common.IAssetManager;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.dispatch.RestServiceFinder;
import com.zallador.pg.dispatch.ServiceFinderMatch;
import com.zallador.pg.dispatch.ServicePathTree;
import com.zallador.pg.exceptions.EffectivePolicyException;
import com.zallador.pg.pgmen.config.BaseConfigManager;
import com.zallador.pg.service.IAPIPolicyAssociationStore;
import com.zallador.pg.service.Service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Provides a Simple Singleton API that you can use to interact with the Rest registered Services.
 *
 */
public class RestServiceManager extends AbstractServiceManager {
    public static final String BEAN_NAME = "restServiceManager";
    // Turn this on ONLY for DEBUG.
    private static final boolean isTraceNodes = (System.getProperty("pg.zallador.dumptreenodes") != null);

    /**
     * Keys are API ids, not API names. The concurrent map lets lookups run while deployments add
     * or remove entries.
     */
    private ConcurrentHashMap<String, RestService> services;
    private RestServiceFinder serviceFinder;
    /**
     * Built in the static initializer. The constructor is public, so other instances can exist;
     * getInstance returns only this one.
     */
    private static RestServiceManager _me;
    private IAssetManager isAssetManager;
    /**
     * Static, so one action is shared by every instance, API and resource once it has been
     * created.
     */
    private static PolicyAction callbackURLReplacerAction;

    public IAssetManager getIsAssetManager() {
        return isAssetManager;
    }

    public void setIsAssetManager(IAssetManager isAssetManager) {
        this.isAssetManager = isAssetManager;
    }

    public static RestServiceManager getInstance() {
        return _me;
    }

    static {
        _me = new RestServiceManager();
    }

    public RestServiceManager() {
        services = new ConcurrentHashMap<>();
    }

    @Override
    public void add(Service service) {
        logger.traceString(() -> "Rest API deployment adding API with Name: "
                + service.getApiName() + " Version: " + service.getApiVersion());
        // Services of any other type are skipped, yet the closing trace below still reports them
        // as added.
        if (canHandle(service)) {
            RestService restFalvour = (RestService) service;
            String apiId = service.getApiId();
            // A second add with the same API id replaces the map entry and adds the service to the
            // tree again.
            services.put(apiId, restFalvour);
            logger.traceString(() -> "Adding API to Trie");
            // Needs serviceFinder to be set, since getServiceTree dereferences it.
            getServiceTree().addToTrie(restFalvour.getApiNameForDeployment(),
                    restFalvour.getApiId(),
                    restFalvour.getApiVersion(),
                    restFalvour.getSystemVersion(),
                    restFalvour.getEndpointPrefix(),
                    service.getLatestVersionKey(),
                    service.getFirstVersionKey());
            traceNodes("Nodes after add");
        }
        logger.traceString(() -> "Rest API deployment added " + service.getApiName() + " Version : "
                + service.getApiVersion());
    }

    public boolean canHandle(Service service) {
        boolean canHandle = (ServiceType.REST == service.getServiceType());
        logger.traceString(() -> "is Rest API Check " + canHandle);
        return canHandle;
    }

    public boolean contains(String name) {
        // The argument is looked up as an API id, the same key used by add.
        return (services.containsKey(name) ? true : false);
    }

    @Override
    public Service get(String name) {
        return (Service) services.get(name);
    }

    public Service getByUrl(String path) {
        logger.traceString(() -> "Get API By Url for Path " + path + "has been invoked");
        // The finder resolves the path to a tree match. A match with no service key makes this
        // method return null rather than throw.
        ServiceFinderMatch match = getServiceFinder().findServiceFromURL(path);
        String name = match.getServiceKey();
        logger.traceString(() -> "Name of matching Service Path " + name);
        return (name == null) ? null : get(name);
    }

    public Enumeration<String> names() {
        // Enumerates the map's live key set, which is weakly consistent: it does not fail if the
        // map changes during enumeration.
        return services.keys();
    }

    @Override
    public Service remove(String key, String latestVersionKey, String firstVersionKey) {
        logger.traceString(() -> "Rest API deployment remove API with Key: " + key + " latestVersionKey: " +
                latestVersionKey);
        // The service is fetched before it is removed so the tree removal can use its endpoint
        // prefix. An unknown key returns null and leaves the tree unchanged.
        Service service = services.get(key);
        if (service == null) {
            return null;
        }

        logger.traceString(() -> "Removing API to Trie");
        removeFromTrie(service, latestVersionKey, firstVersionKey);

        // Returns the service that was removed from the map.
        return services.remove(key);
    }

    @Override
    public void removeFromTrie(Service service, String latestVersionKey, String firstVersionKey) {
        // Uses the service's endpoint prefix as the URL, the same value that add placed in the
        // tree.
        removeFromTrie(service, service.getEndpointPrefix(), latestVersionKey, firstVersionKey);
    }

    public void removeFromTrie(Service service, String customUrl, String latestVersionKey,
            String firstVersionKey) {
        traceNodes("Nodes before remove");
        getServiceTree().removeFromTrie(service, customUrl, latestVersionKey, firstVersionKey);
        traceNodes("Nodes after remove");
    }

    // Util method used for debugging
    private void traceNodes(String txt) {
        // Both the system property and the inherited isTrace flag must be set before the full node
        // dump is built.
        if (isTraceNodes && isTrace) {
            logger.traceString(txt + "\n" + getServiceTree().dumpNodes());
        }
    }

    public int size() {
        return services.size();
    }

    public ServicePathTree getServiceTree() {
        return serviceFinder.getServiceTree();
    }

    public void setServiceFinder(RestServiceFinder serviceFinder) {
        this.serviceFinder = serviceFinder;
    }

    public RestServiceFinder getServiceFinder() {
        return serviceFinder;
    }

    @Override
    public Collection<Service> getServices() {
        // Returns a new list, so callers cannot change the map through it.
        return new ArrayList<>(services.values());
    }

    @Override
    public void handlePolicyEnforcementsAssociation(Service service, GatewayAPI api)
            throws EffectivePolicyException {
        logger.traceString(() ->
                "handlePolicyEnforcementsAssociation(Service service, GatewayAPI api) - Service Name : "
                        + service.getApiName() + " Version: " + service.getApiVersion());
        // The store is looked up from the bean provider on every call, not cached.
        IAPIPolicyAssociationStore associationManager = (IAPIPolicyAssociationStore) ConfigProvider.getInstance()
                .getBeanProvider().getBean("apiPolicyAssociationStore");
        Map<String, List<PolicyAction>> resourceEnforcementForAPI =
                associationManager.getTreeForAPI(api.getId());
        // The resource tree is read before it is cleaned, and the loop below walks the map fetched
        // here.
        logger.traceString(() -> "Cleaning policies defined for API");
        // clean the tree.
        associationManager.cleanTreeForApi(api.getId());
        ProxyPolicyCreator proxyPolicyCreator = new ProxyPolicyCreator(api);
        // When true, the generated proxy policies are applied instead of the resource's own action
        // list. The replacer is still appended to that list.
        boolean isProxyUsage =
                (proxyPolicyCreator.isProxyUsage() || service.isMicrogatewayProxy() || service.isAppmeshProxy());

        for (Map.Entry<String, List<PolicyAction>> entry : resourceEnforcementForAPI.entrySet()) {
            RestMethod restMethod = getRestMethodFromTreeKey(entry.getKey(), (RestService) service);
            // Add the default Callback Url Replacer policy action to the resource's policy actions.
            try {
                // Appends the shared action instance to the list returned by the store, changing
                // that list in place.
                entry.getValue().add(getCallbackURLReplacerPolicyAction());
            } catch (Exception e) {
                // Any failure while creating or registering the replacer is wrapped so callers
                // only deal with EffectivePolicyException.
                throw new EffectivePolicyException(e);
            }

            // Special handling for auto-generated proxy policy actions.
            if (isProxyUsage) {
                handleProxyPolicyEnforcements(proxyPolicyCreator, restMethod, service);
            } else {
                handlePolicyEnforcements(restMethod, entry.getValue(), service);
            }
        }
        logger.traceString(
                () -> "handlePolicyEnforcementsAssociation(Service service, GatewayAPI api) Completed");
    }

    @Override
    public void handlePolicyEnforcementsDisassociation(Service service, GatewayAPI api)
            throws EffectivePolicyException {
        logger.traceString(() ->
                "handlePolicyEnforcementsDisassociation(Service service, GatewayAPI api) - Service Name : "
                        + service.getApiName() + " Version: " + service.getApiVersion());

        IAPIPolicyAssociationStore associationManager = (IAPIPolicyAssociationStore) ConfigProvider.getInstance()
                .getBeanProvider().getBean("apiPolicyAssociationStore");

        Map<String, List<PolicyAction>> resourceEnforcementForAPI =
                associationManager.getTreeForAPI(api.getId());

        for (Map.Entry<String, List<PolicyAction>> entry : resourceEnforcementForAPI.entrySet()) {
            RestMethod restMethod = getRestMethodFromTreeKey(entry.getKey(), (RestService) service);
            try {
                // The replacer is appended here too, so it is dismantled together with the
                // resource's own actions.
                entry.getValue().add(getCallbackURLReplacerPolicyAction());
            } catch (Exception e) {
                throw new EffectivePolicyException(e);
            }
            dismantlePolicyEnforcements(restMethod, entry.getValue());
        }
        // Unlike association, which cleans the tree first, disassociation cleans it only after
        // every resource has been dismantled.
        associationManager.cleanTreeForApi(api.getId());
        logger.traceString(
                () -> "handlePolicyEnforcementsDisassociation(Service service, GatewayAPI api) Completed");
    }

    private RestMethod getRestMethodFromTreeKey(String resourceID, RestService service) {
        // The scope key is split by BaseConfigManager into an operation and a resource path. The
        // operation is upper-cased for MethodType.valueOf, which throws IllegalArgumentException
        // if no constant matches.
        String operation = BaseConfigManager.getMethodFromScopeKey(resourceID);
        String path = BaseConfigManager.getResourceFromScopeKey(resourceID);
        RestResource restResourceForPath = service.getRestResourceForPath(path);
        return restResourceForPath.getMethod(MethodType.valueOf(operation.toUpperCase()));
    }

    /**
     * Dismantles the caller's list on every resource of the API. It neither appends the replacer
     * nor cleans the tree.
     */
    public void handlePolicyEnforcementsDisassociation(Service service, GatewayAPI api,
            List<PolicyAction> policyActions) throws EffectivePolicyException {
        logger.traceString(() ->
                "handlePolicyEnforcementsDisassociation(Service service, GatewayAPI api), "+
                        "List<PolicyAction> policyActions - Service Name : "
                        + service.getApiName() + " Version: " + service.getApiVersion());
        IAPIPolicyAssociationStore associationManager = (IAPIPolicyAssociationStore) ConfigProvider.getInstance()
                .getBeanProvider().getBean("apiPolicyAssociationStore");
        Map<String, List<PolicyAction>> resourceEnforcementForAPI =
                associationManager.getTreeForAPI(api.getId());
        for (String resourceID : resourceEnforcementForAPI.keySet()) {
            RestMethod restMethod = getRestMethodFromTreeKey(resourceID, (RestService) service);
            dismantlePolicyEnforcements(restMethod, policyActions);
        }
        logger.traceString(() ->
                "handlePolicyEnforcementsDisassociation(Service service, GatewayAPI api, List<PolicyAction> policyActions) Completed");
    }

    private PolicyAction getCallbackURLReplacerPolicyAction() throws Exception {
        // The same name is used for every API, because one action is shared by all of them.
        String name = new String("Default Callback URL Replacer Action for API ");
        // Created and registered with the runtime policy manager only on first use. The fixed id
        // lets every later call return the same registered action.
        if (callbackURLReplacerAction == null) {
            callbackURLReplacerAction = createPolicyActionFromTemplateKey("callbackURLReplacer", name,
                    Collections.EMPTY_LIST);
            callbackURLReplacerAction.setId("callbackURLReplacer");
            getRuntimePolicyManager().createRuntimePolicyAction(callbackURLReplacerAction);
        }
        return callbackURLReplacerAction;
    }

    /**
     * Builds an unsaved action holding only the template key, a name and the parameters. Id and
     * registration are left to the caller.
     */
    private static PolicyAction createPolicyActionFromTemplateKey(String templateKey, String name,
            List<PolicyActionParameter> parameters) {
        PolicyAction policyAction = new PolicyAction();
        policyAction.setTemplateKey(templateKey);
        policyAction.setNames(getAsInternationalizedString(name));
        policyAction.setParameters(parameters);
        return policyAction;
    }

    private static List<InternationalizedString> getAsInternationalizedString(String name) {
        InternationalizedString i18Name = new InternationalizedString();
        i18Name.setValue(name);
        // This stores the language code of English, "en", whatever the default locale is.
        i18Name.setLocale(Locale.ENGLISH.getLanguage());
        // One-element list holding the English name.
        List<InternationalizedString> returnList = new ArrayList();
        returnList.add(i18Name);
        return returnList;
    }
}
