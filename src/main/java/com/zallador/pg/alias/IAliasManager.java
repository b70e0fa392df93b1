package com.zallador.pg.alias;

import com.zallador.apigateway.api.model.alias.Alias;
import com.zallador.apigateway.api.model.alias.AliasType;
import java.util.List;

/**
 * Access to the aliases (named values that policies and endpoints refer to).
 */
public interface IAliasManager {

    Alias getAlias(String aliasName);

    Alias getAliasById(String id);

    List<Alias> getAliasByType(AliasType type);

    void updateAlias(Alias alias) throws Exception;
}
