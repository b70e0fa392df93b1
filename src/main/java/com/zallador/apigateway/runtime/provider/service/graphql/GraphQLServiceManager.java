/*
 * Keeps the in-memory registry of deployed GraphQL services and the path trie used to route
 * request URLs to them. add stores a service by API id and inserts it into the trie owned by the
 * injected GraphQLServiceFinder. getByUrl asks the finder for the key that matches a path and
 * looks that key up in the registry, and remove undoes both steps of add. Policy association reads
 * the actions that GraphQLAPIPolicyHandler stored for the API, clears them from the association
 * store and applies them to the service, while disassociation dismantles them. The finder must be
 * injected before any trie or URL call, since those calls dereference it.
 */
package com.zallador.apigateway.runtime.provider.service.graphql;

import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.ServiceType;
import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.runtime.provider.service.manager.AbstractServiceManager;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.dispatch.GraphQLServiceFinder;
import com.zallador.pg.dispatch.ServiceFinderMatch;
import com.zallador.pg.dispatch.ServicePathTree;
import com.zallador.pg.exceptions.EffectivePolicyException;
import com.zallador.pg.service.IAPIPolicyAssociationStore;
import com.zallador.pg.service.Service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implementation of ServiceManager for GraphQL based APIs.
 *
 */
public class GraphQLServiceManager extends AbstractServiceManager {

  /* Bean name by which this is registered in bean provider */
  public static final String BEAN_NAME = "graphqlServiceManager";

  /**
   * Read once when the class loads, so setting the property later has no effect; node dumps also
   * need trace logging to be on.
   */
  private static final boolean IS_TRACE_NODES = System.getProperty("pg.zallador.dumptreenodes") != null;
  private static final String VERSION_STRING = " Version: ";
  
  /* Concurrent hash map to hold all the GraphQL services loaded to memory. */
  private final ConcurrentHashMap<String, GraphQLService> services = new ConcurrentHashMap<String, GraphQLService>();

  /**
   * Source of the service path trie; stays null until setServiceFinder is called.
   */
  private GraphQLServiceFinder serviceFinder;

  @Override
  public void add(Service service) {

    logger.traceString(() -> "GraphQL API deployment adding API with Name: " +
        service.getApiName() + VERSION_STRING + service.getApiVersion());
    // Services of any other type are skipped; only the trace lines are written for them.
    if (canHandle(service)) {
      GraphQLService graphQLService = (GraphQLService) service;
      // put replaces any service already held under the same API id. The trie insert that follows
      // uses the deployment name, version, system version and endpoint prefix for routing.
      services.put(service.getApiId(), graphQLService);
      logger.traceString(() -> "Adding API to Trie");
      getServiceTree().addToTrie(graphQLService.getApiNameForDeployment(), graphQLService.getApiId(), graphQLService.getApiVersion(),
          graphQLService.getSystemVersion(), graphQLService.getEndpointPrefix(), service.getLatestVersionKey(),
          service.getFirstVersionKey());
      traceNodes("Nodes after add");
    }
    logger.traceString(() -> "Rest API deployment added " + service.getApiName() + VERSION_STRING + service.getApiVersion());
  }


  public Service getByUrl(String path) {
    logger.traceString(() -> "Get API By Url for Path " + path + "has been invoked");
    ServiceFinderMatch match = getServiceFinder().findServiceFromURL(path);
    String name = match.getServiceKey();
    logger.traceString(() -> "Name of matching Service Path " + name);
    // A path with no matching trie entry gives a null key, and the method then returns null
    // without touching the map.
    return name == null ? null : get(name);
  }

  @Override
  public Service get(String name) {
    return services.get(name);
  }

  @Override
  public Collection<Service> getServices() {
    // Returns a copy, so callers can change the list without changing the registry.
    return new ArrayList<Service>(services.values());
  }

  public boolean contains(String name) {
    return services.containsKey(name);
  }


  @Override
  public Service remove(String name, String latestVersionKey, String firstVersionKey) {
    logger.traceString(() -> "Rest API deployment remove API with Key: " + name + " latestVersionKey: " + latestVersionKey);
    Service service = services.get(name);
    // An unknown key returns null before the trie is touched.
    if (service == null) {
      return null;
    }
    logger.traceString(() -> "Removing API to Trie");
    // The trie entry is removed before the map entry.
    removeFromTrie(service, latestVersionKey, firstVersionKey);
    return services.remove(name);
  }

  public void removeFromTrie(Service service, String customUrl, String latestVersionKey, String firstVersionKey) {
    traceNodes("Nodes before remove");
    getServiceTree().removeFromTrie(service, customUrl, latestVersionKey, firstVersionKey);
    traceNodes("Nodes after remove");
  }


