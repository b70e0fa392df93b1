/*
 * Checks a set of policy actions against the rules in their action templates: how often an action
 * may appear, which actions exclude it and which it depends on. validateConditions pairs each
 * action with a copy of the list that leaves it out, and validate checks that action against the
 * rest, throwing at the first broken rule. Templates and display names come from the template
 * store bean, looked up again on each use. A missing template turns off checking for that action.
 * Throttle actions whose consumerIds include the all-consumers value do not need the
 * evaluatePolicy action.
 */
package com.zallador.apigateway.core.policy;

import com.zallador.apigateway.api.model.InternationalizedString;
import com.zallador.apigateway.api.model.policy.Policy;
import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.apigateway.api.model.policy.template.PolicyActionOccurrence;
import com.zallador.apigateway.api.model.policy.template.PolicyActionTemplate;
import com.zallador.pg.exceptions.DependencyException;
import com.zallador.pg.exceptions.EffectivePolicyException;
import com.zallador.pg.exceptions.MutuallyExclusiveException;
import com.zallador.pg.exceptions.OccurrenceException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.pgmen.policy.ConsumerType;
import com.zallador.pg.policy.IPolicyTemplatesStore;
import com.zallador.pg.policy.PolicyUtil;
import com.zallador.pg.policy.association.IPolicyDependencyEvaluator;
import com.zallador.pg.utils.CollectionUtils;
import com.webmethods.sc.LocalizedMessage;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Holds no per-call state, so one instance can serve many validations.
 */
public class PolicyDependencyEvaluator implements IPolicyDependencyEvaluator {

	private static final com.zallador.pg.logging.PGLoggingResources LOG_RES = new PGLoggingResources(
			PolicyDependencyEvaluator.class, ILoggerProvider.LoggingFacility.POLICY_MANAGEMENT);
	public static final String BEAN_NAME = "policyDependencyEvaluator";
	private static final String API_THROTTLING = "throttle";
	private static final String STR_CONSUMER_IDS = "consumerIds";
	private static final String STR_ALL_CONSUMERS = ConsumerType.ALL_CONSUMER.getName();
	/**
	 * Key of the IAM action that throttling with selected consumers depends on.
	 */
	private static final String IAM_POLICY_ACTION_KEY = "evaluatePolicy";

	/*
	 * Validates the occurrence, mutual exclusion and dependency rules of each
	 * policy action against all the other policy actions.
	 */
	@Override
	public void validateConditions(List<PolicyAction> policyActions) throws EffectivePolicyException {
		// Each pass builds a fresh copy, so n actions cost n copies of the list, and the first
		// violation stops the whole check.
		for (PolicyAction policyAction : policyActions) {
			// get all the policies except the current one for evaluation.
			List<PolicyAction> otherPolicyActionsToCompare = new ArrayList<PolicyAction>(policyActions);
			// remove(Object) drops only the first element equal to this action, so an equal
			// duplicate stays in the list and is compared against it.
			otherPolicyActionsToCompare.remove(policyAction);
			validate(policyAction, otherPolicyActionsToCompare);
		}
	}

