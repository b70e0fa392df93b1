/*
 * Places one runtime policy action into a policy holder's in, out or fault sequence, removes it
 * again, and checks that the sequence is allowed. The constructor looks up the action's template
 * in the policy templates store and takes the sequence type from the enforcement stage whose key
 * matches the given stage key. It then picks the holder's matching sequence, falling back to the
 * in sequence. addPolicyAction reads the template order to choose a position: first, last, a
 * custom order, after an action of the same template, or before or after actions of listed
 * templates. validateConditions compares the resolved sequence type with the types the template
 * allows.
 */
package com.zallador.apigateway.runtime.provider.effectivepolicy;

import com.zallador.apigateway.api.model.policy.template.PolicyActionOccurrence;
import com.zallador.apigateway.api.model.policy.template.PolicyActionSequenceType;
import com.zallador.apigateway.api.model.policy.template.PolicyActionTemplate;
import com.zallador.apigateway.api.model.policy.template.PolicyEnforcementStage;
import com.zallador.apigateway.api.model.policy.template.order.OrderType;
import com.zallador.apigateway.api.model.policy.template.order.PolicyActionOrder;
import com.zallador.apigateway.runtime.provider.policy.APIPolicyAssociationCallback;
import com.zallador.apigateway.runtime.provider.policy.RuntimePolicyAction;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.policy.IAssociationCallback;
import com.zallador.pg.policy.IPolicy;
import com.zallador.pg.policy.IPolicyHolder;
import com.zallador.pg.policy.IPolicySequence;
import com.zallador.pg.policy.IPolicyTemplatesStore;

import java.util.List;
import java.util.Optional;

public class EffectivePolicyEvaluator implements IEffectivePolicyEvaluator {

	/**
	 * Template found by the action's template key; its order and occurrence decide every placement
	 * below.
	 */
	PolicyActionTemplate policyActionTemplate;
	RuntimePolicyAction action;
	/**
	 * Holder sequence chosen once in the constructor; every add, remove and position lookup acts
	 * on it.
	 */
	IPolicySequence sequence;
	IPolicyHolder holder;
	/**
	 * Sequence type of the matching enforcement stage; it is null when no stage key matches, until
	 * getSequence sets it to insequence.
	 */
	PolicyActionSequenceType type;
	/**
	 * Stage key passed with every sequence and holder call.
	 */
	String stageSequenceKey;

	private static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider()
			.getLoggingResources(EffectivePolicyEvaluator.class, ILoggerProvider.LoggingFacility.POLICY_MANAGEMENT);

	private static final ILogger logger = LOG_RES.logger();

	public EffectivePolicyEvaluator(RuntimePolicyAction policyAction, IPolicyHolder holder,
			String stageSequenceKey) {
		this.action = policyAction;
		this.holder = holder;
		String policyTemplateKey = policyAction.getPolicyTemplateKey();
		IPolicyTemplatesStore store = (IPolicyTemplatesStore) ConfigProvider.getInstance().getBeanProvider()
				.getBean("policyTemplatesStore");
		this.policyActionTemplate = store.getPolicyActionTemplateWithKey(policyTemplateKey);

		// The first stage whose key equals stageSequenceKey wins; with no match, type stays null.
		Optional<PolicyEnforcementStage> stage = store.getEnforcementStages().stream()
				.filter(enforcementStage -> enforcementStage.getStageKey().equals(stageSequenceKey)).findFirst();
		if (stage.isPresent()) {
			this.type = stage.get().getSequence();
		}
		// type must be resolved before this call, since getSequence switches on it.
		this.sequence = getSequence(holder);
		this.stageSequenceKey = stageSequenceKey;

	}