  @Override
  public void removeFromTrie(Service service, String latestVersionKey, String firstVersionKey) {
    // Uses the service's endpoint prefix as customUrl, the same prefix add passes to the trie.
    removeFromTrie(service, service.getEndpointPrefix(), latestVersionKey, firstVersionKey);

  }

  public boolean canHandle(Service service) {
    return ServiceType.GRAPHQL == service.getServiceType();
  }


  public Enumeration<String> names() {
    // Keys of a ConcurrentHashMap enumerate in a weakly consistent way: the enumeration does not
    // fail on concurrent adds or removes, but it may or may not reflect them.
    return services.keys();
  }


  public int size() {
    return services.size();
  }

  public ServicePathTree getServiceTree() {
    return serviceFinder.getServiceTree();
  }

  public void setServiceFinder(GraphQLServiceFinder serviceFinder) {
    this.serviceFinder = serviceFinder;
  }

  public GraphQLServiceFinder getServiceFinder() {
    return serviceFinder;
  }

  @Override
  public void handlePolicyEnforcementsAssociation(Service service, GatewayAPI api) throws EffectivePolicyException {

    logger.traceString(
        () -> "handlePolicyEnforcementsAssociation" + "(Service service, GatewayAPI api)" + " - Service Name : "
            + service.getApiName() + VERSION_STRING + service.getApiVersion());

    IAPIPolicyAssociationStore associationManager =
        (IAPIPolicyAssociationStore) ConfigProvider.getInstance().getBeanProvider().getBean("apiPolicyAssociationStore");
    // The tree holds the actions that GraphQLAPIPolicyHandler.createPolicyIndex recorded for this
    // API id, keyed by API name.
    Map<String, List<PolicyAction>> resourceEnforcementForAPI = associationManager.getTreeForAPI(api.getId());

    logger.traceString(() -> "Cleaning policies defined for API");
    // The store entry is cleared right after it is fetched, and the actions under the API name are
    // then passed to handlePolicyEnforcements along with the service.
    associationManager.cleanTreeForApi(api.getId());
    List<PolicyAction> policyActions = resourceEnforcementForAPI.get(api.getApiName());
    handlePolicyEnforcements(service, policyActions, service);

    logger.traceString(() -> "handlePolicyEnforcementsAssociation" + "(Service service, GatewayAPI api)" + " Completed");

  }

  @Override
  public void handlePolicyEnforcementsDisassociation(Service service, GatewayAPI api) {

    logger.traceString(
        () -> "handlePolicyEnforcementsDisassociation" + "(Service service, GatewayAPI api)" + " - Service Name : "
            + service.getApiName() + VERSION_STRING + service.getApiVersion());

    IAPIPolicyAssociationStore associationManager =
        (IAPIPolicyAssociationStore) ConfigProvider.getInstance().getBeanProvider().getBean("apiPolicyAssociationStore");
    Map<String, List<PolicyAction>> resourceEnforcementForAPI = associationManager.getTreeForAPI(api.getId());

    List<PolicyAction> policyActions = resourceEnforcementForAPI.get(api.getApiName());
    // Unlike association, the actions are dismantled first and the store entry is cleared
    // afterwards.
    dismantlePolicyEnforcements(service, policyActions);
    associationManager.cleanTreeForApi(api.getId());
    logger.traceString(() -> "handlePolicyEnforcementsDisassociation"
        + "(Service service, GatewayAPI api)" + " Completed");
  }
  
  public void handlePolicyEnforcementsDisassociation(Service service, GatewayAPI api,
      List<PolicyAction> policyActions) {

    logger.traceString(
        () -> "handlePolicyEnforcementsDisassociation" + "(Service service, GatewayAPI api), List<PolicyAction> policyActions"
            + " - Service Name : " + service.getApiName() + VERSION_STRING + service.getApiVersion());

    // Dismantles only the given actions and leaves the association store untouched.
    dismantlePolicyEnforcements(service, policyActions);
    logger.traceString(
        () -> "handlePolicyEnforcementsDisassociation" + "(Service service, GatewayAPI api, List<PolicyAction> policyActions)"
            + " Completed");
  }

  /**
   * Helper method to log the current status of the trie tree after each operation.
   * 
   * @param txt - Custom text provided when the API is invoked
   */
  protected void traceNodes(String txt) {
    // The whole trie is dumped only when both the system property and trace logging are on.
    if (IS_TRACE_NODES && isTrace) {
      logger.traceString(txt + "\n" + getServiceTree().dumpNodes());
    }
  }
}
