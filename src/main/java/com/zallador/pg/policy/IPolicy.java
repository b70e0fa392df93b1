package com.zallador.pg.policy;

import java.util.List;
import org.apache.synapse.MessageContext;

/**
 * A runtime policy or policy action that can be run on messages and associated with policy holders.
 */
public interface IPolicy {

    String getId();

    String getName();

    Object getDefiniton();

    void setDefiniton(Object definition);

    /**
 * Runs the policy on the message and returns false when the message must not go on.
 */
boolean run(MessageContext synCtx);

    List<IAssociationCallback> associate(String stageSequenceKey, List<IPolicyHolder> updateObjects);

    void removeAssociation(String stageSequenceKey, List<IPolicyHolder> updateObjects);
}