	/*
	 *  Adds the policy action at the position given by its template order
	 */
	@Override
	public void addPolicyAction() {
		PolicyActionOrder policyTemplateOrder = policyActionTemplate.getOrder();
		// An empty sequence takes the action at once, even when the template has no order.
		if (sequence.getSize() == 0) {
			sequence.addPolicy(action, stageSequenceKey);
			return;
		}
		if (policyTemplateOrder != null) {
			OrderType orderPosition = policyTemplateOrder.getOrderPosition();
			// A missing position still goes through the complex path, where custom order or
			// multiple occurrence can place the action; otherwise it is appended.
			if (orderPosition == null) {
				handleComplexInsertions(policyTemplateOrder.getPolicyTemplateIDs(), null);
				return;
			}
			switch (orderPosition) {
			case first:
				sequence.addPolicyAtFirstPosition(action, stageSequenceKey);
				break;
			case last:
				sequence.addPolicy(action, stageSequenceKey);
				break;
			default:
				handleComplexInsertions(policyTemplateOrder.getPolicyTemplateIDs(), orderPosition);
				break;
			}
		} else {
			// With a non-empty sequence and no order, the action is not added at all.
			logger.error("0002.9999", "Policy actions cannot be associated to an API without an order");
		}
	}

	/*
	 * Remove the policy action
	 */
	@Override
	public void removePolicyAction() {
		// Removing only when listed makes a repeated removal do nothing.
		if (sequence.getList().contains(action)) {
			sequence.removePolicy(action, stageSequenceKey);
		}
	}

	/*
	 * For Complexcases like custom order supported or when occurrence is MULTIPLE or beforeFirstOccurence or
	 * afterLastOccurence, this is where we handle them.
	 */
	private void handleComplexInsertions(List<String> policyTemplateIDs, OrderType order) {
		PolicyActionOrder policyTemplateOrder = policyActionTemplate.getOrder();
		boolean customOrderSupported = policyTemplateOrder.getIsCustomOrderSupported();
		PolicyActionOccurrence occurence = policyActionTemplate.getOccurence();
		// Custom order wins over every other rule: the holder's recorded order for this action and
		// stage becomes the index, and when the holder returns -1 the action is appended.
		if (customOrderSupported) {
			int orderDefined = getOrderFromActionDefined();
			if (orderDefined != -1) {
				logger.debugString(() ->  "Using custom order for Policy action" + action.getId());
				sequence.addPolicy(orderDefined, action, stageSequenceKey);
				return;
			} else {
				sequence.addPolicy(action, stageSequenceKey);
				return;
			}
		}
		// Multiple occurrence puts the action right after the first action of the same template; a
		// same-template action at index 2 gives index 3. With no such action, the order position
		// decides.
		if (PolicyActionOccurrence.multiple == occurence) {
			int orderDefined = getPolicyActionOfSameTypePosition();
			if (orderDefined != -1) {
				sequence.addPolicy(orderDefined + 1, action, stageSequenceKey);
				return;
			}
		}
		int policyActionPosition = -1;
		if (order == null) {
			sequence.addPolicy(action, stageSequenceKey);
			return;
		}
		switch (order) {
		case beforeFirstOccurence:
			policyActionPosition = getPredeccesorPolicyActionPosition(policyTemplateIDs);
			// The first matching action gives the position. A match at index 3 inserts at 3, while
			// a match at 0 or no match inserts at the front.
			if (policyActionPosition < 0) {
				policyActionPosition = 0;
			}
			break;

		case afterLastOccurence:
			// No match returns -1, which the increment turns into 0, so the action goes to the
			// front; a last match at index 4 gives index 5.
			policyActionPosition = getSuccesorPolicyActionPosition(policyTemplateIDs);
			policyActionPosition++;
			break;
		// Any other position appends the action.
		default:
			sequence.addPolicy(action, stageSequenceKey);
			return;
		}

		if (policyActionPosition != -1) {
			sequence.addPolicy(policyActionPosition, action, stageSequenceKey);
		}
	}

