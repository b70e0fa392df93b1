package com.zallador.pg.policy;

/**
 * Reacts to a policy being added to, changed on or removed from a policy holder.
 */
public interface IPolicyChangesObserver {

    IAssociationCallback onCreate(IPolicyHolder holder);

    IAssociationCallback onUpdate(IPolicyHolder holder);

    void onDelete(IPolicyHolder holder);
}
