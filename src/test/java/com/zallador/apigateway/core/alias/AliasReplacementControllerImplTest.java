/*
 * Tests that ${name} alias references inside policy action parameters are replaced with alias
 * values through the controller's chain of replacers. The tests put aliases into an in-memory map,
 * and an anonymous IAliasManager serves that map. wire() installs that manager as the
 * "aliasManager" bean by re-initialising ConfigProvider with a delegating bean provider, and
 * restore() puts the captured provider back after each test. The controller picks a template
 * replacer by alias class, that replacer picks a policy-action replacer by wrapper class, and that
 * one picks a concrete replacer by the action's template key. replaced() follows the same order as
 * the policy manager: wrap, require aliases, then replace.
 */
package com.zallador.apigateway.core.alias;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zallador.apigateway.api.model.alias.Alias;
import com.zallador.apigateway.api.model.alias.AliasType;
import com.zallador.apigateway.api.model.alias.EndpointAlias;
import com.zallador.apigateway.api.model.alias.SimpleAlias;
import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.apigateway.core.alias.policyaction.PolicyActionEndpointAliasReplacer;
import com.zallador.apigateway.core.alias.policyaction.PolicyActionSimpleAliasReplacer;
import com.zallador.apigateway.core.alias.policyaction.PolicyActionWrapper;
import com.zallador.apigateway.core.alias.policyaction.replacers.ContextBasedRoutingSimpleAliasReplacer;
import com.zallador.apigateway.core.alias.policyaction.replacers.StraightThroughRoutingEndpointAliasReplacer;
import com.zallador.pg.alias.IAliasManager;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.config.beans.IBeanProvider;
import com.zallador.pg.policy.ConvertorHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class AliasReplacementControllerImplTest {

  /**
   * Tests fill this map before they build actions, because the wrapper looks the names up here
   * when it checks for alias presence.
   */
  private final Map<String, Alias> aliases = new HashMap<>();
  /**
   * The provider in place before wire(); the delegating bean provider and restore() both depend on
   * it.
   */
  private ConfigProvider previous;
  private AliasReplacementControllerImpl controller;

  /** The alias store the wrapper and the controller look up as the "aliasManager" bean. */
  private final IAliasManager aliasManager = new IAliasManager() {
    // Lookup is by exact alias name, so the key the tests put must match the name inside ${...}.
    public Alias getAlias(String name) { return aliases.get(name); }
    public Alias getAliasById(String id) { return null; }
    public List<Alias> getAliasByType(AliasType type) { return null; }
    public void updateAlias(Alias alias) { aliases.put(alias.getName(), alias); }
  };

  @BeforeEach
  void wire() throws Exception {
    // This must be captured before init replaces the provider, or the logging provider, supplier
    // context and other beans could no longer be reached.
    previous = ConfigProvider.getInstance();
    ConfigProvider.init(previous.getLoggingProvider(), new IBeanProvider() {
      public void init() { }
      // Only the name "aliasManager" is intercepted; every other bean name falls through to the
      // previous provider.
      public Object getBean(String name) { return "aliasManager".equals(name) ? aliasManager : previous.getBeanProvider().getBean(name); }
      public String getResourceByPath(String path) throws Exception { return previous.getBeanProvider().getResourceByPath(path); }
      public boolean isContextLoaded() { return true; }
    }, previous.getSupplierContext());

    // The replacer chain as the bean file wires it: alias class, then wrapper class, then template key.
    PolicyActionEndpointAliasReplacer endpointByAction = new PolicyActionEndpointAliasReplacer();
    // The map key is the action's template key; here it matches "straightThroughRouting" used by
    // the endpoint and unknown-alias tests.
    endpointByAction.setReplacers(Map.of("straightThroughRouting", new StraightThroughRoutingEndpointAliasReplacer()));
    EndpointAliasTemplateReplacer endpoint = new EndpointAliasTemplateReplacer();
    // The key is the class of the object handed to controller.replace, which is a
    // PolicyActionWrapper in every test here.
    endpoint.setReplacers(Map.of(PolicyActionWrapper.class, endpointByAction));
    PolicyActionSimpleAliasReplacer simpleByAction = new PolicyActionSimpleAliasReplacer();
    simpleByAction.setReplacers(Map.of("contextBasedRouting", new ContextBasedRoutingSimpleAliasReplacer()));
    SimpleAliasTemplateReplacer simple = new SimpleAliasTemplateReplacer();
    simple.setReplacers(Map.of(PolicyActionWrapper.class, simpleByAction));
    controller = new AliasReplacementControllerImpl();
    // Each alias found in the wrapper is routed by its class, EndpointAlias or SimpleAlias, to the
    // matching template replacer.
    controller.setReplacers(Map.of(EndpointAlias.class, endpoint, SimpleAlias.class, simple));
  }

  @AfterEach
  void restore() throws Exception {
    // Re-initialising with the captured parts keeps the swapped bean provider from leaking into
    // later tests.
    ConfigProvider.init(previous.getLoggingProvider(), previous.getBeanProvider(), previous.getSupplierContext());
  }

  private static PolicyActionParameter param(String key, String... values) {
    return new PolicyActionParameter(key, Arrays.asList(values));
  }

  private static PolicyActionParameter group(String key, PolicyActionParameter... children) {
    // A group has null values and carries its children as nested parameters, the shape
    // contextBasedRouting uses for routeTo and contextRules.
    PolicyActionParameter group = new PolicyActionParameter(key, null);
    group.setParameters(Arrays.asList(children));
    return group;
  }

  private static PolicyAction action(String templateKey, PolicyActionParameter... params) {
    PolicyAction action = new PolicyAction();
    action.setTemplateKey(templateKey);
    action.setParameters(Arrays.asList(params));
    return action;
  }

  /** Replaces as the policy manager does: wrap, check for aliases, hand to the controller. */
  private PolicyActionWrapper replaced(PolicyAction action) {
    PolicyActionWrapper wrapper = PolicyActionWrapper.getInstance(action);
    // Fails early if no reference is detected, for example when the alias was never put into the
    // map.
    assertTrue(wrapper.isAliasPresent());
    controller.replace(wrapper);
    return wrapper;
  }

  private static List<String> values(String key, List<PolicyActionParameter> params) {
    // The key is looked up only in the list passed in, so callers pass nested lists explicitly to
    // reach grouped parameters.
    return ConvertorHelper.getPolicyParameterByID(key, params).getValues();
  }

  @Test
  void endpointAliasIsReplacedInStraightThroughRouting() {
    EndpointAlias backend = new EndpointAlias();
    backend.setName("backend");
    backend.setEndPointURI("http://127.0.0.1:8080/api");
    backend.setReadTimeout(30);
    aliases.put("backend", backend);
    PolicyAction action = action("straightThroughRouting", param("endpointUri", "${backend}/orders"));

    List<PolicyActionParameter> params = replaced(action).getParameters();

    assertEquals(List.of("http://127.0.0.1:8080/api/orders"), values("endpointUri", params));
    // The alias's read timeout of 30 is added to the parameters as the string "30", although the
    // action had no readTimeout parameter.
    assertEquals(List.of("30"), values("readTimeout", params));
    // The action passed to getInstance keeps its template, so replacement works on the wrapper's
    // own parameters.
    assertEquals(List.of("${backend}/orders"), values("endpointUri", action.getParameters()));
  }

  @Test
  void simpleAliasIsReplacedInEveryContextRoute() {
    SimpleAlias host = new SimpleAlias();
    host.setName("host");
    host.setValue("http://127.0.0.1:9090");
    aliases.put("host", host);
    PolicyAction action = action("contextBasedRouting", group("routeTo", param("endpointUri", "${host}/default")),
        group("contextRules", group("routeTo", param("endpointUri", "${host}/rule"))));

    List<PolicyActionParameter> params = replaced(action).getParameters();

    assertEquals(List.of("http://127.0.0.1:9090/default"),
        values("endpointUri", ConvertorHelper.getPolicyParameterByID("routeTo", params).getParameters()));
    PolicyActionParameter rule = ConvertorHelper.getPolicyParameterByID("contextRules", params);
    // The routeTo nested inside contextRules is replaced as well, so the replacer reaches nested
    // groups and not only the top level.
    assertEquals(List.of("http://127.0.0.1:9090/rule"),
        values("endpointUri", ConvertorHelper.getPolicyParameterByID("routeTo", rule.getParameters()).getParameters()));
  }

  @Test
  void unknownAliasIsRefusedOutsideTolerantParameters() {
    PolicyActionWrapper strict = PolicyActionWrapper.getInstance(action("straightThroughRouting", param("method", "${nowhere}")));
    // An unknown name in the method parameter makes isAliasPresent throw.
    assertThrows(RuntimeException.class, strict::isAliasPresent);
    PolicyActionWrapper tolerant = PolicyActionWrapper.getInstance(action("straightThroughRouting", param("endpointUri", "${nowhere}/x")));
    // In endpointUri an unknown name is tolerated: nothing is thrown and no alias name is
    // collected.
    assertTrue(tolerant.getAliasNames().isEmpty());
  }
}