	@Override
	public IAssociationCallback validateConditions() {
		// The callback starts with no status; only a failed check below sets one, holding the
		// localized message.
		APIPolicyAssociationCallback associationCallback = new APIPolicyAssociationCallback(action.getId(),
				holder.getIdentifier(), null);
		// Only templates that list allowed sequence types are checked; for the rest the callback
		// returns with no status.
		if (policyActionTemplate.getOrder() != null && policyActionTemplate.getOrder().getSequence() != null) {
			if (type == null) {
				type = PolicyActionSequenceType.insequence;
			}
			if (!policyActionTemplate.getOrder().getSequence().contains(type)) {
				String msg = LOG_RES.getLocalizedMessage("0002.0033",
						new Object[] { "", action.getPolicyTemplateKey(), type });
				associationCallback.setStatus(msg);
				return associationCallback;
			}
		}
		return associationCallback;
	}
	
	/*
	 * Gives back the order in which the policy action has been defined
	 */
	private int getOrderFromActionDefined() {
		return holder.getOrderForPolicy(action.getId(), stageSequenceKey);
	}

	/*
	 * Gives back the position of the first policy action of the same type present, or -1 if there is none
	 */
	private int getPolicyActionOfSameTypePosition() {
		IPolicy sameTypePolicyAction = null;
		// Each entry is cast to RuntimePolicyAction, so the sequence must hold only that type;
		// template keys are compared and the first entry in list order wins.
		sameTypePolicyAction = sequence.getList().stream()
				.filter(pol -> action.getPolicyTemplateKey().equals(((RuntimePolicyAction) pol).getPolicyTemplateKey()))
				.findFirst()
		   		.orElse(null);
		if (sameTypePolicyAction != null) {
			return sequence.getPositionForPolicy(sameTypePolicyAction, stageSequenceKey);
		} else {
			return -1;
		}
	}

	/*
	 * Gives back the position of the first policy action in the list whose template is one of the given IDs.
	 */
	private int getPredeccesorPolicyActionPosition(List<String> policyTemplateIDList) {
		// Taking the first element keeps the first match in list order.
		IPolicy predecessorPolicy = sequence.getList().stream().filter(
				pol -> policyTemplateIDList.contains(((RuntimePolicyAction) pol).getPolicyTemplateKey())).
		findFirst().orElse(null);
		if (predecessorPolicy!= null) {
			logger.debugString(() -> "Insertion before Predeccesor Policy action " + predecessorPolicy.getId());
			return sequence.getPositionForPolicy(predecessorPolicy, stageSequenceKey);
		} 
		return -1;
	}

	/*
	 * Gives back the position of the last policy action in the list whose template is one of the given IDs.
	 */
	private int getSuccesorPolicyActionPosition(List<String> policyTemplateIDList) {
		// reduce keeps the last matching entry, so the position is that of the final action from
		// any listed template.
		IPolicy successor = sequence.getList().stream().filter(
				pol -> policyTemplateIDList.contains(((RuntimePolicyAction) pol).getPolicyTemplateKey()))
				.reduce((first, last) -> last).orElse(null);
		if (successor != null) {
			logger.debugString(() -> "Insertion before successor Policy action " + successor.getId());
			return sequence.getPositionForPolicy(successor, stageSequenceKey);
		} 
		return -1;
	}
	
	/*
	 * Gives the sequence to which the policy action must be added.
	 */
	private IPolicySequence getSequence(IPolicyHolder holder) {
		// An unmatched stage falls back to the in sequence; setting type here also fixes the type
		// that validateConditions later checks.
		if (type == null) {
			type = PolicyActionSequenceType.insequence;
		}
		switch (type) {
		case insequence:
			return holder.getTargetInLineInSequence();
		case outsequence:
			return holder.getTargetInLineOutSequence();
		case faultsequence:
			return holder.getTargetInLineFaultSequence();
		default:
			return holder.getTargetInLineInSequence();
		}
	}

}
