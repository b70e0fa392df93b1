/*
 * Groups policies into named stages and runs them in order over a Synapse message. Each
 * StageSequence passed to addStage is stored twice: in a list that fixes the order for mediation
 * and listing, and in a map keyed by stage key for lookups. A policy's stage comes from its
 * template key via the policy templates store, so only a RuntimePolicyAction with a template key
 * can be placed. Otherwise adds are ignored or return false and position lookups return -1. Stages
 * must be added before any policy can be placed in them.
 */
package com.zallador.apigateway.runtime.provider.policy;

import com.zallador.apigateway.api.model.ServiceType;
import com.zallador.apigateway.api.model.policy.template.PolicyActionSequenceType;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.mediators.GatewayTracer;
import com.zallador.pg.policy.IPolicy;
import com.zallador.pg.policy.IPolicyDelegator;
import com.zallador.pg.policy.IPolicySequence;
import com.zallador.pg.policy.IPolicyTemplatesStore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.synapse.Mediator;
import org.apache.synapse.MessageContext;

public class PolicySequence implements IPolicySequence {
	
	static final private ILoggingResources LOG_RES = ConfigProvider
			.getInstance()
			.getLoggingProvider()
			.getLoggingResources(
					IPolicySequence.class,
					ILoggerProvider.LoggingFacility.POLICY_MANAGEMENT);
	
	/**
	 * The list and the map hold the same StageSequence objects. Adding a second stage with an
	 * existing key replaces the map entry, but both stages stay in the list and are still
	 * mediated.
	 */
	List<StageSequence> stageSequenceList;
	Map<String, StageSequence> stageMap;
	PolicyActionSequenceType order;
	IPolicyTemplatesStore policyTemplateStore;
	ServiceType type;

	public PolicySequence(PolicyActionSequenceType order,ServiceType type) {
		this.order = order;
		this.stageMap = new HashMap<>();
		this.stageSequenceList = new ArrayList<>();
		this.type = type;
		// Looked up once from the bean provider; getStageKey depends on it for every stage-key
		// derivation.
		this.policyTemplateStore = (IPolicyTemplatesStore) ConfigProvider
				.getInstance().getBeanProvider()
				.getBean("policyTemplatesStore");
	}

	public void addStage(StageSequence sequence) {
		this.stageMap.put(sequence.getStageKey(), sequence);
		this.stageSequenceList.add(sequence);
	}

	/**
	 * Returns false without touching any stage when no stage key can be derived for the policy.
	 */
	public boolean addPolicy(IPolicy policy) {
		String stageKey = getStageKey(policy);
		return (stageKey!=null) ? addPolicy(policy, stageKey):false;
	}

	public void addPolicy(int pos, IPolicy policy) {
		String stageKey = getStageKey(policy);
		if (stageKey!=null) {
			addPolicy(pos, policy, stageKey);
		}
	}

	public void addPolicyAtFirstPosition(IPolicy policy) {
		String stageKey = getStageKey(policy);
		if (stageKey!=null) {
			addPolicy(0, policy, stageKey);
		}
	}

	@Override
	public void addPolicyAtFirstPosition(IPolicy policy, String stageKey) {
		addPolicy(0, policy, stageKey);
	}

	@Override
	public int getSize() {
		// Counts policies across all stages by building the flattened list on each call.
		return getList().size();
	}

	public int getPositionForPolicy(IPolicy policy) {
		String stageKey= getStageKey(policy);
		if (stageKey!=null) {
			return getPositionForPolicy(policy, stageKey);
		}
		return -1;
	}

	public boolean removePolicy(IPolicy policy) {
		String stageKey = getStageKey(policy);
		return (stageKey!=null) ? removePolicy(policy, stageKey):false;
	}

	public boolean mediate(MessageContext ctx) {
		try (GatewayTracer.MediatorTracer tracer = new GatewayTracer.MediatorTracer(
				this.order.name())) {
			boolean mediationResult = true;
			tracer.input("stages",
					() -> this.stageSequenceList.stream()
							.map(stageSequence -> stageSequence.getStageKey())
							.collect(Collectors.toList()));
			tracer.input("order", () -> this.order);
			tracer.input("serviceType", () -> this.type);
			for (StageSequence stage : this.stageSequenceList) {
				LOG_RES.logger().debugString(
						() -> "Start of Mediation of Stage "
								+ stage.getStageKey());
				// Because of the short-circuit, once a stage returns false the later stages are
				// not mediated. The loop still runs and traces false for them. With stages A, B
				// and C where B fails, C.mediate is never called, C is traced as false, and the
				// method returns false.
				mediationResult = mediationResult && stage.mediate(ctx);
				// Copied into an effectively final local so the tracer lambda can capture this
				// stage's result.
				boolean status = mediationResult;
				tracer.output(stage.getStageKey(), () -> status);
				String logString = "Stop of Mediation of Stage "
						+ stage.getStageKey() + ".Mediation result "
						+ mediationResult;
				LOG_RES.logger().debugString(() -> logString);
			}
			return mediationResult;
		}
	}

