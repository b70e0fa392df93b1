/*
 * Holds a list of PolicyEnforcements as one serializable object; the constructor and setter keep
 * the given list itself, so changes made through either reference show in both.
 */
package com.zallador.apigateway.api.model.policy;

import com.zallador.apigateway.api.model.PolicyEnforcements;

import java.io.Serializable;
import java.util.List;

public class PolicyEnforcementsWrapper implements Serializable {
  private static final long serialVersionUID = 1L;

  private List<PolicyEnforcements> policyEnforcements;

  public PolicyEnforcementsWrapper(List<PolicyEnforcements> enforcements) {
    this.policyEnforcements = enforcements;
  }

  public List<PolicyEnforcements> getPolicyEnforcements() {
    return policyEnforcements;
  }

  public void setPolicyEnforcements(List<PolicyEnforcements> policyEnforcements) {
    this.policyEnforcements = policyEnforcements;
  }

}