	@SuppressWarnings("unchecked")
	private void validate(PolicyAction currentPolicyAction, List<PolicyAction> otherPolicyActions)
			throws EffectivePolicyException {

		String policyActionKey = currentPolicyAction.getTemplateKey();

		// The template holds every rule; the action itself only names its template by key.
		PolicyActionTemplate policyActionTemplate = getTemplateStore().getPolicyActionTemplateWithKey(policyActionKey);

		if (policyActionTemplate == null) {
			// Ideally this should not happen, or maybe this is just in case there
			// is some stale data
			// caching may be one of them. Ignore if it is not available, as this
			// wont be saved from UI.
			return;
		}

		Iterator<PolicyAction> policyIterator = otherPolicyActions.iterator();

		List<String> mutuallyExclusiveActions = policyActionTemplate.getMutuallyExclusiveActions();
		List<String> dependentActions = null;

		if (policyActionTemplate.getDependentActions() != null) {
			// Copied because matched keys are removed from it below, which must not change the
			// template's own list.
			dependentActions = new ArrayList<String>(policyActionTemplate.getDependentActions());
		}

		PolicyActionOccurrence occurence = policyActionTemplate.getOccurence();

		if (occurence == null) {
			// An unset occurrence counts as once, so only templates that declare another
			// occurrence may repeat.
			occurence = PolicyActionOccurrence.once;
		}

		while (policyIterator.hasNext()) {
			PolicyAction policyAction = policyIterator.next();
			String policyTemplateKey = policyAction.getTemplateKey();
			/*
			 * Check if occurence is possible. If the template is stage specific,
			 * a second occurrence is only invalid when both actions are in the
			 * same stage.
			 */
			if (occurence == PolicyActionOccurrence.once) {
				// Matches keys ignoring case, unlike the exclusion and dependency lookups below,
				// which use contains and so are case-sensitive.
				if (policyActionTemplate.getTemplateKey().equalsIgnoreCase(policyTemplateKey)) {
					if (!"true".equalsIgnoreCase(policyActionTemplate.getStageSpecific())) {
						LocalizedMessage msg = LOG_RES.newMessage("0002.0003",
								new Object[] { getPolicyActionName(policyActionTemplate) });
						throw new OccurrenceException(msg.getMessage(), policyActionTemplate.getTemplateKey(),
								currentPolicyAction.getId(), occurence,
								"true".equalsIgnoreCase(policyActionTemplate.getStageSpecific()));
					} else {
						// check if the stage is different for both.
						Policy parentPolicyToCompare = PolicyUtil.getParentPolicy(policyAction);
						List<String> stageKeysFromPolicyActionToCompare = PolicyUtils
								.getStageKeysFromPolicy(parentPolicyToCompare, policyAction.getId());
						Policy parentPolicyForCurrent = PolicyUtil.getParentPolicy(currentPolicyAction);
						List<String> stageKeysFromCurrentPolicyAction = PolicyUtils
								.getStageKeysFromPolicy(parentPolicyForCurrent, currentPolicyAction.getId());
						// If either action has no stage, the repeat is allowed; only the first
						// stage key of each is compared.
						if (!stageKeysFromPolicyActionToCompare.isEmpty()
								&& !stageKeysFromCurrentPolicyAction.isEmpty()) {
							String stageKeyToCompare = stageKeysFromPolicyActionToCompare.get(0);
							String stageKeyFromCurrent = stageKeysFromCurrentPolicyAction.get(0);
							if (stageKeyFromCurrent.equals(stageKeyToCompare)) {
								// the stages for current and the policy action to
								// compare are same, so you throw exception here.
								LocalizedMessage msg = LOG_RES.newMessage("0002.0003",
										new Object[] { getPolicyActionName(policyActionTemplate) });
								throw new OccurrenceException(msg.getMessage(), policyActionTemplate.getTemplateKey(),
										currentPolicyAction.getId(), occurence, false);
							}
						}
					}
				}

			}

			// Exclusion is checked first and the dependency branch is an else, so a key listed in
			// both lists throws rather than counting as a met dependency.
			if (mutuallyExclusiveActions != null && mutuallyExclusiveActions.contains(policyTemplateKey)) {
				LocalizedMessage msg = LOG_RES.newMessage("0002.0004",
						new Object[] { getPolicyActionName(policyActionTemplate) });
				throw new MutuallyExclusiveException(msg.getMessage(), policyActionTemplate.getTemplateKey(),
						currentPolicyAction.getId(), policyTemplateKey);
			} else if (dependentActions != null && dependentActions.contains(policyTemplateKey)) {
				// Removing a found key leaves in the list only the dependencies not yet seen in
				// the other actions.
				dependentActions.remove(policyTemplateKey);
			}

		}
		// IAM policy action is mandatory in Throttling, when some consumers are
		// selected.
		// If ALL Consumers, then outside of consumer policy action with IAM policy,
		// then no need for IAM policy actions.
		if (API_THROTTLING.equals(currentPolicyAction.getTemplateKey())) {
			// Runs after the loop, so the evaluatePolicy dependency is dropped whether or not that
			// action was present.
			for (PolicyActionParameter param : currentPolicyAction.getParameters()) {
				if (STR_CONSUMER_IDS.equalsIgnoreCase(param.getTemplateKey())) {
					for (String paramValue : param.getValues()) {
						if (STR_ALL_CONSUMERS.equals(paramValue)) {
							if (dependentActions != null) {
								dependentActions.remove(IAM_POLICY_ACTION_KEY);
							}
						}
					}

				}
			}
		}

		// If the template has no dependencies, or all of them were found, nothing is thrown here.
		if (dependentActions != null && !dependentActions.isEmpty()) {
			String dependentActionsConnector = policyActionTemplate.getDependentActionsConnector();
			if (dependentActionsConnector == null) {
				dependentActionsConnector = "any";
			}
			// With "all", any remaining key is an error. With "any", the default when no connector
			// is set, it throws only when none were found: for dependencies [a, b] with only b
			// present, [a] remains, its size 1 is not 2, so nothing is thrown.
			if ("all".equalsIgnoreCase(dependentActionsConnector)) {
				throwDependencyMissingException(currentPolicyAction, policyActionTemplate, dependentActions);
				return;
			} else {
				if (dependentActions.size() == policyActionTemplate.getDependentActions().size()) {
					throwDependencyMissingException(currentPolicyAction, policyActionTemplate, dependentActions);
				}
			}
		}

	}

