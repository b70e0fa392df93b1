package com.zallador.pg.alias.policyAction;

import com.zallador.pg.alias.IAliasReplaceable;

/**
 * A policy action whose parameters may refer to aliases.
 */
public interface IPolicyActionWrapper extends IAliasReplaceable {
}
