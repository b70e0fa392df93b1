package com.zallador.pg.pgmen;

/**
 * Registers the policies the policy engine evaluates, and the interval processing of the
 * aggregate ones.
 */
public interface IPolicyActionRegistry {

    void registerPolicy(IPolicyInfo policyInfo);

    void unregisterPolicy(IPolicyInfo policyInfo);

    void registerPolicyAction(IPolicyInfo policyInfo, Schedule schedule);

    /**
     * With replaceExisting false, an action already registered for the policy is kept.
     */
    void registerPolicyAction(IPolicyInfo policyInfo, Schedule schedule, boolean replaceExisting);

    void unregisterPolicyAction(IPolicyInfo policyInfo, Schedule schedule);

    /**
     * Registers the engine's own collection policy for a deployed API: license data when
     * licenseData is set, performance data otherwise.
     */
    void deploymentProcessing(String apiName, String apiId, String apiVersion, boolean licenseData, PolicyScope scope);

    /**
     * Removes every policy registered for the API id or scope key, with its actions and
     * accumulators.
     */
    void undeploymentProcessing(String key);
}
