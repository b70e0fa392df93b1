/*
 * Wraps a subscription repository with save, delete and lookup calls. Each lookup builds a
 * field-to-value filter map on packageId, planId or appIds and passes it to byFilter. The
 * single-result variants return the first match or null. Every method uses subscriptionRepository,
 * which only the one-argument constructor sets.
 */
package com.zallador.apigateway.core.persistence.handlers;

import com.google.common.collect.Iterables;
import com.zallador.apigateway.core.datastore.repo.SubscriptionRepository;
import com.zallador.apigateway.packages.Subscriptions;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.utils.CollectionUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class SubscriptionPersistenceHandler {

    private SubscriptionRepository subscriptionRepository;

    public SubscriptionPersistenceHandler() {
    }

    public SubscriptionPersistenceHandler(SubscriptionRepository subscriptionRepository) {
        this.subscriptionRepository = subscriptionRepository;
    }

    public void save(Subscriptions subscriptions) {
        subscriptionRepository.index(subscriptions);
    }

    /**
     * Filters on both package and plan. Iterables.getFirst returns null for an empty result, and
     * any matches after the first are ignored.
     */
    public Subscriptions getSubscriptionsByApp(String packageId, String planId) {
        logger.debugString(" getSubscriptionsByApp by package/plan Ref ");
        Map<String, String> queryMap = new HashMap<>();
        queryMap.put("packageId", packageId);
        queryMap.put("planId", planId);
        List<Subscriptions> subscriptions = subscriptionRepository.byFilter(queryMap);
        return Iterables.getFirst(subscriptions, null);
    }

    /**
     * Builds the same packageId filter as getSubscriptionsByPackage and returns every match.
     */
    public List<Subscriptions> getSubscriptionsByPackageId(String packageId) {
        logger.debugString(" getSubscriptionsByApp by package Ref ");
        Map<String, String> queryMap = new HashMap<>();
        queryMap.put("packageId", packageId);
        return subscriptionRepository.byFilter(queryMap);
    }

    public List<Subscriptions> getAllSubscriptions() {
        return subscriptionRepository.findAll();
    }

    /**
     * With one argument, this overload looks up by application id rather than by package and plan.
     */
    public Subscriptions getSubscriptionsByApp(String appId) {
        List<Subscriptions> subscriptions = getSubscriptionsByApplicationId(appId);
        return Iterables.getFirst(subscriptions, null);
    }

    public List<Subscriptions> getSubscriptionsByApplicationId(String appId) {
        logger.debugString(" getSubscriptionsByApp by app Ref ");
        Map<String, String> queryMap = new HashMap<>();
        // The stored field is named appIds, and the filter passes a single application id as its
        // value.
        queryMap.put("appIds", appId);
        return subscriptionRepository.byFilter(queryMap);
    }

    /**
     * Returns distinct package ids: subscriptions in packages P1, P1 and P2 give {P1, P2}. A null
     * or empty result gives a new empty set rather than null.
     */
    public Set<String> getPackageIdByApplicationId(String appId) {
        logger.debugString(() -> " Getting package Id list by application Id");
        List<Subscriptions> subscriptions = getSubscriptionsByApplicationId(appId);
        if (CollectionUtils.eitherNullOrEmpty(subscriptions)) {
            return new HashSet<>();
        }
        return subscriptions.stream().map(Subscriptions::getPackageId).collect(Collectors.toSet());
    }


    public List<Subscriptions> getSubscriptionsByPackage(String packId) {
        logger.debugString(" getSubscriptionsByPackage by package Ref ");
        Map<String, String> queryMap = new HashMap<>();
        queryMap.put("packageId", packId);
        return subscriptionRepository.byFilter(queryMap);
    }

    public Subscriptions getSubscriptions(String subscriptionsId) {
        return subscriptionRepository.findOne(subscriptionsId);
    }

    public void delete(String subscriptionsId) {
        subscriptionRepository.delete(subscriptionsId);
    }

    private static final PGLoggingResources LOG_RES = new PGLoggingResources(SubscriptionPersistenceHandler.class, ILoggerProvider.LoggingFacility.PACKAGE_MANAGEMENT);
    private static final PGLogger logger = LOG_RES.logger();
    /**
     * Name under which this handler is registered and looked up as a bean.
     */
    public static final String BEAN_NAME = "subscriptionPersistenceHandler";


}
