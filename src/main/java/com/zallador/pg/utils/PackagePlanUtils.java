package com.zallador.pg.utils;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.FluentIterable;
import com.zallador.apigateway.packages.Plan;
import com.zallador.apigateway.runtime.provider.manager.AbstractRuntimeManager;
import com.zallador.apigateway.runtime.provider.policy.RuntimePolicy;
import com.zallador.apigateway.runtime.provider.policy.RuntimePolicyAction;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.policy.IPolicyManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PackagePlanUtils{


  /**
   * Resolved once when the class loads, so ConfigProvider must already be initialised.
   */
  static ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider().getLoggingResources(ILoggerProvider
    .LoggingFacility.PACKAGE_MANAGEMENT);

  static ILogger logger = LOG_RES.logger();

  /**
   * Translates a policy reference into the policy actions of its runtime policy.
   * Returns an empty list if no runtime policy can be found.
   */
  public static Function policyTranslator = new Function<String, List<RuntimePolicyAction>>(){
    @Override public List<RuntimePolicyAction> apply(String policyRef){
      RuntimePolicy runtimePolicy = (RuntimePolicy)AbstractRuntimeManager.getRuntimePolicyManager().getRuntimePolicy(policyRef);
      if (runtimePolicy == null){
        //fire and forget
        IPolicyManager policyManager = (IPolicyManager)BeanConfigUtil.getInstance().getBean("policyManager");
        // The returned policy is ignored; this call only loads the policy so that the repeated
        // runtime lookup below can find it.
        policyManager.getPolicy(policyRef);
        //look the runtime policy up again after loading the policy
        runtimePolicy = (RuntimePolicy)AbstractRuntimeManager.getRuntimePolicyManager().getRuntimePolicy(policyRef);
      }
      // An empty list, never null, so transformAndConcat has something to iterate when a reference
      // cannot be resolved.
      if (runtimePolicy == null) return new ArrayList<>();
      final List<RuntimePolicyAction> policyActions = runtimePolicy.getPolicyActions();
      logger.debugString(() -> "Loading policy actions for policy - " + policyRef + ". Number of runtime policyActions - " +
        policyActions.size());
      return policyActions;
    }
  };

  /**
   * Keeps the non-null policy actions whose template key is "throttle" or "monitorSLA".
   */
  public static Predicate throttlingFilter = new Predicate<RuntimePolicyAction>(){
    @Override public boolean apply(RuntimePolicyAction policyAction){
      // Case-sensitive match; calling equals on the constants makes a null template key yield
      // false.
      return policyAction != null && ("throttle".equals(policyAction.getPolicyTemplateKey()) || "monitorSLA".equals(policyAction
        .getPolicyTemplateKey()));
    }
  };

  /**
   * This method returns List of the RateLimit policy.
   *
   * @param plan the plan object
   * @return List of the RateLimit policy.
   */
  public static List<RuntimePolicyAction> getRateLimitPolicyActions(Plan plan){
    // Copied into an ArrayList because FluentIterable.toList returns an immutable list, so callers
    // get a modifiable result. Policy references are translated in the plan's order.
    List<RuntimePolicyAction> qosPolicies = new ArrayList<>(
      FluentIterable.from(plan.getPolicies())
        .transformAndConcat(policyTranslator)
        .filter(Predicates.notNull())
        .filter(throttlingFilter)
        .toList());

    return qosPolicies;
  }


  /** This method returns List of the Quota policy.
   *
   * @param plan the plan object
   * @return List of the Quota policy.
   */
  public static List<RuntimePolicyAction> getQuotaPolicyActions(Plan plan){
    // Requires plan.getQuota() to be non-null. The result holds at most one policy's actions, and
    // a null enforcement policy reaches policyTranslator as a null reference.
    List<RuntimePolicyAction> quotaPolicies = new ArrayList<>(
      FluentIterable.from(Collections.singleton(plan.getQuota().getEnforcementPolicy()))
        .transformAndConcat(policyTranslator)
        .filter(Predicates.notNull())
        .filter(throttlingFilter)
        .toList());
    return quotaPolicies;
  }

}