	@Override
	public Collection<IPolicy> getList() {
		List<IPolicy> list = new ArrayList<>();
		// Flattens in stage order: stage A holding [p1, p2] and stage B holding [p3] give p1, p2,
		// p3. The caller gets an unmodifiable view of a fresh list, so changes to stages after the
		// call are not reflected.
		this.stageSequenceList.forEach(stage -> list.addAll(stage.getList()));
		return Collections.unmodifiableCollection(list);
	}

	@Override
	public boolean addPolicy(IPolicy policy, String stagekey) {
		// A null stage key falls back to the one derived from the policy. If that is also null,
		// the HashMap lookup uses a null key, so only a stage registered under a null key could
		// match.
		if (stagekey == null) {
			stagekey = getStageKey(policy);
		}
		StageSequence stageSequence = this.stageMap.get(stagekey);
		if (stageSequence != null) {
			LOG_RES.logger().debugString(
					() -> "Policy action " + policy.getId()
							+ "is inserted into Sequence "
							+ stageSequence.getStageKey());
			return stageSequence.addPolicy(policy);
		}
		return false;

	}

	@Override
	public void addPolicy(int pos, IPolicy policy, String stageKey) {
		if (stageKey == null) {
			stageKey = getStageKey(policy);
		}
		StageSequence stageSequence = this.stageMap.get(stageKey);
		if (stageSequence != null) {
			LOG_RES.logger().debugString(
					() -> "Policy action " + policy.getId()
							+ "is inserted into Sequence "
							+ stageSequence.getStageKey() + "at position "
							+ pos);
			stageSequence.addPolicy(pos, policy);
		}
	}

	@Override
	public int getPositionForPolicy(IPolicy policy, String stageKey) {
		if (stageKey == null) {
			stageKey = getStageKey(policy);
		}
		StageSequence stageSequence = this.stageMap.get(stageKey);
		if (stageSequence != null) {
			return stageSequence.getPositionForPolicy(policy);
		}
		// -1 means no stage exists for the key; a found stage reports its own position.
		return -1;
	}

	@Override
	public boolean removePolicy(IPolicy policy, String stageKey) {
		if (stageKey == null) {
			stageKey = getStageKey(policy);
		}
		StageSequence stageSequence = this.stageMap.get(stageKey);
		if (stageSequence != null) {
			LOG_RES.logger().debugString(
					() -> "Policy action " + policy.getId()
							+ "is removed from Sequence "
							+ stageSequence.getStageKey());
			return stageSequence.removePolicy(policy);
		}
		return false;
	}

	/**
	 * The template store, not this class, decides which stage a template belongs to. Non-runtime
	 * policies and runtime actions without a template key get null.
	 */
	public String getStageKey(IPolicy policy) {
		if (policy instanceof RuntimePolicyAction) {
			String policyTemplateKey = ((RuntimePolicyAction) policy)
					.getPolicyTemplateKey();
			if (policyTemplateKey != null) {
				return this.policyTemplateStore.getStage(policyTemplateKey);
			}
		}
		return null;
	}

	/**
	 * Mediators follow the same stage order as getList. Policies that are not runtime actions, or
	 * whose delegate is not a SynapseDelegator, are skipped.
	 */
	public List<Mediator> getAsSynapseMediators() {
		Collection<IPolicy> allPolicies = getList();
		List<Mediator> synapseMediators = new ArrayList<>();
		for (IPolicy policy : allPolicies) {
			if (policy instanceof RuntimePolicyAction) {
				IPolicyDelegator delegate = ((RuntimePolicyAction) policy)
						.getDelegate();
				if (delegate instanceof SynapseDelegator) {
					synapseMediators.add(((SynapseDelegator) delegate)
							.getMediator());
				}
			}
		}
		return synapseMediators;
	}

	@Override
	public String toString() {
		return "PolicySequence: {\n"
				+ "type: " + this.type + "\n"
				+ "stageSequenceList (" + this.stageSequenceList.size() + "): " + this.stageSequenceList + "\n"
				+ "stageMap: " + this.stageMap + "\n"
				+ "order: " + this.order + "\n"
				+ "policyTemplateStore: " + this.policyTemplateStore + "\n"
				+ "}";
	}

}
