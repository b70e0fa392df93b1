package com.zallador.apigateway.api.model.policy;

/**
 * Filtered object to hold the scoped policy action with the Scope
 * 
 *
 */
public class ScopedPolicyAction {

    /**
     * Plain holder pairing an action with the scope it was found at. All three fields start null,
     * and nothing checks that serviceName fits the scope.
     */
    private PolicyAction policyAction;
    private PolicyScope policyScope;
    private String serviceName;

    /**
     * @return the policyAction
     */
    public PolicyAction getPolicyAction() {
        return this.policyAction;
    }

    /**
     * @param policyAction
     *            the policyAction to set
     */
    public void setPolicyAction(final PolicyAction policyAction) {
        this.policyAction = policyAction;
    }

    /**
     * @return the policyScope
     */
    public PolicyScope getPolicyScope() {
        return this.policyScope;
    }

    /**
     * @param policyScope
     *            the policyScope to set
     */
    public void setPolicyScope(final PolicyScope policyScope) {
        this.policyScope = policyScope;
    }

    /**
     * Gets the service name.
     * 
     * @return the service name
     */
    public String getServiceName() {
        return this.serviceName;
    }

    /**
     * Sets the service name.
     * 
     * @param serviceName
     *            the service name
     */
    public void setServiceName(final String serviceName) {
        this.serviceName = serviceName;
    }

}
