package com.zallador.pg.policy;

/**
 * Result of associating a policy with a policy holder.
 */
public interface IAssociationCallback {

    /**
 * Null when the association succeeded, otherwise the reason it failed.
 */
String getStatus();
}
