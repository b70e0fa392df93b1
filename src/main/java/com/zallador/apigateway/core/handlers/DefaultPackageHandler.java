/*
 * Builds a package's default policy on creation and keeps subscribed applications' API
 * registrations in step when a package's API set changes. onCreate builds an API-key evaluate
 * action and a throttle action, stores each through the inherited createPolicyAction, wraps them
 * in IAM and LMT stage enforcements, and saves a package-scoped policy whose id becomes the
 * package's policy id. onUpdate diffs the incoming and stored API id sets and passes removed ids
 * to onShrink and added ids to onExpansion. Both collect the app ids of the package's
 * subscriptions and unregister or register them through ApplicationManager; manager beans are
 * looked up by name on each call rather than held in fields.
 */
package com.zallador.apigateway.core.handlers;

import com.google.common.base.Function;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.collect.Sets.SetView;
import com.zallador.apigateway.api.model.PolicyEnforcements;
import com.zallador.apigateway.api.model.policy.Policy;
import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.apigateway.api.model.policy.PolicyScope;
import com.zallador.apigateway.core.manager.APIManager;
import com.zallador.apigateway.core.manager.ApplicationManager;
import com.zallador.apigateway.core.manager.PackageManager;
import com.zallador.apigateway.core.persistence.handlers.SubscriptionPersistenceHandler;
import com.zallador.apigateway.core.policy.DefaultPolicyActionsCreator;
import com.zallador.apigateway.core.policy.PolicyUtils;
import com.zallador.apigateway.packages.Package;
import com.zallador.apigateway.packages.Subscriptions;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.utils.PGUuidStringGenerator;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class DefaultPackageHandler extends DefaultPolicyActionsCreator {
	public void onCreate(Package pack) throws Exception {
		logger.debugString("Creating a new default policy for the package " + pack.getName());

		// The local is replaced by what createPolicyAction returns, so the enforcement wraps the
		// stored action rather than the one built here.
		PolicyAction lPolicyAction = newEvaluatePolicyAction(pack.getName());
		lPolicyAction = createPolicyAction(lPolicyAction);
		PolicyEnforcements lIAM = PolicyUtils.createPolicyEnforcement(IAM_STAGE_KEY, lPolicyAction);

		PolicyAction lThrottleAction = newThrottlePolicyAction(pack.getName());
		lThrottleAction = createPolicyAction(lThrottleAction);
		PolicyEnforcements lTHRO = PolicyUtils.createPolicyEnforcement(LMT_STAGE_KEY, lThrottleAction);

		// POLICY_DEFAULT_NAME is just "%s", so the policy is named exactly as the package;
		// enforcements are listed IAM first, then LMT.
		Policy lPolicy = createDefaultPolicy(pack.getName(), Arrays.asList(lIAM, lTHRO));
		// Replaces any existing policy ids with a one-element list; the package is only changed in
		// memory here, nothing in this method saves it.
		pack.setPolicyIds(Arrays.asList(lPolicy.getId()));
		logger.debugString("Succesfully created default policy for the package " + pack.getName());
	}

	public void onUpdate(Package inPack, Package dbPack) throws BadRequestException {
		Set<String> inAPISet = inPack.getApiIds();
		Set<String> existingAPISet = dbPack.getApiIds();

		// Guava views over both sets, e.g. stored {a,b,c} and incoming {b,c,d} give removed {a}
		// and added {d}; Sets.difference rejects a null set, so both packages need API ids.
		SetView<String> apisRemoved = Sets.difference(existingAPISet, inAPISet);
		SetView<String> apisAdded = Sets.difference(inAPISet, existingAPISet);

		// Removal runs before addition, and both use the stored package, whose id is what selects
		// the subscriptions.
		if (!apisRemoved.isEmpty()) {
			onShrink(apisRemoved, dbPack);
		}
		if (!apisAdded.isEmpty()) {
			onExpansion(apisAdded, dbPack);
		}
	}

	/**
	 * Unregisters the package's subscribed apps from the given APIs, except APIs those apps still
	 * reach through another package they are subscribed to.
	 */
	public void onShrink(Set<String> apis, Package packRef) {
		logger.debugString("Removing subscription application from apis - " + apis);
		SubscriptionPersistenceHandler subscriptionHandler = getSubscriptionPersistenceHandler();
		// transformAndConcat flattens each subscription's app id list into one list; an app in two
		// subscriptions appears twice.
		List<String> subscriptionAppsToBeUpdated = FluentIterable
				.from(subscriptionHandler.getSubscriptionsByPackage(packRef.getId()))
				.transformAndConcat(subscriptionTranslator).toList();
		// Cache of the other packages keyed by id, shared across all apps so each package is
		// fetched from PackageManager at most once.
		HashMap<String, Package> allPackages = Maps.newHashMap();
		// get apiIds of this subcription's other packages
		subscriptionAppsToBeUpdated.stream()
				.forEach(subscriptionApp -> subscriptionHandler.getPackageIdByApplicationId(subscriptionApp)
						.stream().forEach(packageId -> {
							// make sure we call only once
								if (!allPackages.containsKey(packageId) && !packageId.equals(packRef.getEntityId())) {
									Package tempPackage = getPackageManager().get(packageId);
									// packages that cannot be found are skipped
									if (tempPackage != null)
										allPackages.put(packageId, tempPackage);
								}
							}));

		// Union of API ids from every other package of every subscribed app.
		Set<String> apiIdsNotToBeRemoved = allPackages.entrySet().stream()
				.map(e -> e.getValue().getApiIds()).flatMap(Set::stream).collect(Collectors.toSet());
		Set<String> apiIdsToBeRemoved = Sets.newHashSet(apis);
		// E.g. apis {a,b} with other packages covering {b,x} leaves {a}; the kept set is pooled
		// over all apps, so an API stays registered for every app if any one of them reaches it
		// elsewhere.
		apiIdsToBeRemoved.removeAll(apiIdsNotToBeRemoved);

		ApplicationManager applicationManager = getApplicationManager();
		// Each app gets the same list, and the call is still made when that list is empty.
		for (String app : subscriptionAppsToBeUpdated) {
			applicationManager.unregisterApplications(app,
					FluentIterable.from(apiIdsToBeRemoved).toList());
		}
	}

	/**
	 * Unlike the other managers, this one comes from ConfigProvider's bean provider, not
	 * BeanConfigUtil.
	 */
	private PackageManager getPackageManager() {
		return (PackageManager) ConfigProvider.getInstance().getBeanProvider().getBean("packageManager");
	}

	/**
	 * Registers every app subscribed to the package with all added APIs, without checking whether
	 * another package already gave that access.
	 */
	public void onExpansion(Set<String> apis, Package packRef) throws BadRequestException {
		logger.traceString(() -> "Adding subscription application to apis - " + apis);
		SubscriptionPersistenceHandler subscriptionHandler = getSubscriptionPersistenceHandler();
		List<String> subscriptionAppsToBeUpdated = FluentIterable
				.from(subscriptionHandler.getSubscriptionsByPackage(packRef.getId()))
				.transformAndConcat(subscriptionTranslator).toList();
		ApplicationManager applicationManager = getApplicationManager();
		for (String app : subscriptionAppsToBeUpdated) {
			applicationManager.registerApplications(app, FluentIterable.from(apis).toList());
		}
		logger.traceString(() -> "Associated the APIs to subscription successfully");
	}

	/**
	 * onCreate reads the policy id from the returned object, so it must be the same instance
	 * passed to the policy manager.
	 */
	private Policy createDefaultPolicy(String name, List<PolicyEnforcements> enforcements) throws Exception {
		Policy defaultPolicy = PolicyUtils.createPolicy(String.format(POLICY_DEFAULT_NAME, name),
				String.format(POLICY_DEFAULT_DESC, name));
		defaultPolicy.setPolicyScope(PolicyScope.PACKAGE);
		defaultPolicy.setPolicyEnforcements(enforcements);
		PolicyUtils.getPolicyManager().createPolicy(defaultPolicy, true);
		return defaultPolicy;
	}

	/**
	 * Builds an IdentificationRule parameter holding a nested identificationType=apiKey parameter,
	 * plus a top-level logicalConnector=OR.
	 */
	private static PolicyAction newEvaluatePolicyAction(String name) throws Exception {
		logger.debugString("Creating new evaluate policy action (apikey) for the package " + name);
		name = String.format(POLICY_ACTION_DEFAULT_NAME, name);
		// name has already been formatted, so for package "Orders" the description reads "Default
		// evaluate policy action for the package Evaluate policy action for the package Orders".
		String desc = String.format(POLICY_ACTION_DEFAULT_DESC, name);
		PolicyActionParameter identificationRuleParameter = PolicyUtils
				.createPolicyActionParameterFromTemplateKey(IDENTIFICATION_RULE_PARAM,
						Collections.singletonList(IDENTIFICATION_TYPE_PARAM));
		PolicyActionParameter identificationTypeParameter = PolicyUtils
				.createPolicyActionParameterFromTemplateKey(IDENTIFICATION_TYPE_PARAM,
						Collections.singletonList(IDENTIFICATION_TYPE_PARAM_VALUE));
		PolicyActionParameter logicalConnectorParameter = PolicyUtils
				.createPolicyActionParameterFromTemplateKey(LOGICAL_CONNECTOR_PARAM,
						Collections.singletonList(LOGICAL_CONNECTOR_PARAM_VALUE));
		identificationRuleParameter.setParameters(Arrays.asList(identificationTypeParameter));
		List<PolicyActionParameter> policyActionParameters = Arrays.asList(identificationRuleParameter,
				logicalConnectorParameter);
		PolicyAction policyAction = PolicyUtils.createPolicyActionFromTemplateKey(IAM_POLICY_ACTION_KEY,
				name, desc, policyActionParameters);
		// A fresh UUID string id is set before the action is handed to createPolicyAction.
		policyAction.setId(PGUuidStringGenerator.generate());
		logger.debugString("Succesfully created a evaluate policy action (apikey) for the package " + name);
		return policyAction;

	}

	/**
	 * Builds a throttle action whose rule nests requestCount, EQ and -1, with a GATEWAY
	 * destination, a 52-week alert interval, frequency once, message ERR and consumerIds dummy.
	 */
	private static PolicyAction newThrottlePolicyAction(String name) throws Exception {
		logger.debugString("Creating new throttling policy action for the package " + name);
		name = String.format(THROTTLE_POLICY_ACTION_DEFAULT_NAME, name);
		// As in the evaluate action, the description is formatted from the already formatted name.
		String desc = String.format(THROTTLE_POLICY_ACTION_DEFAULT_DESC, name);

		// This same empty list instance is the value list of both the throttleRule and destination
		// parent parameters.
		List<String> newArrayList = Lists.newArrayList();
		PolicyActionParameter throttleRuleParam = PolicyUtils
				.createPolicyActionParameterFromTemplateKey("throttleRule", newArrayList);
		PolicyActionParameter throttleRuleNameParam = PolicyUtils
				.createPolicyActionParameterFromTemplateKey("throttleRuleName",
						Lists.newArrayList("requestCount"));
		PolicyActionParameter throttleRuleOpParam = PolicyUtils
				.createPolicyActionParameterFromTemplateKey("monitorRuleOperator",
						Lists.newArrayList("EQ"));
		PolicyActionParameter throttleRuleValueParam = PolicyUtils
				.createPolicyActionParameterFromTemplateKey("value",
						Lists.newArrayList("-1"));
		throttleRuleParam.setParameters(Arrays.asList(throttleRuleNameParam, throttleRuleOpParam,
				throttleRuleValueParam));

		PolicyActionParameter destinationParam = PolicyUtils
				.createPolicyActionParameterFromTemplateKey("destination", newArrayList);
		PolicyActionParameter destinationTypeParam = PolicyUtils
				.createPolicyActionParameterFromTemplateKey("destinationType",
						Lists.newArrayList("GATEWAY"));
		destinationParam.setParameters(Lists.newArrayList(destinationTypeParam));

		PolicyActionParameter alertIntervalParam = PolicyUtils
				.createPolicyActionParameterFromTemplateKey("alertInterval",
						Lists.newArrayList("52"));
		PolicyActionParameter unitParam = PolicyUtils
				.createPolicyActionParameterFromTemplateKey("alertIntervalUnit",
						Lists.newArrayList("weeks"));
		PolicyActionParameter alertFrequencyParam = PolicyUtils
				.createPolicyActionParameterFromTemplateKey("alertFrequency",
						Lists.newArrayList("once"));
		PolicyActionParameter alertMsgParam = PolicyUtils
				.createPolicyActionParameterFromTemplateKey("alertMessage",
						Lists.newArrayList("ERR"));
		PolicyActionParameter consumerIdParam = PolicyUtils
				.createPolicyActionParameterFromTemplateKey("consumerIds",
						Lists.newArrayList("dummy"));
		List<PolicyActionParameter> policyActionParameters = Lists.newArrayList(throttleRuleParam,
				destinationParam, alertIntervalParam, unitParam, alertFrequencyParam, alertMsgParam,
				consumerIdParam);
		PolicyAction policyAction = PolicyUtils.createPolicyActionFromTemplateKey(THROTTLE_POLICY_ACTION_KEY,
				name, desc, policyActionParameters);
		policyAction.setId(PGUuidStringGenerator.generate());
		logger.debugString("Succesfully created a throttle policy action for the package " + name);
		return policyAction;

	}

	/**
	 * Fetched by bean name on each call; a bean of another type under this name fails with
	 * ClassCastException.
	 */
	private static SubscriptionPersistenceHandler getSubscriptionPersistenceHandler() {
		return (SubscriptionPersistenceHandler) BeanConfigUtil.getInstance().getBean("subscriptionPersistenceHandler");
	}

	private static ApplicationManager getApplicationManager() {
		return (ApplicationManager) BeanConfigUtil.getInstance().getBean("applicationManager");
	}

	/**
	 * Maps a subscription to its app ids, giving null for a null subscription.
	 */
	private static final Function<Subscriptions, List<String>> subscriptionTranslator = new Function<Subscriptions, List<String>>() {
		@Override
		public List<String> apply(Subscriptions s) {
			if (s != null) {
				return s.getAppIds();
			}
			return null;
		}
	};
	/**
	 * Logging is keyed to APIManager.class under the POLICY_MANAGEMENT facility, so this class's
	 * messages appear under that class.
	 */
	private static final PGLoggingResources LOG_RES = new PGLoggingResources(
			APIManager.class,
			ILoggerProvider.LoggingFacility.POLICY_MANAGEMENT);
	private static final PGLogger logger = LOG_RES.logger();
	private static final String IAM_POLICY_ACTION_KEY = "evaluatePolicy";
	private static final String THROTTLE_POLICY_ACTION_KEY = "throttle";
	private static final String IDENTIFICATION_RULE_PARAM = "IdentificationRule";
	private static final String IDENTIFICATION_TYPE_PARAM = "identificationType";
	private static final String LOGICAL_CONNECTOR_PARAM = "logicalConnector";
	private static final String IDENTIFICATION_TYPE_PARAM_VALUE = "apiKey";
	private static final String LOGICAL_CONNECTOR_PARAM_VALUE = "OR";
	/**
	 * Stage keys that place the evaluate action in the IAM enforcement and the throttle action in
	 * the LMT one.
	 */
	private static final String IAM_STAGE_KEY = "IAM";
	private static final String LMT_STAGE_KEY = "LMT";
	private static final String POLICY_ACTION_DEFAULT_NAME = "Evaluate policy action for the package %s";
	private static final String POLICY_ACTION_DEFAULT_DESC = "Default evaluate policy action for the package %s";
	private static final String POLICY_DEFAULT_NAME = "%s";
	private static final String POLICY_DEFAULT_DESC = "Default policy for the package %s";
	private static final String THROTTLE_POLICY_ACTION_DEFAULT_NAME = "Throttling policy action for the package %s";
	private static final String THROTTLE_POLICY_ACTION_DEFAULT_DESC = "Throttling Traffic policy action for the package %s";
}