	private void throwDependencyMissingException(PolicyAction currentPolicyAction,
			PolicyActionTemplate policyActionTemplate, List<String> dependentActions) throws DependencyException {
		StringBuilder allDependentActions = new StringBuilder();
		dependentActions.forEach((da) -> {
			allDependentActions.append(da).append(",");
		});
		// The exception gets its own copy of the still-missing keys.
		List<String> missingDependentActions = new ArrayList<String>(dependentActions);
		LocalizedMessage msg = LOG_RES.newMessage("0002.0005",
				new Object[] { getPolicyActionName(policyActionTemplate),
						getPolicyActionName(dependentActions).toString() });
		throw new DependencyException(msg.getMessage(),
				policyActionTemplate != null ? policyActionTemplate.getTemplateKey() : "", currentPolicyAction.getId(),
				missingDependentActions);
	}

	/**
	 * Prefers the first localized name and falls back to the template key when there are no names
	 * or the first has no value; a null template gives null.
	 */
	private String getPolicyActionName(PolicyActionTemplate policyActionTemplate) {
		if (policyActionTemplate == null) {
			return null;
		}
		String name = policyActionTemplate.getTemplateKey();
		if (CollectionUtils.neitherNullNorEmpty(policyActionTemplate.getNames())) {
			InternationalizedString internationalizedString = policyActionTemplate
					.getNames().get(0);
			if (internationalizedString != null && internationalizedString.getValue() != null) {
				name = internationalizedString.getValue();
			}
		}
		return name;
	}

	/**
	 * Keeps input order; a key unknown to the store adds a null entry, and an empty or null input
	 * gives an empty list.
	 */
	private List<String> getPolicyActionName(List<String> policyActionTemplates) {
		List<String> policyActionTemplateNames = new ArrayList<String>();
		if (CollectionUtils.eitherNullOrEmpty(policyActionTemplates))
			return policyActionTemplateNames;
		for (String policyActionTemplateKey : policyActionTemplates) {
			PolicyActionTemplate policyActionTemplate = getTemplateStore()
					.getPolicyActionTemplateWithKey(policyActionTemplateKey);
			policyActionTemplateNames.add(getPolicyActionName(policyActionTemplate));
		}
		return policyActionTemplateNames;
	}

	private IPolicyTemplatesStore getTemplateStore() {
		// Fetched from the bean container on each call rather than held in a field.
		return (IPolicyTemplatesStore) BeanConfigUtil.getInstance().getBean("policyTemplatesStore");
	}

}
