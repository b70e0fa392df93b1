package com.zallador.pg.policy;

import java.util.Collection;
import java.util.List;
import org.apache.synapse.Mediator;
import org.apache.synapse.MessageContext;

/**
 * The ordered policies that run on one flow (in, out or fault) of a policy holder, grouped by stage.
 */
public interface IPolicySequence {

    Collection<IPolicy> getList();

    int getSize();

    /**
     * Adds the policy to the stage resolved from the policy itself; false when no stage is found.
     */
    boolean addPolicy(IPolicy policy);

    boolean addPolicy(IPolicy policy, String stagekey);

    void addPolicy(int pos, IPolicy policy, String stageKey);

    void addPolicyAtFirstPosition(IPolicy policy, String stageKey);

    /**
     * Position of the policy in the stage resolved from the policy itself; -1 when absent.
     */
    int getPositionForPolicy(IPolicy policy);

    int getPositionForPolicy(IPolicy policy, String stageKey);

    boolean removePolicy(IPolicy policy);

    boolean removePolicy(IPolicy policy, String stageKey);

    List<Mediator> getAsSynapseMediators();

    /**
 * Runs the policies in order; false when one of them stops the message.
 */
boolean mediate(MessageContext ctx);
}
