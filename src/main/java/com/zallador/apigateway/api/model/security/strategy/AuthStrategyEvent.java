/*
 * Lifecycle callbacks a strategy receives with a SecretsStore; all except delete return the
 * strategy to use afterwards.
 */
package com.zallador.apigateway.api.model.security.strategy;

import com.zallador.apigateway.api.model.alias.SecretsStore;

public interface AuthStrategyEvent<T, E extends AuthStrategy<T, E>> {
    E onCreate(SecretsStore secretsStore);

    void onDelete(SecretsStore secretsStore);

    E onUpdate(AuthStrategy oldStrategy, SecretsStore secretsStore);
    
    E onLoad(SecretsStore secretsStore);
    
    /**
     * By default, restore returns this same instance through an unchecked cast to E.
     */
    default E onRestore(SecretsStore secretsStore){
    	return (E) this;
    }
}
