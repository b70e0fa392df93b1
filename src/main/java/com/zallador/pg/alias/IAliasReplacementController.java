package com.zallador.pg.alias;

import com.zallador.apigateway.api.model.alias.Alias;

/**
 * Replaces alias references in objects and keeps track of which objects use which alias.
 */
public interface IAliasReplacementController {

    void replace(IAliasReplaceable object);

    void replace(IAliasReplaceable object, Alias alias);

    void onAliasUpdate(String aliasName) throws Exception;

    boolean isAssociated(String aliasName);

    boolean isAssociated(IAliasReplaceable object);
}
