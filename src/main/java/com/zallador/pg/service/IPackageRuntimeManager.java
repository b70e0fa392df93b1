package com.zallador.pg.service;

import com.zallador.apigateway.api.model.application.Application;
import com.zallador.apigateway.packages.Package;
import com.zallador.apigateway.packages.Plan;
import com.zallador.pg.pgmen.BasePgMenFactory;
import com.zallador.pg.pgmen.IPolicyActionRegistry;
import com.zallador.pg.pgmen.IPolicyInfo;
import com.zallador.pg.pgmen.policy.PgMenPolicyManager;
import java.util.List;
import java.util.Set;

/**
 * Runtime side of packages and plans: their policies on the APIs and the subscriptions.
 */
public interface IPackageRuntimeManager {

    boolean deployPackage(Package pack);

    boolean undeployPackage(Package pack);

    boolean activateSubscription(Package pack, Plan plan, Application application);

    List<String> getPackages(String apiRef);

    void addPackagePolicies(Package pack, Service service);

    void removePackagePolicies(Package pack, Service service);

    void addPackagePolicies(Package pack, Set<String> apiIDs);

    void removePackagePolicies(Package pack, Set<String> apiIDs);

    /**
 * Applies the package's policies to the APIs added to it and takes them off the APIs removed
 * from it.
 */
default void updateAPIListInPackageRuntime(Package pack, Set<String> addedApiIds, Set<String> removedApiIds) {
    if (addedApiIds != null && !addedApiIds.isEmpty()) {
        addPackagePolicies(pack, addedApiIds);
    }
    if (removedApiIds != null && !removedApiIds.isEmpty()) {
        removePackagePolicies(pack, removedApiIds);
    }
};

    /**
     * Takes the subscription of the application to the package plan off the runtime: the
     * policies registered for it (named "...-package-plan-application") are unregistered.
     */
    default void deActivateSubscription(String packageId, String planId, String applicationId) {
        removeSubscriptionPolicies(packageId, planId, applicationId, null);
    }

    /**
     * Applies a changed policy action of a package plan to one subscription: its quota policies
     * (or its rate limit policies) are unregistered and, when the action is added, the plan's
     * policies are registered again for the subscription.
     */
    default void handlePolicyAction(Package pack, Plan plan, Application subscription, String policyActionId,
            boolean quota, boolean add) {
        removeSubscriptionPolicies(pack.getId(), plan.getId(), subscription.getApplicationID(), quota);
        if (add) {
            activateSubscription(pack, plan, subscription);
        }
    }

    /**
     * Unregisters the subscription's policies; all of them when quota is null, else only the
     * quota ones or only the others.
     */
    private static void removeSubscriptionPolicies(String packageId, String planId, String applicationId, Boolean quota) {
        String suffix = "-" + packageId + "-" + planId + "-" + applicationId;
        IPolicyActionRegistry registry = BasePgMenFactory.getRegistry();
        for (IPolicyInfo info : PgMenPolicyManager.inst().getPolicies(packageId)) {
            String name = info.getName();
            if (name == null || !name.endsWith(suffix)) {
                continue;
            }
            if (quota != null && quota != name.contains("-Quota-")) {
                continue;
            }
            registry.unregisterPolicyAction(info, null);
            registry.unregisterPolicy(info);
        }
    }
}
