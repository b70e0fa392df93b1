/*
 * Declares the registry of deployed services for one API type. canHandle decides whether a service
 * belongs to this manager. Services are added, found by name or by request path, and removed by
 * key together with their latest and first version keys. A path tree backs the URL lookup and can
 * be pruned for one service. Policy enforcements are attached to a service for its API, or
 * detached from it.
 */
package com.zallador.pg.service;

import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.pg.dispatch.ServicePathTree;
import com.zallador.pg.exceptions.EffectivePolicyException;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;

/**
 * Keeps the deployed services of one API type and finds them by key or URL.
 */
public interface ServiceManager {

    void add(Service service);

    boolean canHandle(Service service);

    boolean contains(String name);

    Service get(String name);

    Service getByUrl(String path);

    Enumeration<String> names();

    int size();

    Collection<Service> getServices();

    Service remove(String key, String latestVersionKey, String firstVersionKey);

    void removeFromTrie(Service service, String latestVersionKey, String firstVersionKey);

    void removeFromTrie(Service service, String customUrl, String latestVersionKey, String firstVersionKey);

    ServicePathTree getServiceTree();

    void handlePolicyEnforcementsAssociation(Service service, GatewayAPI api) throws EffectivePolicyException;

    void handlePolicyEnforcementsDisassociation(Service service, GatewayAPI api) throws EffectivePolicyException;

    /**
     * Narrows detaching to the given policy actions, where the other overload is given only the
     * service and API.
     */
    void handlePolicyEnforcementsDisassociation(Service service, GatewayAPI api, List<PolicyAction> policyActions) throws EffectivePolicyException;
}
